/*
 * Shows a voltage-input module as a set of pages: an input-settings page, two pages from the
 * superclass and an actual-value page with a bargraph. Edits in the spinners and edit boxes are
 * parsed, written into the M560Data, and followed by postRefresh; refresh then reads the data back
 * into the widgets through updateInputViews. Choosing the actual-value page starts a background
 * thread that sends a start request and then asks for seven words every second. onStatusMessage
 * turns such a value list into status-bar flags and a ten-sample voltage history. The thread is
 * kept in a static field, so only the newest one keeps polling; when the data reports closed,
 * offlineHandler clears the display on the handler's thread.
 */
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
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M560Data;

/**
 * A module_analog_input view class for Voltage Inputs
 * 
 */
public final class VoltageInputView extends DigitalOutputModuleView {
	/** Timer for actual values */
	private static ActualValueTimer actualValueTimer = null;

	/** Input channel spinner */
	private Spinner inputChannelSpinner = null;
	/** Calculation modespinner */
	private Spinner calculationModeSpinner = null;
	/** Start value editbox */
	private EditText startValueEdit = null;
	/** End value editbox */
	private EditText endValueEdit = null;
	/** Filter editbox */
	private EditText filterEdit = null;

	/**
	 * Markers next to each setting; updateInputViews shows a marker unless the module data reports
	 * a value for that item.
	 */
	private ImageView changedInputChannelImage = null;
	private ImageView changedCalculationModeImage = null;
	private ImageView changedStartValueImage = null;
	private ImageView changedEndValueImage = null;
	private ImageView changedFilterImage = null;

	/** Unit Textview */
	private TextView unitStartValueText = null;
	/** Unit Textview */
	private TextView unitEndValueText = null;

	/**
	 * First page added to the pager; infoSpinner position 1 switches to it.
	 */
	protected View inputView = null;

	/** View for Actual Values */
	private View actualValueView = null;

	/** Device status bar */
	private StatusBar statusBar = null;

	/** Voltage Bargraph */
	private BargraphHistory history = null;

	/**
	 * Last voltage readings, oldest first, capped at ten entries by onStatusMessage.
	 */
	private final ArrayList<Float> valueHistory = new ArrayList<Float>();

