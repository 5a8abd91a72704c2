/*
 * Edits a scaled output's settings: output type, start and end value, underflow and overflow
 * limits, and two replacement values with a switch to use them. initViews inflates the layout,
 * looks up every widget and wires each text field so that Enter or focus loss parses the text,
 * calls the matching ScaledInputData setter and posts a refresh. refreshViews then redraws
 * everything from the model: values with two decimals, the output type, which fields can be
 * edited, the unit and the changed markers. onShow pushes all field text at once through
 * saveAndRefresh, and refresh redraws after the base refresh. The output type spinner drops
 * selections until it has tagged itself ready.
 */
package wago.jumpflex.module.analogoutput2;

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
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.config.ScaledInputData;

/**
 * Settings view for a module's scaled analog output. Each edit is parsed and written straight into
 * the ScaledInputData, then the view is redrawn from that data, so the model, not the widget text,
 * holds the value.
 */
public class ReplacementValueOutputView extends ModuleBaseView {
    /**
     * Stored with setStartValue and shown from getStartValue.
     */
    private EditText outStartEdit = null;
    /**
     * Stored with setLowerBound and shown from getLowerBound.
     */
    private EditText outEndEdit = null;
    /**
     * Stored with setUpperBound and shown from getUpperBound.
     */
    private EditText underflowEdit = null;
    /**
     * Stored with setMidBound and shown from getMidBound.
     */
    private EditText overflowEdit = null;
    /**
     * Stored with setAuxBound1 and shown from getAuxBound1.
     */
    private EditText replaceUnderflowEdit = null;
    /**
     * Stored with setAuxBound2 and shown from getAuxBound2.
     */
    private EditText replaceOverflowEdit = null;
    /**
     * Row around the underflow replacement field; refreshViews makes it invisible while the
     * checkbox is off.
     */
    private LinearLayout replaceUnderflowLayout = null;
    /**
     * Row around the overflow replacement field, shown and hidden together with the underflow row.
     */
    private LinearLayout replaceOverflowLayout = null;
    /**
     * Mirrors isEndSynced; its listener writes the new state back with setEndSynced.
     */
    private CheckBox useReplaceCheckBox = null;
    /**
     * Its position is the model's preset. Its tag holds the spinner itself once selections are
     * accepted.
     */
    private Spinner outputTypeSpinner = null;
    /**
     * Hidden while isDefaultPreset reports true.
     */
    private ImageView outputTypeChangedIcon = null;
    private ImageView outStartChangedIcon = null;
    private ImageView outEndChangedIcon = null;
    private ImageView underflowChangedIcon = null;
    private ImageView overflowChangedIcon = null;
    private ImageView replaceUnderflowChangedIcon = null;
    private ImageView replaceOverflowChangedIcon = null;
    /**
     * Hidden only while hasBothAuxBounds reports true, not by the checkbox state.
     */
    private ImageView useReplaceChangedIcon = null;
    /**
     * All six unit labels get the same text: volts for presets 0 to 4, milliamperes otherwise.
     */
    private TextView outStartUnit = null;
    private TextView outEndUnit = null;
    private TextView underflowUnit = null;
    private TextView overflowUnit = null;
    private TextView replaceUnderflowUnit = null;
    private TextView replaceOverflowUnit = null;
    /**
     * Protected, so subclasses can reach the inflated layout; initViews assigns it before any
     * lookup.
     */
    protected View layoutView = null;

    /**
     * initViews is private, so a subclass cannot replace it. It runs here even when a subclass is
     * built, before the subclass's own fields are set.
     */
    public ReplacementValueOutputView(Context context, AttributeSet attrs, DeviceData deviceData) {
        // initViews reads the model through getModuleData in refreshViews, so it must follow
        // super.
        super(context, attrs, deviceData);

        initViews();
    }

    public ReplacementValueOutputView(Context context, DeviceData deviceData) {
        // With no attribute set; the three-argument constructor does all set-up.
        this(context, null, deviceData);
    }

