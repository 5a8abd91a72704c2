/*
 * Builds the settings screen for a digital output module on top of AnalogOutputView: a behavior
 * spinner, with one of five inflated sub-panels shown below it. Construction inflates every panel
 * up front and wires each edit field and spinner to a setter on the FlexAdvancedSettings returned
 * by getModuleData, and each handler then calls postRefresh. refreshSubPanel reads the stored
 * extra mode, fills the matching panel from the stored values, sets its changed icons and swaps
 * that panel into the container through setSubPanel. onShow calls commitInputs to flush the active
 * panel's fields, and onLoad swaps some input filters for bounds taken from the module data.
 * Protected hooks let a subclass change the mode list, the position-to-mode mapping and the unit
 * label.
 */
package wago.jumpflex.module.analogoutput;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import wago.jumpflex.module.data.FlexAdvancedSettings;

/**
 * Settings view for a digital output module. Each output behavior has its own sub-panel, inflated
 * once and swapped into subPanelContainer as the mode changes. Every field is written to the
 * module data on editor action and on focus loss, then read back in refreshSubPanel.
 */
public class DigitalOutputModuleView extends AnalogOutputView {
    /**
     * Layout inflated by initViews. The behavior spinner, its changed icon and the sub-panel
     * container are all looked up in it. It is protected, so a subclass can look up further views
     * in the same layout.
     */
    protected View rootView = null;

    /**
     * refreshSubPanel makes this VISIBLE only while hasExtraMode() is false. Like every changed
     * icon in this class, it starts INVISIBLE until the first refresh decides.
     */
    private ImageView outputBehaviorChangedIcon = null;
    private Spinner outputBehaviorSpinner = null;

    /**
     * Holds the active sub-panel. setSubPanel leaves it with either no child or exactly one.
     * initViews empties it before any panel is added.
     */
    private LinearLayout subPanelContainer = null;

    // Parameter panel
    private LinearLayout parameterPanel = null;

    /**
     * Changed icons of the parameter panel. Each one shows when the matching has*() check on the
     * module data is false.
     */
    private ImageView underflowChangedIcon = null;
    private ImageView overflowChangedIcon = null;
    private ImageView hysteresisChangedIcon = null;
    private ImageView onDelayChangedIcon = null;
    private ImageView offDelayChangedIcon = null;
    /**
     * Parameter panel fields, stored as follows: underflow to scaleA, overflow to scaleB,
     * hysteresis to strength, on delay to interval and off delay to timeout.
     */
    private EditText underflowEdit = null;
    private EditText overflowEdit = null;
    private EditText hysteresisEdit = null;
    private EditText onDelayEdit = null;
    private EditText offDelayEdit = null;
    private TextView underflowUnitText = null;
    private TextView overflowUnitText = null;
    private TextView hysteresisUnitText = null;

    /**
     * hysteresisRootPanel is the parent of hysteresisPanel inside parameterPanel. hysteresisPanel
     * is kept in a field so that updateKeyboardState can add it back after removeAllViews has
     * taken it out.
     */
    private ViewGroup hysteresisRootPanel = null;
    private View hysteresisPanel = null;

    //PWM
    private LinearLayout pwmPanel = null;
    /**
     * PWM fields, stored as follows: frequency to maxCount, low duty cycle to angle and high duty
     * cycle to threshold. No other panel writes these values.
     */
    private EditText pwmFrequencyEdit = null;
    private EditText pwmDutyLowEdit = null;
    private EditText pwmDutyHighEdit = null;
    private ImageView pwmFrequencyChangedIcon = null;
    private ImageView pwmDutyLowChangedIcon = null;
    private ImageView pwmDutyHighChangedIcon = null;

    // Switch-Point Panel
    private LinearLayout limitSwitchPanel = null;
    /**
     * Kept in a field because refreshSubPanel removes this row for a single switch point, and it
     * must be able to add the same row back later.
     */
    private LinearLayout switchPoint2Panel = null;
    private ImageView switchPointsQuantityChangedIcon = null;
    private ImageView switchPoint1ChangedIcon = null;
    private ImageView switchPoint2ChangedIcon = null;
    private ImageView point1FunctionChangedIcon = null;
    private ImageView point2FunctionChangedIcon = null;
    /**
     * Quantity is stored as type (position plus one), the two function spinners as timestampA and
     * timestampB, and the two switch-point edits as scaleC and scaleD.
     */
    private Spinner switchPointsQuantitySpinner = null;
    private Spinner point1FunctionSpinner = null;
    private Spinner point2FunctionSpinner = null;
    private EditText switchPoint1Edit = null;
    private EditText switchPoint2Edit = null;
    private TextView switchPoint1UnitText = null;
    private TextView switchPoint2UnitText = null;
    // FlasherPanel
    private LinearLayout flasherPanel = null;
    /**
     * The flash interval is stored as maxDelay. The underflow and overflow fields write scaleA and
     * scaleB, the same values as the parameter panel, so a change made in one mode shows in the
     * other.
     */
    private ImageView flashIntervalChangedIcon = null;
    private ImageView flasherUnderflowChangedIcon = null;
    private ImageView flasherOverflowChangedIcon = null;
    private EditText flashIntervalEdit = null;
    private EditText flasherUnderflowEdit = null;
    private EditText flasherOverflowEdit = null;
    private TextView flasherUnderflowUnitText = null;
    private TextView flasherOverflowUnitText = null;
    // Value-time panel
    private LinearLayout valueTimePanel = null;
    /**
     * The threshold is stored as sensitivity and the value time as capacity. The on and off delays
     * write interval and timeout, which the parameter panel's delay fields also write.
     */
    private ImageView thresholdChangedIcon = null;
    private ImageView valueTimeChangedIcon = null;
    private ImageView valueTimeOnDelayChangedIcon = null;
    private ImageView valueTimeOffDelayChangedIcon = null;
    private EditText thresholdEdit = null;
    private EditText valueTimeEdit = null;
    private EditText valueTimeOnDelayEdit = null;
    private EditText valueTimeOffDelayEdit = null;
    private TextView thresholdUnitText = null;
    private TextView valueTimeUnitText = null;

