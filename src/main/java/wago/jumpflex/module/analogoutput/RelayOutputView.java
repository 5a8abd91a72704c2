/*
 * Edits the settings of one relay output: a behavior spinner chooses a type, and the view shows
 * one of four sub panels of fields for that type, or no panel for type 0. Every field writes into
 * the FlexExpertSettings object from getModuleData, both when the IME action key is pressed and
 * when the field loses focus, and then calls postRefresh. refreshSubPanel is the single path from
 * model to widgets. It rewrites the active panel's fields, sets the changed icons, swaps the panel
 * into subPanelContainer2 through setSubPanel and moves the behavior spinner to the model's type.
 * onShow commits pending typed text, onLoad sets input filters from the model, and
 * updateKeyboardState attaches or removes the hysteresis row.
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
import wago.jumpflex.module.data.FlexExpertSettings;

/**
 * Settings view for one output. The behavior spinner picks a type from 0 to 4, and each type other
 * than 0 has its own sub panel of parameter fields that edit the module data directly.
 */
public class RelayOutputView extends DigitalOutputModuleView {

    /**
     * Root of the layout inflated in initViews. The behavior spinner, its changed icon and the
     * sub-panel container are looked up inside it. It is protected, so subclasses can reach other
     * views of the same layout.
     */
    protected View relayRootView = null;
    /**
     * Shown when hasTypeSelector returns false. refreshSubPanel sets it on every refresh, whatever
     * the type.
     */
    private ImageView outputBehaviorChangedIcon2 = null;

    /**
     * Its position goes through spinnerToMode into the model's type selector, and refreshSubPanel
     * sets it back through modeToSpinner.
     */
    private Spinner outputBehaviorSpinner2 = null;

    /**
     * Sub panel for type 1. subPanelContainer2 is the only place where any of the four sub panels
     * is shown, and setSubPanel keeps at most one of them in it.
     */
    private LinearLayout parameterPanel2 = null;
    private LinearLayout subPanelContainer2 = null;

    /**
     * Changed icons of the type-1 panel. Each starts INVISIBLE in initParameterPanel, and
     * refreshSubPanel later sets it from the matching has-check.
     */
    private ImageView underflowChangedIcon2 = null;
    private ImageView overflowChangedIcon2 = null;
    private ImageView hysteresisChangedIcon2 = null;
    private ImageView onDelayChangedIcon2 = null;
    private ImageView offDelayChangedIcon2 = null;

    /**
     * Type-1 fields. Underflow and overflow are floats stored in ScaleE and ScaleF. Hysteresis is
     * an integer stored in PercentN. The on and off delays are integers stored in LimitL and
     * LimitM.
     */
    private EditText underflowEdit3 = null;
    private EditText overflowEdit3 = null;
    private EditText hysteresisEdit2 = null;
    private EditText onDelayEdit2 = null;
    private EditText offDelayEdit2 = null;

    /**
     * Filled with the text of getRelayOutputUnit each time type 1 is refreshed.
     */
    private TextView underflowUnitText3 = null;
    private TextView overflowUnitText3 = null;
    private TextView hysteresisUnitText2 = null;

    /**
     * Holds the hysteresis row while it is attached. It is null until initParameterPanel looks it
     * up, and updateKeyboardState checks for that.
     */
    private ViewGroup hysteresisRootPanel2 = null;
    private View hysteresisPanel2 = null;
    /**
     * Sub panel for type 2. Its second switch-point row is held separately in switchPoint2Layout
     * because refreshSubPanel removes and re-adds that row.
     */
    private LinearLayout limitSwitchPanel2 = null;
    private LinearLayout switchPoint2Layout = null;

    private ImageView switchPointsQuantityChangedIcon2 = null;
    private ImageView switchPoint1ChangedIcon2 = null;
    private ImageView switchPoint2ChangedIcon2 = null;
    private ImageView point1FunctionChangedIcon2 = null;
    private ImageView point2FunctionChangedIcon2 = null;

    /**
     * The quantity spinner stores its position plus one in ModeO. The two function spinners store
     * their positions as they are, in TimestampR and TimestampS.
     */
    private Spinner switchPointsQuantitySpinner2 = null;
    private Spinner point1FunctionSpinner2 = null;
    private Spinner point2FunctionSpinner2 = null;

    /**
     * Switch-point values stored as floats in ScaleP and ScaleQ. onLoad replaces their filters
     * with bounds from the module data.
     */
    private EditText switchPoint1Edit2 = null;
    private EditText switchPoint2Edit = null;

    private TextView switchPoint1UnitText2 = null;
    private TextView switchPoint2UnitText2 = null;

    /**
     * Sub panel for type 3.
     */
    private LinearLayout flasherPanel2 = null;

    private ImageView flasherUnderflowChangedIcon2 = null;
    private ImageView flasherOverflowChangedIcon2 = null;
    private ImageView flashIntervalChangedIcon2 = null;

    /**
     * The flash interval is an integer stored in CountT. The flasher underflow and overflow fields
     * write the same ScaleE and ScaleF as the type-1 fields.
     */
    private EditText flashIntervalEdit2 = null;
    private EditText flasherUnderflowEdit2 = null;
    private EditText flasherOverflowEdit2 = null;

    private TextView flasherUnderflowUnitText2 = null;
    private TextView flasherOverflowUnitText2 = null;

    /**
     * Sub panel for type 4.
     */
    private LinearLayout valueTimePanel2 = null;

