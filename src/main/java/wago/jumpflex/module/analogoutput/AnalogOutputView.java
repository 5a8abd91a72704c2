/*
 * Shows and edits the settings of an analog output module, held in the FlexSettings object that
 * getModuleData returns. initViews inflates the layout, binds the widgets, restricts the six
 * numeric fields with DecimalInputFilter, fills them through refreshViews, and only then attaches
 * listeners. Each listener parses its widget into the settings and calls postRefresh, so the
 * screen is always rebuilt from the settings rather than from its own state. refreshViews is the
 * single path from settings to widgets: it formats the values, selects the preset, and uses the
 * preset number to pick editability and unit, then sets the changed markers and the replacement
 * rows. onShow writes every widget back first, but only while the settings report busy.
 */
package wago.jumpflex.module.analogoutput;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import wago.common.util.DecimalInputFilter;
import wago.common.widget.FilteredSpinnerAdapter;
import wago.jumpflex.R;
import wago.jumpflex.module.data.FlexSettings;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * View for analog output modules.
 */
public class AnalogOutputView extends ModuleBaseView {

	/**
	 * The six edit fields map, in this order, to setMinValue, setMaxValue, setStep, setRate,
	 * setDuration and setDelay, and to the matching getters. The same mapping is repeated in their
	 * listeners, in saveAndRefresh and in refreshViews, so a change to one place must be made in
	 * all three.
	 */
	private EditText outputStartEdit = null;
	private EditText outputEndEdit = null;
	private EditText underflowEdit = null;
	private EditText overflowEdit = null;
	private EditText replaceUnderflowEdit = null;
	private EditText replaceOverflowEdit = null;
	private LinearLayout replaceUnderflowLayout = null;
	private LinearLayout replaceOverflowLayout = null;
	private CheckBox useReplaceCheck = null;
	private Spinner outputTypeSpinner = null;

	/**
	 * Changed markers start hidden. refreshViews shows each one and hides it again when the
	 * matching check on the settings (isAtDefaults or a has... method) returns true.
	 */
	private ImageView changedOutputTypeImage = null;
	private ImageView changedStartImage = null;
	private ImageView changedEndImage = null;
	private ImageView changedUnderflowImage = null;
	private ImageView changedOverflowImage = null;
	private ImageView changedReplaceUnderflowImage = null;
	private ImageView changedReplaceOverflowImage = null;
	private ImageView changedUseReplaceImage = null;

	private TextView startUnitText = null;
	private TextView endUnitText = null;
	private TextView underflowUnitText = null;
	private TextView overflowUnitText = null;
	private TextView replaceUnderflowUnitText = null;
	private TextView replaceOverflowUnitText = null;

	/**
	 * Root of the inflated layout. Every findViewById lookup below runs against it, so it must be
	 * assigned before any widget field.
	 */
	protected View contentView = null;

	/**
	 * initViews ends in refreshViews, which reads getModuleData. The settings must therefore be
	 * reachable through the super constructor by the time this line runs.
	 */
	public AnalogOutputView(Context context, AttributeSet attrs,
			DeviceData device) {
		super(context, attrs, device);
		initViews();
	}

	/**
	 * Convenience constructor for code-created views, with no XML attributes.
	 */
	public AnalogOutputView(Context context, DeviceData device) {
		this(context, null, device);
	}

