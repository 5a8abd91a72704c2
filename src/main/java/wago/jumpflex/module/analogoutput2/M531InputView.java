/*
 * Edits and monitors an M531 module's configuration through a detail view whose info spinner
 * switches between a base-view page, an input settings page, an output page and a live actual
 * value page. Edits on the input page are parsed and written straight into M531Data. refreshInputs
 * then writes the module data back into every field, spinner, unit label and changed marker. The
 * live page starts an ActualValueTimer thread that requests six registers once a second, and
 * onStatusMessage turns each six-word reply into status bar flags and a ten-sample history graph.
 * When the module data reports closed, the timer posts one message to offlineHandler, which hides
 * the status bar and clears the graph values; polling stops on a page change, on a new view, or
 * when online status ends.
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
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;
import wago.jumpflex.module.config.M531Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;

/**
 * Detail view with four pages picked by the info spinner: general info, input settings, output and
 * a live actual value page. The live page is fed by a single polling thread shared through the
 * static activeTimer.
 */
public final class M531InputView extends DigitalOutputView {
	/**
	 * Static so that at most one polling thread runs across all instances. A new view or a page
	 * change cancels the previous one.
	 */
	private static ActualValueTimer activeTimer;

	// Private Eingabe View
	private Spinner inputTypeSpinner = null;
	/**
	 * Each spinner's selected position is stored in the module data unchanged (the quantity
	 * spinner with 1 added), so reordering the entries of its string array changes the stored
	 * values.
	 */
	private Spinner switchPointsQuantitySpinner = null;
	/**
	 * Switch point 1 is stored through setMinValue and switch point 2 through setMaxValue, both as
	 * floats.
	 */
	private EditText switchPoint1Value = null;
	private Spinner relaySwitchPoint1Spinner = null;
	private EditText switchPoint2Value = null;
	private Spinner relaySwitchPoint2Spinner = null;
	/**
	 * The off delay is stored through setLevel and the on delay through setExtra, both as whole
	 * numbers.
	 */
	private EditText relayOffDelayValue = null;
	private EditText relayOnDelayValue = null;
	/**
	 * One changed marker per input; refreshInputs decides on every refresh which of them are
	 * visible.
	 */
	private ImageView inputTypeChangedImage = null;
	private ImageView quantityChangedImage = null;
	private ImageView switchPoint1ChangedImage = null;
	private ImageView relay1ChangedImage = null;
	private ImageView switchPoint2ChangedImage = null;
	private ImageView relay2ChangedImage = null;
	private ImageView offDelayChangedImage = null;
	private ImageView onDelayChangedImage = null;
	private TextView unitSwitchPoint1Text = null;
	private TextView unitSwitchPoint2Text = null;
	private TextView unitOffDelayText = null;
	private TextView unitOnDelayText = null;
	/**
	 * switchPoint2Layout is the child that refreshInputs removes from or adds back to
	 * switchPoint2Panel, depending on the configured switch point count.
	 */
	private LinearLayout switchPoint2Panel = null;
	private LinearLayout switchPoint2Layout = null;
	/**
	 * Shown for info spinner position 1 and also handed to pagerAdapter in the constructor.
	 */
	protected View inputPage = null;

	// Private Actual Value View
	private View actualValuePage = null;
	/**
	 * Hidden by offlineHandler and made visible again by the next status reply.
	 */
	private StatusBar statusBar = null;
	private BargraphHistory historyGraph = null;
	/**
	 * Recent readings fed to historyGraph, oldest first, never more than 10 after onStatusMessage
	 * returns.
	 */
	private final ArrayList<Float> valueHistory = new ArrayList<Float>();

	/**
	 * Order matters: initViews inflates inputPage and actualValuePage, so they must exist
	 * before pagerAdapter.addPage is called on them. A timer left over from another instance is
	 * stopped first.
	 */
	private M531InputView(final Context context, final AttributeSet attrs, final DeviceData deviceData) {
		// outputView and pagerAdapter are inherited and are used below without being set in this
		// class.
		super(context, attrs, deviceData);

		// Cancelling only clears the old timer's running flag; activeTimer keeps pointing at it
		// until the live page creates a new one.
		if (activeTimer != null) {
			activeTimer.cancel();
		}
		initViews();
		pagerAdapter.addPage(inputPage);
		pagerAdapter.addPage(outputView);
		pagerAdapter.addPage(actualValuePage);
	}

