/*
 * Builds the settings, register and live-value pages for the sensor input module and keeps them in
 * step with an M801Data model. initViews inflates the pages and wires each text field so that
 * Enter or focus loss parses the text into the model and then posts a refresh, after which
 * updateViews redraws every field, unit label, panel and changed marker from the model. Choosing
 * tab position 3 starts an ActualValueTimer thread that sends a read request about once a second.
 * Values that reach onStatusMessage feed a ten-value history chart, and the offline handler blanks
 * the chart once the model reports closed. The timer reference is static, so starting or
 * cancelling it affects every instance.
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
import wago.jumpflex.module.config.M801Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.protocol.frame.ValueList;

/**
 * The user interface
 * component class for the
 * sensor input module.
 * 
 */
public final class M801InputView extends FaultValueOutputView {
	/** The static ActualValueTimer instance. */
	private static ActualValueTimer activeTimer;

	// Input Fields
	/**
	 * The pt value edit.
	 */
	private EditText ptValueEdit = null;
	/**
	 * The start value edit.
	 */
	private EditText startValueEdit = null;
	/**
	 * The end value edit.
	 */
	private EditText endValueEdit = null;
	/** The resistor value edit. */
	private EditText resistorValueEdit = null;
	/** The filter value edit. */
	private EditText filterValueEdit = null;
	/**
	 * Read-only display of the model's repeat minutes; nothing here writes it back.
	 */
	private EditText cycleTimeEdit = null;
	/**
	 * Its selected position is stored as the model's mode, and updateViews selects it again from
	 * getMode.
	 */
	private Spinner sensorTypeSpinner = null;
	/**
	 * Its selected position is stored as the model's unit, and updateViews selects it again from
	 * getUnit.
	 */
	private Spinner connectTypeSpinner = null;

	/** The pt changed icon. */
	private ImageView ptChangedIcon = null;
	/**
	 * The start changed icon.
	 */
	private ImageView startChangedIcon = null;
	/**
	 * The end changed icon.
	 */
	private ImageView endChangedIcon = null;
	/** The filter changed icon. */
	private ImageView filterChangedIcon = null;

	/** The resistor changed icon. */
	private ImageView resistorChangedIcon = null;
	/**
	 * Shown unless isCodeSet reports true in updateViews.
	 */
	private ImageView sensorTypeChangedIcon = null;
	/**
	 * Shown unless isUnitSet reports true in updateViews.
	 */
	private ImageView connectTypeChangedIcon = null;

	/**
	 * The unit start text.
	 */
	private TextView unitStartText = null;
	/**
	 * The unit end text.
	 */
	private TextView unitEndText = null;
	/** The unit resistor text. */
	private TextView unitResistorText = null;

	/** The user pt panel view. */
	private View userPtPanelView = null;
	/**
	 * Holds userPtPanelView while mode 0x06 is selected; updateViews empties it for any other mode.
	 */
	private LinearLayout rootUserPtPanel = null;
	/** The resistor panel view. */
	private View resistorPanelView = null;
	/**
	 * Holds resistorPanelView only while the unit is 0x00.
	 */
	private LinearLayout rootResistorPanel = null;

	/**
	 * The input view.
	 */
	private View inputView = null;
	/**
	 * The actual value view.
	 */
	private View actualValueView = null;
	/**
	 * The status bar.
	 */
	private StatusBar statusBar = null;
	/**
	 * The history.
	 */
	private BargraphHistory history = null;
	/**
	 * The values.
	 */
	private final ArrayList<Float> values = new ArrayList<Float>();
	/**
	 * The offline handler.
	 */
	private final Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that built this view, because Handler() binds to that thread's
			// Looper; the timer thread posts here instead of touching views itself.
			Log.v("JUMPFLEX", "offlinehandler called");