	private void initViews() {
		contentView = inflateLayout(R.layout.module_analogoutput_2);

		outputStartEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtOutStartValue);
		outputEndEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtOutEndValue);
		underflowEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtUnderflow);
		overflowEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtOverflow);

		outputTypeSpinner = (Spinner) contentView
				.findViewById(R.id.normoutput_spOutputType);

		// The spinner position is used directly as the preset number, both in setPreset and in
		// setSelection. The array order must match the preset numbers tested in refreshViews: 4
		// and 9 are editable, and 0 to 4 use volts.
		FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(
				getContext(), R.array.normoutput_outputtypes);
		adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		outputTypeSpinner.setAdapter(adapter);

		replaceUnderflowLayout = (LinearLayout) contentView
				.findViewById(R.id.linReplacementUnderflowValue);
		replaceOverflowLayout = (LinearLayout) contentView
				.findViewById(R.id.linReplacementOverflowValue);

		useReplaceCheck = (CheckBox) contentView
				.findViewById(R.id.normoutput_output_chbUseReplacValues);

		replaceUnderflowEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtReplaceUnderflowValue);
		replaceOverflowEdit = (EditText) contentView
				.findViewById(R.id.normoutput_edtReplaceOverflowValue);

		startUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitOutputStartValue);
		endUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitOutputEndValue);
		underflowUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitUnderflowValue);
		overflowUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitOverflowValue);
		replaceUnderflowUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitReplaceUnderflowValue);
		replaceOverflowUnitText = (TextView) contentView
				.findViewById(R.id.txtUnitReplaceOverflowValue);

		changedOutputTypeImage = (ImageView) contentView
				.findViewById(R.id.imgChangedOutputType);
		changedStartImage = (ImageView) contentView
				.findViewById(R.id.imgChangedOutputStartValue);
		changedEndImage = (ImageView) contentView
				.findViewById(R.id.imgChangedOutputEndValue);
		changedUnderflowImage = (ImageView) contentView
				.findViewById(R.id.imgChangedUnderflowValue);
		changedOverflowImage = (ImageView) contentView
				.findViewById(R.id.imgChangedOverflowValue);
		changedReplaceUnderflowImage = (ImageView) contentView
				.findViewById(R.id.imgChangedReplaceUnderflowValue);
		changedReplaceOverflowImage = (ImageView) contentView
				.findViewById(R.id.imgChangedReplaceOverflowValue);
		changedUseReplaceImage = (ImageView) contentView
				.findViewById(R.id.imgChangedOutputUseReplaceValues);

		// Hide changed icons by default
		changedOutputTypeImage.setVisibility(View.INVISIBLE);
		changedStartImage.setVisibility(View.INVISIBLE);
		changedEndImage.setVisibility(View.INVISIBLE);
		changedUnderflowImage.setVisibility(View.INVISIBLE);
		changedOverflowImage.setVisibility(View.INVISIBLE);
		changedReplaceUnderflowImage.setVisibility(View.INVISIBLE);
		changedReplaceOverflowImage.setVisibility(View.INVISIBLE);
		changedUseReplaceImage.setVisibility(View.INVISIBLE);

		// The filters go on before refreshViews writes the first values, so the formatted text
		// passes through the same filters as typed text.
		outputStartEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		outputEndEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		underflowEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		overflowEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		replaceUnderflowEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
		replaceOverflowEdit
				.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });

		// This runs before any listener is attached, so the initial setText and setChecked calls
		// do not write back into the settings or schedule a refresh.
		refreshViews();

		outputStartEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Commas become dots so either decimal separator parses, for example "1,5"
						// gives 1.5f. Empty or malformed text throws NumberFormatException and
						// leaves the stored value unchanged.
						try {
							getModuleData()
									.setMinValue(
											Float.valueOf(String.valueOf(
													outputStartEdit.getText())
													.replace(',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							// This runs on success and on failure alike, so a rejected entry is
							// replaced by the stored value on the next refresh.
							postRefresh();
						}
						// Returning false leaves the editor action unconsumed, so the default
						// handling of the action still happens.
						return false;
					}
				});

		outputStartEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// On gaining focus the whole text is selected so that typing replaces it.
						// Losing focus commits the value the same way as the editor action does.
						if (hasFocus) {
							outputStartEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setMinValue(
												Float.valueOf(String
														.valueOf(outputStartEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								// The return inside catch still passes through finally, so the
								// refresh happens for bad input too.
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		outputEndEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						try {
							getModuleData()
									.setMaxValue(
											Float.valueOf(String.valueOf(
													outputEndEdit.getText())
													.replace(',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});

		outputEndEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							outputEndEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setMaxValue(
												Float.valueOf(String
														.valueOf(outputEndEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		// The underflow field is stored through setStep and read back through getStep.
		underflowEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						try {
							getModuleData()
									.setStep(
											Float.valueOf(String.valueOf(
													underflowEdit.getText())
													.replace(',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});

		underflowEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							underflowEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setStep(
												Float.valueOf(String
														.valueOf(underflowEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		// The overflow field is stored through setRate and read back through getRate.
		overflowEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						try {
							getModuleData()
									.setRate(
											Float.valueOf(String.valueOf(
													overflowEdit.getText())
													.replace(',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});

		overflowEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							overflowEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setRate(
												Float.valueOf(String
														.valueOf(overflowEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		// The underflow replacement field is stored through setDuration and read back through
		// getDuration.
		replaceUnderflowEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						try {
							getModuleData()
									.setDuration(
											Float.valueOf(String.valueOf(
													replaceUnderflowEdit
															.getText()).replace(
													',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});

		replaceUnderflowEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							replaceUnderflowEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setDuration(
												Float.valueOf(String
														.valueOf(replaceUnderflowEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		// The overflow replacement field is stored through setDelay and read back through
		// getDelay.
		replaceOverflowEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						try {
							getModuleData()
									.setDelay(
											Float.valueOf(String.valueOf(
													replaceOverflowEdit
															.getText()).replace(
													',', '.')));
						} catch (NumberFormatException e) {
							return false;
						} finally {
							postRefresh();
						}
						return false;
					}
				});

		replaceOverflowEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							replaceOverflowEdit.selectAll();
						} else {
							try {
								getModuleData()
										.setDelay(
												Float.valueOf(String
														.valueOf(replaceOverflowEdit
																.getText())
														.replace(',', '.')));
							} catch (NumberFormatException e) {
								return;
							} finally {
								postRefresh();
							}
						}
					}
				});

		outputTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The tag marks the spinner as ready for user selections
						if (outputTypeSpinner.getTag() != outputTypeSpinner) {
							if (getModuleData().isBusy()) {
								outputTypeSpinner.setTag(outputTypeSpinner);
							}
						} else {
							// Storing a new preset and refreshing updates the units, editability
							// and markers that depend on the preset number.
							getModuleData().setPreset(
									outputTypeSpinner.getSelectedItemPosition());
							postRefresh();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Nothing to do
					}
				});

		useReplaceCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox is stored through setModified. The refresh then shows or
						// hides the replacement rows based on the checkbox state.
						getModuleData().setModified(useReplaceCheck.isChecked());
						postRefresh();
					}
				});
	}

	/**
	 * Copies every widget back into the settings, but only while isBusy is true. Fields are
	 * written in order, and the first text that fails to parse aborts the rest. For example, an
	 * empty end field saves the start value but skips step, rate, duration, delay, preset and the
	 * checkbox. In every case finally redraws from the settings.
	 */
	private void saveAndRefresh() {
		if (getModuleData().isBusy()) {
			try {
				if (outputStartEdit != null)
					getModuleData().setMinValue(
							Float.valueOf(String.valueOf(outputStartEdit.getText()).replace(',', '.')));
				
				if (outputEndEdit != null)
					getModuleData().setMaxValue(
							Float.valueOf(String.valueOf(outputEndEdit.getText()).replace(',', '.')));

				if (underflowEdit != null)
					getModuleData().setStep(
							Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',', '.')));

				if (overflowEdit != null)
					getModuleData().setRate(
							Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',', '.')));

				if (replaceUnderflowEdit != null)
					getModuleData().setDuration(
							Float.valueOf(String.valueOf(replaceUnderflowEdit.getText()).replace(',', '.')));

				if (replaceOverflowEdit != null)
					getModuleData().setDelay(
							Float.valueOf(String.valueOf(replaceOverflowEdit.getText()).replace(',', '.')));

				if (outputTypeSpinner != null) {
				}
				// The preset is taken from the spinner position, matching the spinner listener.
				getModuleData().setPreset(
						outputTypeSpinner.getSelectedItemPosition());

				if (useReplaceCheck != null)
					getModuleData().setModified(useReplaceCheck.isChecked());
			} catch (NumberFormatException e) {
				return;
			} finally {
				refreshViews();
			}
		}
	}

	private void refreshViews() {
		// The checkbox is set first because its state decides the replacement rows at the end of
		// this method. If the value changes, its listener fires, stores the same value and
		// schedules one more refresh.
		useReplaceCheck.setChecked(getModuleData().isModified());

		// Locale.US forces a dot separator whatever the device locale, so 1.5 is shown as "1.50".
		// The listeners accept both dot and comma when reading.
		outputStartEdit
				.setText(String.format(Locale.US, "%.2f", getModuleData().getMinValue()));
		outputEndEdit
				.setText(String.format(Locale.US, "%.2f", getModuleData().getMaxValue()));
		underflowEdit
				.setText(String.format(Locale.US, "%.2f", getModuleData().getStep()));
		overflowEdit
				.setText(String.format(Locale.US, "%.2f", getModuleData().getRate()));
		replaceUnderflowEdit.setText(String.format(Locale.US, "%.2f",
				getModuleData().getDuration()));
		replaceOverflowEdit.setText(String.format(Locale.US, "%.2f",
				getModuleData().getDelay()));

		outputTypeSpinner.setSelection(getModuleData().getPreset());

		// Only presets 4 and 9 make the value fields editable. Every other preset shows the fields
		// read-only.
		switch (getModuleData().getPreset()) {
		case 4:
		case 9:
			setOutputValuesEditable(true);
			break;
		default:
			setOutputValuesEditable(false);
		}

		// Milliamperes is the default unit, and presets 0 to 4 switch it to volts. For example,
		// preset 2 gives volts, preset 9 gives milliamperes, and preset 4 gives editable fields in
		// volts. The chosen unit is applied to all six unit labels.
		String unit = getResources().getString(
				R.string.unit_milliampere);
		switch (getModuleData().getPreset()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			unit = getResources().getString(R.string.unit_volt);
			break;
		default:
			break;
		}
		startUnitText.setText(unit);
		endUnitText.setText(unit);
		underflowUnitText.setText(unit);
		overflowUnitText.setText(unit);
		replaceUnderflowUnitText.setText(unit);
		replaceOverflowUnitText.setText(unit);

		// Show changed icons
		changedOutputTypeImage.setVisibility(View.VISIBLE);
		changedStartImage.setVisibility(View.VISIBLE);
		changedEndImage.setVisibility(View.VISIBLE);
		changedUnderflowImage.setVisibility(View.VISIBLE);
		changedOverflowImage.setVisibility(View.VISIBLE);
		changedReplaceUnderflowImage.setVisibility(View.VISIBLE);
		changedReplaceOverflowImage.setVisibility(View.VISIBLE);
		changedUseReplaceImage.setVisibility(View.VISIBLE);

		if (getModuleData().isAtDefaults())
			changedOutputTypeImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasMinValue())
			changedStartImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasMaxValue())
			changedEndImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasStep())
			changedUnderflowImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasRate())
			changedOverflowImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasDuration())
			changedReplaceUnderflowImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasDelay())
			changedReplaceOverflowImage.setVisibility(View.INVISIBLE);

		if (getModuleData().hasDelayAndDuration())
			changedUseReplaceImage.setVisibility(View.INVISIBLE);

		// INVISIBLE rather than GONE keeps the space of the replacement rows, so the layout does
		// not shift when the checkbox is toggled.
		if (useReplaceCheck.isChecked()) {
			replaceUnderflowLayout.setVisibility(View.VISIBLE);
			replaceOverflowLayout.setVisibility(View.VISIBLE);
		} else {
			replaceUnderflowLayout.setVisibility(View.INVISIBLE);
			replaceOverflowLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * TYPE_NULL for read-only fields keeps the soft keyboard from opening. When editable, the
	 * fields take decimal numbers, and the signed flag is added when getFloor is negative so a
	 * minus sign can be typed.
	 */
	private void setOutputValuesEditable(boolean editable) {
		int inputType = InputType.TYPE_NULL;

		if (editable) {
			inputType = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;

			if (getModuleData().getFloor() < 0
					|| getModuleData().getFloor() < 0) {
				inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
		}

		// make sure the start value box and its unit are visible
		outputStartEdit.setVisibility(View.VISIBLE);
		startUnitText.setVisibility(View.VISIBLE);

		// Unlike the other five fields, the start field's enabled state is not changed here; it
		// only loses focusability when read-only.
		outputStartEdit.setInputType(inputType);
		outputStartEdit.setFocusable(editable);
		outputStartEdit.setFocusableInTouchMode(editable);

		outputEndEdit.setEnabled(editable);
		outputEndEdit.setInputType(inputType);
		outputEndEdit.setFocusable(editable);
		outputEndEdit.setFocusableInTouchMode(editable);

		underflowEdit.setEnabled(editable);
		underflowEdit.setInputType(inputType);
		underflowEdit.setFocusable(editable);
		underflowEdit.setFocusableInTouchMode(editable);

		overflowEdit.setEnabled(editable);
		overflowEdit.setInputType(inputType);
		overflowEdit.setFocusable(editable);
		overflowEdit.setFocusableInTouchMode(editable);

		replaceUnderflowEdit.setEnabled(editable);
		replaceUnderflowEdit.setInputType(inputType);
		replaceUnderflowEdit.setFocusable(editable);
		replaceUnderflowEdit.setFocusableInTouchMode(editable);

		replaceOverflowEdit.setEnabled(editable);
		replaceOverflowEdit.setInputType(inputType);
		replaceOverflowEdit.setFocusable(editable);
		replaceOverflowEdit.setFocusableInTouchMode(editable);
	}

	/**
	 * The base class's show handling runs first. Then current widget values are saved, when the
	 * settings are busy, and the view is redrawn.
	 */
	@Override
	protected void onShow() {
		super.onShow();

		saveAndRefresh();
	}

	/**
	 * The base refresh runs first, then the widgets are rebuilt from the settings.
	 */
	@Override
	public void refresh() {
		super.refresh();

		refreshViews();
	}

	/**
	 * The return type is narrowed to FlexSettings by a cast. If the base class holds settings of
	 * another type, the cast throws ClassCastException.
	 */
	@Override
	public FlexSettings getModuleData() {
		return (FlexSettings) super.getModuleData();
	}
}