	/**
	 * Public entry point; passes no layout attributes.
	 */
	public M531InputView(final Context context, final DeviceData deviceData) {
		this(context, null, deviceData);
	}

	/**
	 * Called once from the constructor; every findViewById result is used without a null check, so
	 * a layout missing one of these ids throws NullPointerException at its first use.
	 */
	@SuppressWarnings("boxing")
	private void initViews() {
		// Each edit field and each spinner writes to the module data as soon as the user commits
		// or selects. The changed markers start hidden and are recomputed by refreshInputs.
		inputPage = inflateLayout(R.layout.m531_input);
		this.inputTypeSpinner = (Spinner) this.inputPage.findViewById(R.id.m531_spInputType);
		this.switchPointsQuantitySpinner = (Spinner) this.inputPage.findViewById(R.id.m531_spSwitchPointsQuantity);
		this.relaySwitchPoint1Spinner = (Spinner) this.inputPage.findViewById(R.id.m531_spRelaisSwitchPoint_1);
		this.relaySwitchPoint2Spinner = (Spinner) this.inputPage.findViewById(R.id.m531_spRelaisSwitchPoint_2);
		this.switchPoint1Value = (EditText) this.inputPage.findViewById(R.id.m531_edtSwitchpoint_1_Value);
		this.switchPoint2Value = (EditText) this.inputPage.findViewById(R.id.m531_edtSwitchpoint_2_Value);
		this.relayOffDelayValue = (EditText) this.inputPage.findViewById(R.id.m531_edtRelayOffDelayValue);
		this.relayOnDelayValue = (EditText) this.inputPage.findViewById(R.id.m531_edtRelayOnDelayValue);
		this.unitSwitchPoint1Text = (TextView) this.inputPage.findViewById(R.id.txtUnitSwitchPoint_1_Value);
		this.unitSwitchPoint2Text = (TextView) this.inputPage.findViewById(R.id.txtUnitSwitchPoint_2_Value);
		this.unitOffDelayText = (TextView) this.inputPage.findViewById(R.id.txtUnitOffDelay);
		this.unitOnDelayText = (TextView) this.inputPage.findViewById(R.id.txtUnitOnDelay);
		this.switchPoint2Panel = (LinearLayout) this.inputPage.findViewById(R.id.m531_switchpoint_2_rootpanel);
		this.switchPoint2Layout = (LinearLayout) this.inputPage.findViewById(R.id.m531_linSwitchpoint_2);

		// Each spinner gets its own adapter, even the two relay spinners that share the same
		// string array.
		final FilteredSpinnerAdapter inputTypeAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m531_inputypetabs);
		inputTypeAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		this.inputTypeSpinner.setAdapter(inputTypeAdapter);