    private ImageView thresholdChangedIcon2 = null;
    private ImageView valueTimeChangedIcon2 = null;
    private ImageView valueTimeOnDelayChangedIcon2 = null;
    private ImageView valueTimeOffDelayChangedIcon2 = null;

    /**
     * The threshold goes to CountU and the value time to CountV, both as integers. The delays
     * write LimitL and LimitM, the same fields as onDelayEdit2 and offDelayEdit2.
     */
    private EditText thresholdEdit2 = null;
    private EditText valueTimeEdit2 = null;
    private EditText valueTimeOnDelayEdit2 = null;
    private EditText valueTimeOffDelayEdit2 = null;

    private TextView thresholdUnitText2 = null;
    private TextView valueTimeUnitText2 = null;

    /**
     * Field initializers run only after super returns, so every view field here is still null
     * during the superclass constructor. Any overridden method it calls sees those nulls, which is
     * why updateKeyboardState checks hysteresisRootPanel2.
     */
    public RelayOutputView(Context context, AttributeSet attributes, DeviceData data) {
        super(context, attributes, data);

        // The layout is built and filled from the model at construction, so the view shows the
        // current settings as soon as it exists.
        initViews();
    }

    /**
     * Passes null attributes, for creating the view from code rather than from XML.
     */
    public RelayOutputView(Context context, DeviceData data) {
        this(context, null,  data);
    }

    /**
     * Builds the behavior spinner and the four sub panels, then fills them from the model.
     * refreshSubPanel needs every sub-panel field, so it must run after all of the init methods.
     */
    private void initViews() {
        // All later lookups for the spinner and the container search this returned root.
        relayRootView = inflateLayout(R.layout.module_2857_relayoutput);

        outputBehaviorChangedIcon2 = (ImageView) relayRootView.findViewById(R.id.imgChangedOutputBehavior);
        // Starts hidden. refreshSubPanel at the end of initViews sets its real state.
        outputBehaviorChangedIcon2.setVisibility(View.INVISIBLE);
        outputBehaviorSpinner2 = (Spinner) relayRootView.findViewById(R.id.module_relayoutput_spOutputBehavior);
        // Subclasses may supply a different list through getRelayOutputModeAdapter. Positions from
        // that list are turned into types only by spinnerToMode.
        outputBehaviorSpinner2.setAdapter(getRelayOutputModeAdapter());
        // A selection stores the mapped type in the model and refreshes, which redraws the sub
        // panel for that type.
        outputBehaviorSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the spinner's current position instead of the i argument. With the default
                // identity mapping, choosing position 3 stores type 3, and the next refresh shows
                // the flasher panel. The listener also runs when refreshSubPanel moves the
                // spinner, in which case it writes back the value the model already holds.
                getModuleData().setTypeSelector(spinnerToMode(outputBehaviorSpinner2.getSelectedItemPosition()));
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Sub panels are placed only in this container and never in relayRootView directly.
        subPanelContainer2 = (LinearLayout) relayRootView.findViewById(R.id.module_digitaloutput_parameterrootpanel);
        // Clears any children from the layout so that setSubPanel starts with an empty container
        // and can keep its one-child rule.
        subPanelContainer2.removeAllViews();

        // The four init methods only look up widgets and attach listeners, so their order among
        // themselves does not matter.
        initParameterPanel();

        initLimitSwitchPanel();

        initFlasherPanel();
        initValueTimePanel();

        // Fills the fields and shows the panel for the model's current type. Without this call the
        // container would stay empty until the first refresh.
        refreshSubPanel();
        // Asks for a redraw after the container's content may have changed.
        invalidate();
    }

    private void initParameterPanel() {
        // Sub panels are inflated without a parent, so they have none until setSubPanel adds them
        // to subPanelContainer2.
        parameterPanel2 = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.module_2857_sub_digital_parameter, null);

