/*
 * Builds the setup and live-value screens for one input module on top of the relay output view,
 * and polls the module for live values while the actual-value page is open. Each input widget
 * parses its text into the module data when the editor action fires or focus is lost, then calls
 * postRefresh. refresh and updateInputViews copy the data back into the widgets and attach or
 * detach the optional panels. Selecting a page on the info spinner cancels any polling thread, and
 * page 4 starts a new ActualValueTimer that sends an eight-word read once a second through a
 * handler bound to this view. onStatusMessage turns such an eight-word block into status flags and
 * a ten-sample bar graph, and offlineHandler blanks the display once each time the data reports
 * closed.
 */
package wago.jumpflex.module.analogoutput;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import wago.jumpflex.module.data.M2857_533Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;

/**
 * pagerAdapter, rootView, relayRootView and infoSpinner are inherited; this class adds the input
 * and actual-value pages and routes page selection itself.
 */
public final class M2857_533InputView extends RelayOutputView {

	/**
	 * One timer is shared by every instance, so only one polling thread runs at a time. A thread
	 * keeps polling only while this field still refers to it.
	 */
	private static volatile ActualValueTimer actualValueTimer;
	private EditText ptValueEdit = null;
	private EditText resistorValueEdit = null;
	private EditText filterValueEdit = null;
	private Spinner sensorTypeSpinner = null;
	private Spinner connectTypeSpinner = null;
	private ImageView changedPtValueImage = null;
	private ImageView changedFilterValueImage = null;
	private ImageView changedResistorValueImage = null;
	private ImageView changedSensorTypeImage = null;
	private ImageView changedConnectTypeImage = null;
	private TextView unitResistorText = null;
	private View userPtPanelView = null;
	private LinearLayout rootUserPtPanel = null;
	private View connectTypePanelView = null;
	private LinearLayout rootConnectTypePanel = null;
	private View resistorPanelView = null;
	private LinearLayout rootResistorPanel = null;
	private View inputView = null;
	private View actualValueView = null;

	private StatusBar statusBar = null;
	private BargraphHistory history = null;

	/**
	 * A rolling window of input samples with the oldest at index 0. It is only touched in
	 * onStatusMessage and holds at most 10 entries after each call.
	 */
	private final ArrayList<Float> valueHistory = new ArrayList<Float>();

	/**
	 * A timer left over from another instance is stopped first. The actual-value page starts a new
	 * one only when it is selected.
	 */
	private M2857_533InputView(Context context, AttributeSet attrs, DeviceData deviceData) {
		super(context, attrs, deviceData);

		// pause parent synchronous actual value process
		if (actualValueTimer != null)
			actualValueTimer.cancel();

		// initViews must run before the pages are added, because inputView and actualValueView
		// stay null until it inflates them.
		initViews();

		// The pages are added in the same order as the spinner positions 1 to 4 in onItemSelected.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(rootView);
		pagerAdapter.addPage(relayRootView);
		pagerAdapter.addPage(actualValueView);
	}

	public M2857_533InputView(Context context, DeviceData deviceData) {
		// The view is built in code, so no layout attributes are passed.
		this(context, null, deviceData);
	}