    private void initViews() {
        // All lookups go through layoutView. A subclass that inflates a second layout with the
        // same ids looks its views up there instead.
        layoutView = inflateLayout(R.layout.module_analogoutput_2);
        outStartEdit = (EditText) layoutView.findViewById(R.id.normoutput_edtOutStartValue);
        outEndEdit = (EditText) layoutView.findViewById(R.id.normoutput_edtOutEndValue);
        underflowEdit = (EditText) layoutView.findViewById(R.id.normoutput_edtUnderflow);
        overflowEdit = (EditText) layoutView.findViewById(R.id.normoutput_edtOverflow);
        outputTypeSpinner = (Spinner) layoutView.findViewById(R.id.normoutput_spOutputType);
        // The order of normoutput_outputtypes defines the preset numbers tested in refreshViews,
        // for example 4 and 9 for editable values.
        FilteredSpinnerAdapter outputTypeSpinnerAdapter = new FilteredSpinnerAdapter(getContext(),
                R.array.normoutput_outputtypes);
        outputTypeSpinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        outputTypeSpinner.setAdapter(outputTypeSpinnerAdapter);
        replaceUnderflowLayout = (LinearLayout) layoutView.findViewById(R.id.linReplacementUnderflowValue);
        replaceOverflowLayout = (LinearLayout) layoutView.findViewById(R.id.linReplacementOverflowValue);
        useReplaceCheckBox = (CheckBox) layoutView
                .findViewById(R.id.normoutput_output_chbUseReplacValues);
        replaceUnderflowEdit = (EditText) layoutView
                .findViewById(R.id.normoutput_edtReplaceUnderflowValue);
        replaceOverflowEdit = (EditText) layoutView
                .findViewById(R.id.normoutput_edtReplaceOverflowValue);
        outStartUnit = (TextView) layoutView.findViewById(R.id.txtUnitOutputStartValue);
        outEndUnit = (TextView) layoutView.findViewById(R.id.txtUnitOutputEndValue);
        underflowUnit = (TextView) layoutView.findViewById(R.id.txtUnitUnderflowValue);
        overflowUnit = (TextView) layoutView.findViewById(R.id.txtUnitOverflowValue);
        replaceUnderflowUnit = (TextView) layoutView.findViewById(R.id.txtUnitReplaceUnderflowValue);
        replaceOverflowUnit = (TextView) layoutView.findViewById(R.id.txtUnitReplaceOverflowValue);
        outputTypeChangedIcon = (ImageView) layoutView.findViewById(R.id.imgChangedOutputType);
        outStartChangedIcon = (ImageView) layoutView.findViewById(R.id.imgChangedOutputStartValue);
        outEndChangedIcon = (ImageView) layoutView.findViewById(R.id.imgChangedOutputEndValue);
        underflowChangedIcon = (ImageView) layoutView.findViewById(R.id.imgChangedUnderflowValue);
        overflowChangedIcon = (ImageView) layoutView.findViewById(R.id.imgChangedOverflowValue);
        replaceUnderflowChangedIcon = (ImageView) layoutView
                .findViewById(R.id.imgChangedReplaceUnderflowValue);
        replaceOverflowChangedIcon = (ImageView) layoutView
                .findViewById(R.id.imgChangedReplaceOverflowValue);
        useReplaceChangedIcon = (ImageView) layoutView
                .findViewById(R.id.imgChangedOutputUseReplaceValues);
        // Changed markers start hidden. refreshViews shows each one again unless the model reports
        // that value as unchanged.
        outputTypeChangedIcon.setVisibility(View.INVISIBLE);
        outStartChangedIcon.setVisibility(View.INVISIBLE);
        outEndChangedIcon.setVisibility(View.INVISIBLE);
        underflowChangedIcon.setVisibility(View.INVISIBLE);
        overflowChangedIcon.setVisibility(View.INVISIBLE);
        replaceUnderflowChangedIcon.setVisibility(View.INVISIBLE);
        replaceOverflowChangedIcon.setVisibility(View.INVISIBLE);
        useReplaceChangedIcon.setVisibility(View.INVISIBLE);

        // The second argument of 2 matches the two decimals refreshViews writes with "%.2f", so a
        // redrawn value fits the filter.
        outStartEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        outEndEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        underflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        overflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        replaceUnderflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        replaceOverflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });

        // This runs before any listener is attached, so the first setChecked and setText calls
        // fire no write-back.
        refreshViews();

        // Enter commits the field. A decimal comma is turned into a dot because Float.valueOf
        // accepts only a dot, so "1,5" becomes 1.5f. Empty or unparsable text stores nothing, but
        // the finally block still posts a refresh, which puts the model's value back in the field.
        outStartEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    getModuleData().setStartValue(
                            Float.valueOf(String.valueOf(outStartEdit.getText()).replace(',', '.'))
                                    .floatValue());
                } catch (NumberFormatException nfe) {
                    // This returns false like the normal path, so the default editor action still
                    // runs after a parse failure.
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        outStartEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Selecting everything on focus lets the next keystroke replace the old value
                // instead of adding to it.
                if (hasFocus) {
                    outStartEdit.selectAll();
                } else {
                    // Leaving the field commits it with the same parsing and refresh rules as the
                    // editor action.
                    try {
                        getModuleData().setStartValue(
                                Float.valueOf(
                                        String.valueOf(outStartEdit.getText()).replace(',', '.'))
                                        .floatValue());
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        outEndEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    // The end field pairs setLowerBound with getLowerBound in refreshViews, so the
                    // value written is the one shown after the refresh.
                    getModuleData().setLowerBound(
                            Float.valueOf(String.valueOf(outEndEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException nfe) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        outEndEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    outEndEdit.selectAll();
                } else {
                    try {
                        getModuleData().setLowerBound(
                                Float.valueOf(String.valueOf(outEndEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException nfe) {
                        // A return inside try still runs the finally block, so postRefresh happens
                        // after a failed parse too and the old model value returns to the field.
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    // The underflow field goes to setUpperBound, read back in refreshViews by
                    // getUpperBound.
                    getModuleData().setUpperBound(
                            Float.valueOf(
                                    String.valueOf(underflowEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException nfe) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        underflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    underflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setUpperBound(
                                Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',',
                                        '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    // The overflow field goes to setMidBound, read back by getMidBound.
                    getModuleData().setMidBound(
                            Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException nfe) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        overflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    overflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setMidBound(
                                Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        replaceUnderflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    // The underflow replacement goes to setAuxBound1, read back by getAuxBound1.
                    getModuleData().setAuxBound1(
                            Float.valueOf(String.valueOf(replaceUnderflowEdit.getText()).replace(',',
                                    '.')));
                } catch (NumberFormatException nfe) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        replaceUnderflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    replaceUnderflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setAuxBound1(
                                Float.valueOf(String.valueOf(replaceUnderflowEdit.getText()).replace(
                                        ',', '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        replaceOverflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    // The overflow replacement goes to setAuxBound2, read back by getAuxBound2.
                    getModuleData().setAuxBound2(
                            Float.valueOf(String.valueOf(replaceOverflowEdit.getText()).replace(',',
                                    '.')));
                } catch (NumberFormatException nfe) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        replaceOverflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    replaceOverflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setAuxBound2(
                                Float.valueOf(String.valueOf(replaceOverflowEdit.getText()).replace(
                                        ',', '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        outputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // selections are applied only after the spinner has been tagged as ready
                if (outputTypeSpinner.getTag() != outputTypeSpinner) {
                    // The tag is set only once the module data is loaded. Selection callbacks
                    // before that, including the first one after loading, are dropped, so the
                    // spinner's initial position cannot overwrite the loaded output type.
                    if (getModuleData().isBusy()) {
                        // The spinner is its own tag, and the check above compares by identity.
                        // Any other tag value counts as not ready.
                        outputTypeSpinner.setTag(outputTypeSpinner);
                    }
                } else {
                    // The position is stored as the preset, and the refresh then changes which
                    // fields can be edited and which unit is shown.
                    getModuleData().setPreset(outputTypeSpinner.getSelectedItemPosition());
                    postRefresh();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // refreshViews' setChecked triggers this when the state differs. That writes the model's
        // own value back and posts one more refresh.
        useReplaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Reads the widget's own state rather than the isChecked argument; inside this
                // callback both hold the new state.
                getModuleData().setEndSynced(useReplaceCheckBox.isChecked());
                postRefresh();
            }
        });
    }

    /**
     * Copies every field into the model, but only while the module data is editable. Fields are
     * read in order, and the first NumberFormatException skips all the fields after it.
     */
    private void saveAndRefresh() {
        if (getModuleData().isBusy()) {
            try {
                if (outStartEdit != null) {
                    getModuleData().setStartValue(
                            Float.valueOf(String.valueOf(outStartEdit.getText()).replace(',', '.'))
                                    .floatValue());
                }
                if (outEndEdit != null) {
                    getModuleData().setLowerBound(
                            Float.valueOf(String.valueOf(outEndEdit.getText()).replace(',', '.')));
                }
                if (underflowEdit != null) {
                    getModuleData().setUpperBound(
                            Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',', '.')));
                }
                if (overflowEdit != null) {
                    getModuleData().setMidBound(
                            Float.valueOf(
                                    String.valueOf(overflowEdit.getText()).replace(',', '.')));
                }
                if (replaceUnderflowEdit != null) {
                    getModuleData().setAuxBound1(
                            Float.valueOf(String.valueOf(replaceUnderflowEdit.getText()).replace(',',
                                    '.')));
                }
                if (replaceOverflowEdit != null) {
                    getModuleData().setAuxBound2(
                            Float.valueOf(String.valueOf(replaceOverflowEdit.getText()).replace(',',
                                    '.')));
                }
                if (outputTypeSpinner != null) {
                }

                // The spinner position is stored as the output type index, the same mapping
                // refreshViews uses with setSelection.
                getModuleData().setPreset(outputTypeSpinner.getSelectedItemPosition());

                if (useReplaceCheckBox != null) {
                    // The checkbox is written last, and only if no text field failed to parse
                    // before it.
                    getModuleData().setEndSynced(useReplaceCheckBox.isChecked());
                }
            } catch (NumberFormatException nfe) {
            } finally {
                // This runs even after a parse failure. Every field is rewritten from the model,
                // so text that could not be stored is replaced.
                refreshViews();
            }
        }
    }

    private void refreshViews() {
        // The checkbox is set first because the row visibility at the end of this method reads its
        // isChecked state.
        useReplaceCheckBox.setChecked(getModuleData().isEndSynced());
        // Locale.US forces a dot as the separator whatever the device locale, so the text parses
        // again in the listeners. For example, 1.5f shows as "1.50".
        outStartEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getStartValue()));
        outEndEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getLowerBound()));
        underflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getUpperBound()));
        overflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getMidBound()));
        replaceUnderflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getAuxBound1()));
        replaceOverflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getAuxBound2()));
        // This can fire the spinner listener; until the spinner's tag is set, that callback stores
        // nothing.
        outputTypeSpinner.setSelection(getModuleData().getPreset());

        // only output types 4 and 9 have editable output values
        switch (getModuleData().getPreset()) {
            case 4:
            case 9:
                setOutputValuesEditable(true);
                break;
            default:
                setOutputValuesEditable(false);
                break;
        }

        // output types 0 to 4 are shown in volts, all others in milliamperes
        String outputUnit = getResources().getString(R.string.unit_milliampere);
        switch (getModuleData().getPreset()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                outputUnit = getResources().getString(R.string.unit_volt);
                break;
            default:
                break;
        }

        // For example, preset 4 makes the fields editable and shows volts, preset 9 makes them
        // editable and shows milliamperes, and preset 2 locks them and shows volts.
        outStartUnit.setText(outputUnit);
        outEndUnit.setText(outputUnit);
        underflowUnit.setText(outputUnit);
        overflowUnit.setText(outputUnit);
        replaceUnderflowUnit.setText(outputUnit);
        replaceOverflowUnit.setText(outputUnit);
        // All markers are shown first, then each one whose value the model reports as unchanged is
        // hidden again.
        outputTypeChangedIcon.setVisibility(View.VISIBLE);
        outStartChangedIcon.setVisibility(View.VISIBLE);
        outEndChangedIcon.setVisibility(View.VISIBLE);
        underflowChangedIcon.setVisibility(View.VISIBLE);
        overflowChangedIcon.setVisibility(View.VISIBLE);
        replaceUnderflowChangedIcon.setVisibility(View.VISIBLE);
        replaceOverflowChangedIcon.setVisibility(View.VISIBLE);
        useReplaceChangedIcon.setVisibility(View.VISIBLE);
        // Each check that returns true hides its marker; the type marker follows isDefaultPreset,
        // the value markers their has checks.
        if (getModuleData().isDefaultPreset()) {
            outputTypeChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasStartValue()) {
            outStartChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasLowerBound()) {
            outEndChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasUpperBound()) {
            underflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasMidBound()) {
            overflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasAuxBound1()) {
            replaceUnderflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasAuxBound2()) {
            replaceOverflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        // This marker follows hasBothAuxBounds, so it hides only when both replacement values pass
        // that check, whatever the checkbox says.
        if (getModuleData().hasBothAuxBounds()) {
            useReplaceChangedIcon.setVisibility(View.INVISIBLE);
        }

        // This follows the checkbox state just copied from the model. INVISIBLE keeps the rows'
        // space, so the layout does not shift when the option is toggled.
        if (useReplaceCheckBox.isChecked()) {
            replaceUnderflowLayout.setVisibility(View.VISIBLE);
            replaceOverflowLayout.setVisibility(View.VISIBLE);
        } else {
            replaceUnderflowLayout.setVisibility(View.INVISIBLE);
            replaceOverflowLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns editing of the value fields on or off together. When on, the keyboard type depends on
     * the module's minimum output value.
     */
    private void setOutputValuesEditable(final boolean enabled) {
        // Computed once and applied to all six fields, so they always share the same input mode
        // and enabled state.
        int inputMode;

        if (enabled) {
            // negative values need signed number input
            if (getModuleData().getMinScale() < 0 || getModuleData().getMinScale() < 0) {
                // These InputType constants are separate bits, so adding them gives the same
                // result as or-ing them.
                inputMode = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL
                        + InputType.TYPE_NUMBER_FLAG_SIGNED;
            } else {
                // Unsigned decimal keypad when the minimum scale is zero or above.
                inputMode = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
        } else {
            // TYPE_NULL brings up no soft keyboard for these fields.
            inputMode = InputType.TYPE_NULL;
        }

        // Focus is switched with the enabled state, so a locked field cannot take focus and never
        // runs its focus-loss commit.
        outStartEdit.setEnabled(enabled);
        outStartEdit.setInputType(inputMode);
        outStartEdit.setFocusable(enabled);
        outStartEdit.setFocusableInTouchMode(enabled);
        outEndEdit.setEnabled(enabled);
        outEndEdit.setInputType(inputMode);
        outEndEdit.setFocusable(enabled);
        outEndEdit.setFocusableInTouchMode(enabled);
        underflowEdit.setEnabled(enabled);
        underflowEdit.setInputType(inputMode);
        underflowEdit.setFocusable(enabled);
        underflowEdit.setFocusableInTouchMode(enabled);
        overflowEdit.setEnabled(enabled);
        overflowEdit.setInputType(inputMode);
        overflowEdit.setFocusable(enabled);
        overflowEdit.setFocusableInTouchMode(enabled);
        replaceUnderflowEdit.setEnabled(enabled);
        replaceUnderflowEdit.setInputType(inputMode);
        replaceUnderflowEdit.setFocusable(enabled);
        replaceUnderflowEdit.setFocusableInTouchMode(enabled);
        replaceOverflowEdit.setEnabled(enabled);
        replaceOverflowEdit.setInputType(inputMode);
        replaceOverflowEdit.setFocusable(enabled);
        replaceOverflowEdit.setFocusableInTouchMode(enabled);
    }

    @Override
    protected void onShow() {
        // super.onShow runs first. The fields' current text is then pushed into the model, and the
        // view is redrawn.
        super.onShow();

        saveAndRefresh();
    }

    @Override
    public void refresh() {
        // The base refresh runs first, then these widgets are redrawn from the model.
        super.refresh();
        refreshViews();
    }

    @Override
    public ScaledInputData getModuleData() {
        // The cast expects ScaledInputData behind this view; any other type throws
        // ClassCastException.
        return (ScaledInputData) super.getModuleData();
    }

}