		final FilteredSpinnerAdapter quantityAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m531_switchpointquantitystabs);
		quantityAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		this.switchPointsQuantitySpinner.setAdapter(quantityAdapter);

		final FilteredSpinnerAdapter relay1Adapter = new FilteredSpinnerAdapter(getContext(), R.array.m531_relaisswitchtabs);
		relay1Adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		this.relaySwitchPoint1Spinner.setAdapter(relay1Adapter);

		final FilteredSpinnerAdapter relay2Adapter = new FilteredSpinnerAdapter(getContext(), R.array.m531_relaisswitchtabs);
		relay2Adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		this.relaySwitchPoint2Spinner.setAdapter(relay2Adapter);

		this.inputTypeChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedInputType);
		this.quantityChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedSwitchPointsQuantity);
		this.switchPoint1ChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedSwitchpoint_1);
		this.relay1ChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedRelaisSwitchPoint_1);
		this.switchPoint2ChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedSwitchpoint_2);
		this.relay2ChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedRelaisSwitchPoint_2);
		this.offDelayChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedRelaisOffDelayValue);
		this.onDelayChangedImage = (ImageView) this.inputPage.findViewById(R.id.imgChangedRelaisOnDelayValue);

		this.inputTypeChangedImage.setVisibility(View.INVISIBLE);
		this.quantityChangedImage.setVisibility(View.INVISIBLE);
		this.switchPoint1ChangedImage.setVisibility(View.INVISIBLE);
		this.relay1ChangedImage.setVisibility(View.INVISIBLE);
		this.switchPoint2ChangedImage.setVisibility(View.INVISIBLE);
		this.relay2ChangedImage.setVisibility(View.INVISIBLE);
		this.offDelayChangedImage.setVisibility(View.INVISIBLE);
		this.onDelayChangedImage.setVisibility(View.INVISIBLE);

		// Switch point fields are parsed as floats and the delay fields as integers. The filters
		// keep the typed text in matching shapes.
		this.switchPoint1Value.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		this.switchPoint2Value.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		this.relayOffDelayValue.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });
		this.relayOnDelayValue.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });
		// The fields are filled from the module data before the listeners are attached, so this
		// initial fill writes nothing back.
		refreshInputs();

		// The editor action and the focus-loss listener of each field run the same parse and
		// store, so a value is committed whether the user presses the keyboard action or leaves
		// the field; changing one means changing both.
		this.switchPoint1Value.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// The comma is replaced because Float.valueOf only accepts '.' as the decimal
				// separator. Text such as "1,5" is stored as 1.5.
				try {
					// Float.valueOf ignores leading and trailing whitespace but throws on an empty
					// field, so clearing the text leaves the stored value as it was.
					getModuleData().setMinValue(Float.valueOf(String.valueOf(M531InputView.this.switchPoint1Value.getText()).replace(',', '.')));
				} catch (final NumberFormatException ex) {
					// Unparsable text leaves the module data untouched, but the finally block
					// still calls postRefresh. Returning false leaves the editor action
					// unconsumed, so default handling goes on.
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		this.switchPoint1Value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {
				// Selecting all on focus lets the user type a fresh value over the old one. The
				// value is committed when focus is lost.
				if (hasFocus) {
					M531InputView.this.switchPoint1Value.selectAll();
				} else {
					try {
						// Any loss of focus commits the text, not only a user move to another
						// field.
						getModuleData().setMinValue(Float.valueOf(String.valueOf(M531InputView.this.switchPoint1Value.getText()).replace(',', '.')));
					} catch (final NumberFormatException ex) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		this.switchPoint2Value.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				try {
					// Switch point 2 goes through setMaxValue, with the same comma handling and
					// failure path as switch point 1.
					getModuleData().setMaxValue(Float.valueOf(String.valueOf(M531InputView.this.switchPoint2Value.getText()).replace(',', '.')));
				} catch (final NumberFormatException ex) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		this.switchPoint2Value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {

				if (hasFocus) {
					M531InputView.this.switchPoint2Value.selectAll();
				} else {
					try {
						getModuleData().setMaxValue(Float.valueOf(String.valueOf(M531InputView.this.switchPoint2Value.getText()).replace(',', '.')));
					} catch (final NumberFormatException ex) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		this.relayOffDelayValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				try {
					// Integer.valueOf gets no comma replacement, so "1,5" or "1.5" fails and the
					// stored delay stays unchanged, while "250" is stored as 250.
					getModuleData().setLevel(Integer.valueOf(
						String.valueOf(M531InputView.this.relayOffDelayValue.getText())).intValue());
				} catch (final NumberFormatException ex) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		this.relayOffDelayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {
				if (hasFocus) {
					M531InputView.this.relayOffDelayValue.selectAll();
				} else {
					try {
						getModuleData().setLevel(Integer.valueOf(String.valueOf(M531InputView.this.relayOffDelayValue.getText())).intValue());
					} catch (final NumberFormatException ex) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		this.relayOnDelayValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				try {
					// The Integer is passed without intValue, so any unboxing happens implicitly;
					// the boxing warning suppression on initViews covers it.
					getModuleData().setExtra(Integer.valueOf(String.valueOf(M531InputView.this.relayOnDelayValue.getText())));
				} catch (final NumberFormatException ex) {
					return false;
				} finally {
					postRefresh();
				}
				return false;
			}
		});
		this.relayOnDelayValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View view, final boolean hasFocus) {
				if (hasFocus) {
					M531InputView.this.relayOnDelayValue.selectAll();
				} else {
					try {
						getModuleData().setExtra(Integer.valueOf(String.valueOf(M531InputView.this.relayOnDelayValue.getText())));
					} catch (final NumberFormatException ex) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		this.inputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Selecting an input type also runs onShow, which reapplies every input through
				// applyInputValues.
				getModuleData().setMode(M531InputView.this.inputTypeSpinner.getSelectedItemPosition());
				postRefresh();
				onShow();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		this.switchPointsQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Spinner positions are zero based while the stored count starts at 1. Position 0
				// means one switch point, and refreshInputs subtracts 1 again.
				getModuleData().setSubIndex(M531InputView.this.switchPointsQuantitySpinner.getSelectedItemPosition() + 1);
				postRefresh();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		this.relaySwitchPoint1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The relay 1 position is stored with setFlag, while refreshInputs selects this
				// spinner from getMax.
				getModuleData().setFlag(M531InputView.this.relaySwitchPoint1Spinner.getSelectedItemPosition());
				postRefresh();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		this.relaySwitchPoint2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The relay 2 position is stored with setState and read back with getState in
				// refreshInputs.
				getModuleData().setState(M531InputView.this.relaySwitchPoint2Spinner.getSelectedItemPosition());
				postRefresh();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// The live page is built last; the Celsius unit set here is replaced by refreshViews
		// before the page is shown and again on every status reply.
		this.actualValuePage = inflateLayout(R.layout.module_actual_value);
		this.historyGraph = (BargraphHistory) this.actualValuePage.findViewById(R.id.module_history);
		this.historyGraph.setInputUnit(getResources().getString(R.string.unit_celsius));

		this.statusBar = (StatusBar) this.actualValuePage.findViewById(R.id.linStatusBar);
		// Calling setSelection in refreshInputs can fire these listeners, which then write the
		// shown position back to the module data.
		this.statusBar.setUsedPanels(15);
	}

	/**
	 * Runs when the live page opens and on each status reply, so the Y axis (getMinLimit to
	 * getMaxLimit) and the unit follow any change in the module data.
	 */
	private void refreshViews() {
		this.historyGraph.setMaxYScale(getModuleData().getMaxLimit());
		this.historyGraph.setMinYScale(getModuleData().getMinLimit());

		String inputUnit = getResources().getString(R.string.unit_volt);
		// Scaled data is shown in milliamperes, otherwise in volts. onStatusMessage doubles scaled
		// readings to match.
		if (getModuleData().isScaled()) {
			inputUnit = getResources().getString(R.string.unit_milliampere);
		}
		this.historyGraph.setInputUnit(inputUnit);
	}

	/**
	 * Nothing is applied unless the module data reports busy. Spinner values go first, so a bad
	 * number in a text field cannot keep them from being stored.
	 */
	private void applyInputValues() {
		if (!getModuleData().isBusy()) {
			return;
		}
		if (this.inputTypeSpinner != null) {
			// The null checks let this run even before initViews has assigned the fields.
			getModuleData().setMode(this.inputTypeSpinner.getSelectedItemPosition());
		}
		if (this.switchPointsQuantitySpinner != null) {
			getModuleData().setSubIndex(this.switchPointsQuantitySpinner.getSelectedItemPosition() + 1);
		}
		if (this.relaySwitchPoint1Spinner != null) {
			getModuleData().setFlag(this.relaySwitchPoint1Spinner.getSelectedItemPosition());
		}
		if (this.relaySwitchPoint2Spinner != null) {
			getModuleData().setState(this.relaySwitchPoint2Spinner.getSelectedItemPosition());
		}

		// The text fields are written in order, and the first unparsable one stops the rest.
		// refreshInputs in finally then rewrites every field from the module data.
		try {
			if (this.switchPoint1Value != null) {
				// Example: with "1,25" in switch point 1, setMinValue gets 1.25; if switch point 2
				// is then empty, its exception skips both delay fields, while the spinner values
				// stored above stay stored.
				getModuleData().setMinValue(Float.valueOf(String.valueOf(this.switchPoint1Value.getText()).replace(',', '.')));
			}
			if (this.switchPoint2Value != null) {
				getModuleData().setMaxValue(Float.valueOf(String.valueOf(this.switchPoint2Value.getText()).replace(',', '.')));
			}
			if (this.relayOffDelayValue != null) {
				getModuleData().setLevel(Integer.valueOf(String.valueOf(this.relayOffDelayValue.getText())));
			}
			if (this.relayOnDelayValue != null) {
				getModuleData().setExtra(Integer.valueOf(String.valueOf(this.relayOnDelayValue.getText())));
			}
		} catch (final NumberFormatException ex) {
			return;
		} finally {
			refreshInputs();
		}
	}

	/**
	 * Pulls every input from the module data; called from initViews before any listener exists,
	 * from applyInputValues and from refresh.
	 */
	private void refreshInputs() {
		// Locale.US always formats with '.', which the parsers accept. 2.5 becomes "2.50".
		this.switchPoint1Value.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getMinValue())));
		this.switchPoint2Value.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getMaxValue())));
		// The delays are shown as plain integers, which the Integer.valueOf calls in the listeners
		// parse back unchanged.
		this.relayOffDelayValue.setText(String.valueOf(getModuleData().getLevel()));
		this.relayOnDelayValue.setText(String.valueOf(getModuleData().getExtra()));

		this.inputTypeSpinner.setSelection(getModuleData().getMode());
		// A limit of 2 selects position 1, matching the + 1 added when the spinner writes
		// setSubIndex.
		this.switchPointsQuantitySpinner.setSelection(getModuleData().getLimit() - 1);
		this.relaySwitchPoint1Spinner.setSelection(getModuleData().getMax());
		this.relaySwitchPoint2Spinner.setSelection(getModuleData().getState());

		// Only mode 1 switches the switch point unit to milliamperes. Every other mode keeps
		// volts.
		String unit = getResources().getString(R.string.unit_volt);
		switch (getModuleData().getMode()) {
			case 1:
				unit = getResources().getString(R.string.unit_milliampere);
				break;
		}
		this.unitSwitchPoint1Text.setText(unit);
		this.unitSwitchPoint2Text.setText(unit);

		// Every marker is shown first and then hidden where the matching flag reports set. A
		// visible marker therefore means that flag is not set.
		this.inputTypeChangedImage.setVisibility(View.VISIBLE);
		this.quantityChangedImage.setVisibility(View.VISIBLE);
		this.switchPoint1ChangedImage.setVisibility(View.VISIBLE);
		this.relay1ChangedImage.setVisibility(View.VISIBLE);
		this.switchPoint2ChangedImage.setVisibility(View.VISIBLE);
		this.relay2ChangedImage.setVisibility(View.VISIBLE);
		this.offDelayChangedImage.setVisibility(View.VISIBLE);
		this.onDelayChangedImage.setVisibility(View.VISIBLE);

		// Markers are paired with flags as written here: isMaxSet controls the relay 1 marker and
		// isFlagSet the switch point 2 marker.
		if (getModuleData().isModeSet()) {
			this.inputTypeChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isLimitSet()) {
			this.quantityChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isMinSet()) {
			this.switchPoint1ChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isMaxSet()) {
			this.relay1ChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isFlagSet()) {
			this.switchPoint2ChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isStateSet()) {
			this.relay2ChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isLevelSet()) {
			this.offDelayChangedImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isExtraSet()) {
			this.onDelayChangedImage.setVisibility(View.INVISIBLE);
		}

		// The second switch point panel is only shown when more than one switch point is configured
		if (getModuleData().getLimit() <= 1) {
			// switchPoint2Layout is kept in a field so it can be added back later. Removing it
			// first leaves it without a parent, which addView requires.
			while (this.switchPoint2Panel.getChildCount() > 0) {
				this.switchPoint2Panel.removeViewAt(0);
			}
		} else {
			// Adding only when the panel is empty keeps the layout from being added twice on
			// repeated refreshes.
			if (this.switchPoint2Panel.getChildCount() == 0) {
				this.switchPoint2Panel.addView(this.switchPoint2Layout);
			}
		}
	}

	@Override
	public void stopOnlineStatus() {
		// The base view's online state is ended before the timer is cancelled.
		super.stopOnlineStatus();

		// Leaving online status also ends polling. The thread stops within one wait interval.
		if (activeTimer != null) {
			activeTimer.cancel();
		}
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onStatusMessage(final ValueList responseData) {
		// The read covers 6 words from 0x2C. Words 2 and 3 form the float reading, word 4 is the
		// status and word 5 holds the relay bit.
		if (responseData.getCount() < 6) {
			// A short reply is dropped whole, so the status bar and graph keep their last state.
			return;
		}
		final float value = ByteConverter.toFloat(responseData.getItem(2).getValue(), responseData.getItem(3).getValue());
		final int status = responseData.getItem(4).getValue();
		final int relay = responseData.getItem(5).getValue();
		// high byte of the status word holds the range state
		final int range = (status / 256);

		// Only bit 8 (0x100) of the relay word is used.
		this.statusBar.setRelayStatus((relay & 0x100) > 0);
		// Example: status 0x0201 gives range 2, so overrange is shown and bit 0 turns digital out
		// on; status 0x0100 gives range 1 and shows underrange with digital out off.
		this.statusBar.setDigitalOutStatus((status & 1) > 0);
		this.statusBar.setUnderrangeStatus(range == 1);
		this.statusBar.setOverrangeStatus(range == 2);
		// Made visible on each reply, which undoes the hiding done by offlineHandler.
		this.statusBar.setVisibility(View.VISIBLE);

		// refreshViews runs before the value is formatted, so the unit shown matches the scaling
		// applied below.
		refreshViews();
		float currentValue = value;

		if (getModuleData().isScaled()) {
			// Dividing by 0.5 doubles the reading, so 6.0 is shown as 12.0.
			currentValue = value / (0.5f);
		}
		// The possibly doubled value is formatted to 2 decimals, so the text and the history stay
		// in the same unit.
		this.historyGraph.setInputValue(this.historyGraph.formatNumber(currentValue, 2));
		this.valueHistory.add(Float.valueOf(currentValue));

		// The history is capped at 10 samples. Adding the 11th drops the oldest, so the graph
		// shows the last 10 readings.
		if (this.valueHistory.size() > 10) {
			this.valueHistory.remove(0);
		}

		// A new primitive array is built from the boxed list on every reply, since setValue takes
		// a float array.
		final float[] values = new float[this.valueHistory.size()];
		for (int i = 0; i < this.valueHistory.size(); i++) {
			values[i] = this.valueHistory.get(i).floatValue();
		}
		this.historyGraph.setValue(values);
		this.historyGraph.invalidate();

		// Redraws the whole view as well as the graph.
		invalidate();
	}

	@Override
	protected void onShow() {
		// applyInputValues runs after the base onShow and returns at once when the module data is
		// not busy, so in that case refreshInputs is not called either.
		super.onShow();
		applyInputValues();
	}

	/**
	 * Created with the no-argument Handler constructor, it is tied to the looper of the thread
	 * that builds the view, so the polling thread hands the offline view changes to that thread
	 * instead of touching the views itself.
	 */
	@SuppressWarnings("boxing")
	private final Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			M531InputView.this.statusBar.setVisibility(View.INVISIBLE);
			M531InputView.this.historyGraph.setInputValue(null);
			M531InputView.this.historyGraph.setOutputValue(null);

			invalidate();
		}
	};

	/**
	 * Polls the actual value about once a second while the live page is shown.
	 */
	private class ActualValueTimer extends Thread {
		/**
		 * volatile so that the write from cancel on another thread is seen by the loop in run.
		 */
		private volatile boolean running = true;
		private ModuleBaseView moduleView;
		/**
		 * Both the start request and every polled read pass this same listener, built for the
		 * enclosing view.
		 */
		private final ModuleMessageHandler responseListener = new ModuleMessageHandler(M531InputView.this);

		/**
		 * Read and written only by the polling thread inside run.
		 */
		private boolean offlineNotified = false;

		/**
		 * The constructor runs on the caller's thread, so the start request goes out from there
		 * and not from the polling thread.
		 */
		public ActualValueTimer(final ModuleBaseView moduleView) {
			setName("ActualValueTimer");
			this.moduleView = moduleView;
			// Sent once when the timer is created. Address 44 is the same register as the polling
			// start address 0x2C.
			final WordValue startRequest = new WordValue(44, 257);
			this.moduleView.getModuleData().sendRequests(new ValueList(startRequest), this.responseListener);
		}

		/**
		 * There is no notify here, so the thread ends after its current wait of up to 1 second.
		 */
		public void cancel() {
			this.running = false;
		}

		@SuppressWarnings("boxing")
		@Override
		public void run() {
			// The loop also ends as soon as activeTimer points to another timer, even if cancel
			// was never called.
			while (this.running && M531InputView.activeTimer == this) {
				// A null module data skips the request, but the loop still waits and tries again.
				if (this.moduleView.getModuleData() != null) {
					if (!this.moduleView.getModuleData().isClosed()) {
						this.offlineNotified = false;
						// Six words from 0x2C, the same count that onStatusMessage requires before
						// it reads items 2 to 5.
						final int startAddr = 0x2C;
						final int readValuesCount = 6;
						this.moduleView.getModuleData().sendReadRequest(startAddr, readValuesCount, this.responseListener);
					} else {
						// offlineNotified makes sure only one offline message is sent per closed
						// period. It is cleared again once reads resume.
						if (!this.offlineNotified) {
							this.offlineNotified = true;
							offlineHandler.sendMessage(offlineHandler.obtainMessage());
						}
					}
				}
				// The wait is never notified and only serves as a 1 second delay. An interrupt
				// just shortens one cycle.
				synchronized (this) {
					try {
						wait(1000L);
					} catch (final InterruptedException e) {
					}
				}
			}
		}

	};

	@Override
	protected int getRegisterItems() {
		// Supplies R.array.m531_registertabs to the base view as this module's register list
		// resource.
		return R.array.m531_registertabs;
	}

	@Override
	public M531Data getModuleData() {
		// The module data must be a M531Data, otherwise this cast throws ClassCastException.
		return (M531Data) super.getModuleData();
	}

	@SuppressWarnings("boxing")
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Events from other spinners reach no branch of this method.
		if (parent == this.infoSpinner) {
			// Every page change stops polling and hides the soft keyboard. Only the actual value
			// page, position 3, starts a new timer.
			if (activeTimer != null) {
				activeTimer.cancel();
			}
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);

			// Positions above 3 only stop polling and hide the keyboard.
			switch (position) {
				case 0:
					super.onItemSelected(parent, view, position, id);
					break;
				case 1:
					// Showing the input page does not refresh it; the fields show what the last
					// refresh or edit wrote.
					setContentView(this.inputPage);
					break;
				case 2:
					setContentView(this.outputView);
					// refresh also reruns refreshInputs through the override below.
					refresh();
					break;
				case 3:
					// Graph scale and unit are set before the page is shown, so the first reading
					// already uses them.
					refreshViews();
					setContentView(this.actualValuePage);

					if (activeTimer != null) {
						activeTimer.cancel();
					}
					// The constructor sends its first request before start, so a response can
					// arrive before the first poll.
					activeTimer = new ActualValueTimer(M531InputView.this);
					// activeTimer is assigned before start; run exits at once if activeTimer is
					// not this timer.
					activeTimer.start();
					break;
			}
		}
	}

	@Override
	public void refresh() {
		// The input page is rewritten after the base refresh, so any refresh replaces uncommitted
		// text in the fields with the stored values.
		super.refresh();
		refreshInputs();
	}
}