    /**
     * initViews ends with refreshSubPanel, which reads getModuleData. The superclass constructor
     * must therefore leave module data in place before this call.
     */
    public DigitalOutputModuleView(Context context, AttributeSet xmlAttrs, DeviceData deviceData) {
        super(context, xmlAttrs, deviceData);
        initViews();
    }

    /**
     * Creates the view with no XML attributes, for construction from code.
     */
    public DigitalOutputModuleView(Context context, DeviceData deviceData) {
        this(context, null, deviceData);
    }

    /**
     * The steps run in a fixed order: inflate the layout, wire the behavior spinner, empty the
     * container, build all five panels, then refresh. The refresh comes last because it writes
     * into the fields of every panel and may attach any of them.
     */
    private void initViews() {
        rootView = inflateLayout(R.layout.module_2857_digitaloutput_1);
        outputBehaviorChangedIcon = (ImageView) rootView.findViewById(R.id.imgChangedOutputBehavior);
        outputBehaviorChangedIcon.setVisibility(View.INVISIBLE);

        outputBehaviorSpinner = (Spinner) rootView.findViewById(R.id.module_digitaloutput_spOutputBehavior);

        // The listener stores the spinner position through toMode, and refreshSubPanel sets the
        // position back through toSpinnerPosition. With both defaults the mapping is identity, so
        // position 4 stores mode 4.
        outputBehaviorSpinner.setAdapter(getDigitalOutputModeAdapter());
        outputBehaviorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Goes through toMode, as commitInputs does, so a subclass remap applies to both
                // paths that store the preset mode.
                int spinnerPosition = outputBehaviorSpinner.getSelectedItemPosition();
                int mode = toMode(spinnerPosition);
                getModuleData().setPresetMode(mode);
                // The refresh is requested after the store, so that it runs against the new preset
                // mode.
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        subPanelContainer  = (LinearLayout) rootView.findViewById(R.id.module_digitaloutput_parameterrootpanel);
        // Clears any children that come from the layout file, so that only panels added by
        // setSubPanel appear here.
        subPanelContainer.removeAllViews();

        // Every panel must exist before refreshSubPanel runs. Otherwise its setText calls and
        // setSubPanel would reach null fields.
        initParameterPanel();
        initPwmPanel();
        initSwitchPointPanel();
        initFlasherPanel();
        initValueTimePanel();

        // Initial fill from the module data; this also attaches the panel for the current extra
        // mode.
        refreshSubPanel();
    }


