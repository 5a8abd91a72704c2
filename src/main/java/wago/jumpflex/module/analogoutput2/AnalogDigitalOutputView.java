/*
 * Extends the replacement-value analog output view with a second inflated panel that edits two
 * decimal thresholds, an activation checkbox and a behavior choice, all held in
 * AltScaledInputData. Construction inflates the panel, installs input filters and listeners, and
 * fills the widgets once from the model. Every user edit is parsed, written straight to the model
 * and followed by postRefresh. refresh and onShow call the parent first and then work on this
 * panel. refreshViews always overwrites every widget from the model, so the model decides what is
 * shown.
 */
package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.text.InputFilter;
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
import wago.jumpflex.module.config.AltScaledInputData;

/**
 * Adds digital threshold and behavior settings on top of the analog output view, using a second
 * inflated layout and AltScaledInputData.
 */
public class AnalogDigitalOutputView extends ReplacementValueOutputView {
    /**
     * These "= null" initializers run only after the parent constructor returns. Anything assigned
     * to them during that constructor would be reset.
     */
    private CheckBox activateCheckBox = null;
    /**
     * The underflow and overflow edits hold the model's AltA and AltB values. Like every widget
     * field here, they stay null until initViews assigns them.
     */
    private EditText underflowEdit = null;
    private EditText overflowEdit = null;
    private Spinner behaviorSpinner = null;
    /**
     * Each changed icon is made visible by refreshViews and hidden again when its matching model
     * check is true.
     */
    private ImageView activateChangedIcon = null;
    private ImageView underflowChangedIcon = null;
    private ImageView overflowChangedIcon = null;
    private ImageView behaviorChangedIcon = null;
    private TextView underflowUnit = null;
    private TextView overflowUnit = null;
    /**
     * Visible only while the model reports isAltFlagClear, and INVISIBLE otherwise.
     */
    private LinearLayout paramPanel = null;
    /**
     * Assigned once in initViews, and protected so subclasses can reach the inflated digital
     * panel.
     */
    protected View digitalOutputLayout = null;

    /**
     * The parent constructor has already inflated and filled the analog layout. This class's
     * private initViews then builds the second layout.
     */
    public AnalogDigitalOutputView(Context context, AttributeSet attrs, DeviceData deviceData) {
        super(context, attrs, deviceData);

        // initViews calls getModuleData through refreshViews, so the module data must already be
        // available once super returns.
        initViews();
    }

    public AnalogDigitalOutputView(Context context, DeviceData deviceData) {
        this(context, null, deviceData);
    }

    private void initViews() {
        // The second layout has its own lookups. Ids shared with the analog layout, such as the
        // unit labels, resolve to this layout's views only because the search starts at
        // digitalOutputLayout.
        digitalOutputLayout = inflateLayout(R.layout.module_digitaloutput_2);
        activateCheckBox = (CheckBox) digitalOutputLayout.findViewById(R.id.module_digitaloutput_chbOutputActivate);
        underflowEdit = (EditText) digitalOutputLayout.findViewById(R.id.module_digitaloutput_edtUnderflow);
        overflowEdit = (EditText) digitalOutputLayout.findViewById(R.id.module_digitaloutput_edtOverflow);
        behaviorSpinner = (Spinner) digitalOutputLayout.findViewById(R.id.module_digitaloutput_spOutputBehavior);
        // The spinner entries come from the m531_outputbehaviortabs array. Their positions are the
        // values the selection listener passes to setAltMode.
        FilteredSpinnerAdapter behaviorSpinnerAdapter = new FilteredSpinnerAdapter(getContext(),
                R.array.m531_outputbehaviortabs);
        behaviorSpinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        behaviorSpinner.setAdapter(behaviorSpinnerAdapter);
        underflowUnit = (TextView) digitalOutputLayout.findViewById(R.id.txtUnitUnderflowValue);
        overflowUnit = (TextView) digitalOutputLayout.findViewById(R.id.txtUnitOverflowValue);
        paramPanel = (LinearLayout) digitalOutputLayout.findViewById(R.id.module_digitaloutput_parameterpanel);
        activateChangedIcon = (ImageView) digitalOutputLayout.findViewById(R.id.imgChangedOutputActivate);
        underflowChangedIcon = (ImageView) digitalOutputLayout.findViewById(R.id.imgChangedUnderflowValue);
        overflowChangedIcon = (ImageView) digitalOutputLayout.findViewById(R.id.imgChangedOverflowValue);
        behaviorChangedIcon = (ImageView) digitalOutputLayout.findViewById(R.id.imgChangedOutputBehavior);
        // These hidden states last only until refreshViews below, which shows all four icons and
        // then hides each one according to its model flag.
        activateChangedIcon.setVisibility(View.INVISIBLE);
        underflowChangedIcon.setVisibility(View.INVISIBLE);
        overflowChangedIcon.setVisibility(View.INVISIBLE);
        behaviorChangedIcon.setVisibility(View.INVISIBLE);

        // The filters are set before refreshViews writes the "%.2f" values into the fields.
        setUnderflowFilter(2, 2);
        setOverflowFilter(2, 2);

        // This is the first fill from the model. Any checkbox change it causes reaches no
        // listener, because the listeners are attached only after this call.
        refreshViews();

        // Same parsing rules as the analog fields: a decimal comma becomes a dot, and unparsable
        // text stores nothing but still posts a refresh.
        underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Example: typing "1,5" is stored as 1.5f, since Float.valueOf would reject the
                // comma. Returning false leaves the IME action unconsumed, so its default handling
                // still runs.
                try {
                    getModuleData().setAltA(
                            Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',', '.')));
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
                // Selecting all on focus gain lets the first keystroke replace the old value. The
                // value is stored only when focus is lost.
                if (hasFocus) {
                    underflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setAltA(
                                Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Same flow as the underflow field, but the value is written with setAltB.
        overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                try {
                    getModuleData().setAltB(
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
                        getModuleData().setAltB(
                                Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException nfe) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // No ready tag guards this spinner. Every selection callback, including one raised by
        // refreshViews' setSelection, is written to the module data.
        behaviorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // Stores the spinner's current position as the alt mode. The posted refresh then
                // redraws the spinner from the model.
                getModuleData().setAltMode(behaviorSpinner.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        activateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The box's state goes to the model through setAltFlag, but refreshViews later
                // sets the box from isAltFlagClear. The box and the panel's visibility therefore
                // follow whatever the model derives from this write.
                getModuleData().setAltFlag(activateCheckBox.isChecked());
                postRefresh();
            }
        });
    }

    /**
     * In onShow this runs after the parent's own save. A parse failure skips the later fields, but
     * the fields are still redrawn from the model.
     */
    private void saveAndRefresh() {
        // Unless the model reports busy, nothing is read back from the widgets and the fields are
        // not redrawn here.
        if (getModuleData().isBusy()) {
            try {
                if (activateCheckBox != null) {
                    getModuleData().setAltFlag(activateCheckBox.isChecked());
                }
                if (underflowEdit != null) {
                    // Parses the text last written by refreshViews or typed by the user; for
                    // example "2.50" gives 2.5f.
                    getModuleData().setAltA(
                            Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',', '.')));
                }
                if (overflowEdit != null) {
                    getModuleData().setAltB(
                            Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',', '.')));
                }
                if (behaviorSpinner != null) {
                }

