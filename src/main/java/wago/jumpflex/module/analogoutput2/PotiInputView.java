/*
 * Builds the editor pages for module data cast to M809Data, plus a live actual-value page, and
 * keeps the widgets and the data in step. Each edit, toggle or spinner pick is parsed and written
 * straight into the module data, then a refresh is posted. refresh and applyInputs call
 * updateViews, which reloads the widgets, rearranges the panels for the current mode and shows a
 * changed icon beside each setting whose flag is false. Choosing the actual-value page starts a
 * polling thread held in a static field shared by all instances. Its replies reach
 * onStatusMessage, which updates the status bar and a ten-sample history chart.
 */
package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import wago.common.widget.FilteredSpinnerAdapter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M809Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;
import wago.common.util.ByteConverter;

public final class PotiInputView extends AnalogDigitalOutputView {

	/**
	 * Shared by every instance, so a new view or a page change cancels a poller started by another
	 * instance. The poll loop also quits as soon as this field refers to a different timer.
	 */
	private static ActualValueTimer activeTimer = null;

	// properties
	private Spinner inputTypeSpinner = null;
	private EditText startValueEdit = null;
	private EditText endValueEdit = null;
	private ImageView inputTypeChangedIcon = null;
	private ImageView startValueChangedIcon = null;
	private ImageView endValueChangedIcon = null;
	private ImageView potiDetectionChangedIcon = null;
	private CheckBox potiDetectionCheckBox = null;
	private LinearLayout rootPanel = null;
	private LinearLayout potiDetectionPanel = null;
	private LinearLayout valuePanel = null;
	private TextView startValueUnit = null;
	private TextView endValueUnit = null;

	protected View inputView = null;

	private View actualValueView = null;
	private StatusBar statusBar = null;
	private BargraphHistory history = null;
	/**
	 * Recent measured values, oldest first. onStatusMessage trims it to ten entries and copies it
	 * into the chart on every status message.
	 */
	private final ArrayList<Float> values = new ArrayList<Float>();

	/**
	 * Handler for the {@link ActualValueTimer}.
	 */
	private final Handler offlineHandler = new Handler() {
		// Runs on the looper the handler was bound to when it was created, not on the polling
		// thread. This lets the poller clear the display just by posting a message: the status bar
		// is hidden and both chart readouts are blanked.
		public void handleMessage(Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			statusBar.setVisibility(View.INVISIBLE);
			history.setInputValue(null);
			history.setOutputValue(null);
			invalidate();
		}
	};

	private PotiInputView(Context context, AttributeSet attrs,
			DeviceData moduleData) {
		super(context, attrs, moduleData);
		// Stops any poller still running from an earlier instance before the new pages are built.
		if (activeTimer != null)
			activeTimer.cancel();
		initViews();
		// onItemSelected shows these pages at positions 1 to 4, in this same order.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(layoutView);
		pagerAdapter.addPage(digitalOutputLayout);
		pagerAdapter.addPage(actualValueView);
	}

	public PotiInputView(Context context, DeviceData moduleData) {
		this(context, null, moduleData);
	}

