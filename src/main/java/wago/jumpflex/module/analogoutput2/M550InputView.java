package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import wago.common.util.ByteConverter;
import wago.common.util.DecimalInputFilter;
import wago.common.widget.FilteredSpinnerAdapter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M550Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * Special DigitalOutputView for the M550.
 * 
 */
public final class M550InputView extends AnalogDigitalOutputView
{
	/**
	 * value polling timer
	 */
	private static ActualValueTimer activeTimer = null;

	/**
	 * Spinner for changing the input channel.
	 */
	private Spinner channelSpinner = null;

	/**
	 * Spinner for changing the calculation mode.
	 */
	private Spinner calculationModeSpinner = null;

	/**
	 * EditText for changing the start value.
	 */
	private EditText startValueInput = null;

	/**
	 * EditText for changing the end value.
	 */
	private EditText endValueInput = null;

	/**
	 * Filter
	 */
	private EditText filterInput = null;

	/**
	 * ImageView to notify a changed input channel.
	 */
	private ImageView changedChannelIcon = null;

	/**
	 * ImageView to notify a changed calculation mode.
	 */
	private ImageView changedCalculationModeIcon = null;

	/**
	 * ImageView to notify a changed start value.
	 */
	private ImageView changedStartValueIcon = null;

	/**
	 * ImageView to notify a changed end value.
	 */
	private ImageView changedEndValueIcon = null;

	/**
	 * ImageView to notify a changed filter value.
	 */
	private ImageView changedFilterIcon = null;

	/**
	 * View containing several choose- and input views to alter the parameters
	 * of the module.
	 */
	protected View inputView = null;

	/**
	 * View containing online- value representation.
	 */
	private View actualValueView = null;

	/**
	 * On-screen status representation
	 */
	private StatusBar statusBar = null;

	/**
	 * On-screen digital value representation
	 */
	private BargraphHistory history = null;

	/**
	 * Filled by onStatusMessage and never longer than 10 entries.
	 */
	private final ArrayList<Float> valueHistory = new ArrayList<Float>();

	/**
	 * Creates the view and registers its group views.
	 * 
	 * @param context
	 *            As usual, the current application Context instance is
	 *            delivered.
	 * @param attrs
	 *            Instance of AttributeSet, may be null.
	 * @param moduleData
	 *            Current DeviceData associated with this view.
	 */
	private M550InputView(final Context context, final AttributeSet attrs, final DeviceData moduleData)
	{
		super(context, attrs, moduleData);

		// stop pending online updater
		if (activeTimer != null)
		{
			// activeTimer is static, so a timer started by an earlier instance of this view is
			// still polling; it is stopped before this instance builds its own views.
			activeTimer.requestStop();
		}

		// initViews inflates inputView and actualValueView, so it must run before
		// registerGroup; otherwise those two groups would be registered as null.
		initViews();

		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(layoutView);
		pagerAdapter.addPage(digitalOutputLayout);
		pagerAdapter.addPage(actualValueView);
	}

	/**
	 * Creates the view for the given module data.
	 * 
	 * @param context
	 *            As usual, the current application Context instance is
	 *            delivered.
	 * @param moduleData
	 *            The DeviceData instance belonging to the module.
	 */
	public M550InputView(final Context context, final DeviceData moduleData)
	{
		this(context, null, moduleData);
	}

	/**
	 * Inflates all group views and retrieves their child views.
	 */
	private void initViews()
	{
		// input group
		inputView = inflateLayout(R.layout.m550_input);

		channelSpinner = (Spinner) inputView.findViewById(R.id.m550_spInputChannel);
		calculationModeSpinner = (Spinner) inputView.findViewById(R.id.m550_spCalculationMode);
		startValueInput = (EditText) inputView.findViewById(R.id.m550_edtStartValue);
		endValueInput = (EditText) inputView.findViewById(R.id.m550_edtEndValue);
		filterInput = (EditText) inputView.findViewById(R.id.m550_edtFilter);

		final FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(getContext(), R.array.m550_inputchanneltabs);
		adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);