    /**
     * Load Panel 1: Parameter
     * Init View 1: Parameter
     */
    private void initParameterPanel() {

        // Inflated with a null parent, so the panel has no parent yet and setSubPanel can add it
        // to subPanelContainer. addView throws if the child already has a parent.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parameterPanel = (LinearLayout) inflater.inflate(R.layout.module_2857_sub_digital_parameter, null);
        underflowEdit = (EditText) parameterPanel.findViewById(R.id.module_digitaloutput_edtUnderflow);
        overflowEdit = (EditText) parameterPanel.findViewById(R.id.module_digitaloutput_edtOverflow);
        onDelayEdit = (EditText) parameterPanel.findViewById(R.id.module_digitaloutput_edtOnDelay);
        offDelayEdit = (EditText) parameterPanel.findViewById(R.id.module_digitaloutput_edtOffDelay);

        // These are fixed filters. onLoad later replaces the underflow and overflow filters with
        // bounds from the module data; the two delay fields keep the filters set here.
        underflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        overflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        onDelayEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        offDelayEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});

        underflowUnitText = (TextView) parameterPanel.findViewById(R.id.txtUnitUnderflowValue);
        overflowUnitText = (TextView) parameterPanel.findViewById(R.id.txtUnitOverflowValue);

        underflowChangedIcon = (ImageView) parameterPanel.findViewById(R.id.imgChangedUnderflowValue);
        overflowChangedIcon = (ImageView) parameterPanel.findViewById(R.id.imgChangedOverflowValue);
        onDelayChangedIcon = (ImageView) parameterPanel.findViewById(R.id.imgChangedOnDelay);
        offDelayChangedIcon = (ImageView) parameterPanel.findViewById(R.id.imgChangedOffDelay);
        underflowChangedIcon.setVisibility(View.INVISIBLE);
        overflowChangedIcon.setVisibility(View.INVISIBLE);
        onDelayChangedIcon.setVisibility(View.INVISIBLE);
        offDelayChangedIcon.setVisibility(View.INVISIBLE);

        // The hysteresis views are looked up through hysteresisRootPanel, so they are found before
        // updateKeyboardState detaches hysteresisPanel.
        hysteresisRootPanel = (ViewGroup) parameterPanel.findViewById(R.id.RootHysteresePanel);
        hysteresisPanel = hysteresisRootPanel.findViewById(R.id.HysteresePanel);

        hysteresisEdit = (EditText) hysteresisRootPanel.findViewById(R.id.module_digitaloutput_edtHysteresis);
        hysteresisChangedIcon = (ImageView) hysteresisRootPanel.findViewById(R.id.imgChangedHysteresisValue);
        hysteresisUnitText = (TextView) hysteresisRootPanel.findViewById(R.id.txtUnitHysteresisValue);

        // This filter has a zero second argument, as the integer-parsed fields elsewhere have.
        hysteresisEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3,0)});

        hysteresisChangedIcon.setVisibility(View.INVISIBLE);

        // Starts with the hysteresis panel detached. hysteresisEdit still exists: commitInputs
        // reads it and refreshSubPanel writes it while it is detached.
        updateKeyboardState(false);

        // Parses as a float after turning a decimal comma into a point, so "1,5" stores 1.5. Empty
        // or unparsable text throws NumberFormatException and nothing is stored, but the finally
        // block still posts a refresh, which writes the stored value back into the field.
        // Returning false leaves the editor action unconsumed, so its default handling still runs.
        underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setScaleA((Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',','.'))).floatValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Gaining focus selects all the text, so typing replaces it. Losing focus stores the value
        // in the same way as the editor action, so leaving the field without the action key also
        // commits it.
        underflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    underflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleA((Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // The same float parsing and refresh pattern, here storing scaleB.
        overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setScaleB((Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',','.'))).floatValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores scaleB, as the editor action does; a failed parse stores nothing but
        // still refreshes.
        overflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    overflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleB((Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // Parsed as a strict integer with no comma handling: "12" stores strength 12, but "1,5" or
        // an empty field stores nothing. The listener stays attached while the hysteresis panel is
        // detached.
        hysteresisEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setStrength(Integer.valueOf(String.valueOf(hysteresisEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores strength in the same way; gaining focus selects all the text.
        hysteresisEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hysteresisEdit.selectAll();
                } else {
                    try {
                        getModuleData().setStrength(Integer.valueOf(String.valueOf(hysteresisEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // Stores interval, which valueTimeOnDelayEdit also writes. The boxed Integer is unboxed by
        // the call.
        onDelayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setInterval(Integer.valueOf(String.valueOf(onDelayEdit.getText())));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss commits the on delay; a parse failure stores nothing, but the finally block
        // still posts a refresh.
        onDelayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onDelayEdit.selectAll();
                } else {
                    try {
                        getModuleData().setInterval(Integer.valueOf(String.valueOf(onDelayEdit.getText())));
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // Stores timeout, which valueTimeOffDelayEdit in the value-time panel also writes.
        offDelayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setTimeout(Integer.valueOf(String.valueOf(offDelayEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss commits the off delay under the same rules as the editor action.
        offDelayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    offDelayEdit.selectAll();
                } else {
                    try {
                        getModuleData().setTimeout(Integer.valueOf(String.valueOf(offDelayEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

    }

    /**
     * Load Panel 2: PWM
     * Init View 2: PWM
     */
    private void initPwmPanel() {
        // Inflated detached from any parent, like every other sub-panel, until setSubPanel adds
        // it.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pwmPanel = (LinearLayout) inflater.inflate(R.layout.module_2857_sub_digital_pwm, null);
        pwmFrequencyEdit = (EditText) pwmPanel.findViewById(R.id.module_digitaloutput_edtPwmFrequency);
        pwmDutyLowEdit = (EditText) pwmPanel.findViewById(R.id.module_digitaloutput_edtPwmDutycycleLow);
        pwmDutyHighEdit = (EditText) pwmPanel.findViewById(R.id.module_digitaloutput_edtPwmDutycycleHigh);

        // onLoad never replaces these PWM filters, so they hold for the whole life of the view.
        pwmFrequencyEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 0)});
        pwmDutyLowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0)});
        pwmDutyHighEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 0)});

        pwmFrequencyChangedIcon = (ImageView) pwmPanel.findViewById(R.id.imgChangedPwmFrequency);
        pwmDutyLowChangedIcon = (ImageView) pwmPanel.findViewById(R.id.imgChangedPwmDutycycleLow);
        pwmDutyHighChangedIcon = (ImageView) pwmPanel.findViewById(R.id.imgChangedPwmDutycycleHigh);

        pwmFrequencyChangedIcon.setVisibility(View.INVISIBLE);
        pwmDutyLowChangedIcon.setVisibility(View.INVISIBLE);
        pwmDutyHighChangedIcon.setVisibility(View.INVISIBLE);

        // The frequency is parsed as an integer and stored as maxCount. Commas and empty text fail
        // the parse and leave the stored value as it was.
        pwmFrequencyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setMaxCount(Integer.valueOf(String.valueOf(pwmFrequencyEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores maxCount; gaining focus selects all the text.
        pwmFrequencyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwmFrequencyEdit.selectAll();
                } else {
                    try {
                        getModuleData().setMaxCount(Integer.valueOf(String.valueOf(pwmFrequencyEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // The low duty cycle is parsed as an integer and stored as angle.
        pwmDutyLowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setAngle(Integer.valueOf(String.valueOf(pwmDutyLowEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores angle in the same way.
        pwmDutyLowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwmDutyLowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setAngle(Integer.valueOf(String.valueOf(pwmDutyLowEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // The high duty cycle is parsed as an integer and stored as threshold.
        pwmDutyHighEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setThreshold(Integer.valueOf(String.valueOf(pwmDutyHighEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores threshold in the same way.
        pwmDutyHighEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwmDutyHighEdit.selectAll();
                } else {
                    try {
                        getModuleData().setThreshold(Integer.valueOf(String.valueOf(pwmDutyHighEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * Load Panel 3: SwitchPoint
     * Init View 3: SwitchPoint
     */
    private void initSwitchPointPanel() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated detached, like the other sub-panels; refreshSubPanel attaches it for extra mode
        // 3.
        limitSwitchPanel = (LinearLayout) inflater.inflate(R.layout.module_2857_sub_digital_limitswitch, null);

        // Looked up once while the row is still attached. After refreshSubPanel removes the row,
        // findViewById on limitSwitchPanel no longer finds it.
        switchPoint2Panel = (LinearLayout) limitSwitchPanel.findViewById(R.id.linSwitchpoint_2);

        switchPoint1Edit = (EditText) limitSwitchPanel.findViewById(R.id.edtSwitchPoint_1_Value);
        switchPoint2Edit = (EditText) limitSwitchPanel.findViewById(R.id.edtSwitchPoint_2_Value);

        // Fixed filters; onLoad replaces both with bounds from the module data.
        switchPoint1Edit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        switchPoint2Edit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});

        switchPoint1UnitText = (TextView) limitSwitchPanel.findViewById(R.id.txtUnitSwitchPoint_1_Value);
        switchPoint2UnitText = (TextView) limitSwitchPanel.findViewById(R.id.txtUnitSwitchPoint_2_Value);

        switchPointsQuantityChangedIcon = (ImageView) limitSwitchPanel.findViewById(R.id.imgChangedSwitchPointsQuantity);
        switchPoint1ChangedIcon = (ImageView) limitSwitchPanel.findViewById(R.id.imgChangedSwitchpoint_1);
        switchPoint2ChangedIcon = (ImageView) limitSwitchPanel.findViewById(R.id.imgChangedSwitchpoint_2);
        point1FunctionChangedIcon = (ImageView) limitSwitchPanel.findViewById(R.id.imgChangedPoint_1_Function);
        point2FunctionChangedIcon = (ImageView) limitSwitchPanel.findViewById(R.id.imgChangedPoint_2_Function);

        switchPointsQuantityChangedIcon.setVisibility(View.INVISIBLE);
        switchPoint1ChangedIcon.setVisibility(View.INVISIBLE);
        switchPoint2ChangedIcon.setVisibility(View.INVISIBLE);
        point1FunctionChangedIcon.setVisibility(View.INVISIBLE);
        point2FunctionChangedIcon.setVisibility(View.INVISIBLE);

        switchPointsQuantitySpinner = (Spinner) limitSwitchPanel.findViewById(R.id.spSwitchPointsQuantity);
        point1FunctionSpinner = (Spinner) limitSwitchPanel.findViewById(R.id.spPoint_1_Function);
        point2FunctionSpinner = (Spinner) limitSwitchPanel.findViewById(R.id.spPoint_2_Function);

        // Both function spinners use the same string array, so a stored function position means
        // the same entry in either spinner.
        switchPointsQuantitySpinner.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_switchpointquantitystabs));
        point1FunctionSpinner.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_pointfunctiontabs));
        point2FunctionSpinner.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_pointfunctiontabs));

        switchPointsQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are zero-based and the stored type is one-based: position 0
                // stores type 1, a single switch point. refreshSubPanel subtracts one again before
                // selecting.
                getModuleData().setType(switchPointsQuantitySpinner.getSelectedItemPosition() + 1);
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // This listener writes only timestampA, then requests a refresh.
        point1FunctionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected point-function position is stored as is and read back by
                // refreshSubPanel with an int cast.
                getModuleData().setTimestampA(point1FunctionSpinner.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        point2FunctionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored as is, like the first point's function, and cast back to int by
                // refreshSubPanel.
                getModuleData().setTimestampB(point2FunctionSpinner.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Switch point 1 is parsed as a float with a comma accepted and stored as scaleC. Failures
        // store nothing but still post a refresh.
        switchPoint1Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setScaleC((Float.valueOf(String.valueOf(switchPoint1Edit.getText()).replace(',','.'))).floatValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores scaleC. Here a parse failure is also printed to standard error before
        // the refresh runs.
        switchPoint1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchPoint1Edit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleC((Float.valueOf(String.valueOf(switchPoint1Edit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        System.err.print(e);
                        return;

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Switch point 2 uses the same float parsing and is stored as scaleD.
        switchPoint2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setScaleD((Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',','.'))).floatValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores scaleD and prints a parse failure to standard error; the finally block
        // still refreshes.
        switchPoint2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchPoint2Edit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleD((Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        System.err.print(e);
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }
    /**
     * Load Panel 4: Flasher
     * Init View 4: Flasher
     */
    private void initFlasherPanel() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated detached; refreshSubPanel attaches it for extra mode 5.
        flasherPanel = (LinearLayout) inflater.inflate(R.layout.module_2857_sub_digital_flasher, null);
        flashIntervalEdit = (EditText) flasherPanel.findViewById(R.id.module_digitaloutput_edtFlashInterval);
        // These use the same ids as the parameter panel's underflow and overflow fields. The
        // lookups are scoped to flasherPanel, so they return this panel's own views.
        flasherUnderflowEdit = (EditText) flasherPanel.findViewById(R.id.module_digitaloutput_edtUnderflow);
        flasherOverflowEdit = (EditText) flasherPanel.findViewById(R.id.module_digitaloutput_edtOverflow);

        // onLoad does not replace these filters, so the flasher bounds stay fixed.
        flashIntervalEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        flasherUnderflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        flasherOverflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});

        flashIntervalChangedIcon = (ImageView) flasherPanel.findViewById(R.id.imgChangedFlashInterval);
        flashIntervalChangedIcon.setVisibility(View.INVISIBLE);
        flasherUnderflowUnitText = (TextView) flasherPanel.findViewById(R.id.txtUnitUnderflowValue);
        flasherOverflowUnitText = (TextView) flasherPanel.findViewById(R.id.txtUnitOverflowValue);
        flasherUnderflowChangedIcon = (ImageView) flasherPanel.findViewById(R.id.imgChangedUnderflowValue);
        flasherOverflowChangedIcon = (ImageView) flasherPanel.findViewById(R.id.imgChangedOverflowValue);
        flasherUnderflowChangedIcon.setVisibility(View.INVISIBLE);
        flasherOverflowChangedIcon.setVisibility(View.INVISIBLE);

        flashIntervalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // The flash interval is parsed as an integer and stored as maxDelay.
                    getModuleData().setMaxDelay(Integer.valueOf(String.valueOf(flashIntervalEdit.getText())));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores maxDelay; gaining focus selects all the text.
        flashIntervalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    flashIntervalEdit.selectAll();
                } else {
                    try {
                        getModuleData().setMaxDelay(Integer.valueOf(String.valueOf(flashIntervalEdit.getText())));
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        flasherUnderflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Writes scaleA, the same value as the parameter panel's underflow field.
                    getModuleData().setScaleA((Float.valueOf(String.valueOf(flasherUnderflowEdit.getText()).replace(',','.'))).floatValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores scaleA under the same parsing rules.
        flasherUnderflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    flasherUnderflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleA((Float.valueOf(String.valueOf(flasherUnderflowEdit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        flasherOverflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Writes scaleB, the same value as the parameter panel's overflow field.
                    getModuleData().setScaleB((Float.valueOf(String.valueOf(flasherOverflowEdit.getText()).replace(',','.'))).floatValue());

                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores scaleB in the same way.
        flasherOverflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    flasherOverflowEdit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleB((Float.valueOf(String.valueOf(flasherOverflowEdit.getText()).replace(',','.'))).floatValue());
                    } catch (NumberFormatException e) {
                        return;

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * Load Panel 5: Value time
     * Init View 5: Value time
     */
    private void initValueTimePanel() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated detached; refreshSubPanel attaches it for extra mode 6.
        valueTimePanel = (LinearLayout) inflater.inflate(R.layout.module_2857_sub_digital_value_time, null);

        thresholdEdit = (EditText) valueTimePanel.findViewById(R.id.module_digitaloutput_edtThreshold);
        valueTimeEdit = (EditText) valueTimePanel.findViewById(R.id.module_digitaloutput_edtValueTime);
        // These ids match the parameter panel's delay fields, but the lookups are scoped to
        // valueTimePanel.
        valueTimeOnDelayEdit = (EditText) valueTimePanel.findViewById(R.id.module_digitaloutput_edtOnDelay);
        valueTimeOffDelayEdit = (EditText) valueTimePanel.findViewById(R.id.module_digitaloutput_edtOffDelay);

        thresholdEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 0)});
        valueTimeEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        valueTimeOnDelayEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        valueTimeOffDelayEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});

        thresholdUnitText = (TextView) valueTimePanel.findViewById(R.id.txtUnitThreshold);
        valueTimeUnitText = (TextView) valueTimePanel.findViewById(R.id.txtUnitValuetime);

        thresholdChangedIcon = (ImageView) valueTimePanel.findViewById(R.id.imgChangedThresholdValue);
        valueTimeChangedIcon = (ImageView) valueTimePanel.findViewById(R.id.imgChangedValuetimeValue);
        valueTimeOnDelayChangedIcon = (ImageView) valueTimePanel.findViewById(R.id.imgChangedOnDelay);
        valueTimeOffDelayChangedIcon = (ImageView) valueTimePanel.findViewById(R.id.imgChangedOffDelay);

        thresholdChangedIcon.setVisibility(View.INVISIBLE);
        valueTimeChangedIcon.setVisibility(View.INVISIBLE);
        valueTimeOnDelayChangedIcon.setVisibility(View.INVISIBLE);
        valueTimeOffDelayChangedIcon.setVisibility(View.INVISIBLE);

        // The threshold is parsed as an integer and stored as sensitivity.
        thresholdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setSensitivity(Integer.valueOf(String.valueOf(thresholdEdit.getText())));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores sensitivity in the same way.
        thresholdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    thresholdEdit.selectAll();
                } else {
                    try {
                        getModuleData().setSensitivity(Integer.valueOf(String.valueOf(thresholdEdit.getText())));
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // The value time is parsed as an integer and stored as capacity.
        valueTimeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setCapacity(Integer.valueOf(String.valueOf(valueTimeEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores capacity in the same way.
        valueTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeEdit.selectAll();
                } else {
                    try {
                        getModuleData().setCapacity(Integer.valueOf(String.valueOf(valueTimeEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // Writes interval, which is also shown by onDelayEdit in the parameter panel.
        valueTimeOnDelayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setInterval(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit.getText())));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores interval in the same way.
        valueTimeOnDelayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeOnDelayEdit.selectAll();
                } else {
                    try {
                        getModuleData().setInterval(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit.getText())));
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // Writes timeout, which is also shown by offDelayEdit in the parameter panel.
        valueTimeOffDelayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    getModuleData().setTimeout(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Focus loss stores timeout in the same way.
        valueTimeOffDelayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeOffDelayEdit.selectAll();
                } else {
                    try {
                        getModuleData().setTimeout(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * Writes every field of the current extra mode's panel back to the module data, then stores
     * the output behavior. It runs only while isBusy() is true. Fields are parsed in order, and
     * the first one that cannot be parsed ends the method. For example, with an empty hysteresis
     * field in mode 1, scale A and B are already stored, but interval, timeout and preset mode are
     * not. refreshSubPanel runs in every case, so the fields are then redrawn from the stored
     * values.
     */
    private void commitInputs() {
        // When isBusy() is false, nothing is stored and no refresh runs.
        if (getModuleData().isBusy()) {
            //ign parse exception on onShow
            try {
                // Mode numbers match refreshSubPanel: 1 and 2 use the parameter panel, 3 switch
                // points, 4 PWM, 5 flasher and 6 value time. Other modes have no fields to store.
                switch(getModuleData().getExtraMode()){
                    case 1:
                    case 2:
                        // The same parsing as the listeners: floats accept a decimal comma, and
                        // integers must be plain digits.
                        getModuleData().setScaleA((Float.valueOf(String.valueOf(underflowEdit.getText()).replace(',','.'))).floatValue());
                        getModuleData().setScaleB((Float.valueOf(String.valueOf(overflowEdit.getText()).replace(',','.'))).floatValue());

                        // Read even while the hysteresis panel is detached, because hysteresisEdit
                        // keeps its last text.
                        getModuleData().setStrength(Integer.valueOf(String.valueOf(hysteresisEdit.getText())).intValue());
                        getModuleData().setInterval(Integer.valueOf(String.valueOf(onDelayEdit.getText())));
                        getModuleData().setTimeout(Integer.valueOf(String.valueOf(offDelayEdit.getText())).intValue());
                        break;
                    case 3:
                        // The spinner values are stored before the two edits are parsed, so a
                        // failed switch-point parse still leaves type and both functions stored.
                        getModuleData().setType(switchPointsQuantitySpinner.getSelectedItemPosition() + 1);

                        getModuleData().setTimestampA(point1FunctionSpinner.getSelectedItemPosition());
                        getModuleData().setTimestampB(point2FunctionSpinner.getSelectedItemPosition());

                        getModuleData().setScaleC((Float.valueOf(String.valueOf(switchPoint1Edit.getText()).replace(',','.'))).floatValue());
                        getModuleData().setScaleD((Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',','.'))).floatValue());
                        break;
                    case 4:
                        getModuleData().setMaxCount(Integer.valueOf(String.valueOf(pwmFrequencyEdit.getText())).intValue());
                        getModuleData().setAngle(Integer.valueOf(String.valueOf(pwmDutyLowEdit.getText())).intValue());
                        getModuleData().setThreshold(Integer.valueOf(String.valueOf(pwmDutyHighEdit.getText())).intValue());
                        break;
                    case 5:
                        // Mode 5 writes scaleA and scaleB from the flasher fields, not from the
                        // parameter fields.
                        getModuleData().setScaleA((Float.valueOf(String.valueOf(flasherUnderflowEdit.getText()).replace(',','.'))).floatValue());
                        getModuleData().setScaleB((Float.valueOf(String.valueOf(flasherOverflowEdit.getText()).replace(',','.'))).floatValue());
                        getModuleData().setMaxDelay(Integer.valueOf(String.valueOf(flashIntervalEdit.getText())));

                        break;
                    case 6:
                        getModuleData().setSensitivity(Integer.valueOf(String.valueOf(thresholdEdit.getText())));
                        getModuleData().setCapacity((Integer.valueOf(String.valueOf(valueTimeEdit.getText())).intValue()));
                        getModuleData().setInterval(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit.getText())));
                        getModuleData().setTimeout(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit.getText())).intValue());

                        break;
                    default:
                        break;
                }
                // Reached only when every field of the active panel has parsed. The behavior is
                // then stored through toMode, as the spinner listener does.
                int spinnerPosition = outputBehaviorSpinner.getSelectedItemPosition();
                int mode = toMode(spinnerPosition);
                getModuleData().setPresetMode(mode);

            } catch (NumberFormatException e) {

                // The return from the catch still runs the finally block below.
                return;
            } finally {
                refreshSubPanel();
            }

        }
    }

    /**
     * Fills only the panel that matches the stored extra mode and leaves the other panels' fields
     * as they are. Unknown modes, 0 for example, empty the container. The method ends by selecting
     * the behavior spinner position for the extra mode, so with the default mapping extra mode 3
     * selects position 3.
     */
    private void refreshSubPanel(){

        // Fetched once and used as the unit label for modes 1, 2, 3 and 5.
        String unitText = getDigitalOutputUnit();
        outputBehaviorChangedIcon.setVisibility(getModuleData().hasExtraMode() ? View.INVISIBLE : View.VISIBLE);

        switch (getModuleData().getExtraMode()) {
            case 1:
            case 2:
                // Locale.US forces a decimal point, so 1.5 shows as "1.50". The listeners accept
                // either a point or a comma when reading it back.
                underflowEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getScaleA())));
                overflowEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getScaleB())));
                // Written even when the hysteresis panel is detached, so its text is current when
                // updateKeyboardState adds it back.
                hysteresisEdit.setText(String.valueOf(getModuleData().getStrength()));
                onDelayEdit.setText(String.valueOf(getModuleData().getInterval()));
                offDelayEdit.setText(String.valueOf(getModuleData().getTimeout()));
                underflowUnitText.setText(unitText);
                overflowUnitText.setText(unitText);
                hysteresisUnitText.setText(unitText);
                underflowChangedIcon.setVisibility(getModuleData().hasScaleA() ? View.INVISIBLE : View.VISIBLE);
                overflowChangedIcon.setVisibility(getModuleData().hasScaleB() ? View.INVISIBLE : View.VISIBLE);
                hysteresisChangedIcon.setVisibility(getModuleData().hasStrength() ? View.INVISIBLE : View.VISIBLE);
                onDelayChangedIcon.setVisibility(getModuleData().hasInterval() ? View.INVISIBLE : View.VISIBLE);
                offDelayChangedIcon.setVisibility(getModuleData().hasTimeout() ? View.INVISIBLE : View.VISIBLE);

                setSubPanel(parameterPanel);
                break;
            case 3:

                // Looked up on every refresh to learn whether the second row is attached;
                // findViewById returns null once removeView has taken it out.
                LinearLayout pointView2 = (LinearLayout) limitSwitchPanel.findViewById(R.id.linSwitchpoint_2);

                int switchPointsQuantity = (getModuleData().getType());
                // Type is one-based and spinner positions are zero-based, so type 2 selects
                // position 1.
                switchPointsQuantitySpinner.setSelection(switchPointsQuantity - 1);

                // Type 1 shows a single switch point, and any other type shows both. addView
                // appends, so a re-added row goes to the end of limitSwitchPanel.
                switch(switchPointsQuantity) {
                    case 1:
                        if (pointView2 != null) {
                            limitSwitchPanel.removeView(pointView2);
                        }
                        break;
                    default:
                        if(pointView2 == null){
                            limitSwitchPanel.addView(switchPoint2Panel);
                        }
                        break;
                }

                // The stored function positions are cast back to int for setSelection.
                point1FunctionSpinner.setSelection((int) (getModuleData().getTimestampA()));
                point2FunctionSpinner.setSelection((int) (getModuleData().getTimestampB()));

                switchPoint1Edit.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleC()));
                switchPoint2Edit.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleD()));

                switchPoint1UnitText.setText(unitText);
                switchPoint2UnitText.setText(unitText);

                // Each icon shows when the matching has*() check is false, for the quantity, both
                // points and both functions.
                switchPointsQuantityChangedIcon.setVisibility((getModuleData().hasType() ? View.INVISIBLE : View.VISIBLE));
                switchPoint1ChangedIcon.setVisibility(getModuleData().hasScaleC() ? View.INVISIBLE : View.VISIBLE);
                switchPoint2ChangedIcon.setVisibility(getModuleData().hasScaleD() ? View.INVISIBLE : View.VISIBLE);
                point1FunctionChangedIcon.setVisibility(getModuleData().hasTimestampA() ? View.INVISIBLE : View.VISIBLE);
                point2FunctionChangedIcon.setVisibility(getModuleData().hasTimestampB() ? View.INVISIBLE : View.VISIBLE);

                setSubPanel(limitSwitchPanel);
                break;

            case 4:
                // The PWM values are shown as plain integers, and no unit label is set for this
                // panel.
                pwmFrequencyEdit.setText(String.valueOf(getModuleData().getMaxCount()));
                pwmDutyLowEdit.setText(String.valueOf(getModuleData().getAngle()));
                pwmDutyHighEdit.setText(String.valueOf(getModuleData().getThreshold()));

                pwmFrequencyChangedIcon.setVisibility(getModuleData().hasMaxCount() ? View.INVISIBLE : View.VISIBLE);
                pwmDutyLowChangedIcon.setVisibility(getModuleData().hasAngle() ? View.INVISIBLE : View.VISIBLE);
                pwmDutyHighChangedIcon.setVisibility(getModuleData().hasThreshold() ? View.INVISIBLE : View.VISIBLE);

                setSubPanel(pwmPanel);
                break;
            case 5:

                // The interval is shown as an integer, while underflow and overflow below are
                // shown with two decimals, as in the parameter panel.
                flashIntervalEdit.setText(String.valueOf(getModuleData().getMaxDelay()));
                flashIntervalChangedIcon.setVisibility(getModuleData().hasMaxDelay() ? View.INVISIBLE : View.VISIBLE);

                flasherUnderflowEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getScaleA())));
                flasherOverflowEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(getModuleData().getScaleB())));

                flasherUnderflowUnitText.setText(unitText);
                flasherOverflowUnitText.setText(unitText);
                flasherUnderflowChangedIcon.setVisibility(getModuleData().hasScaleA() ? View.INVISIBLE : View.VISIBLE);
                flasherOverflowChangedIcon.setVisibility(getModuleData().hasScaleB() ? View.INVISIBLE : View.VISIBLE);

                setSubPanel(flasherPanel);
                break;
            case 6:

                // All four value-time fields are shown as plain integers.
                thresholdEdit.setText(String.valueOf(getModuleData().getSensitivity()));
                valueTimeEdit.setText(String.valueOf(getModuleData().getCapacity()));
                valueTimeOnDelayEdit.setText(String.valueOf(getModuleData().getInterval()));
                valueTimeOffDelayEdit.setText(String.valueOf(getModuleData().getTimeout()));

                thresholdChangedIcon.setVisibility(getModuleData().hasSensitivity() ? View.INVISIBLE : View.VISIBLE);
                valueTimeChangedIcon.setVisibility(getModuleData().hasCapacity() ? View.INVISIBLE : View.VISIBLE);
                valueTimeOnDelayChangedIcon.setVisibility(getModuleData().hasInterval() ? View.INVISIBLE : View.VISIBLE);
                valueTimeOffDelayChangedIcon.setVisibility(getModuleData().hasTimeout() ? View.INVISIBLE : View.VISIBLE);

                setSubPanel(valueTimePanel);
                break;

            default:
                // A null panel makes setSubPanel empty the container.
                setSubPanel(null);
                break;
        }
        // Runs for every mode, the default case included, so the spinner always follows the stored
        // extra mode.
        int spinnerPosition = toSpinnerPosition(getModuleData().getExtraMode());
        outputBehaviorSpinner.setSelection(spinnerPosition);
    }



    /**
     * Makes subPanel the container's only child, or empties the container for null. When the panel
     * is already the only child nothing changes, so it is not detached and re-added. Otherwise all
     * children are removed first, which also frees the old panel's parent so it can be added again
     * later. Example: going from mode 4 to 5 removes pwmPanel and adds flasherPanel, while a
     * second refresh in mode 5 leaves flasherPanel in place.
     */
    private void setSubPanel(View subPanel) {
        if (subPanel != null) {
            if (subPanelContainer.getChildCount() <= 0) {
                subPanelContainer.addView(subPanel);
            } else if (subPanelContainer.getChildCount() == 1) {
                if (subPanelContainer.getChildAt(0) != subPanel) {
                    subPanelContainer.removeAllViews();
                    subPanelContainer.addView(subPanel);
                }
            } else {
                subPanelContainer.removeAllViews();
                subPanelContainer.addView(subPanel);
            }
        } else {
            subPanelContainer.removeAllViews();
        }
    }

    // Shows the hysteresis panel when true, removes it otherwise.
    protected void updateKeyboardState(boolean isKeyboardHidden) {
        // The null check lets this be called before initParameterPanel has set the field; it then
        // does nothing.
        if (hysteresisRootPanel != null) {
            if (isKeyboardHidden) {
                // Adds only into an empty root, so hysteresisPanel is never added twice while it
                // already has a parent.
                if (hysteresisRootPanel.getChildCount() <= 0) {
                    hysteresisRootPanel.addView(hysteresisPanel);
                }
            } else {
                 // Removes every child of the root, not only hysteresisPanel.
                 hysteresisRootPanel.removeAllViews();
            }
        }
    }
    @Override
    protected void onShow() {
        // The superclass handles the show first; then the active panel's fields are flushed into
        // the module data.
        super.onShow();
        commitInputs();
    }

    // Maps a spinner position to a mode; subclasses may remap.
    protected int toMode(int spinnerPosition) {
        // The default is identity, so position 2 gives mode 2. An override should stay the inverse
        // of toSpinnerPosition, or the stored mode and the selected position drift apart over each
        // round trip.
        return spinnerPosition;
    }

    @Override
    public void refresh() {
        // The superclass refresh runs first; then the sub-panel is redrawn from the module data.
        super.refresh();
        refreshSubPanel();
    }

    // Maps a mode to a spinner position; subclasses may remap.
    protected int toSpinnerPosition(int extraMode) {
        // The default is identity, so extra mode 5 selects position 5. It should pair with toMode
        // and match the order of getDigitalOutputModeAdapter.
        return extraMode;
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Replaces the fixed filters set in initParameterPanel and initSwitchPointPanel with ones
        // built from the module data. The flasher underflow and overflow fields keep their fixed
        // filters.
        underflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().computeUpperBound(), 2)});
        overflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().computeLowerBound(), 2)});

        // The switch-point bounds come from maxCountValue and maxLimitValue. Until the first
        // onLoad, the fixed filters from initSwitchPointPanel apply.
        switchPoint1Edit.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().maxCountValue(), 2)});
        switchPoint2Edit.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().maxLimitValue(), 2)});
    }

    /**
     * Builds an adapter from a string array resource and gives its drop-down the shared spinner
     * item resource. All four spinners get their adapter here.
     */
    protected FilteredSpinnerAdapter createSpinnerAdapter(int resArrayId) {
        FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(getContext(), resArrayId);
        adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Supplies the behavior entries. Their order sets which spinner position toMode turns into
     * each mode.
     */
    protected FilteredSpinnerAdapter getDigitalOutputModeAdapter() {
        return createSpinnerAdapter(R.array.m2857_digitaloutput_1_outputbehaviortabs);
    }

    /**
     * This text is the unit label beside the value fields of modes 1, 2, 3 and 5. The method is
     * protected, so a subclass can return another unit.
     */
    protected String getDigitalOutputUnit() {
        return "[?]";
    }

    @Override
    public FlexAdvancedSettings getModuleData() {
        // Narrows the superclass result by a cast. Module data of any other type would throw
        // ClassCastException here.
        return (FlexAdvancedSettings) super.getModuleData();
    }
}
