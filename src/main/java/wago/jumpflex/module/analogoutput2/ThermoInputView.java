/*
 * Builds the editor pages for module data cast to ThermocoupleModule (input, detail and actual
 * value, plus the setup page handled by the parent), and keeps the widgets and the data in step.
 * The start, end and filter fields accept whole numbers only. Each edit or toggle writes straight
 * into the module data and posts a refresh. refresh and applyInputs call updateViews, which
 * reloads the fields, the cold-junction state text and the changed icons. Selecting the
 * actual-value page starts a one-second polling thread kept in a static field shared by all
 * instances. Each reply with at least two items becomes a float in a ten-sample chart.
 */
package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import wago.common.util.ByteConverter;
import wago.common.util.DecimalInputFilter;
import wago.common.widget.FilteredSpinnerAdapter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.ThermocoupleModule;
import wago.jumpflex.protocol.frame.ValueList;

public final class ThermoInputView extends FaultValueOutputView {

	/**
	 * One poller for the whole class. A new instance or a page switch cancels it, and its loop
	 * quits once this field refers to a different timer.
	 */
	private static ActualValueTimer activeTimer = null;

	// properties
	private CheckBox coldJunctionCheckBox = null;
	private EditText startValueEdit = null;
	private EditText endValueEdit = null;
	private EditText filterValueEdit = null;
	private EditText cycleTimeEdit = null;
	private Spinner sensorTypeSpinner = null;
	private ImageView startValueChangedIcon = null;
	private ImageView endValueChangedIcon = null;
	private ImageView filterValueChangedIcon = null;
	private ImageView coldJunctionChangedIcon = null;
	private ImageView sensorTypeChangedIcon = null;
	private TextView coldJunctionStateText = null;
	private TextView startValueUnit = null;
	private TextView endValueUnit = null;

	protected View inputView = null;

	private View actualValueView = null;
	private StatusBar statusBar = null;
	private BargraphHistory history = null;
	/**
	 * Chart samples, oldest first, trimmed to ten entries by onStatusMessage.
	 */
	private final ArrayList<Float> values = new ArrayList<Float>();

	/**
	 * Handler for the {@link ActualValueTimer}.
	 */
	private final Handler offlineHandler = new Handler() {
		// Posted from the polling thread and run on the looper the handler was created on. It
		// hides the status bar and blanks the chart's input and output readouts.
		public void handleMessage(Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			statusBar.setVisibility(View.INVISIBLE);
			history.setInputValue(null);
			history.setOutputValue(null);
			invalidate();
		}
	};

	private ThermoInputView(Context context, AttributeSet attrs,
			DeviceData moduleData) {
		super(context, attrs, moduleData);
		if (activeTimer != null)
			activeTimer.cancel();
		initViews();
		// onItemSelected shows these pages at positions 1 to 3, in this order.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(rootView);
		pagerAdapter.addPage(actualValueView);
	}

	public ThermoInputView(Context context, DeviceData moduleData) {
		this(context, null, moduleData);
	}