        // The panel has no parent yet, so these lookups search only parameterPanel2 and cannot
        // pick up the views with the same ids in the flasher or value-time panels.
        underflowEdit3 = (EditText) parameterPanel2.findViewById(R.id.module_digitaloutput_edtUnderflow);
        overflowEdit3 = (EditText) parameterPanel2.findViewById(R.id.module_digitaloutput_edtOverflow);
        onDelayEdit2 = (EditText) parameterPanel2.findViewById(R.id.module_digitaloutput_edtOnDelay);
        offDelayEdit2 = (EditText) parameterPanel2.findViewById(R.id.module_digitaloutput_edtOffDelay);
        // Float fields allow two decimal places and integer fields allow none. Integer fields must
        // stay without decimals because they are parsed with Integer.valueOf, which rejects a
        // point.
        underflowEdit3.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        overflowEdit3.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        onDelayEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        offDelayEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});

        // The unit labels stay empty until refreshSubPanel writes the unit into them.
        underflowUnitText3 = (TextView) parameterPanel2.findViewById(R.id.txtUnitUnderflowValue);
        overflowUnitText3 = (TextView) parameterPanel2.findViewById(R.id.txtUnitOverflowValue);

        underflowChangedIcon2 = (ImageView) parameterPanel2.findViewById(R.id.imgChangedUnderflowValue);
        overflowChangedIcon2 = (ImageView) parameterPanel2.findViewById(R.id.imgChangedOverflowValue);
        onDelayChangedIcon2 = (ImageView) parameterPanel2.findViewById(R.id.imgChangedOnDelay);
        offDelayChangedIcon2 = (ImageView) parameterPanel2.findViewById(R.id.imgChangedOffDelay);

        // Hidden at creation. refreshSubPanel shows them when the has-checks report false.
        underflowChangedIcon2.setVisibility(View.INVISIBLE);
        overflowChangedIcon2.setVisibility(View.INVISIBLE);
        onDelayChangedIcon2.setVisibility(View.INVISIBLE);
        offDelayChangedIcon2.setVisibility(View.INVISIBLE);

        //setup hysteresis view for keyboard visibility
        hysteresisRootPanel2 = (ViewGroup) parameterPanel2.findViewById(R.id.RootHysteresePanel);
        // Looked up while the row is still inside its root panel. Once updateKeyboardState removes
        // it, findViewById on the root would no longer find it.
        hysteresisPanel2 = hysteresisRootPanel2.findViewById(R.id.HysteresePanel);

        // The hysteresis widgets are looked up through the root panel before the row is detached.
        // The fields keep their references after removal.
        hysteresisEdit2 = (EditText) hysteresisRootPanel2.findViewById(R.id.module_digitaloutput_edtHysteresis);
        hysteresisChangedIcon2 = (ImageView) hysteresisRootPanel2.findViewById(R.id.imgChangedHysteresisValue);
        hysteresisUnitText2 = (TextView) hysteresisRootPanel2.findViewById(R.id.txtUnitHysteresisValue);
        // No decimals are allowed because the text goes through Integer.valueOf. For example "12"
        // stores 12, while "12.5" would throw and be ignored.
        hysteresisEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(3, 0)});
        hysteresisChangedIcon2.setVisibility(View.INVISIBLE);

        // The hysteresis row starts detached. This has to come after the root panel and row are
        // looked up, because updateKeyboardState ignores the call while the root panel is null.
        updateKeyboardState(false);

        // An editor action listener runs when the IME action key is pressed. Every field in this
        // class pairs one with a focus listener that calls the same setter, so a value is stored
        // either way.
        underflowEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    // The comma becomes a dot so that a decimal comma typed by the user parses
                    // with Float.valueOf. Empty or partial text throws NumberFormatException, and
                    // the model keeps its previous value.
                    getModuleData().setScaleE(Float.valueOf(String.valueOf(underflowEdit3.getText()).replace(',', '.')));
                } catch (NumberFormatException nfex) {
                    // Even on this early return, the finally block still runs postRefresh first.
                    return false;
                } finally {
                    // Placed in finally so postRefresh is called whether or not the value was
                    // stored.
                    postRefresh();
                }

                // Returning false leaves the event unconsumed, so the default IME handling of the
                // action key still takes place.
                return false;
            }
        });

        // Stores the value when the user leaves the field without pressing the action key. For
        // example, typing "1,5" and tapping elsewhere parses "1.5" and stores 1.5 in ScaleE.
        underflowEdit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus selects all text so that typing replaces the value. Losing focus
                // stores the value, and a parse failure is ignored, leaving the model unchanged.
                if (hasFocus) {
                    // Selecting all makes the first typed character replace the old value instead
                    // of adding to it.
                    underflowEdit3.selectAll();
                } else {
                    try {
                        getModuleData().setScaleE(Float.valueOf(String.valueOf(underflowEdit3.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Same pattern as the underflow field, but it writes ScaleF.
        overflowEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    getModuleData().setScaleF(Float.valueOf(String.valueOf(overflowEdit3.getText()).replace(',', '.')));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for ScaleF, with the same select-all on entry and store-on-exit
        // behavior.
        overflowEdit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    overflowEdit3.selectAll();
                } else {
                    try {
                        getModuleData().setScaleF(Float.valueOf(String.valueOf(overflowEdit3.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes PercentN. Empty text throws NumberFormatException, so clearing the field and
        // confirming leaves the stored value unchanged.
        hysteresisEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    // Integer fields get no comma replacement. Any separator or empty text throws,
                    // and the previous model value stays.
                    getModuleData().setPercentN(Integer.valueOf(String.valueOf(hysteresisEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for PercentN. A parse failure is swallowed and postRefresh still runs.
        hysteresisEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hysteresisEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setPercentN(Integer.valueOf(String.valueOf(hysteresisEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes LimitL. For example "250" stores 250.
        onDelayEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    // This edits the same model field as valueTimeOnDelayEdit2 in the value-time
                    // panel.
                    getModuleData().setLimitL(Integer.valueOf(String.valueOf(onDelayEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for LimitL.
        onDelayEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    onDelayEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setLimitL(Integer.valueOf(String.valueOf(onDelayEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes LimitM.
        offDelayEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    // This edits the same model field as valueTimeOffDelayEdit2 in the value-time
                    // panel.
                    getModuleData().setLimitM(Integer.valueOf(String.valueOf(offDelayEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for LimitM.
        offDelayEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    offDelayEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setLimitM(Integer.valueOf(String.valueOf(offDelayEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * Builds the limit-switch panel: switch-point count, one function per point and two
     * switch-point values.
     */
    private void initLimitSwitchPanel() {
        // Inflated without a parent, like the other sub panels, so it stays detached until
        // setSubPanel adds it.
        limitSwitchPanel2 = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.module_2857_sub_digital_limitswitch, null);

        // Looked up while the row is still a child of limitSwitchPanel2. After refreshSubPanel
        // removes the row, this field is the only way to add it back.
        switchPoint2Layout = (LinearLayout) limitSwitchPanel2.findViewById(R.id.linSwitchpoint_2);

        switchPoint1Edit2 = (EditText) limitSwitchPanel2.findViewById(R.id.edtSwitchPoint_1_Value);

        switchPoint2Edit = (EditText) limitSwitchPanel2.findViewById(R.id.edtSwitchPoint_2_Value);

        // These fixed filters apply only until onLoad replaces them with bounds from the module
        // data.
        switchPoint1Edit2.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        switchPoint2Edit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});


        switchPoint1UnitText2 = (TextView) limitSwitchPanel2.findViewById(R.id.txtUnitSwitchPoint_1_Value);

        switchPoint2UnitText2 = (TextView) limitSwitchPanel2.findViewById(R.id.txtUnitSwitchPoint_2_Value);

        // Limit-switch changed icons, all hidden at creation.
        switchPointsQuantityChangedIcon2 = (ImageView) limitSwitchPanel2.findViewById(R.id.imgChangedSwitchPointsQuantity);

        switchPoint1ChangedIcon2 = (ImageView) limitSwitchPanel2.findViewById(R.id.imgChangedSwitchpoint_1);
        switchPoint2ChangedIcon2 = (ImageView) limitSwitchPanel2.findViewById(R.id.imgChangedSwitchpoint_2);
        point1FunctionChangedIcon2 = (ImageView) limitSwitchPanel2.findViewById(R.id.imgChangedPoint_1_Function);
        point2FunctionChangedIcon2 = (ImageView) limitSwitchPanel2.findViewById(R.id.imgChangedPoint_2_Function);

        switchPointsQuantityChangedIcon2.setVisibility(View.INVISIBLE);
        switchPoint1ChangedIcon2.setVisibility(View.INVISIBLE);
        switchPoint2ChangedIcon2.setVisibility(View.INVISIBLE);
        point1FunctionChangedIcon2.setVisibility(View.INVISIBLE);
        point2FunctionChangedIcon2.setVisibility(View.INVISIBLE);

        // All three spinners are inside limitSwitchPanel2, so they receive selections only while
        // type 2 is shown.
        switchPointsQuantitySpinner2 = (Spinner) limitSwitchPanel2.findViewById(R.id.spSwitchPointsQuantity);
        point1FunctionSpinner2 = (Spinner) limitSwitchPanel2.findViewById(R.id.spPoint_1_Function);
        point2FunctionSpinner2 = (Spinner) limitSwitchPanel2.findViewById(R.id.spPoint_2_Function);

        // Both function spinners use the same array, so the same position means the same function
        // for point 1 and point 2.
        switchPointsQuantitySpinner2.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_switchpointquantitystabs));
        point1FunctionSpinner2.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_pointfunctiontabs));
        point2FunctionSpinner2.setAdapter(createSpinnerAdapter(R.array.m2857_digitaloutput_pointfunctiontabs));

        // For example, choosing the second entry stores a count of 2, and the refresh then
        // re-attaches the second switch-point row.
        switchPointsQuantitySpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position 0 stores a count of 1 switch point, and position 1 stores
                // 2.
                getModuleData().setModeO(switchPointsQuantitySpinner2.getSelectedItemPosition() + 1);
                // The refresh redraws the panel, so the row change follows the new count.
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Writes TimestampR. refreshSubPanel casts it back to int to select the spinner position.
        point1FunctionSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position is stored as is, so the order of the point-function array
                // defines the stored values.
                getModuleData().setTimestampR(point1FunctionSpinner2.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Writes TimestampS, with the same position-as-value rule as point 1.
        point2FunctionSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position becomes the stored value without any conversion.
                getModuleData().setTimestampS(point2FunctionSpinner2.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Writes ScaleP after replacing a comma with a dot. For example "3,25" stores 3.25.
        switchPoint1Edit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setScaleP(Float.valueOf(String.valueOf(switchPoint1Edit2.getText()).replace(',', '.')));
                } catch (NumberFormatException ex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for ScaleP.
        switchPoint1Edit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    switchPoint1Edit2.selectAll();
                } else {
                    try {
                        // A parse failure here is printed to System.err and the model keeps its
                        // previous value.
                        getModuleData().setScaleP(Float.valueOf(String.valueOf(switchPoint1Edit2.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        // Prints the exception's text without a trailing newline. Nothing is shown
                        // to the user.
                        System.err.print(ex);
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes ScaleQ, the value of the second switch point, in the same way.
        switchPoint2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setScaleQ(Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',', '.')));
                } catch (NumberFormatException ex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for ScaleQ, which also prints parse failures to System.err.
        switchPoint2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    switchPoint2Edit.selectAll();
                } else {
                    try {
                        getModuleData().setScaleQ(Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        System.err.print(ex);
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

    }

    /**
     * Builds the flasher panel: flash interval plus underflow and overflow. It shares ScaleE and
     * ScaleF with type 1.
     */
    private void initFlasherPanel() {
        // Inflated detached and shown only when the type is 3.
        flasherPanel2 = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.module_2857_sub_digital_flasher, null);

        // Looked up only inside flasherPanel2, so it is separate from any field with a similar
        // role in other panels.
        flashIntervalEdit2 = (EditText) flasherPanel2.findViewById(R.id.module_digitaloutput_edtFlashInterval);

        // These ids are also used in the type-1 layout. The lookup finds the flasher fields
        // because it searches only flasherPanel2.
        flasherUnderflowEdit2 = (EditText) flasherPanel2.findViewById(R.id.module_digitaloutput_edtUnderflow);

        flasherOverflowEdit2 = (EditText) flasherPanel2.findViewById(R.id.module_digitaloutput_edtOverflow);

        // The flash interval uses the same integer filter as the delay fields, because it is
        // parsed with Integer.valueOf.
        flashIntervalEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        flasherUnderflowEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        flasherOverflowEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});

        // Flash-interval changed icon, hidden until refreshSubPanel checks hasCountT.
        flashIntervalChangedIcon2 = (ImageView) flasherPanel2.findViewById(R.id.imgChangedFlashInterval);
        flashIntervalChangedIcon2.setVisibility(View.INVISIBLE);

        // These unit ids also appear in the type-1 layout. Because the search is limited to
        // flasherPanel2, these labels are separate views from underflowUnitText3 and
        // overflowUnitText3.
        flasherUnderflowUnitText2 = (TextView) flasherPanel2.findViewById(R.id.txtUnitUnderflowValue);
        flasherOverflowUnitText2 = (TextView) flasherPanel2.findViewById(R.id.txtUnitOverflowValue);

        // Separate icon views from the type-1 ones, but driven by the same hasScaleE and hasScaleF
        // checks.
        flasherUnderflowChangedIcon2 = (ImageView) flasherPanel2.findViewById(R.id.imgChangedUnderflowValue);
        flasherOverflowChangedIcon2 = (ImageView) flasherPanel2.findViewById(R.id.imgChangedOverflowValue);

        flasherUnderflowChangedIcon2.setVisibility(View.INVISIBLE);
        flasherOverflowChangedIcon2.setVisibility(View.INVISIBLE);

        // Writes CountT. For example "500" stores 500, and empty text keeps the old value.
        flashIntervalEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setCountT(Integer.valueOf(String.valueOf(flashIntervalEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for CountT.
        flashIntervalEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    flashIntervalEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setCountT(Integer.valueOf(String.valueOf(flashIntervalEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        flasherUnderflowEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    // This writes the same model field as underflowEdit3, so both panels show the
                    // same value.
                    getModuleData().setScaleE(Float.valueOf(String.valueOf(flasherUnderflowEdit2.getText()).replace(',', '.')));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for the shared ScaleE.
        flasherUnderflowEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    flasherUnderflowEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setScaleE(Float.valueOf(String.valueOf(flasherUnderflowEdit2.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes ScaleF, the same model field as overflowEdit3.
        flasherOverflowEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setScaleF(Float.valueOf(String.valueOf(flasherOverflowEdit2.getText()).replace(',', '.')));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for the shared ScaleF.
        flasherOverflowEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    flasherOverflowEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setScaleF(Float.valueOf(String.valueOf(flasherOverflowEdit2.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * Builds the value-time panel: threshold, value time, and on and off delays. It shares LimitL
     * and LimitM with type 1.
     */
    private void initValueTimePanel() {
        // Inflated detached and shown only when the type is 4.
        valueTimePanel2 = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.module_2857_sub_digital_value_time, null);

        // The on and off delay ids match those in the type-1 layout. Looking them up inside
        // valueTimePanel2 gives this panel's own widgets.
        thresholdEdit2 = (EditText) valueTimePanel2.findViewById(R.id.module_digitaloutput_edtThreshold);

        valueTimeEdit2 = (EditText) valueTimePanel2.findViewById(R.id.module_digitaloutput_edtValueTime);

        valueTimeOnDelayEdit2 = (EditText) valueTimePanel2.findViewById(R.id.module_digitaloutput_edtOnDelay);

        valueTimeOffDelayEdit2 = (EditText) valueTimePanel2.findViewById(R.id.module_digitaloutput_edtOffDelay);

        // Threshold allows no decimals, and times allow no decimals with the wider limit used for
        // delays.
        thresholdEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(3, 0)});
        valueTimeEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        valueTimeOnDelayEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});
        valueTimeOffDelayEdit2.setFilters(new InputFilter[]{new DecimalInputFilter(5, 0)});

        // Only the threshold and value-time rows have unit labels in this panel.
        thresholdUnitText2 = (TextView) valueTimePanel2.findViewById(R.id.txtUnitThreshold);

        valueTimeUnitText2 = (TextView) valueTimePanel2.findViewById(R.id.txtUnitValuetime);

        // Value-time changed icons, hidden at creation.
        thresholdChangedIcon2 = (ImageView) valueTimePanel2.findViewById(R.id.imgChangedThresholdValue);

        valueTimeChangedIcon2 = (ImageView) valueTimePanel2.findViewById(R.id.imgChangedValuetimeValue);

        valueTimeOnDelayChangedIcon2 = (ImageView) valueTimePanel2.findViewById(R.id.imgChangedOnDelay);

        valueTimeOffDelayChangedIcon2 = (ImageView) valueTimePanel2.findViewById(R.id.imgChangedOffDelay);

        thresholdChangedIcon2.setVisibility(View.INVISIBLE);
        valueTimeChangedIcon2.setVisibility(View.INVISIBLE);
        valueTimeOnDelayChangedIcon2.setVisibility(View.INVISIBLE);
        valueTimeOffDelayChangedIcon2.setVisibility(View.INVISIBLE);

        // Writes CountU as an integer.
        thresholdEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setCountU(Integer.valueOf(String.valueOf(thresholdEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for CountU.
        thresholdEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    thresholdEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setCountU(Integer.valueOf(String.valueOf(thresholdEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes CountV as an integer.
        valueTimeEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                try {
                    getModuleData().setCountV(Integer.valueOf(String.valueOf(valueTimeEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for CountV.
        valueTimeEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setCountV(Integer.valueOf(String.valueOf(valueTimeEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes LimitL, the same field as onDelayEdit2. A value confirmed here therefore also
        // appears in type 1.
        valueTimeOnDelayEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    getModuleData().setLimitL(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for the shared LimitL.
        valueTimeOnDelayEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeOnDelayEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setLimitL(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Writes LimitM, the same field as offDelayEdit2.
        valueTimeOffDelayEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent events) {
                try {
                    getModuleData().setLimitM(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit2.getText())));
                } catch (NumberFormatException nfex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        // Focus counterpart for the shared LimitM.
        valueTimeOffDelayEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    valueTimeOffDelayEdit2.selectAll();
                } else {
                    try {
                        getModuleData().setLimitM(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit2.getText())));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
    }

    /**
     * The writes inside each case run in order, so a parse failure stops at that field. Earlier
     * writes in the same case stay stored, while later writes and the type-selector update are
     * skipped. For example, in type 1 an empty hysteresis field keeps the new ScaleE and ScaleF
     * but leaves LimitL, LimitM and the type selector unchanged.
     */
    private void commitInputs() {
        // Runs only while the module data reports busy. It copies whatever is in the edit fields
        // of the active type into the model before the type selector is taken from the spinner, so
        // typed values that were never confirmed are not lost.
        if (getModuleData().isBusy() ) {
            try {
                // Switches on the model's current type rather than the spinner's, so only the
                // fields of the panel being shown are read.
                switch (getModuleData().getTypeSelector()) {
                    case 1:
                        getModuleData().setScaleE(Float.valueOf(String.valueOf(underflowEdit3.getText()).replace(',', '.')));
                        getModuleData().setScaleF(Float.valueOf(String.valueOf(overflowEdit3.getText()).replace(',', '.')));
                        getModuleData().setPercentN(Integer.valueOf(String.valueOf(hysteresisEdit2.getText())));
                        getModuleData().setLimitL(Integer.valueOf(String.valueOf(onDelayEdit2.getText())));
                        getModuleData().setLimitM(Integer.valueOf(String.valueOf(offDelayEdit2.getText())));
                        break;
                    case 2:
                        // Type 2 also copies the spinner positions, with the same plus-one rule
                        // for the switch-point count as its listener.
                        getModuleData().setModeO(switchPointsQuantitySpinner2.getSelectedItemPosition() + 1);
                        getModuleData().setTimestampR(point1FunctionSpinner2.getSelectedItemPosition());
                        getModuleData().setTimestampS(point2FunctionSpinner2.getSelectedItemPosition());
                        getModuleData().setScaleP(Float.valueOf(String.valueOf(switchPoint1Edit2.getText()).replace(',', '.')));
                        getModuleData().setScaleQ(Float.valueOf(String.valueOf(switchPoint2Edit.getText()).replace(',', '.')));
                        break;
                    case 3:
                        getModuleData().setScaleE(Float.valueOf(String.valueOf(flasherUnderflowEdit2.getText()).replace(',', '.')));
                        getModuleData().setScaleF(Float.valueOf(String.valueOf(flasherOverflowEdit2.getText()).replace(',', '.')));
                        getModuleData().setCountT(Integer.valueOf(String.valueOf(flashIntervalEdit2.getText())));
                        break;
                    case 4:
                        getModuleData().setCountU(Integer.valueOf(String.valueOf(thresholdEdit2.getText())));
                        getModuleData().setCountV(Integer.valueOf(String.valueOf(valueTimeEdit2.getText())));
                        getModuleData().setLimitL(Integer.valueOf(String.valueOf(valueTimeOnDelayEdit2.getText())));
                        getModuleData().setLimitM(Integer.valueOf(String.valueOf(valueTimeOffDelayEdit2.getText())));
                        break;
                }

                // Runs only if every parse in the case succeeded. Type 0 and unknown types reach
                // it directly.
                getModuleData().setTypeSelector(spinnerToMode(outputBehaviorSpinner2.getSelectedItemPosition()));
            } catch(NumberFormatException nfex) {
            } finally {
                // In finally, so the fields are always rewritten from the model. Text that failed
                // to parse is replaced with the stored value.
                refreshSubPanel();
            }
        }
    }
    /**
     * Writes the model into the widgets of the active type, sets the changed icons and shows the
     * matching sub panel. Floats are written with Locale.US and two decimals, so 12.5 becomes
     * "12.50" with a dot. That text parses back after the comma replacement.
     */
    private void refreshSubPanel() {
        // Fetched once and used for every unit label of the active panel.
        String unit = this.getRelayOutputUnit();
        // Each changed icon is visible when its has-check returns false and hidden when it returns
        // true.
        outputBehaviorChangedIcon2.setVisibility(getModuleData().hasTypeSelector() ? View.INVISIBLE : View.VISIBLE);
        // Only the widgets of the active type are written. The other panels keep whatever text
        // they last held until their type is shown again.
        switch (getModuleData().getTypeSelector()) {
            // Mode 0 has no parameters, so the container is emptied.
            case 0: //Mode without parameters
                setSubPanel(null);
                break;
            // Types 1 and 3 both edit ScaleE and ScaleF, and types 1 and 4 both edit LimitL and
            // LimitM. A value entered under one type shows up under the other.
            case 1:
                // Integer fields are written with String.valueOf, which adds no separators, so the
                // text parses back with Integer.valueOf.
                underflowEdit3.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleE()));
                overflowEdit3.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleF()));
                hysteresisEdit2.setText(String.valueOf(getModuleData().getPercentN()));
                onDelayEdit2.setText(String.valueOf(getModuleData().getLimitL()));
                offDelayEdit2.setText(String.valueOf(getModuleData().getLimitM()));
                underflowUnitText3.setText(unit);
                overflowUnitText3.setText(unit);
                hysteresisUnitText2.setText(unit);

                // Each panel's changed icons are updated only when that panel is the active one.
                underflowChangedIcon2.setVisibility(getModuleData().hasScaleE() ? View.INVISIBLE : View.VISIBLE);
                overflowChangedIcon2.setVisibility(getModuleData().hasScaleF() ? View.INVISIBLE : View.VISIBLE);
                hysteresisChangedIcon2.setVisibility(getModuleData().hasPercentN() ? View.INVISIBLE : View.VISIBLE);
                onDelayChangedIcon2.setVisibility(getModuleData().hasLimitL() ? View.INVISIBLE : View.VISIBLE);
                offDelayChangedIcon2.setVisibility(getModuleData().hasLimitM() ? View.INVISIBLE : View.VISIBLE);


                // Fields are filled before the panel is attached, so it never appears with stale
                // values.
                setSubPanel(parameterPanel2);
                break;
            case 2: //Mode 2: Limit-switch
                // The second switch-point row is found by id only while it is attached to
                // limitSwitchPanel2, so a null result means it has been removed.
                // switchPoint2Layout keeps the reference so the row can be added again.
                LinearLayout pointView2 = (LinearLayout) limitSwitchPanel2.findViewById(R.id.linSwitchpoint_2);
                // ModeO is the stored switch-point count: 1 for one point, 2 for two.
                int switchPointValue = getModuleData().getModeO();
                // The spinner position is one less than the stored switch-point count, so a count
                // of 1 selects position 0 and a count of 2 selects position 1; the quantity
                // spinner listener adds the 1 back.
                switchPointsQuantitySpinner2.setSelection(switchPointValue - 1);
                // A count of 1 detaches the second row and any other count re-attaches it if it is
                // missing. Re-adding puts it at the end of limitSwitchPanel2, not at its first
                // position.
                switch (switchPointValue) {
                    case 1:
                        if (pointView2 != null)
                            limitSwitchPanel2.removeView(pointView2);
                        break;
                    default:
                        if (pointView2 == null)
                            limitSwitchPanel2.addView(switchPoint2Layout);
                        break;
                }

                // The stored function values are used directly as spinner positions after
                // narrowing to int, so they must lie within the range of the point-function array.
                point1FunctionSpinner2.setSelection((int) getModuleData().getTimestampR());
                // For example, a stored TimestampS of 1 selects the second entry of the
                // point-function list.
                point2FunctionSpinner2.setSelection((int) getModuleData().getTimestampS());
                // Switch-point values are formatted the same way as the other float fields, with
                // two decimals and a dot.
                switchPoint1Edit2.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleP()));
                switchPoint2Edit.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleQ()));

                // Both switch-point labels show the same unit.
                switchPoint1UnitText2.setText(unit);
                switchPoint2UnitText2.setText(unit);

                // Attached after the second row has been added or removed for the current count.
                setSubPanel(limitSwitchPanel2);

                break;
            case 3: //Mode 3: Flasher
                // Shows ScaleE and ScaleF, the same values the type-1 fields show.
                flasherUnderflowEdit2.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleE()));
                flasherOverflowEdit2.setText(String.format(Locale.US, "%.2f", getModuleData().getScaleF()));
                // The interval is shown as a plain integer.
                flashIntervalEdit2.setText(String.valueOf(getModuleData().getCountT()));
                flasherUnderflowUnitText2.setText(unit);
                flasherOverflowUnitText2.setText(unit);

                // Uses the same has-checks as the type-1 icons for the shared fields.
                flasherUnderflowChangedIcon2.setVisibility(getModuleData().hasScaleE() ? View.INVISIBLE : View.VISIBLE);
                flasherOverflowChangedIcon2.setVisibility(getModuleData().hasScaleF() ? View.INVISIBLE : View.VISIBLE);
                flashIntervalChangedIcon2.setVisibility(getModuleData().hasCountT() ? View.INVISIBLE : View.VISIBLE);

                // Replaces whatever panel was in the container.
                setSubPanel(flasherPanel2);
                break;
            case 4: //Mode 4: Value time
                // All four value-time fields are integers, written with String.valueOf.
                thresholdEdit2.setText(String.valueOf(getModuleData().getCountU()));
                valueTimeEdit2.setText(String.valueOf(getModuleData().getCountV()));
                valueTimeOnDelayEdit2.setText(String.valueOf(getModuleData().getLimitL()));
                valueTimeOffDelayEdit2.setText(String.valueOf(getModuleData().getLimitM()));

                // The delay icons use hasLimitL and hasLimitM, the same checks as the type-1 delay
                // icons.
                thresholdChangedIcon2.setVisibility(getModuleData().hasCountU() ? View.INVISIBLE : View.VISIBLE);
                valueTimeChangedIcon2.setVisibility(getModuleData().hasCountV() ? View.INVISIBLE : View.VISIBLE);
                valueTimeOnDelayChangedIcon2.setVisibility(getModuleData().hasLimitL() ? View.INVISIBLE : View.VISIBLE);
                valueTimeOffDelayChangedIcon2.setVisibility(getModuleData().hasLimitM() ? View.INVISIBLE : View.VISIBLE);
                // Attached after its fields and icons are set.
                setSubPanel(valueTimePanel2);
                break;
            // Any type outside 0 to 4 leaves the container empty, like type 0.
            default:
                setSubPanel(null);
                break;
        }
        // Moves the behavior spinner to the model's type at the end, after the sub panel has been
        // chosen, so the spinner agrees with the model even when the type was changed outside this
        // view.
        this.outputBehaviorSpinner2.setSelection(modeToSpinner(getModuleData().getTypeSelector()));
    }

    /**
     * subPanelContainer2 holds at most one sub panel. If the requested panel is already its only
     * child, nothing changes, so an unchanged panel is not detached and re-attached on every
     * refresh.
     */
    private void setSubPanel(View panel) {
        // A null panel clears the container. Mode 0 and any unknown type show no parameters.
        if (panel != null) {
            // An empty container just receives the panel.
            if (subPanelContainer2.getChildCount() <= 0) {
                subPanelContainer2.addView(panel);
            }else if (subPanelContainer2.getChildCount() == 1) {
                // Compares references, so the panel is replaced only when a different panel object
                // is requested.
                if (subPanelContainer2.getChildAt(0) != panel) {
                    subPanelContainer2.removeAllViews();
                    subPanelContainer2.addView(panel);
                }
            } else {
                // More than one child is not expected. The container is cleared to restore the
                // single-panel rule.
                subPanelContainer2.removeAllViews();
                subPanelContainer2.addView(panel);
            }
        } else {
            // Detaches the current panel. Its widgets and listeners stay in their fields for later
            // use.
            subPanelContainer2.removeAllViews();
        }
    }

    /**
     * The hysteresis row is attached only while the soft keyboard is showing and removed when it
     * hides. hysteresisPanel2 keeps the reference so the row can be added back.
     */
    @Override
    protected void updateKeyboardState(boolean isShowing) {
        // The superclass runs first, so its own handling happens whether or not the hysteresis
        // root exists yet.
        super.updateKeyboardState(isShowing);

        // The root panel stays null until initParameterPanel has looked it up, and calls made
        // before that leave the layout untouched.
        if (hysteresisRootPanel2 != null) {
            if (isShowing) {
                // Adding only when there are no children keeps the row from being added twice if
                // the keyboard is reported as showing again.
                if (hysteresisRootPanel2.getChildCount() <= 0)
                    hysteresisRootPanel2.addView(hysteresisPanel2);
            } else {
                // The hysteresis row is the root panel's only child, so clearing the root detaches
                // exactly that row.
                hysteresisRootPanel2.removeAllViews();
            }
        }
    }

    /**
     * Pushes pending field contents into the model whenever the view is shown.
     */
    @Override
    protected void onShow() {
        // The superclass's show handling runs before the fields are committed.
        super.onShow();
        // Has an effect only while the module data reports busy. Otherwise the call does nothing.
        commitInputs();
    }

    /**
     * Every refresh rewrites the fields from the model, so text that was typed but not yet stored
     * is replaced.
     */
    @Override
    public void refresh() {
        // The superclass refresh runs first, then the active sub panel is rewritten from the
        // model.
        super.refresh();
        refreshSubPanel();
    }

    /**
     * Maps a spinner position to a stored type one to one. Subclasses can override this together
     * with modeToSpinner when their list differs, and the two must stay inverse to each other.
     */
    protected int spinnerToMode(int spinnerValue) {
        // Identity by default. For example, position 2 stores type 2 and shows the limit-switch
        // panel.
        return spinnerValue;
    }

    /**
     * Replaces the fixed digit filters with bounds taken from the module data. setFilters swaps
     * out the whole array, so the earlier filter on these fields is dropped. The flasher underflow
     * and overflow fields keep the fixed filter from initFlasherPanel.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        // The type-1 float fields take their bounds from computeUpperBoundFromC and
        // computeUpperBoundFromD. Two decimal places are kept.
        underflowEdit3.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().computeUpperBoundFromC(), 2)});
        overflowEdit3.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().computeUpperBoundFromD(), 2)});

        // The switch-point fields take their bounds from upperBoundC and upperBoundD, also with
        // two decimal places.
        switchPoint1Edit2.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().upperBoundC(), 2)});
        switchPoint2Edit.setFilters(new InputFilter[]{new DecimalInputFilter(getModuleData().upperBoundD(), 2)});
    }

    /**
     * Inverse of spinnerToMode. It is used to select the spinner position for the stored type.
     */
    protected int modeToSpinner(int modeValue) {
        // Identity by default. refreshSubPanel passes the model's type here to place the behavior
        // spinner.
        return modeValue;
    }

    /**
     * Narrows the module data to FlexExpertSettings, and the cast fails for any other data type.
     */
    @Override
    public FlexExpertSettings getModuleData() {
        // Every setter and getter in this class goes through this narrowed type.
        return (FlexExpertSettings) super.getModuleData();
    }

    /**
     * The behavior list whose positions spinnerToMode turns into types. Subclasses can supply
     * their own list.
     */
    protected FilteredSpinnerAdapter getRelayOutputModeAdapter() {
        // Builds the adapter from the behavior array through the superclass helper.
        return createSpinnerAdapter(R.array.m2857_relayoutput_outputbehaviortabs);
    }

    /**
     * Unit text shown next to the value fields. Subclasses can override it.
     */
    protected String getRelayOutputUnit() {
        // Returns the fixed text "[?]" unless a subclass overrides it.
        return "[?]";
    }
}