	private void initViews() {

		inputView = inflateLayout(R.layout.m809_input);
		inputTypeSpinner = (Spinner) inputView
				.findViewById(R.id.m809_spInputType);
		startValueEdit = (EditText) inputView
				.findViewById(R.id.m809_edtStartValue);
		endValueEdit = (EditText) inputView.findViewById(R.id.m809_edtEndValue);
		startValueUnit = (TextView) inputView
				.findViewById(R.id.txtUnitStartValue);
		endValueUnit = (TextView) inputView.findViewById(R.id.txtUnitEndValue);

		// set up drop down list for the input type
		FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(
				getContext(), R.array.m809_inputsignaltabs);
		adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		inputTypeSpinner.setAdapter(adapter);

		potiDetectionCheckBox = (CheckBox) inputView
				.findViewById(R.id.m809_chbPotiDetection);
		rootPanel = (LinearLayout) inputView.findViewById(R.id.linRootPanel);
		potiDetectionPanel = (LinearLayout) inputView
				.findViewById(R.id.linPotidetection);
		valuePanel = (LinearLayout) inputView.findViewById(R.id.linValuePanel);

		inputTypeChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedInputType);
		startValueChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedStartValue);
		endValueChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedEndValue);
		potiDetectionChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedPotiDetection);

		inputTypeChangedIcon.setVisibility(View.INVISIBLE);
		startValueChangedIcon.setVisibility(View.INVISIBLE);
		endValueChangedIcon.setVisibility(View.INVISIBLE);
		potiDetectionChangedIcon.setVisibility(View.INVISIBLE);

		setUnderflowFilter(6, 2);
		setOverflowFilter(6, 2);
		// Fills the widgets before any listener below is attached. The initial text, check state
		// and selection therefore cannot write back into the module data.
		updateViews();
		inputTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int pos, long id) {
						// The selected position is passed to setMode as a plain number, so the
						// order of entries in R.array.m809_inputsignaltabs fixes the mode values.
						getModuleData().setMode(
								inputTypeSpinner.getSelectedItemPosition());
						postRefresh();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Commas are turned into dots so either decimal mark parses; for example "1,5"
				// becomes 1.5f. Text that still fails leaves the low value unchanged, but the
				// finally block posts a refresh anyway. Returning false leaves the editor action
				// unconsumed, so the default IME handling still runs.
				try {
					getModuleData().setLowValue(
							Float.valueOf(String.valueOf(
									startValueEdit.getText()).replace(',', '.')));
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
				// Gaining focus selects the whole text for overwriting. Losing focus commits the
				// text exactly as the editor action does.
				if (hasFocus)
					startValueEdit.selectAll();
				else {
					try {
						getModuleData().setLowValue(
								Float.valueOf(String.valueOf(
										startValueEdit.getText()).replace(',', '.')));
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
				try {
					getModuleData().setHighValue(
							Float.valueOf(String.valueOf(
									endValueEdit.getText()).replace(',', '.')));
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
						getModuleData().setHighValue(
								Float.valueOf(String.valueOf(
										endValueEdit.getText()).replace(',', '.')));
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		potiDetectionCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						getModuleData().setPotiDetection(
								potiDetectionCheckBox.isChecked());
						postRefresh();
					}
				});

		// setup actual value view
		actualValueView = inflateLayout(R.layout.module_actual_value);
		history = (BargraphHistory) actualValueView
				.findViewById(R.id.module_history);

		// Celsius is only the starting unit; refreshViews switches it to ohm each time the chart
		// is rescaled.
		String unit = getResources().getString(R.string.unit_celsius);
		history.setInputUnit(unit);

		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
		statusBar.setUsedPanels(61);
	}

	/**
	 * Updates the scale and unit of the history diagram.
	 */
	private void refreshViews() {

		// The y axis is scaled from getMaximum and the value returned by getMinimum. The unit
		// becomes ohm, replacing the Celsius unit set during setup.
		float maxValue = getModuleData().getMaximum();
		float minValue = getModuleData().getMinimum();
		String unit = getResources().getString(R.string.unit_ohm);
		history.setMaxYScale(maxValue);
		history.setMinYScale(minValue);
		history.setInputUnit(unit);
	}

	/**
	 * Apply the inputs to the module data.
	 */
	private void applyInputs() {
		// Returns at once unless the module data reports busy, so the widgets are copied into the
		// data only in that state.
		if (!getModuleData().isBusy())
			return;

		// Mode and detection are written before any number is parsed, so they are applied even if
		// a number is rejected.
		if (inputTypeSpinner != null)
			getModuleData().setMode(inputTypeSpinner.getSelectedItemPosition());
		if (potiDetectionCheckBox != null)
			getModuleData().setPotiDetection(potiDetectionCheckBox.isChecked());

		// If the start value fails to parse, the end value is skipped too. updateViews still runs
		// in finally and rewrites both fields from the stored values, so rejected text is
		// replaced.
		try {
			if (startValueEdit != null)
				getModuleData().setLowValue(
						Float.valueOf(String.valueOf(startValueEdit.getText())
								.replace(',', '.')));
			if (endValueEdit != null)
				getModuleData().setHighValue(
						Float.valueOf(String.valueOf(endValueEdit.getText())
								.replace(',', '.')));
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

		startValueEdit.setText(String.valueOf(getModuleData().getLowValue()));
		endValueEdit.setText(String.valueOf(getModuleData().getHighValue()));
		potiDetectionCheckBox.setChecked(getModuleData().isPotiDetection());

		inputTypeSpinner.setSelection(getModuleData().getPressureMode()); // Aktiviere
																			// im
																			// Spinner
																			// den
																			// Eintrag
																			// "aktuelle
																			// InputMode"
		if (rootPanel.findViewById(R.id.linPotidetection) != null)
			rootPanel.removeView(potiDetectionPanel); // Entferne PotiPanel

		// The detection panel has just been removed, so only mode 0 puts it back, at index 1. The
		// findViewById checks guard each add, because addView throws for a child that already has
		// a parent. In mode 0 with detection on, the value panel is hidden. In mode 0 with
		// detection off, and in mode 1, it is shown and the info spinner's hidden items are
		// cleared. Any other mode leaves the value panel as it was.
		switch (getModuleData().getPressureMode()) {
		case 0: // Mode Potentiometer

			if (rootPanel.findViewById(R.id.linPotidetection) == null) // Sicherheit
																		// fuer
																		// ParentLayout
				rootPanel.addView(potiDetectionPanel, 1); // Fuege PotiPanel
															// hinzu

			if (getModuleData().isPotiDetection()) {
				if(rootPanel.findViewById(R.id.linValuePanel) != null)
					rootPanel.removeView(valuePanel);
			} else {
				if (rootPanel.findViewById(R.id.linValuePanel) == null)
					rootPanel.addView(valuePanel);
				infoSpinner.clearHiddenItems();
			}
			break;
		case 1:
			if (rootPanel.findViewById(R.id.linPotidetection) != null)
				rootPanel.removeView(potiDetectionPanel);
			if (rootPanel.findViewById(R.id.linValuePanel) == null)
				rootPanel.addView(valuePanel);
			infoSpinner.clearHiddenItems();
			break;
		}

		// Every icon is shown first, then hidden where its flag is true, so an icon stays visible
		// only while its flag is false.
		inputTypeChangedIcon.setVisibility(View.VISIBLE);
		startValueChangedIcon.setVisibility(View.VISIBLE);
		endValueChangedIcon.setVisibility(View.VISIBLE);
		potiDetectionChangedIcon.setVisibility(View.VISIBLE);

		if (getModuleData().isFlagSet())
			inputTypeChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isLowSet())
			startValueChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().isHighSet())
			endValueChangedIcon.setVisibility(View.INVISIBLE);
		if (getModuleData().hasPotiDetection())
			potiDetectionChangedIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void stopOnlineStatus() {
		super.stopOnlineStatus();
		if (activeTimer != null)
			activeTimer.cancel();
	}

	@Override
	protected void onStatusMessage(ValueList values) {
		// Items 2 and 3 carry the measured float and items 6 and 7 the status, so replies with
		// fewer than eight items are ignored and the display is left untouched.
		if (values.getCount() >= 8)
		{
			float value = ByteConverter.toFloat(values.getItem(2).getValue(),
					values.getItem(3).getValue());
			int digitalStatus = values.getItem(7).getValue();
			int rangeStatus = values.getItem(6).getValue();

			// Only bit 0 of item 7 counts; for example 0x03 shows the digital output on and 0x02
			// shows it off. Item 6 is a code: 1 is underrange, 2 overrange, 3 wire break, and any
			// other value clears all three.
			statusBar.setDigitalOutStatus((digitalStatus & 0x01) > 0);
			statusBar.setUnderrangeStatus(rangeStatus == 1);
			statusBar.setOverrangeStatus(rangeStatus == 2);
			statusBar.setWireBreakStatus(rangeStatus == 3);
			statusBar.setVisibility(View.VISIBLE);

			// Rescales the chart from the current minimum and maximum before plotting, so a range
			// change shows up with the next sample.
			refreshViews();
			history.setInputValue(history.formatNumber(value, 2));
			// add to history
			this.values.add(value);
			// limit history to 10 values
			if (this.values.size() > 10)
				this.values.remove(0);
			// update history
			float[] valueArray = new float[this.values.size()];
			// The chart takes a float[]. With the cap in place, an eleventh sample pushes out the
			// first, and the chart receives samples 2 to 11.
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
		// Each time the view is shown, the current widget contents are pushed into the module data
		// and then reloaded into the widgets.
		applyInputs();
	}

	@Override
	public void refresh() {
		super.refresh();
		// refresh views when setup has changed
		updateViews();
	}

	@Override
	protected String getDigitalOutputUnit() {
		return getResources().getString(R.string.unit_ohm);
	}

	@Override
	public M809Data getModuleData() {
		// Throws ClassCastException if the view was built with data of any other type.
		return (M809Data) super.getModuleData();
	}

	@Override
	protected int getRegisterItems() {
		return R.array.m809_registertabs;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
			long id) {
		// Only the info spinner is handled. Every pick there stops the poller and hides the
		// keyboard, and only position 4 starts a new one, so polling runs just while that page is
		// selected.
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
				setContentView(layoutView);
				break;

			case 3: // uebertragung view
				setContentView(digitalOutputLayout);
				break;

			case 4: // actual value view
				// The chart is scaled before it appears. The new timer's constructor sends its
				// start request on this thread, before start begins polling.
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
		 * Volatile because cancel is called from threads other than the one running the loop.
		 */
		private volatile boolean running = true;
		private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(
				PotiInputView.this);
		private boolean offlineNotified = false;
		private ModuleBaseView owner = null;

		/**
		 * Creates a new one for the specified owner.
		 * 
		 * @param owner
		 *            the owner
		 */
		public ActualValueTimer(ModuleBaseView owner) {
			super();
			setName("ActualValueTimer");
			this.owner = owner;
			WordValue startRequest = new WordValue(0x002c, 0x0101);
			// Sent once, from the constructor on the creating thread, before run begins. Its reply
			// goes to the same listener as the polls.
			this.owner.getModuleData().sendRequests(new ValueList(startRequest),
					listener);
		}

		public void cancel() {
			running = false;
		}

		public void run() {
			// The loop ends on cancel or as soon as another timer replaces activeTimer. While the
			// module data is null, the loop keeps waiting but sends nothing.
			while (running && PotiInputView.activeTimer == this) {
				if (owner.getModuleData() != null) {
					if (!owner.getModuleData().isClosed()) {
						offlineNotified = false;
						owner.getModuleData().sendReadRequest(0x002c, 0x0008,
								listener);
					} else {
						// offlineNotified makes the offline handler fire only once for each stretch
						// in which the module stays closed (offline). It is cleared as soon as
						// polling resumes.
						if (!offlineNotified) {
							offlineNotified = true;
							offlineHandler.sendMessage(offlineHandler
									.obtainMessage());
						}
					}
				}
				// Nothing shown calls notify, so wait(1000) works as a one-second pause. A cancel
				// takes effect only after the current wait ends, and an interrupt just shortens
				// the wait.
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