			// Hides the status bar and clears both history readouts, so no old value stays on
			// screen while the module is closed.
			statusBar.setVisibility(View.INVISIBLE);
			history.setInputValue(null);
			history.setOutputValue(null);
			// Asks for a redraw of the whole view so the cleared readouts appear at once.
			M801InputView.this.invalidate();
		}
	};

	/**
	 * Instantiates a new 857-801 input view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param device
	 *            the device
	 */
	private M801InputView(Context context, AttributeSet attrs,
			DeviceData device) {
		// super has to run first: pagerAdapter and rootView, used below, are inherited, and
		// initViews reads the model through getModuleData.
		super(context, attrs, device);
		// activeTimer is shared by all instances, so a timer left over from an earlier view is
		// stopped here.
		if (M801InputView.activeTimer != null) {
			M801InputView.activeTimer.cancel();
		}
		// Must stay after super: the "= null" field initializers run when super returns, so views
		// assigned before that point would be reset.
		initViews();
		// Pages are added as input, register root and actual value; onItemSelected shows the same
		// three views for tab positions 1, 2 and 3.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(rootView);
		pagerAdapter.addPage(actualValueView);
	}

	/**
	 * Instantiates a new 857-801 input view.
	 * 
	 * @param context
	 *            the context
	 * @param device
	 *            the device
	 */
	public M801InputView(Context context, DeviceData device) {
		// Passes no attribute set, so all set-up happens in the private constructor.
		this(context, null, device);
	}

	/**
	 * Inflates the views and sets up their listeners.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		// inflateLayout belongs to the base view, and every lookup below searches inside this
		// inflated page rather than the view itself.
		inputView = inflateLayout(R.layout.m801_input);

		/** Settings */
		ptValueEdit = (EditText) inputView.findViewById(R.id.edtPtValue);
		startValueEdit = (EditText) inputView.findViewById(R.id.m801_edtStartValue);
		endValueEdit = (EditText) inputView.findViewById(R.id.m801_edtEndValue);
		resistorValueEdit = (EditText) inputView.findViewById(R.id.m801_edtResistorValue);
		filterValueEdit = (EditText) inputView.findViewById(R.id.m801_edtFilterValue);
		cycleTimeEdit = (EditText) inputView.findViewById(R.id.m801_edtCycleTimeValue);
		// Display only: it is filled from getRepeatMinutes in updateViews and has no listener.
		cycleTimeEdit.setEnabled(false);
		cycleTimeEdit.setFocusable(false);

		unitStartText = (TextView) inputView.findViewById(R.id.txtUnitStartValue);
		unitEndText = (TextView) inputView.findViewById(R.id.txtUnitEndValue);
		unitResistorText = (TextView) inputView.findViewById(R.id.txtUnitResistorValue);

		rootUserPtPanel = (LinearLayout) inputView.findViewById(R.id.RootUserPtPanel);
		// Kept as a field so updateViews can add this same child back after removing it from its
		// root.
		userPtPanelView = rootUserPtPanel.findViewById(R.id.userptpanel);

		rootResistorPanel = (LinearLayout) inputView.findViewById(R.id.RootResistorPanel);
		// Kept as a field for the same reason as the user pt panel: updateViews removes and
		// re-adds it.
		resistorPanelView = rootResistorPanel.findViewById(R.id.resistorpanel);

		// Each spinner gets its own adapter built from its own string array; the variable is
		// reused, but the second adapter is a new instance.
		FilteredSpinnerAdapter spinnerAdapter = new FilteredSpinnerAdapter(this.getContext(), R.array.m801_sensortypes);
		spinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		sensorTypeSpinner = (Spinner) inputView.findViewById(R.id.spSensorType);
		sensorTypeSpinner.setAdapter(spinnerAdapter);

		spinnerAdapter = new FilteredSpinnerAdapter(this.getContext(), R.array.m801_connecttypes);
		spinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		connectTypeSpinner = (Spinner) inputView.findViewById(R.id.spConnectType);
		connectTypeSpinner.setAdapter(spinnerAdapter);

		ptChangedIcon = (ImageView) inputView.findViewById(R.id.imgChangedPtValue);
		startChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedStartValue);
		endChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedEndValue);
		filterChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedFilterValue);
		resistorChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedResistorValue);
		sensorTypeChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedSensorType);
		connectTypeChangedIcon = (ImageView) inputView
				.findViewById(R.id.imgChangedConnectType);

		// hide default changed icons
		startChangedIcon.setVisibility(View.INVISIBLE);
		endChangedIcon.setVisibility(View.INVISIBLE);
		filterChangedIcon.setVisibility(View.INVISIBLE);
		resistorChangedIcon.setVisibility(View.INVISIBLE);
		sensorTypeChangedIcon.setVisibility(View.INVISIBLE);
		connectTypeChangedIcon.setVisibility(View.INVISIBLE);

		/** Actual Value */
		actualValueView = inflateLayout(R.layout.module_actual_value);
		// The chart starts in Celsius; updateViews later sets the unit from the mode.
		history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
		history.setInputUnit(this.getResources().getString(R.string.unit_celsius));

		// Filters
		startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 0) });
		endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 0) });
		resistorValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
		ptValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 0) });
		filterValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });

		// Fills the fields before any listener is attached, so this first setText does not go
		// through the listeners below.
		updateViews();

		// set change event listeners
		ptValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Blank or non-numeric text throws, so nothing is stored. postRefresh in
						// finally still runs, and it redraws the field from module data.
						try {
							// The pt field is written with setDose but redrawn from getScale in
							// updateViews, so after the refresh it shows whatever getScale
							// returns.
							getModuleData().setDose(
									Integer.valueOf(
											String.valueOf(
													ptValueEdit.getText()))
											.intValue());
						} catch (NumberFormatException e) {
							// Returning false leaves the editor action unconsumed, so the
							// keyboard's default action still runs.
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		// Focus loss commits with the same parse and refresh as the editor action, so leaving the
		// field without pressing Enter still stores it.
		ptValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting everything on focus makes typing replace the old value instead of
				// appending to it.
				if (hasFocus) {
					ptValueEdit.selectAll();
				} else {
					try {
						getModuleData().setDose(
								Integer.valueOf(String.valueOf(ptValueEdit.getText())));
					} catch (NumberFormatException e) {
						// A return inside try still runs the finally block, so a refresh follows
						// even a failed parse and the field shows the model's value again.
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		startValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						try {
							// The start field is stored with setTime and read back with
							// getTimeValue; refreshViews also uses it as the chart's lowest y
							// value.
							getModuleData().setTime(
									Integer.valueOf(
											String.valueOf(
													startValueEdit.getText()))
											.intValue());
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		startValueEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							startValueEdit.selectAll();
						} else {
							try {
								getModuleData().setTime(
										Integer.valueOf(String
												.valueOf(startValueEdit.getText())));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		endValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						try {
							// The end field is stored with setCount and read back with
							// getCountValue; refreshViews uses it as the chart's highest y value.
							getModuleData().setCount(Integer.valueOf(String.valueOf(endValueEdit.getText())).intValue());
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
				if (hasFocus) {
					endValueEdit.selectAll();
				} else {
					try {
						getModuleData().setCount(Integer.valueOf(String.valueOf(endValueEdit.getText())));
					} catch (NumberFormatException e) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		resistorValueEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						try {
							// Float.valueOf accepts only '.', so a decimal comma typed on a
							// comma-locale keyboard is turned into a point first.
							getModuleData().clampLevel(Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		resistorValueEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							resistorValueEdit.selectAll();
						} else {
							try {
								// Same parse as the editor action: clampLevel receives the value,
								// and updateViews reads it back from getRate with two decimals.
								getModuleData().clampLevel(Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(',', '.')).floatValue());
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
							// The filter field is stored with setRepeatCount and read back from
							// getRepeatCount.
							getModuleData().setRepeatCount(
									Integer.valueOf(
											String.valueOf(
													filterValueEdit.getText()))
											.intValue());

						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});
		filterValueEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							filterValueEdit.selectAll();
						} else {
							try {
								getModuleData().setRepeatCount(
										Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		sensorTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The list position is stored directly as the mode, and updateViews selects
						// index getMode(). The order of m801_sensortypes must match the mode
						// codes, the ones tested below included.
						getModuleData().setDoseMode(sensorTypeSpinner.getSelectedItemPosition());
						// updateViews calls setSelection with the stored mode, which can fire this
						// listener again when the position changes; it then writes the model's own
						// value back and posts one more refresh.
						postRefresh();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		connectTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// As with the sensor type, the position in m801_connecttypes is the stored
						// unit code; code 0x00 shows the resistor panel.
						getModuleData().setUnit(connectTypeSpinner.getSelectedItemPosition());
						// The following refresh adds or removes the resistor panel, so choosing
						// position 0 makes the resistor field appear.
						postRefresh();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		/** Status Bar */
		statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
		// Looked up from the actual-value page, not the input page; the offline handler hides it
		// when the module reports closed.
		statusBar.setUsedPanels(0);
	}

	/**
	 * Refresh views.
	 */
	private void refreshViews() {
		// The chart's y range runs from the start (time) value up to the end (count) value.
		history.setMaxYScale(getModuleData().getCountValue());
		history.setMinYScale(getModuleData().getTimeValue());

		// Always Celsius here, so calling this after updateViews replaces an ohm unit that
		// updateViews chose for other modes.
		String unit = this.getResources().getString(R.string.unit_celsius);
		history.setInputUnit(unit);
	}

	/**
	 * Apply number-format exception prone inputs.
	 */
	private void applyInputs() {
		// Inputs are written back only while isBusy() is true.
		if (getModuleData().isBusy()) {
			// The null checks cover a call made before initViews has assigned the widgets.
			if (sensorTypeSpinner != null) {
				getModuleData().setDoseMode(sensorTypeSpinner.getSelectedItemPosition());
			}
			if (connectTypeSpinner != null) {
				getModuleData().setUnit(connectTypeSpinner.getSelectedItemPosition());
			}
			// The spinners are stored before this try, so they apply even if a text field fails.
			// The first text field that fails to parse stops the remaining fields, and updateViews in
			// finally then rewrites every field from module data, so those edits are lost.
			try {
				// update value from input
				if (ptValueEdit != null) {
					getModuleData().setDose(
							Integer.valueOf(String.valueOf(ptValueEdit.getText())).intValue());
				}
				if (startValueEdit != null) {
					getModuleData().setTime(
							Integer.valueOf(String.valueOf(startValueEdit.getText())).intValue());
				}
				if (endValueEdit != null) {
					getModuleData().setCount(
							Integer.valueOf(String.valueOf(endValueEdit.getText())).intValue());
				}
				if (resistorValueEdit != null) {
					getModuleData().clampLevel(
							Float.valueOf(String.valueOf(resistorValueEdit.getText()).replace(',', '.')));
				}
				if (filterValueEdit != null) {
					getModuleData().setRepeatCount(
							Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
				}
			} catch (NumberFormatException e) {
			} finally {
				updateViews();
			}
		}
	}

	/**
	 * Shows the module data in the input views.
	 */
	private void updateViews() {
		// String.format without a locale uses the device's default locale, unlike the resistor
		// field below, which pins Locale.US.
		ptValueEdit.setText(String.format("%d",
				Integer.valueOf(this.getModuleData().getScale())));
		startValueEdit.setText(String.format("%d",
				Integer.valueOf(this.getModuleData().getTimeValue())));
		endValueEdit.setText(String.format("%d",
				Integer.valueOf(this.getModuleData().getCountValue())));
		// Locale.US makes the shown value always use '.', so the parser above reads it back
		// unchanged. For example, 2.5 is shown as "2.50".
		resistorValueEdit.setText(String.format(Locale.US, "%.2f",
				Float.valueOf(this.getModuleData().getRate())));
		filterValueEdit.setText(String.valueOf(this.getModuleData()
				.getRepeatCount()));
		cycleTimeEdit.setText(String.valueOf(this.getModuleData()
				.getRepeatMinutes()));

		// The spinner index is the stored mode itself, the reverse of the spinner listener.
		sensorTypeSpinner.setSelection(getModuleData().getMode());

		connectTypeSpinner.setSelection(getModuleData().getUnit());

		String unit = this.getResources().getString(R.string.unit_ohm);
		// Modes 0x00 to 0x03 and 0x06 use Celsius; every other mode falls back to ohm.
		switch (this.getModuleData().getMode()) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x06:
			unit = this.getResources().getString(R.string.unit_celsius);
			break;
		}
		unitStartText.setText(unit);
		unitEndText.setText(unit);

		history.setInputUnit(unit);

		// remove user pt panel if not user selected
		if (getModuleData().getMode() != 0x06) {
			rootUserPtPanel.removeAllViews();
		} else if (rootUserPtPanel.getChildCount() == 0) {
			rootUserPtPanel.addView(userPtPanelView);
		}

		// remove resistor panel if not resistors selected
		if (getModuleData().getUnit() != 0x00) {
			rootResistorPanel.removeAllViews();
		} else if (rootResistorPanel.getChildCount() == 0) {
			rootResistorPanel.addView(resistorPanelView);
		}

		// application defaults
		ptChangedIcon.setVisibility(View.VISIBLE);
		startChangedIcon.setVisibility(View.VISIBLE);
		endChangedIcon.setVisibility(View.VISIBLE);
		filterChangedIcon.setVisibility(View.VISIBLE);
		resistorChangedIcon.setVisibility(View.VISIBLE);
		sensorTypeChangedIcon.setVisibility(View.VISIBLE);
		connectTypeChangedIcon.setVisibility(View.VISIBLE);

		// Every marker was made visible above, so one whose check returns true ends invisible and
		// the rest stay shown; each call recomputes all seven.
		if (this.getModuleData().isScaleSet()) {
			ptChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isTimeSet()) {
			startChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isCountSet()) {
			endChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isRepeatSet()) {
			filterChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isRateSet()) {
			resistorChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isCodeSet()) {
			sensorTypeChangedIcon.setVisibility(View.INVISIBLE);
		}

		if (this.getModuleData().isUnitSet()) {
			connectTypeChangedIcon.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void stopOnlineStatus() {
		// Also stops the polling thread so it does not outlive the online status.
		super.stopOnlineStatus();
		if (activeTimer != null) {
			activeTimer.cancel();
		}
	}

	@Override
	protected void onStatusMessage(ValueList data) {
		// At least two items are needed; the first two values are combined into one float.
		if ((data.getCount() >= 2)) {
			// The first two items' values are joined into one float by ByteConverter.toFloat, so
			// their order matters.
			float val = ByteConverter.toFloat(data.getItem(0).getValue(), data.getItem(1).getValue());
			refreshViews();
			// The text readout goes through formatNumber with 2, while the stored list keeps the
			// raw float for the bar history.
			history.setInputValue(history.formatNumber(val, 2));
			values.add(Float.valueOf(val));

			// keep the last 10 values
			if (values.size() > 10) {
				// Index 0 is the oldest reading; for example the eleventh reading pushes out the
				// first, leaving ten.
				values.remove(0);
			}

			// setValue takes a primitive array, oldest value first.
			float[] valueArray = new float[values.size()];
			for (int i = 0; i < values.size(); i++) {
				valueArray[i] = values.get(i).floatValue();
			}
			history.setValue(valueArray);
			history.invalidate();
			// values is only added to and trimmed, never cleared, so the history carries over when
			// polling restarts.
			this.invalidate();
		}
	}

	@Override
	protected void onShow() {
		// Base behaviour runs first, then applyInputs writes the fields only while isBusy() is
		// true and redraws them.
		super.onShow();
		// Saves what is currently in the fields when the view is shown.
		applyInputs();
	}

	@Override
	public void refresh() {
		super.refresh();
		// After the base refresh, every field, spinner, unit label, panel and marker is redrawn
		// from the model.
		updateViews();
	}

	@Override
	public M801Data getModuleData() {
		// The cast expects M801Data behind this view; any other type throws ClassCastException.
		return ((M801Data) super.getModuleData());
	}

	@Override
	protected int getRegisterItems() {
		// Tab labels for this module; onItemSelected acts on positions 0 to 3 of the info spinner.
		return R.array.m801_registertabs;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent,
			View view, int position, long id) {
		// Only the info spinner's selections are handled here; the settings spinners have their
		// own listeners.
		if (parent == infoSpinner) {
			// Any tab change stops polling, so it only runs while the actual-value tab is shown.
			if (activeTimer != null) {
				activeTimer.cancel();
			}
			InputMethodManager inputMethodManager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so it does not stay open over the newly shown page.
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			// Index 3 falls through to the code after the switch, which shows the actual values
			// and starts polling; any other unlisted index returns.
			switch (position) {
			default:
				return;
			case 0:
				// Position 0 is handed to the base class, which decides what to show.
				super.onItemSelected(parent, view, position,
						id);
				return;
			case 1:
				this.setContentView(inputView);
				return;
			case 2:
				this.setContentView(rootView);
				return;
			case 3:
			}
			// The chart's y range is set before the page is shown and before polling starts.
			this.refreshViews();
			this.setContentView(actualValueView);
			if (activeTimer != null) {
				activeTimer.cancel();
			}
			// A new thread every time, because a Thread can be started only once.
			activeTimer = new ActualValueTimer(this);
			// The loop in run reads activeTimer, so it must be assigned before start or the new
			// thread would exit at once.
			activeTimer.start();
		}
	}

	/**
	 * 
	 * The Class ActualValueTimer.
	 */
	private class ActualValueTimer extends Thread {
		/** The running. */
		private volatile boolean running = true;
		/** The module view. */
		private ModuleBaseView moduleView;
		/** The listener for the read replies. */
		private final ModuleMessageHandler listener;
		/**
		 * True once the offline message has been posted for the current closed stretch.
		 */
		private boolean offlineNotified = false;

		/**
		 * Instantiates a new actual value timer.
		 * 
		 * @param moduleView
		 *            the module view
		 */
		public ActualValueTimer(ModuleBaseView moduleView) {
			super();
			// The reply listener is built from the enclosing view, while moduleView is the object
			// polled; in this file both are the same view.
			this.listener = new ModuleMessageHandler(M801InputView.this);
			// Named thread, so it can be told apart in thread listings.
			this.setName("ActualValueTimer");
			this.moduleView = moduleView;
		}

		/**
		 * Stops the polling loop.
		 */
		public void cancel() {
			// running is volatile, so the polling thread sees this write on its next loop check.
			this.running = false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// The loop also ends once activeTimer points to another timer, so starting a new timer
			// stops this one even if cancel was never called. activeTimer is static, so only one
			// view polls at a time.
			while (this.running && (activeTimer == this)) {
				// Null module data skips the poll but keeps the loop waiting, so polling resumes
				// once data appears.
				if (this.moduleView.getModuleData() != null) {
					if (!this.moduleView.getModuleData().isClosed()) {
						// Cleared whenever the module is open, so a later close posts the offline
						// message again; for example open, closed, closed, open, closed posts two
						// messages.
						this.offlineNotified = false;
						// Sent from this background thread every cycle while the module is open,
						// with this timer's listener for the replies.
						this.moduleView.getModuleData().sendReadRequest(
								65535, 2, this.listener);
					} else if (!this.offlineNotified) {
						this.offlineNotified = true;
						// The message carries no data; the handler only needs the signal to clear
						// the display on its own thread.
						offlineHandler.sendMessage(offlineHandler
								.obtainMessage());
					}
				}
				synchronized (this) {
					try {
						// This is a one-second pause between polls; the wait must sit inside
						// synchronized or Object.wait throws IllegalMonitorStateException. cancel
						// only clears the flag, so the thread can take up to about a second to
						// exit.
						this.wait(1000L);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}
}