	/**
	 * Inflates both pages, fetches their widgets and attaches the listeners. The order matters:
	 * history must exist before refreshViews, and the widgets are filled by updateInputViews
	 * before any listener is attached.
	 */
	private void initViews() {

		// create and stretch
		inputView = inflateLayout(R.layout.module_2857_533_input);

		// get View components
		ptValueEdit = (EditText) inputView.findViewById(R.id.edtPtValue);
		resistorValueEdit = (EditText) inputView.findViewById(R.id.edtResistorValue);
		filterValueEdit = (EditText) inputView.findViewById(R.id.edtFilterValue);
		unitResistorText = (TextView) inputView.findViewById(R.id.txtUnitResistorValue);
		rootUserPtPanel = (LinearLayout) inputView.findViewById(R.id.RootUserPtPanel);
		// The optional panels are kept in fields because updateInputViews detaches them with
		// removeAllViews and must be able to add the same view objects back later.
		userPtPanelView = rootUserPtPanel.findViewById(R.id.userptpanel);
		rootConnectTypePanel = (LinearLayout) inputView.findViewById(R.id.RootConnectTypePanel);
		connectTypePanelView = rootConnectTypePanel.findViewById(R.id.connecttypepanel);
		rootResistorPanel = (LinearLayout) inputView.findViewById(R.id.RootResistorPanel);
		resistorPanelView = rootResistorPanel.findViewById(R.id.resistorpanel);
		FilteredSpinnerAdapter sensorTypeAdapter = new FilteredSpinnerAdapter(getContext(),
				R.array.m2857_533_sensortypes);
		sensorTypeAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		sensorTypeSpinner = (Spinner) inputView.findViewById(R.id.spSensorType);
		sensorTypeSpinner.setAdapter(sensorTypeAdapter);
		FilteredSpinnerAdapter connectTypeAdapter = new FilteredSpinnerAdapter(getContext(),
				R.array.m2857_533_connecttypes);
		connectTypeAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		connectTypeSpinner = (Spinner) inputView.findViewById(R.id.spConnectType);
		connectTypeSpinner.setAdapter(connectTypeAdapter);
		changedPtValueImage = (ImageView) inputView.findViewById(R.id.imgChangedPtValue);
		changedFilterValueImage = (ImageView) inputView.findViewById(R.id.imgChangedFilterValue);
		changedResistorValueImage = (ImageView) inputView.findViewById(R.id.imgChangedResistorValue);
		changedSensorTypeImage = (ImageView) inputView.findViewById(R.id.imgChangedSensorType);
		changedConnectTypeImage = (ImageView) inputView.findViewById(R.id.imgChangedConnectType);
		changedFilterValueImage.setVisibility(View.INVISIBLE);
		changedResistorValueImage.setVisibility(View.INVISIBLE);
		changedSensorTypeImage.setVisibility(View.INVISIBLE);
		changedConnectTypeImage.setVisibility(View.INVISIBLE);

		// create and stretch
		actualValueView = inflateLayout(R.layout.module_actual_value);
		history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
		// This must run after history is assigned, since it dereferences it.
		refreshViews();

		// The filters are set before updateInputViews, so the first texts written into the fields
		// also pass through them.
		resistorValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
		ptValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(5, 0) });
		filterValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });

		updateInputViews();

		ptValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Empty or non-numeric text throws here and the stored value stays as it was, but
				// notifyDataChanged still runs in finally.
				try {
					// Example: the text "120" gives setScaledValue(120). The text "12.5" fails
					// Integer.valueOf, so nothing is stored.
					getModuleData().setScaledValue(
							Integer.valueOf(String.valueOf(ptValueEdit.getText())).intValue());
				} catch (NumberFormatException e) {
					// Returning false leaves the editor action unconsumed, so the default IME
					// handling still applies.
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});

		ptValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting all on focus lets typing replace the old value. Losing focus commits
				// it like the editor action does.
				if (hasFocus) {
					ptValueEdit.selectAll();
				} else {
					try {
						getModuleData().setScaledValue(
								Integer.valueOf(String.valueOf(ptValueEdit.getText())).intValue());
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		// Example: the text "1,50" becomes "1.50" and then setGain(1.5f). An empty field throws
		// and leaves the gain unchanged.
		resistorValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Commas are turned into points so that either decimal separator parses.
					getModuleData().setGain(
							Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(
									',', '.')).floatValue());
				} catch (NumberFormatException e) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});

		resistorValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resistorValueEdit.selectAll();
				} else {
					try {
						getModuleData().setGain(
								Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(
										',', '.')).floatValue());
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		// Only whole numbers are accepted here. The parsed value goes to setStep, and
		// updateInputViews later reads it back through getStepRaw.
		filterValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					getModuleData().setStep(
							Integer.valueOf(String.valueOf(filterValueEdit.getText()))
									.intValue());
				} catch (NumberFormatException e) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});

		filterValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					filterValueEdit.selectAll();
				} else {
					try {
						getModuleData().setStep(
								Integer.valueOf(String.valueOf(filterValueEdit.getText()))
										.intValue());
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		sensorTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> sp, View v, int pos, long id) {
				// The preset is applied before the views refresh, because the unit and Y scale
				// depend on it.
				getModuleData().applyPreset(sensorTypeSpinner.getSelectedItemPosition());
				// The reload happens after the preset is applied, so the views can pick up the
				// values that the preset set.
				onLoad();
				refreshViews();
				postRefresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		connectTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> sp, View v, int pos, long id) {
				// The selected position is stored as the scale. updateInputViews shows the
				// resistor panel only when this value is 0.
				getModuleData().setScale(connectTypeSpinner.getSelectedItemPosition());
				postRefresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Inherited. This call finishes the setup of the input page before the status bar is
		// looked up.
		updateKeyboardState(true);

		// set bottom line panel
		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);

		// hide not needed panels
		statusBar.setUsedPanels(63);
	}

	/**
	 * The Y range comes from the module data. The unit is Celsius unless preset 6 (ohm) or 7
	 * (percent) is set.
	 */
	private void refreshViews() {
		// setup history view
		history.setZoomable(false);
		// The graph's Y range follows the limits of the current preset, so this must be called
		// again after the preset changes. The sensor listener and page 4 both do this.
		history.setMaxYScale(getModuleData().getMaxLimit());
		history.setMinYScale(getModuleData().getMinLimit());
		String unit = getResources().getString(R.string.unit_celsius);
		// Example: preset 6 shows ohm, preset 7 shows percent, and presets such as 0 or 8 keep
		// Celsius.
		switch (getModuleData().getPresetIndex()) {
		case 6:
			unit = getResources().getString(R.string.unit_ohm);
			break;
		case 7:
			unit = getResources().getString(R.string.unit_percent);
			break;
		default:
			break;
		}
		history.setInputUnit(unit);
	}

	/**
	 * This pushes the current widget state into the module data, but only while the data reports
	 * busy. The first field that fails to parse skips the setters after it. In every case the
	 * finally block then rewrites the widgets from the data.
	 */
	private void applyInputs() {
		// When the data is not busy, nothing is written and the widgets keep whatever text they
		// hold.
		if (getModuleData().isBusy()) {
			if (sensorTypeSpinner != null)
				getModuleData().applyPreset(sensorTypeSpinner.getSelectedItemPosition());
			if (connectTypeSpinner != null)
				getModuleData().setScale(connectTypeSpinner.getSelectedItemPosition());
			// The spinners are applied outside the try, so they are stored even if a text field
			// fails. Example: an empty pt field throws before setGain and setStep run, and then
			// updateInputViews overwrites all three texts with the stored values.
			try {
				if (ptValueEdit != null)
					getModuleData().setScaledValue(
							Integer.valueOf(String.valueOf(ptValueEdit.getText())).intValue());
				if (resistorValueEdit != null)
					getModuleData().setGain(
							Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(
									',', '.')).floatValue());
				if (filterValueEdit != null)
					getModuleData().setStep(
							Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
			} catch (NumberFormatException e) {
				return;
			} finally {
				updateInputViews();
			}
		}
	}// applyInputs

	/**
	 * This writes the module data into the widgets and shows or hides the optional panels.
	 */
	private void updateInputViews() {

		// The three texts are written as plain numbers, so they parse again in the listeners
		// above. The gain always gets two decimals, so 1.5 shows as "1.50".
		ptValueEdit.setText(String.format("%d", getModuleData().getEnableRaw()));
		// Locale.US gives a point as the decimal separator, which the float parsing above accepts.
		resistorValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getGainRaw()));
		filterValueEdit.setText(String.valueOf(getModuleData().getStepRaw()));
		int preset = getModuleData().getPresetIndex();
		// When the position changes, the spinner selection listeners can fire and write the preset
		// and scale back into the data.
		sensorTypeSpinner.setSelection(preset);
		connectTypeSpinner.setSelection(getModuleData().getScaleRaw());

		// Each optional panel is emptied or refilled only when empty. This keeps a view from being
		// added twice; addView throws if the view already has a parent.
		if (getModuleData().getPresetIndex() != 8) {
			// Example: preset 8 with an empty root attaches the user panel, a second call with
			// preset 8 does nothing, and preset 5 detaches it again.
			rootUserPtPanel.removeAllViews();
		} else if (rootUserPtPanel.getChildCount() == 0) {
			rootUserPtPanel.addView(userPtPanelView);
		}

		// The connect-type panel is hidden for preset 7.
		if (getModuleData().getPresetIndex() == 7) {
			rootConnectTypePanel.removeAllViews();
		} else if (rootConnectTypePanel.getChildCount() == 0) {
			rootConnectTypePanel.addView(connectTypePanelView);
		}

		// The resistor panel needs connect type 0 and a preset other than 7.
		if ((getModuleData().getScaleRaw() == 0) && (getModuleData().getPresetIndex() != 7)) {
			if (rootResistorPanel.getChildCount() == 0) {
				rootResistorPanel.addView(resistorPanelView);
			}
		} else {
			rootResistorPanel.removeAllViews();
		}

		// Every change marker is shown first, then hidden for each field whose flag is set.
		changedPtValueImage.setVisibility(View.VISIBLE);
		changedFilterValueImage.setVisibility(View.VISIBLE);
		changedResistorValueImage.setVisibility(View.VISIBLE);
		changedSensorTypeImage.setVisibility(View.VISIBLE);
		changedConnectTypeImage.setVisibility(View.VISIBLE);

		// A marker stays visible only while its flag from the module data is false.
		if (getModuleData().isGainSet()) {
			changedPtValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isStepSet()) {
			changedFilterValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isEnableSet()) {
			changedResistorValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isPresetSet()) {
			changedSensorTypeImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isScaleSet()) {
			changedConnectTypeImage.setVisibility(View.INVISIBLE);
		}

	}// updateInputViews

	@Override
	public void stopOnlineStatus() {
		super.stopOnlineStatus();
		// This keeps polling from outliving the online status. The thread stops sending reads
		// after its current wait at most.
		if (actualValueTimer != null)
			actualValueTimer.cancel();
	}

	@Override
	protected void onStatusMessage(ValueList values) {
		// This needs the 8 words that the timer reads from 0x002C. Words 2 and 3 form the float
		// value, word 5 is the range code and bit 0 of words 6 and 7 are the output flags.
		if (values.getCount() >= 8) {
			float inputValue = ByteConverter.toFloat(values.getItem(2).getValue(), values.getItem(3).getValue());
			int rangeMeasure = values.getItem(5).getValue();
			int digitalOuts = values.getItem(6).getValue();
			int relais = values.getItem(7).getValue();

			// Range codes 1 to 4 each set exactly one status; any other code clears all four.
			statusBar.setUnderrangeStatus((rangeMeasure == 1) ? true : false);
			statusBar.setOverrangeStatus((rangeMeasure == 2) ? true : false);
			statusBar.setWireBreakStatus((rangeMeasure == 3) ? true : false);
			statusBar.setShortCircuitStatus((rangeMeasure == 4) ? true : false);
			statusBar.setDigitalOutStatus(((digitalOuts & 0x01) > 0) ? true : false);
			statusBar.setRelayStatus(((relais & 0x01) > 0) ? true : false);
			statusBar.setVisibility(View.VISIBLE);

			// The text value is shown at once. The graph below gets the whole sample window.
			history.setInputValue(history.formatNumber(inputValue, 2));

			// Only the newest 10 samples are kept. At one poll per second this is about ten
			// seconds of history.
			valueHistory.add(Float.valueOf(inputValue));
			if (valueHistory.size() > 10)
				valueHistory.remove(0);
			// A new array is built on every message, so the graph receives a snapshot of the
			// window and not the list itself.
			float[] fv = new float[valueHistory.size()];
			for (int i = 0; i < valueHistory.size(); i++)
				fv[i] = (valueHistory.get(i)).floatValue();

			history.setValue(fv);
			history.invalidate();
			// Both the graph and this view are redrawn, so the status bar changes above also
			// become visible.
			invalidate();

		}

	}

	@Override
	protected void onShow() {
		super.onShow();
		// Each time the view is shown, the widget state is pushed into the data when it reports
		// busy, and the widgets are then redrawn from the data.
		applyInputs();
	}

	@Override
	public void refresh() {
		super.refresh();
		// After the parent refreshes, the input page is rebuilt from the module data, including
		// the panel visibility and the change markers.
		updateInputViews();
	}

	/**
	 * The timer thread posts here. The handler is bound to the looper of the thread that built
	 * this view, so the view changes below run on that thread.
	 */
	private final Handler offlineHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			// The status bar is hidden and both values are cleared, so stale readings are not
			// shown while the data is closed.
			M2857_533InputView.this.statusBar.setVisibility(View.INVISIBLE);
			M2857_533InputView.this.history.setInputValue(null);
			M2857_533InputView.this.history.setOutputValue(null);
			M2857_533InputView.this.invalidate();
		}
	};

	@Override
	protected String getDigitalOutputUnit() {
		// This matches the unit choice in refreshViews.
		String unit = getResources().getString(R.string.unit_celsius);
		// Keep these cases in step with refreshViews, or the output pages and the graph will show
		// different units.
		switch (getModuleData().getPresetIndex()) {
		case 6:
			unit = getResources().getString(R.string.unit_ohm);
			break;
		case 7:
			unit = getResources().getString(R.string.unit_percent);
			break;
		default:
			break;
		}
		return unit;
	}

	@Override
	public M2857_533Data getModuleData() {
		// The cast holds only if the data given to the parent is an M2857_533Data; anything else
		// throws ClassCastException here.
		return (M2857_533Data) super.getModuleData();
	}

	@Override
	protected int getRegisterItems() {
		// These tab titles fill the info spinner whose positions 0 to 4 are handled in
		// onItemSelected.
		return R.array.m2857_533_registertabs;
	}

	@Override
	protected String getRelayOutputUnit() {
		// Relay values use the same unit as the digital output.
		return getDigitalOutputUnit();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Any page change on the info spinner stops polling and hides the soft keyboard. Only
		// position 4 starts polling again.
		if (parent == infoSpinner) {
			if (actualValueTimer != null)
				actualValueTimer.cancel();

			// hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// getWindowToken belongs to this view, so the keyboard is closed for whichever field
			// had focus on any page.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);

			switch (pos) {
			case 0:
				// Position 0 is left entirely to the parent class.
				super.onItemSelected(parent, view, pos, id);
				break;
			case 1:
				setContentView(inputView);
				break;
			case 2:
				setContentView(rootView);
				break;
			case 3:
				setContentView(relayRootView);
				break;
			case 4:
				// refreshViews runs before the page is shown, so the scale and unit follow the
				// current preset.
				refreshViews();
				setContentView(actualValueView);
				if (actualValueTimer != null)
					actualValueTimer.cancel();
				// Replacing the static field also ends the loop of any older timer.
				actualValueTimer = new M2857_533InputView.ActualValueTimer(
						M2857_533InputView.this);
				actualValueTimer.start();
				break;
			default:
				break;
			}
		}
	}// onItemSelected

	/**
	 * Class to run Actual Values Task in background.
	 */
	private class ActualValueTimer extends Thread {
		/**
		 * Written by cancel on another thread and read by the loop, so the field is volatile.
		 */
		private volatile boolean running = true;

		private ModuleBaseView moduleView;
		/**
		 * The listener is bound to the outer view, so the replies to the start request and to each
		 * read are handled against that view.
		 */
		private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(
				M2857_533InputView.this);

		/**
		 * This ensures one offline message per closed period. It is reset as soon as the data is
		 * open again.
		 */
		private boolean offlineNotified = false;

		public ActualValueTimer(ModuleBaseView mc) {
			this.setName("ActualValueTimer");
			this.moduleView = mc;
			// The start request is sent from the thread that builds the timer, once, before start
			// begins the read loop.
			WordValue startRequest = new WordValue(0x002C, 0x0101);
			this.moduleView.getModuleData().sendRequests(new ValueList(startRequest), listener);
		}

		/**
		 * This only clears the flag and does not wake the thread, so the loop ends after the
		 * current wait of up to one second.
		 */
		public void cancel() {
			running = false;
		}

		@Override
		public void run() {

			// as long not stopped but only one instance is allowed
			while (running && (actualValueTimer == this)) {
				// With no module data, neither branch runs and the loop only waits for the next
				// second.
				if (moduleView.getModuleData() != null) {
					if (!moduleView.getModuleData().isClosed()) {
						offlineNotified = false;
						// Each pass asks for 8 words starting at 0x002C, which is the block size
						// that onStatusMessage checks for.
						moduleView.getModuleData().sendReadRequest(0x002C, 8, listener);
					} else {
						if (!offlineNotified) {
							offlineNotified = true;
							offlineHandler.sendMessage(offlineHandler.obtainMessage());
						}
					}
				}
				// time to sleep one second
				synchronized (this) {
					try {
						// An interrupt only shortens this wait. The loop condition is then checked
						// again.
						this.wait(1000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}// run
	}// class ActualValueTimer

}// class M2857_533InputView