	private void initViews() {

		inputView = inflateLayout(R.layout.m811_input);

		coldJunctionCheckBox = (CheckBox) inputView
				.findViewById(R.id.m811_chbColdJunctionCompensation);
		startValueEdit = (EditText) inputView
				.findViewById(R.id.m811_edtStartValue);
		endValueEdit = (EditText) inputView
				.findViewById(R.id.m811_edtEndValue);
		filterValueEdit = (EditText) inputView
				.findViewById(R.id.m811_edtFilterValue);
		cycleTimeEdit = (EditText) inputView
				.findViewById(R.id.m811_edtCycleTimeValue);
		// The cycle time is display-only. It is disabled, cannot take focus and has no listener,
		// and updateViews is the only code that writes it, from getFilterTime.
		cycleTimeEdit.setEnabled(false);
		cycleTimeEdit.setFocusable(false);
		coldJunctionStateText = (TextView) inputView
				.findViewById(R.id.txtColdJunctionState);
		startValueUnit = (TextView) inputView
				.findViewById(R.id.txtUnitStartValue);
		endValueUnit = (TextView) inputView.findViewById(R.id.txtUnitEndValue);

		// set up drop down list for the sensor type
		FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(
				getContext(), R.array.m811_sensortypes);
		adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		sensorTypeSpinner = (Spinner) inputView
				.findViewById(R.id.m811_spSensorType);
		sensorTypeSpinner.setAdapter(adapter);

		startValueChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedStartValue);
		endValueChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedEndValue);
		filterValueChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedFilterValue);
		coldJunctionChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedColdJunctionCompensation);
		sensorTypeChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedSensorType);

		startValueChangedIcon.setVisibility(View.INVISIBLE);
		endValueChangedIcon.setVisibility(View.INVISIBLE);
		filterValueChangedIcon.setVisibility(View.INVISIBLE);
		coldJunctionChangedIcon.setVisibility(View.INVISIBLE);
		sensorTypeChangedIcon.setVisibility(View.INVISIBLE);

		startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4,
				2) });
		endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4,
				2) });
		filterValueEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });
		// Runs before any listener exists, so loading the initial values cannot echo back into the
		// module data.
		updateViews();

		startValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Integer.valueOf accepts only a whole number with an optional sign. For
						// example "120" stores 120, while "12.5", "12,5" or an empty field throw
						// and leave the value untouched. The finally block still posts a refresh.
						// Returning false does not consume the editor action.
						try {
							getModuleData()
									.setInputValue(
											Integer.valueOf(String
													.valueOf(startValueEdit
															.getText())));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus selects all the text. Losing focus commits it the same way as the
				// editor action.
				if (hasFocus)
					startValueEdit.selectAll();
				else {
					try {
						getModuleData()
								.setInputValue(
										Integer.valueOf(String
												.valueOf(startValueEdit
														.getText())));
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The end value is stored through setOutput. refreshViews reads getOutput back as
				// the chart's upper bound.
				try {
					getModuleData()
							.setOutput(
									Integer.valueOf(String.valueOf(endValueEdit
											.getText())));
				} catch (NumberFormatException e) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					endValueEdit.selectAll();
				else {
					try {
						getModuleData()
								.setOutput(
										Integer.valueOf(String
												.valueOf(endValueEdit
														.getText())));
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		filterValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						try {
							getModuleData()
									.setFilter(
											Integer.valueOf(String
													.valueOf(filterValueEdit
															.getText())));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		filterValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					filterValueEdit.selectAll();
				else {
					try {
						getModuleData()
								.setFilter(
										Integer.valueOf(String
												.valueOf(filterValueEdit
														.getText())));
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		coldJunctionCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The box drives setAutoMode, but updateViews restores it from
						// isFlagLocked. After a refresh it therefore shows whatever that flag
						// reports.
						getModuleData().setAutoMode(
								coldJunctionCheckBox.isChecked());
						postRefresh();
					}
				});

		sensorTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int pos, long id) {
						// The spinner position is passed to setType as a number, so the order of
						// R.array.m811_sensortypes fixes the type codes. updateViews selects the
						// entry from getType.
						getModuleData().setType(
								sensorTypeSpinner.getSelectedItemPosition());
						postRefresh();
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// setup actual value view
		actualValueView = inflateLayout(R.layout.module_actual_value);
		history = (BargraphHistory) actualValueView
				.findViewById(R.id.module_history);

		String unit = getResources().getString(R.string.unit_celsius);
		history.setInputUnit(unit);

		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
		statusBar.setUsedPanels(0);

	}

	/**
	 * Updates the scale and unit of the history diagram.
	 */
	private void refreshViews() {
		// The start and end values double as the chart's y range. For example, start 0 and end 400
		// scale the chart from 0 to 400.
		history.setMaxYScale(getModuleData().getOutput());
		history.setMinYScale(getModuleData().getInput());
		String unit = getResources().getString(R.string.unit_celsius);
		history.setInputUnit(unit);
	}

	/**
	 * Apply the inputs to the module data.
	 */
	private void applyInputs() {
		// Does nothing unless the module data reports busy.
		if (!getModuleData().isBusy())
			return;

		// Sensor type and cold-junction mode are applied before any parsing, so they take effect
		// even when a number is rejected.
		if (sensorTypeSpinner != null)
			getModuleData().setType(sensorTypeSpinner.getSelectedItemPosition());
		if (coldJunctionCheckBox != null)
			getModuleData().setAutoMode(coldJunctionCheckBox.isChecked());

		// Parsed in the order start, end, filter, and the first bad field stops the rest.
		// updateViews then rewrites every field from the stored values, so rejected text
		// disappears.
		try {
			if (startValueEdit != null)
				getModuleData().setInputValue(
						Integer.valueOf(String.valueOf(startValueEdit
								.getText())));
			if (endValueEdit != null)
				getModuleData()
						.setOutput(
								Integer.valueOf(String.valueOf(endValueEdit
										.getText())));
			if (filterValueEdit != null)
				getModuleData().setFilter(
						Integer.valueOf(String.valueOf(filterValueEdit
								.getText())));
		} catch (NumberFormatException e) {
			return;
		} finally {
			updateViews();
		}
	}

	/**
	 * Updates the values of the text boxes and the spinner.
	 */
	private void updateViews() {

		coldJunctionCheckBox.setChecked(getModuleData().isFlagLocked());

		// String.format with %d throws IllegalFormatConversionException unless getInput and
		// getOutput yield integral values.
		startValueEdit.setText(String.format("%d", getModuleData().getInput()));
		endValueEdit
				.setText(String.format("%d", getModuleData().getOutput()));
		filterValueEdit.setText(String.valueOf(getModuleData().getFilter()));
		cycleTimeEdit.setText(String.valueOf(getModuleData().getFilterTime()));

		sensorTypeSpinner.setSelection(getModuleData().getType());

		// show the cold junction compensation state
		if (getModuleData().isFlagLocked())
			coldJunctionStateText.setText(R.string.m811_coldjunctiononstate);
		else
			coldJunctionStateText.setText(R.string.m811_coldjunctionoffstate);

		// Both units are always Celsius, whatever sensor type is selected.
		String unit = getResources().getString(R.string.unit_celsius);
		startValueUnit.setText(unit);
		endValueUnit.setText(unit);

		// All icons are shown, then each one is hidden when its ready, set or valid flag is true.
		// A visible icon therefore marks a setting whose flag is false.
		startValueChangedIcon.setVisibility(View.VISIBLE);
		endValueChangedIcon.setVisibility(View.VISIBLE);
		filterValueChangedIcon.setVisibility(View.VISIBLE);
		coldJunctionChangedIcon.setVisibility(View.VISIBLE);
		sensorTypeChangedIcon.setVisibility(View.VISIBLE);

		if (getModuleData().isInputReady() == true)
			startValueChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isOutputReady() == true)
			endValueChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isFilterSet() == true)
			filterValueChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isFlagSet() == true)
			coldJunctionChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isTypeValid() == true)
			sensorTypeChangedIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void stopOnlineStatus() {
		super.stopOnlineStatus();
		if (activeTimer != null)
			activeTimer.cancel();
	}

	@Override
	protected void onStatusMessage(ValueList values) {
		// Only items 0 and 1 are read and combined into one float. Replies with fewer than two
		// items are ignored.
		if (values.getCount() >= 2)
		{
			float value = ByteConverter.toFloat(values.getItem(0).getValue(),
					values.getItem(1).getValue());

			// Rescales from the current start and end values before the new sample is plotted.
			refreshViews();
			history.setInputValue(history.formatNumber(value, 2));
			// add to history
			this.values.add(value);
			// limit history to 10 values
			if (this.values.size() > 10)
				this.values.remove(0);
			// update history
			float[] valueArray = new float[this.values.size()];
			// For example, with ten samples stored, an eleventh is appended and the first is
			// dropped, so the chart receives samples 2 to 11 as a float[].
			for (int i = 0; i < this.values.size(); i++)
				valueArray[i] = this.values.get(i);
			this.history.setValue(valueArray);
			this.history.invalidate();
			invalidate();
		}
	}

	@Override
	protected void onShow() {
		super.onShow();
		// Commits whatever the widgets hold each time the view is shown.
		applyInputs();
	}

	@Override
	public void refresh() {
		super.refresh();
		// refresh views when setup has changed
		updateViews();
	}

	@Override
	public ThermocoupleModule getModuleData() {
		// Throws ClassCastException when the data is not a ThermocoupleModule.
		return (ThermocoupleModule) super.getModuleData();
	}

	@Override
	protected int getRegisterItems() {
		return R.array.m811_registertabs;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
			long id) {
		// Only the info spinner is handled. Every pick there stops the poller and hides the
		// keyboard, and only position 3 starts a fresh one.
		if (adapterView == infoSpinner) {
			if (activeTimer != null)
				activeTimer.cancel();

			// hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);

			switch (pos) {
			case 0: // setup view
				super.onItemSelected(adapterView, view, pos, id);
				break;

			case 1: // input view
				setContentView(inputView);
				break;

			case 2: // detail view
				setContentView(rootView);
				break;

			case 3: // actual value view
				// The chart is scaled before the page appears. The new timer sends no start
				// request and begins polling as soon as start runs.
				refreshViews();
				setContentView(actualValueView);
				if (activeTimer != null)
					activeTimer.cancel();
				activeTimer = new ActualValueTimer(this);
				activeTimer.start();
				break;
			}
		}
	}

	/**
	 * Background thread which handles the state display.
	 */
	private class ActualValueTimer extends Thread {
		/**
		 * Volatile so that a cancel from another thread is seen by the loop.
		 */
		private volatile boolean running = true;
		private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(
				ThermoInputView.this);
		private boolean offlineNotified = false;
		private ModuleBaseView owner = null;

		/**
		 * Creates a new one for the specified owner.
		 * 
		 * @param owner
		 *            the owner
		 */
		public ActualValueTimer(ModuleBaseView owner) {
			// The constructor only names the thread and stores the owner. Nothing is sent until
			// run starts.
			super();
			setName("ActualValueTimer");
			this.owner = owner;
		}

		public void cancel() {
			running = false;
		}

		public void run() {
			// Exits on cancel or when another timer has replaced activeTimer. A null module data
			// skips the poll but keeps the loop alive.
			while (running && ThermoInputView.activeTimer == this) {
				if (owner.getModuleData() != null) {
					if (!owner.getModuleData().isClosed()) {
						offlineNotified = false;
						// Sent on each pass while the module is open; replies are delivered
						// through listener.
						owner.getModuleData().sendReadRequest(0xffff, 0x0002,
								listener);
					} else {
						// The offline handler fires only once for each stretch in which the
						// module stays closed (offline). The flag is reset when polling resumes.
						if (!offlineNotified) {
							offlineNotified = true;
							offlineHandler.sendMessage(offlineHandler
									.obtainMessage());
						}
					}
				}
				// Nothing shown calls notify, so this is a one-second pause. A cancel waits out
				// the current second, and an interrupt only cuts the wait short.
				synchronized (this) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