		final FilteredSpinnerAdapter calculationModeAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m550_input_calculationmodetabs);
		calculationModeAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		calculationModeSpinner.setAdapter(calculationModeAdapter);

		// icons
		changedChannelIcon = (ImageView) inputView.findViewById(R.id.imgChangedInputChannel);
		changedCalculationModeIcon = (ImageView) inputView.findViewById(R.id.imgChangedCalculationMode);
		changedStartValueIcon = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
		changedEndValueIcon = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
		changedFilterIcon = (ImageView) inputView.findViewById(R.id.imgChangedFilter);

		// hide icons by default
		changedChannelIcon.setVisibility(View.INVISIBLE);
		changedCalculationModeIcon.setVisibility(View.INVISIBLE);
		changedStartValueIcon.setVisibility(View.INVISIBLE);
		changedEndValueIcon.setVisibility(View.INVISIBLE);
		changedFilterIcon.setVisibility(View.INVISIBLE);

		startValueInput.setFilters(new InputFilter[]
		{ new DecimalInputFilter(4, 2) });
		endValueInput.setFilters(new InputFilter[]
		{ new DecimalInputFilter(4, 2) });
		filterInput.setFilters(new InputFilter[]
		{ new DecimalInputFilter(2, 0) });

		// Fields and spinners are filled before any listener is attached, so these initial values
		// are not echoed back through the listeners.
		updateInputViews();

		// observe whether the channel index has been changed by user's GUI
		// input
		channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The selected position is stored directly as the mode, so the order of
				// R.array.m550_inputchanneltabs must match the mode values.
				getModuleData().setMode(channelSpinner.getSelectedItemPosition());
				postRefresh();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// observe whether the mode index has been changed by user's GUI input
		calculationModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is stored as the mode index, so the order of the calculation mode
				// array matters here.
				getModuleData().setModeIndex(calculationModeSpinner.getSelectedItemPosition());
				postRefresh();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// observe whether the min value has been changed by user's GUI input
		startValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					// A decimal comma is accepted by turning it into a dot, so "12,5" is stored as
					// 12.5. The finally block calls postRefresh even when parsing fails.
					getModuleData().setMinValue(Float.valueOf(String.valueOf(startValueInput.getText()).replace(',', '.')));
				}
				catch (final NumberFormatException exception)
				{
					return false;
				}
				finally
				{
					postRefresh();
				}

				// Returning false lets the editor's default handling of the action continue.
				return false;
			}
		});
		startValueInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Selecting all on focus makes typing replace the whole value.
					startValueInput.selectAll();
				}
				else
				{
					try
					{
						getModuleData().setMinValue(Float.valueOf(String.valueOf(startValueInput.getText()).replace(',', '.')));
					}
					catch (final NumberFormatException exception)
					{
						return;
					}
					finally
					{
						postRefresh();
					}
				}
			}
		});
		// observe whether the max value has been changed by user's GUI input
		endValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					getModuleData().setMaxValue(Float.valueOf(String.valueOf(endValueInput.getText()).replace(',', '.')));
				}
				catch (final NumberFormatException exception)
				{
					return false;
				}
				finally
				{
					postRefresh();
				}

				return false;
			}
		});
		endValueInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					endValueInput.selectAll();
				}
				else
				{
					try
					{
						getModuleData().setMaxValue(Float.valueOf(String.valueOf(endValueInput.getText()).replace(',', '.')));
					}
					catch (final NumberFormatException exception)
					{
						return;
					}
					finally
					{
						postRefresh();
					}
				}
			}
		});
		// observe whether the count value has been changed by user's GUI input
		filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					// The filter is parsed as an integer without comma handling. Empty text throws
					// NumberFormatException, so nothing is stored, but postRefresh still
					// runs.
					getModuleData().setCount(Integer.valueOf(String.valueOf(filterInput.getText())));
				}
				catch (final NumberFormatException exception)
				{
					return false;
				}
				finally
				{
					postRefresh();
				}

				return false;
			}
		});
		filterInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					filterInput.selectAll();
				}
				else
				{
					try
					{
						getModuleData().setCount(Integer.valueOf(String.valueOf(filterInput.getText())));
					}
					catch (final NumberFormatException exception)
					{
						return;
					}
					finally
					{
						postRefresh();
					}
				}
			}
		});

		// online group
		actualValueView = inflateLayout(R.layout.module_actual_value);

		history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);

		final String unitRef = getResources().getString(R.string.unit_celsius);
		history.setInputUnit(unitRef);

		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);

		statusBar.setUsedPanels(13);
	}

	private void refreshViews()
	{
		history.setMaxYScale(getModuleData().getMaximum());
		history.setMinYScale(getModuleData().getMinimum());

		// Each refresh sets the ampere unit, which replaces the celsius unit set when the online
		// group was inflated.
		final String unitRef = getResources().getString(R.string.unit_ampere);
		history.setInputUnit(unitRef);
	}

	/**
	 * Applies all visible input changes to the module.
	 */
	private void applyInputs()
	{
		// Inputs are applied only while the module reports busy. Fields are parsed in the order
		// min, max, count, so one unparsable field skips the fields after it.
		if (getModuleData().isBusy())
		{
			if (channelSpinner != null)
			{
				getModuleData().setMode(channelSpinner.getSelectedItemPosition());
			}

			try
			{
				if (startValueInput != null)
				{
					getModuleData().setMinValue(Float.valueOf(String.valueOf(startValueInput.getText()).replace(',', '.')));
				}

				if (endValueInput != null)
				{
					getModuleData().setMaxValue(Float.valueOf(String.valueOf(endValueInput.getText()).replace(',', '.')));
				}

				if (filterInput != null)
				{
					getModuleData().setCount(Integer.valueOf(String.valueOf(filterInput.getText())));
				}
			}
			catch (final NumberFormatException exception)
			{
				// ignoring invalid values
			}
			finally
			{
				// Runs even after a parse failure, so the fields are rewritten from the module
				// data and unparsed text is discarded.
				updateInputViews();
			}
		}
	}

	/**
	 * Updates all input views to the current values of the module and shows
	 * the icons of the values that are not set.
	 */
	private void updateInputViews()
	{
		// Locale.US forces a dot separator, so 3.5 becomes "3.50", which Float.valueOf can parse
		// back.
		startValueInput.setText(String.format(Locale.US, "%.2f", getModuleData().getMinValue()));
		endValueInput.setText(String.format(Locale.US, "%.2f", getModuleData().getMaxValue()));
		filterInput.setText(String.valueOf(getModuleData().getCount()));

		updateInputEnabled();

		// The calculation mode spinner is positioned from getCountValue, which reads the byte that
		// setModeIndex writes.
		channelSpinner.setSelection(getModuleData().getModeValue());
		calculationModeSpinner.setSelection(getModuleData().getCountValue());

		// Every icon is shown first and then hidden for each value the module reports as set, so a
		// visible icon marks a value that is not set.
		changedChannelIcon.setVisibility(View.VISIBLE);
		changedCalculationModeIcon.setVisibility(View.VISIBLE);
		changedStartValueIcon.setVisibility(View.VISIBLE);
		changedEndValueIcon.setVisibility(View.VISIBLE);
		changedFilterIcon.setVisibility(View.VISIBLE);

		if (getModuleData().isStateSet())
		{
			changedChannelIcon.setVisibility(View.INVISIBLE);
		}

		if (getModuleData().isFlagSet())
		{
			changedCalculationModeIcon.setVisibility(View.INVISIBLE);
		}

		if (getModuleData().isMinSet())
		{
			changedStartValueIcon.setVisibility(View.INVISIBLE);
		}

		if (getModuleData().isMaxSet())
		{
			changedEndValueIcon.setVisibility(View.INVISIBLE);
		}

		if (getModuleData().isCountSet())
		{
			changedFilterIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Enables the input fields for start and end values only for the
	 * channels 0 and 1.
	 */
	private void updateInputEnabled()
	{
		// Only modes 0 and 1 get a numeric input type. Any other mode leaves TYPE_NULL and makes
		// both fields disabled and non-focusable.
		boolean visible = false;
		int inputType = InputType.TYPE_NULL;

		switch (getModuleData().getModeValue())
		{
		case 0:
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			visible = true;

			break;
		}

		case 1:
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			visible = true;

			break;
		}
		}

		startValueInput.setEnabled(visible);
		startValueInput.setInputType(inputType);
		startValueInput.setFocusable(visible);
		startValueInput.setFocusableInTouchMode(visible);

		endValueInput.setEnabled(visible);
		endValueInput.setInputType(inputType);
		endValueInput.setFocusable(visible);
		endValueInput.setFocusableInTouchMode(visible);
	}

	@Override
	public void stopOnlineStatus()
	{
		super.stopOnlineStatus();

		// stop pending online updater
		if (activeTimer != null)
		{
			activeTimer.requestStop();
		}
	}

	@Override
	protected void onStatusMessage(final ValueList valueList)
	{
		// Items 2, 3 and 6 are read, so fewer than 7 items leaves the display untouched.
		if (valueList.getCount() >= 7)
		{
			final float aiValue = ByteConverter.toFloat(valueList.getItem(2).getValue(), valueList.getItem(3).getValue());
			int funcword = valueList.getItem(6).getValue();

			// The high byte holds the range status and bit 0 the output state. For example,
			// funcword 0x0201 (513) gives statusValue 2, so overrange, with the output on.
			final int statusValue = funcword / 256;

			statusBar.setDigitalOutStatus((funcword & 0x01) > 0);
			statusBar.setUnderrangeStatus(statusValue == 1);
			statusBar.setOverrangeStatus(statusValue == 2);
			statusBar.setVisibility(View.VISIBLE);

			refreshViews();
			history.setInputValue(history.formatNumber(aiValue, 2));

			valueHistory.add(aiValue);
			// Only the newest 10 samples are kept, and the oldest is dropped first.
			if (valueHistory.size() > 10)
			{
				valueHistory.remove(0);
			}

			// Copies the boxed history into the float array that BargraphHistory expects.
			final float[] values = new float[valueHistory.size()];
			for (int i = 0; i < valueHistory.size(); i++)
			{
				values[i] = valueHistory.get(i).floatValue();
			}

			history.setValue(values);

			history.invalidate();
			this.invalidate();
		}
	}

	@Override
	protected void onShow()
	{
		super.onShow();

		applyInputs();
	}

	@Override
	public void refresh()
	{
		super.refresh();

		updateInputViews();
	}

	@Override
	protected String getDigitalOutputUnit()
	{
		return getResources().getString(R.string.unit_ampere);
	}

	@Override
	public M550Data getModuleData()
	{
		// Assumes the module data is a M550Data; any other type throws ClassCastException.
		return (M550Data) super.getModuleData();
	}

	@Override
	protected int getRegisterItems()
	{
		return R.array.m550_registertabs;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Only the info spinner is handled here. The channel and calculation mode spinners have
		// their own listeners.
		if (parent != infoSpinner)
		{
			return;
		}

		// stop pending online updater
		if (activeTimer != null)
		{
			// Any page switch stops polling. Only page 4 starts a new timer.
			activeTimer.requestStop();
		}

		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not stay open over the new page.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		switch (position)
		{
		case 0:
		{
			super.onItemSelected(parent, view, position, id);

			break;
		}

		case 1:
		{
			setContentView(inputView);

			break;
		}

		case 2:
		{
			setContentView(layoutView);

			break;
		}

		case 3:
		{
			setContentView(digitalOutputLayout);

			break;
		}

		case 4:
		{
			refreshViews();
			setContentView(actualValueView);

			if (activeTimer != null)
			{
				activeTimer.requestStop();
			}

			// activeTimer is replaced before start, so any older timer leaves its loop on the
			// activeTimer == this check, even if it never sees its stop request.
			activeTimer = new ActualValueTimer(this);
			activeTimer.start();

			break;
		}
		}
	}

	/**
	 * Updates all online data by sending one request per period.
	 */
	private class ActualValueTimer extends Thread
	{
		/**
		 * Running status of the timer.
		 */
		private volatile boolean running = true;

		/**
		 * Handler used for handling online requests.
		 */
		private final ModuleMessageHandler listener = new ModuleMessageHandler(M550InputView.this);

		/**
		 * Whether the user has already been notified that the module is
		 * offline.
		 */
		private boolean offlineNotified = false;

		/**
		 * View to be updated.
		 */
		private ModuleBaseView view;

		/**
		 * Constructor for ActualValueTimer.
		 * 
		 * @param v
		 *            ModuleBaseView which's to-be-updated views are contained
		 *            in this object.
		 */
		public ActualValueTimer(final ModuleBaseView v)
		{
			super();

			setName("ActualValueTimer");

			view = v;

			// This request is sent once, on the thread that creates the timer, before periodic
			// reading starts.
			final WordValue startRequest = new WordValue(44, 0x0101);

			view.getModuleData().sendRequests(new ValueList(startRequest), listener);
		}

		/**
		 * Requests the timer to stop.
		 */
		public void requestStop()
		{
			running = false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			// Both conditions end the loop, either an explicit requestStop or another timer taking
			// the static slot. The exit comes after the current wait, so up to 1000 ms later.
			while (running && activeTimer == this)
			{
				if (view.getModuleData() != null)
				{
					// if connection to device is closed, notify user
					if (!view.getModuleData().isClosed())
					{
						// Resetting the flag lets a later closed connection notify the user again,
						// once per outage.
						offlineNotified = false;

						// The count of 7 matches the minimum item count that onStatusMessage
						// requires before it reads anything.
						view.getModuleData().sendReadRequest(44, 7, listener);
					}
					else if (!offlineNotified)
					{
						offlineNotified = true;

						// The Handler is bound to the looper of the thread that constructed this
						// view, so the UI changes in handleMessage run there and not on this timer
						// thread.
						offlineHandler.sendMessage(offlineHandler.obtainMessage());
					}
				}

				synchronized (this)
				{
					try
					{
						// The 1000 ms wait sets the polling period. An interrupt is ignored and
						// the loop re-checks its conditions.
						wait(1000);
					}
					catch (final InterruptedException e1)
					{
					}
				}
			}
		}
	}

	private final Handler offlineHandler = new Handler()
	{
		/*
		 * (non-Javadoc)
		 * @see
		 * android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg)
		{
			Log.v("JUMPFLEX", "offlinehandler called");

			// While offline, the status bar is hidden and both values are cleared so no stale
			// reading stays on screen.
			statusBar.setVisibility(View.INVISIBLE);

			history.setInputValue(null);
			history.setOutputValue(null);

			M550InputView.this.invalidate();
		}
	};
}