                // The behavior spinner position is stored as the behavior index, the same mapping
                // refreshViews uses with setSelection.
                getModuleData().setAltMode(behaviorSpinner.getSelectedItemPosition());
            } catch (NumberFormatException nfe) {
            } finally {
                // Runs both on success and after a NumberFormatException, so a rejected entry is
                // replaced by the model's value.
                refreshViews();
            }
        }
    }

    private void refreshViews() {
        // Locale.US forces a dot separator, so Float.valueOf can parse the text back. For example,
        // 3.456f is shown as "3.46".
        underflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getAltA()));
        overflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getAltB()));
        behaviorSpinner.setSelection(getModuleData().getAltFlagValue());
        // When the state differs, setChecked fires the change listener, which writes the flag back
        // and posts a further refresh.
        activateCheckBox.setChecked(getModuleData().isAltFlagClear());
        if (getModuleData().isAltFlagClear()) {
            paramPanel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the panel's space while the output is deactivated.
            paramPanel.setVisibility(View.INVISIBLE);
        }

        // Both threshold fields share this single unit label.
        String outputUnit = getDigitalOutputUnit();
        underflowUnit.setText(outputUnit);
        overflowUnit.setText(outputUnit);
        // All four icons start visible, and each is hidden when its model check is true; for
        // example, hasAltA returning true hides the underflow icon.
        activateChangedIcon.setVisibility(View.VISIBLE);
        underflowChangedIcon.setVisibility(View.VISIBLE);
        overflowChangedIcon.setVisibility(View.VISIBLE);
        behaviorChangedIcon.setVisibility(View.VISIBLE);
        if (getModuleData().isAltFlagLatched()) {
            activateChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasAltA()) {
            underflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasAltB()) {
            overflowChangedIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().isAltFlagSet()) {
            behaviorChangedIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the whole filter array of the digital underflow field. Protected so a subclass can
     * set other digit counts.
     */
    protected void setUnderflowFilter(final int intDigits, final int decDigits) {
        DecimalInputFilter valueFilter = new DecimalInputFilter(intDigits, decDigits);
        // setFilters replaces the whole array, so a second call keeps only the last filter set.
        underflowEdit.setFilters(new InputFilter[] { valueFilter });
    }

    @Override
    protected void onShow() {
        // saveAndRefresh then reads this panel's widgets back into the model.
        super.onShow();

        saveAndRefresh();
    }

    protected void setOverflowFilter(final int intDigits, final int decDigits) {
        // Same as setUnderflowFilter, but for the overflow field.
        DecimalInputFilter valueFilter = new DecimalInputFilter(intDigits, decDigits);
        overflowEdit.setFilters(new InputFilter[] { valueFilter });
    }

    @Override
    public void refresh() {
        // The parent refresh handles the analog layout, and refreshViews then redraws the digital
        // panel from the model.
        super.refresh();

        refreshViews();
    }

    /**
     * Unit label for both digital thresholds. Protected so a subclass can supply a unit; this
     * class itself shows "[?]".
     */
    protected String getDigitalOutputUnit() {
        return "[?]";
    }

    @Override
    public AltScaledInputData getModuleData() {
        // The cast throws ClassCastException if the parent's module data is not an
        // AltScaledInputData. Every getter and setter call in this class depends on it.
        return (AltScaledInputData) super.getModuleData();
    }

}