	/** Handler for offline status of the device during actual value page */
	private final Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			// Hiding the bar and clearing both values keeps the bargraph from showing a stale
			// reading while the device is offline.
			statusBar.setVisibility(View.INVISIBLE);
			history.setInputValue(null);
			history.setOutputValue(null);
			invalidate();
		}
	};

	/**
	 * @param context
	 *            the parent context
	 * @param attrs
	 *            attribute set
	 * @param moduleData
	 *            the corresponding {@link DeviceData} class
	 */
	private VoltageInputView(final Context context, final AttributeSet attrs,
			final DeviceData moduleData) {
		super(context, attrs, moduleData);

		// The timer field is static, so a poller from an earlier instance may still run; stopping
		// it ends its loop after its current wait.
		if (actualValueTimer != null) {
			actualValueTimer.stopRunning();
		}

		initViews();

		// The order of these pages matches cases 1 to 4 of onItemSelected.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(contentView);
		pagerAdapter.addPage(rootView);
		pagerAdapter.addPage(actualValueView);
	}

	/**
	 * @param context
	 *            the parent context
	 * @param moduleData
	 *            the corresponding {@link DeviceData} class
	 */
	public VoltageInputView(final Context context, final DeviceData moduleData) {
		this(context, null, moduleData);
	}

	private void initViews() {
		inputView = inflateLayout(R.layout.m550_input);
		inputChannelSpinner = (Spinner) inputView
				.findViewById(R.id.m550_spInputChannel);
		calculationModeSpinner = (Spinner) inputView
				.findViewById(R.id.m550_spCalculationMode);
		startValueEdit = (EditText) inputView
				.findViewById(R.id.m550_edtStartValue);
		endValueEdit = (EditText) inputView
				.findViewById(R.id.m550_edtEndValue);
		filterEdit = (EditText) inputView.findViewById(R.id.m550_edtFilter);
		unitStartValueText = (TextView) inputView
				.findViewById(R.id.txtUnitStartValue);
		unitEndValueText = (TextView) inputView
				.findViewById(R.id.txtUnitEndValue);

		unitStartValueText.setText(R.string.unit_volt);
		unitEndValueText.setText(R.string.unit_volt);
		
		FilteredSpinnerAdapter inputchanneladapter = new FilteredSpinnerAdapter(
				getContext(), R.array.m560_inputchanneltabs);
		inputchanneladapter
				.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		inputChannelSpinner.setAdapter(inputchanneladapter);

		FilteredSpinnerAdapter calculationmodeadapter = new FilteredSpinnerAdapter(
				getContext(), R.array.m550_input_calculationmodetabs);
		calculationmodeadapter
				.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		calculationModeSpinner.setAdapter(calculationmodeadapter);

		changedInputChannelImage = (ImageView) inputView.findViewById(R.id.imgChangedInputChannel);
		changedCalculationModeImage = (ImageView) inputView.findViewById(R.id.imgChangedCalculationMode);
		changedStartValueImage = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
		changedEndValueImage = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
		changedFilterImage = (ImageView) inputView.findViewById(R.id.imgChangedFilter);
		changedInputChannelImage.setVisibility(View.INVISIBLE);
		changedCalculationModeImage.setVisibility(View.INVISIBLE);
		changedStartValueImage.setVisibility(View.INVISIBLE);
		changedEndValueImage.setVisibility(View.INVISIBLE);
		changedFilterImage.setVisibility(View.INVISIBLE);

		startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4,
				2) });
		endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
		filterEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });

		// Fills the widgets from the module data before any listener below is registered, so these
		// setText and setSelection calls do not write back.
		updateInputViews();

		inputChannelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						// The spinner position is stored as the mode unchanged; updateInputEnabled
						// enables the start and end boxes only for modes 0 and 1.
						getModuleData().setMode(
								inputChannelSpinner.getSelectedItemPosition());
						postRefresh();
					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
						// Do nothing
					}
				});
		calculationModeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						// The position is stored through setEnabledCode and read back with
						// getEnabledCode in updateInputViews.
						getModuleData().setEnabledCode(
								calculationModeSpinner
										.getSelectedItemPosition());
						postRefresh();
					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
						// Do nothing
					}
				});
		startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				// A comma is replaced by a dot, so "1,5" is stored as 1.5. On a parse error the
				// write is skipped, but finally still posts a refresh, which rewrites the box from
				// the stored value. Returning false leaves the action unconsumed, so the default
				// editor handling still runs.
				try {
					getModuleData().setValue(
							Float.valueOf(
									String.valueOf(startValueEdit.getText())
											.replace(',', '.')).floatValue());
				} catch (final NumberFormatException exception) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				// Gaining focus selects the whole text for overwriting; losing focus commits the
				// text the same way as the editor action does.
				if (hasFocus) {
					startValueEdit.selectAll();
				} else {
					try {
						getModuleData().setValue(
								Float.valueOf(
										String.valueOf(startValueEdit.getText())
												.replace(',', '.'))
										.floatValue());
					} catch (final NumberFormatException exception) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				try {
					getModuleData()
							.setEndValue(
									Float.valueOf(
											String.valueOf(endValueEdit.getText())
													.replace(',', '.'))
											.floatValue());
				} catch (final NumberFormatException exception) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					endValueEdit.selectAll();
				} else {
					try {
						getModuleData()
								.setEndValue(
										Float.valueOf(
												String.valueOf(endValueEdit.getText())
														.replace(',', '.'))
												.floatValue());
					} catch (final NumberFormatException exception) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				try {
					// The count is parsed as a whole number with no comma handling, so text such
					// as "3.0" fails and only the refresh runs.
					getModuleData().setCount(
							Integer.valueOf(String.valueOf(filterEdit.getText()))
									.intValue());
				} catch (final NumberFormatException exception) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					filterEdit.selectAll();
				} else {
					try {
						getModuleData().setCount(
								Integer.valueOf(String.valueOf(filterEdit.getText()))
										.intValue());
					} catch (final NumberFormatException exception) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		// Inflate the layout of the actual values
		actualValueView = inflateLayout(R.layout.module_actual_value);

		// Get the elements
		history = (BargraphHistory) actualValueView
				.findViewById(R.id.module_history);
		history.setInputUnit(getResources().getString(R.string.unit_volt));

		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
		statusBar.setUsedPanels(13);
	}

	/**
	 * Takes the bargraph's Y range from the module minimum and maximum; it is called on each
	 * status message, so range changes show up on the next reading.
	 */
	private void refreshViews() {
		history.setMaxYScale(getModuleData().getMaximum());
		history.setMinYScale(getModuleData().getMinimum());
		final String volt = getResources().getString(R.string.unit_volt);
		history.setInputUnit(volt);
	}

	/**
	 * Writes every field only while the data reports busy. Fields are written in order (mode,
	 * start, end, count), so a bad start value throws before end and count are written. finally
	 * then rewrites all widgets from the data either way.
	 */
	private void applyInputs() {
		if (getModuleData().isBusy()) {
			if (null != inputChannelSpinner) {
				getModuleData().setMode(
						inputChannelSpinner.getSelectedItemPosition());
			}
			try {
				if (null != startValueEdit) {
					getModuleData().setValue(
							Float.valueOf(
									String.valueOf(startValueEdit.getText())
											.replace(',', '.')).floatValue());
				}
				if (null != endValueEdit) {
					getModuleData()
							.setEndValue(
									Float.valueOf(
											String.valueOf(endValueEdit.getText())
													.replace(',', '.'))
											.floatValue());
				}
				if (null != filterEdit) {
					getModuleData()
							.setCount(
									Integer.valueOf(
											String.valueOf(filterEdit
													.getText())).intValue());
				}

			} catch (final NumberFormatException exception) {
				return;
			} finally {
				updateInputViews();
			}
		}
	}

	/** Refresh the spinner and editbox */
	private void updateInputViews() {
		// Locale.US forces a dot and two decimals, e.g. 1.5 is shown as "1.50", which the
		// listeners parse back unchanged.
		startValueEdit.setText(String.format(Locale.US, "%.2f",
				getModuleData().getValue()));
		endValueEdit.setText(String.format(Locale.US, "%.2f",
				getModuleData().getEndValue()));
		filterEdit.setText(String.valueOf(getModuleData().getCount()));

		updateInputEnabled();

		inputChannelSpinner.setSelection(getModuleData().getMode());
		calculationModeSpinner.setSelection(getModuleData().getEnabledCode());

		// All markers are shown first, then hidden for each item the data reports as present, so a
		// marker stays visible only while its value is missing.
		changedInputChannelImage.setVisibility(View.VISIBLE);
		changedCalculationModeImage.setVisibility(View.VISIBLE);
		changedStartValueImage.setVisibility(View.VISIBLE);
		changedEndValueImage.setVisibility(View.VISIBLE);
		changedFilterImage.setVisibility(View.VISIBLE);

		if (getModuleData().hasMode()) {
			changedInputChannelImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isEnabled()) {
			changedCalculationModeImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().hasValue()) {
			changedStartValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().hasEndValue()) {
			changedEndValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().hasCount()) {
			changedFilterImage.setVisibility(View.INVISIBLE);
		}
	}

	/** Enables the start and end value editboxes depending on the mode */
	private void updateInputEnabled() {
		// Modes 0 and 1 allow signed decimal input. Any other mode leaves input type 0 and
		// disables the start and end boxes and removes their focusability, so they cannot be
		// edited.
		final int mode = getModuleData().getMode();
		int inputtype = 0;
		boolean enableditboxes = false;

		switch (mode) {
		case 0:
		case 1:
			enableditboxes = true;
			inputtype = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED;
			// fall through
		default:
			break;
		}

		startValueEdit.setEnabled(enableditboxes);
		startValueEdit.setInputType(inputtype);
		startValueEdit.setFocusable(enableditboxes);
		startValueEdit.setFocusableInTouchMode(enableditboxes);

		endValueEdit.setEnabled(enableditboxes);
		endValueEdit.setInputType(inputtype);
		endValueEdit.setFocusable(enableditboxes);
		endValueEdit.setFocusableInTouchMode(enableditboxes);
	}

	@Override
	public void stopOnlineStatus() {
		super.stopOnlineStatus();
		// Also stops the actual-value poller, so no read requests follow once online status ends.
		if (actualValueTimer != null) {
			actualValueTimer.stopRunning();
		}
	}

	@Override
	protected void onStatusMessage(final ValueList values) {
		// Lists shorter than seven items are ignored. Items 2 and 3 form the voltage float, and
		// items 4 and 5 form the current. Item 6 holds the range code in its high byte (1 under, 2
		// over) and the digital output in its low byte; e.g. 0x0201 gives overrange with the
		// output on.
		if (values.getCount() >= 7) {
			final float voltage = ByteConverter.toFloat(values.getItem(2).getValue(),
					values.getItem(3).getValue());
			final float current = ByteConverter.toFloat(values.getItem(4).getValue(),
					values.getItem(5).getValue());

			final int range = (values.getItem(6).getValue() & 0xFF00) >> 8;
			final int digitalOut = (values.getItem(6).getValue() & 0xFF);

			statusBar.setDigitalOutStatus(digitalOut == 1);
			statusBar.setUnderrangeStatus(range == 1);
			statusBar.setOverrangeStatus(range == 2);
			statusBar.setVisibility(View.VISIBLE);

			// Updates the bargraph scale and unit
			refreshViews();

			history.setInputValue(history.formatNumber(voltage, 2));

			valueHistory.add(Float.valueOf(voltage));

			// Keeps at most ten samples: the eleventh reading drops the entry at index 0.
			if (valueHistory.size() > 10) {
				valueHistory.remove(0);
			}

			// Copies the list into a plain float array in the same oldest-first order for
			// setValue.
			final float data[] = new float[valueHistory.size()];
			for (int i = 0; i < valueHistory.size(); i++) {
				data[i] = valueHistory.get(i).floatValue();
			}
			history.setValue(data);

			history.invalidate();
			invalidate();
		}
	}

	@Override
	protected void onShow() {
		super.onShow();
		applyInputs();
	}

	/**
	 * Start-list mode IDs pass through unchanged.
	 */
	@Override
	protected int toMode(final int startListModeID) {
		return startListModeID;
	}

	@Override
	public void refresh() {
		super.refresh();
		updateInputViews();
	}

	/**
	 * Register values 5 and 6 map to positions 4 and 5; all others map to the same number, e.g. 3
	 * stays 3.
	 */
	@Override
	protected int toSpinnerPosition(final int modeRegisterValue) {
		switch (modeRegisterValue) {
		case 5:
			return 4;
		case 6:
			return 5;
		default:
			return modeRegisterValue;
		}
	}

	@Override
	protected FilteredSpinnerAdapter getDigitalOutputModeAdapter() {
		return createSpinnerAdapter(R.array.m2857_0560_digitaloutput_modes);
	}

	@Override
	protected String getDigitalOutputUnit() {
		return getResources().getString(R.string.unit_volt);
	}

	@Override
	public M560Data getModuleData() {
		return (M560Data) super.getModuleData();
	}

	@Override
	protected int getRegisterItems() {
		return R.array.m550_registertabs;
	}

	/** When a spinner item was selected */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Reacts only to the page spinner. Any page change stops the poller and hides the soft
		// keyboard, so polling runs only while page 4 is shown.
		if (parent == infoSpinner) {
			if (null != actualValueTimer) {
				actualValueTimer.stopRunning();
			}
			final InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);

			switch (position) {
			case 0:
				// Position 0 is handled by the superclass.
				super.onItemSelected(parent, view, position, id);
				break;
			case 1:
				setContentView(inputView);
				break;
			case 2:
				setContentView(contentView);
				break;
			case 3:
				setContentView(rootView);
				break;
			case 4:
				// The scale is set before the page is shown. A new timer then replaces the old one
				// in the static field, so the old loop exits even if its flag was not seen.
				refreshViews();
				setContentView(actualValueView);

				if (actualValueTimer != null) {
					actualValueTimer.stopRunning();
				}
				actualValueTimer = new ActualValueTimer(this);
				actualValueTimer.start();
				break;
			}
		}
	}

	/**
	 * Requests the actual values from the module.
	 */
	private class ActualValueTimer extends Thread {
		/** Boolean marker to tell if thread is running */
		private volatile boolean running = true;

		/**
		 * Receives the replies to the start and read requests; it is built on the outer view.
		 */
		private final ModuleMessageHandler listener;

		/**
		 * Lets only one offline message be posted per offline stretch; it is reset once the data
		 * is open again.
		 */
		private boolean offlineNotified = false;

		/** Reference to the view */
		private ModuleBaseView view;

		public ActualValueTimer(final ModuleBaseView mdl) {
			// The start request is sent here, on the thread creating the timer, before start()
			// begins polling.
			listener = new ModuleMessageHandler(VoltageInputView.this);
			setName("ActualValueTimer");

			view = mdl;
			final WordValue startRequest = new WordValue(44, 257);
			view.getModuleData().sendRequests(new ValueList(startRequest), listener);
		}

		public void stopRunning() {
			running = false;
		}

		@Override
		public void run() {
			// The loop ends once the timer is stopped or no longer the static current timer. Both
			// are checked once per pass, so the exit can lag by up to one wait.
			while (running && (actualValueTimer == this)) {
				if (view.getModuleData() != null) {
					if (!view.getModuleData().isClosed()) {
						offlineNotified = false;

						// Request the current actual values if any
						view.getModuleData().sendReadRequest(44, 7, listener);
					} else {
						// If not already done, post the status bar hide
						if (!offlineNotified) {
							offlineNotified = true;
							offlineHandler.sendMessage(offlineHandler
									.obtainMessage());
						}
					}
				}
				// Wait 1 second
				synchronized (this) {
					try {
						// Waits up to one second on this thread's own monitor; an interrupt only
						// ends the wait early, and the loop then re-checks its flags.
						wait(1000);
					} catch (final InterruptedException exception) {
						// Wakeup forced. Ignore.
					}
				}
			}
		}
	}
}
