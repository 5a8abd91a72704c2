/*
 * Builds a multi-page configuration and live-value view for an analog module with a digital output
 * and a relay output. On the input page the calculation mode, start and end values and a filter
 * step are edited; updateInputViews fills these widgets from the module data, and each listener
 * parses the edit, stores it and posts a refresh. Choosing infoSpinner position 5 starts an
 * ActualValueTimer, which sends a read request about once a second. onStatusMessage turns frames
 * of nine or more items into status flags, two values and a ten-sample bar graph. The static
 * actualValueTimer field keeps only one poll thread alive, and four mapping overrides translate
 * between spinner positions and the superclass's output mode numbers.
 */
package wago.jumpflex.module.analogoutput;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import wago.common.util.ByteConverter;
import wago.common.util.DecimalInputFilter;
import wago.common.widget.FilteredSpinnerAdapter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.data.M2857_550Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * Extends RelayOutputView, which supplies rootView, relayRootView, contentView, infoSpinner and
 * pagerAdapter.
 */
public final class M2857_550InputView extends RelayOutputView {

    /**
     * Shared by every instance, so only one poll thread runs at a time; a newer view or page
     * selection takes over from any earlier one.
     */
    private static volatile ActualValueTimer actualValueTimer = null;
    /**
     * Input page widgets, looked up in initViews and refilled by updateInputViews.
     */
    private Spinner calculationModeSpinner = null;
    private EditText startValueEdit = null;
    private EditText endValueEdit = null;
    private EditText filterEdit = null;
    /**
     * Change markers. Each one stays visible until the module data reports its value as set.
     */
    private ImageView changedCalculationModeIcon = null;
    private ImageView changedStartValueIcon = null;
    private ImageView changedEndValueIcon = null;
    private ImageView changedFilterIcon = null;
    /**
     * Unlike the other layouts, this one is protected, so subclasses in the package can reach it.
     */
    protected View inputLayout = null;
    private View actualValueLayout = null;
    private StatusBar statusBar = null;
    private BargraphHistory bargraphHistory = null;
    /**
     * Newest analog input samples, oldest first. Only onStatusMessage changes this list, and it
     * never holds more than 10 entries.
     */
    private final ArrayList<Float> valueHistory = new ArrayList<Float>();

    private M2857_550InputView(Context context, AttributeSet attrs, DeviceData deviceData) {
        super(context, attrs, deviceData);
        // Stops a poll thread left over from an earlier instance of this view before this one
        // builds its pages.
        if (actualValueTimer != null) {
            actualValueTimer.cancel();
        }
        // Must run before the pages are added, because inputLayout and actualValueLayout stay null
        // until it inflates them.
        initViews();
        // Page order matches infoSpinner positions 1 to 5 in onItemSelected.
        pagerAdapter.addPage(inputLayout);
        // contentView is the inherited page shown at position 2.
        pagerAdapter.addPage(contentView);
        pagerAdapter.addPage(rootView);
        pagerAdapter.addPage(relayRootView);
        pagerAdapter.addPage(actualValueLayout);
    }

    public M2857_550InputView(Context context, DeviceData deviceData) {
        this(context, null, deviceData);
    }

    /**
     * Inflates both layouts and wires the listeners. updateInputViews runs before the listeners
     * are attached, so the first fill is not written back, and the live-page widgets are looked up
     * last.
     */
    private void initViews() {
        inputLayout = inflateLayout(R.layout.module_2857_550_input);
        calculationModeSpinner = (Spinner) inputLayout.findViewById(R.id.spCalculationMode);
        startValueEdit = (EditText) inputLayout.findViewById(R.id.edtStartValue);
        endValueEdit = (EditText) inputLayout.findViewById(R.id.edtEndValue);
        filterEdit = (EditText) inputLayout.findViewById(R.id.edtFilter);

        FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(getContext(), R.array.m2857_550_input_calculationmodetabs);
        adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        calculationModeSpinner.setAdapter(adapter);

        changedCalculationModeIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedCalculationMode);
        changedStartValueIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedStartValue);
        changedEndValueIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedEndValue);
        changedFilterIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedFilter);
        changedCalculationModeIcon.setVisibility(View.INVISIBLE);
        changedStartValueIcon.setVisibility(View.INVISIBLE);
        changedEndValueIcon.setVisibility(View.INVISIBLE);
        changedFilterIcon.setVisibility(View.INVISIBLE);

        // Start and end share one filter. The filter field uses a different one, which matches its
        // integer parsing.
        startValueEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        endValueEdit.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
        filterEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0)});

        updateInputViews();

        calculationModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the mode is stored here. The input type for the start and end fields is
                // updated only when updateInputViews runs again.
                getModuleData().setMode(calculationModeSpinner.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A comma is read as a decimal point, so "1,5" is stored as 1.5. Unparsable text
                // leaves the stored value as it was, but onValueChanged still runs. Returning
                // false leaves the editor action unconsumed.
                try {
                    getModuleData().setLowerValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });

        startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Selecting all on focus lets typing replace the whole value. Losing focus commits
                // the text the same way the editor action does.
                if (hasFocus) {
                    startValueEdit.selectAll();
                } else {
                    try {
                        getModuleData().setLowerValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException e) {
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                try {
                    // Same parsing as the start value: a comma becomes a dot, and unparsable text
                    // keeps the stored upper value.
                    getModuleData().setUpperValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });

        endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    endValueEdit.selectAll();
                } else {
                    try {
                        // Committing on focus loss means tabbing away saves the end value without
                        // an editor action.
                        getModuleData().setUpperValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException e) {
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                try {
                    // Parsed as a whole number with no comma handling, so "3,0" or "3.0" is
                    // rejected and the stored step is kept.
                    getModuleData().setStep(Integer.valueOf(String.valueOf(filterEdit.getText())));
                } catch (NumberFormatException e) {
                    return false;
                } finally {
                    postRefresh();
                }
                return false;
            }
        });

        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    filterEdit.selectAll();
                } else {
                    try {
                        // The same whole-number parsing as the editor action. Empty text throws
                        // and leaves the step unchanged.
                        getModuleData().setStep(Integer.valueOf(String.valueOf(filterEdit.getText())));
                    } catch (NumberFormatException e) {
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // The live page is built after the input page. Its widgets are needed before
        // onStatusMessage or the offline handler run.
        actualValueLayout = inflateLayout(R.layout.module_actual_value);

        bargraphHistory = (BargraphHistory) actualValueLayout.findViewById(R.id.module_history);
        // This Celsius unit is only a starting value. The first refreshViews call replaces it with
        // ampere.
        bargraphHistory.setInputUnit(getResources().getString(R.string.unit_celsius));
        statusBar = (StatusBar) actualValueLayout.findViewById(R.id.linStatusBar);
        // 15 sets bits 0 to 3, so four status panels are enabled, compared with six on the
        // sensor-input view.
        statusBar.setUsedPanels(15);
    }

    /**
     * Called when the live page opens and on every status frame. The output unit is milliampere in
     * half-scale mode and volt otherwise.
     */
    private void refreshViews() {
        bargraphHistory.setMaxYScale(getModuleData().getMaximum());
        bargraphHistory.setMinYScale(getModuleData().getMinimum());
        String inputUnit = getResources().getString(R.string.unit_ampere);
        bargraphHistory.setInputUnit(inputUnit);
        String outputUnit = getResources().getString(R.string.unit_volt);
        if (getModuleData().isHalfScale()) {
            outputUnit = getResources().getString(R.string.unit_milliampere);
        }
        bargraphHistory.setOutputUnit(outputUnit);
    }

    /**
     * Called from onShow. Unlike the other fields, the mode spinner is not pushed here, because
     * its listener already stores each selection.
     */
    private void applyInputs() {
        // Edits are pushed only while the module reports busy. One try block covers all three
        // fields, so a bad start value also skips the end value and the filter. The finally block
        // always reloads the fields, which replaces rejected text with the stored values.
        if (getModuleData().isBusy()) {
            try {
                if (startValueEdit != null) {
                    getModuleData().setLowerValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                }
                if (endValueEdit != null) {
                    getModuleData().setUpperValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                }
                if (filterEdit != null) {
                    getModuleData().setStep(Integer.valueOf(String.valueOf(filterEdit.getText())));
                }
            } catch (NumberFormatException e) {
            } finally {
                updateInputViews();
            }
        }
    }

    /**
     * The fields are filled first, then input types and markers are set. This order matters
     * because updateInputEnabled resets the input types before the mode-based type is applied.
     */
    private void updateInputViews() {
        // Locale.US keeps a dot separator, which the parsers above require; 12.5 is shown as
        // "12.50".
        startValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getLowerRaw()));
        endValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getUpperRaw()));
        // The step is shown as a plain integer. This matches the Integer parsing in the filter
        // listeners.
        filterEdit.setText(String.valueOf(getModuleData().getStepRaw()));

        // Resets both fields to unsigned decimal input. The mode-based input type set below runs
        // afterwards and wins.
        updateInputEnabled();
        // The stored mode is used directly as the spinner position, so mode 2 selects entry 2.
        calculationModeSpinner.setSelection(getModuleData().getMode());

        // Icons start visible and are hidden for each value the module reports as set, so only
        // values not yet set keep the marker.
        changedCalculationModeIcon.setVisibility(View.VISIBLE);
        changedStartValueIcon.setVisibility(View.VISIBLE);
        changedEndValueIcon.setVisibility(View.VISIBLE);
        changedFilterIcon.setVisibility(View.VISIBLE);

        if (getModuleData().isModeSet()) {
            changedCalculationModeIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().isLowerSet()) {
            changedStartValueIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().isUpperSet()) {
            changedEndValueIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().isStepSet()) {
            changedFilterIcon.setVisibility(View.INVISIBLE);
        }
        
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        // Only mode 1 allows a sign in the start and end fields; every other mode gets unsigned
        // decimal input.
        switch (getModuleData().getMode()) {
        default:
            break;
        case 1:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        }
        startValueEdit.setInputType(inputType);
        endValueEdit.setInputType(inputType);
    }

    /**
     * Re-enables both fields and sets them to unsigned decimal input. updateInputViews overrides
     * that type for mode 1.
     */
    private void updateInputEnabled() {
        startValueEdit.setEnabled(true);
        startValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        endValueEdit.setEnabled(true);
        endValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * Going offline also cancels the shared poll thread, whichever instance started it.
     */
    @Override
    public void stopOnlineStatus() {
        super.stopOnlineStatus();
        if (actualValueTimer != null) {
            actualValueTimer.cancel();
        }
    }

    /**
     * Items 2 and 3 form the analog input and 4 and 5 the analog output. Item 6 is the range
     * status, and items 7 and 8 are the digital and relay outputs.
     */
    @Override
    protected void onStatusMessage(ValueList data) {
        // Items 2 to 8 are read below, so shorter frames are ignored entirely.
        if (data.getCount() >= 9) {
            // Each float is assembled from a pair of consecutive items.
            final float analogValue = ByteConverter.toFloat(data.getItem(2).getValue(), data.getItem(3).getValue());
            float analogOutput = ByteConverter.toFloat(data.getItem(4).getValue(), data.getItem(5).getValue());
            final int rangeStatus = data.getItem(6).getValue();
            int outputStatus = data.getItem(7).getValue();
            int relayStatus = data.getItem(8).getValue();

            // Only bit 0 counts, so 3 is on and 2 is off. The same applies to the relay status
            // below.
            statusBar.setDigitalOutStatus((outputStatus & 1) > 0);
            // A range status of 1 means underrange and 2 means overrange; any other value clears
            // both flags.
            statusBar.setUnderrangeStatus(rangeStatus == 1);
            statusBar.setOverrangeStatus(rangeStatus == 2);
            statusBar.setRelayStatus((relayStatus & 1) > 0);
            statusBar.setVisibility(View.VISIBLE);

            // Runs on every frame, so the scale and output unit follow a half-scale change without
            // reopening the page.
            refreshViews();
            if (getModuleData().isHalfScale()) {
                // Dividing by 0.5 doubles the value, so 5.0 becomes 10.0.
                analogOutput /= 0.5f;
            }

            // Both values are shown with two decimals. The history below records only the input
            // value.
            bargraphHistory.setInputValue(bargraphHistory.formatNumber(analogValue, 2));
            bargraphHistory.setOutputValue(bargraphHistory.formatNumber(analogOutput, 2));

            // Keeps the newest 10 samples; the 11th add drops the oldest, so size stays at 10.
            valueHistory.add(analogValue);
            if (valueHistory.size() > 10) {
                valueHistory.remove(0);
            }
            // Copied into a primitive array for setValue, oldest sample first.
            float[] values = new float[valueHistory.size()];
            for (int i = 0; i < valueHistory.size(); i++) {
                values[i] = valueHistory.get(i);
            }
            bargraphHistory.setValue(values);

            bargraphHistory.invalidate();
            this.invalidate();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        applyInputs();
    }

    /**
     * Maps spinner positions to output modes: positions 0 to 3 are unchanged and 4 becomes 6. For
     * example, 5 falls back to 0. toSpinnerPosition is the reverse mapping.
     */
    @Override
    protected int toMode(int m) {
        switch (m) {
        case 0:
        case 1:
        case 2:
        case 3:
            return m;
        case 4:
            return 6;
        default:
            return 0;
        }
    }

    /**
     * Positions 1 to 5 match the order the constructor adds the pages, and position 0 goes to the
     * superclass.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only infoSpinner is handled here. Any selection stops polling and hides the keyboard,
        // and only position 5 starts polling again.
        if (parent == infoSpinner) {
            if (actualValueTimer != null) {
                actualValueTimer.cancel();
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            switch (position) {
            default:
                break;
            case 0:
                super.onItemSelected(parent, view, position, id);
                break;
            case 1:
                setContentView(inputLayout);
                break;
            case 2:
                setContentView(contentView);
                break;
            case 3:
                setContentView(rootView);
                break;
            case 4:
                setContentView(relayRootView);
                break;
            case 5:
                refreshViews();
                setContentView(actualValueLayout);
                if (actualValueTimer != null) {
                    actualValueTimer.cancel();
                }
                // The static field is set before start() because run() exits as soon as
                // actualValueTimer no longer refers to the running thread.
                actualValueTimer = new ActualValueTimer(this);
                actualValueTimer.start();
                break;
            }
        }
    }

    // Polls the actual values once per second until cancelled or replaced by a newer timer.
    private class ActualValueTimer extends Thread {

        /**
         * volatile so the poll thread sees cancel from the UI thread.
         */
        private volatile boolean running = true;
        private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(M2857_550InputView.this);
        /**
         * Touched only by the poll thread.
         */
        private boolean offlineNotified = false;

        /**
         * The first request is sent on the calling thread while the timer is being constructed,
         * before the poll loop starts.
         */
        public ActualValueTimer(ModuleBaseView moduleView) {
            super.setName("ActualValueTimer");
            this.moduleView = moduleView;
            WordValue startRequest = new WordValue(44, 257);
            this.moduleView.getModuleData().sendRequests(new ValueList(startRequest), listener);
        }

        /**
         * Only clears the flag. The loop sees it after the current wait ends.
         */
        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Exits on cancel, or when another timer has replaced this one in the static field, so
            // an older thread stops without being cancelled.
            while (running && actualValueTimer == this) {
                // A null module data skips this pass but keeps the loop alive.
                if (moduleView.getModuleData() != null) {
                    if (!moduleView.getModuleData().isClosed()) {
                        // Re-armed while the module is open, so each new closure triggers exactly
                        // one offline message instead of one per second.
                        offlineNotified = false;
                        // Requests 9 items starting at 44. The count matches the minimum frame
                        // length onStatusMessage accepts.
                        moduleView.getModuleData().sendReadRequest(44, 9, listener);
                    } else if (!offlineNotified) {
                        offlineNotified = true;
                        // The view is updated through the handler, which runs on the thread that
                        // created this view, not on this poll thread.
                        offlineHandler.sendMessage(offlineHandler.obtainMessage());
                    }
                }
                synchronized (this) {
                    try {
                        // Interruption is ignored and cancel does not notify, so a cancelled
                        // thread can take up to a second to exit.
                        this.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        /**
         * Assigned once in the constructor, before the thread can start.
         */
        private ModuleBaseView moduleView;
    }
    /**
     * Hides the status bar and clears both displayed values when the module goes offline.
     */
    private final Handler offlineHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.v("JUMPFLEX", "offlinehandler called");
            statusBar.setVisibility(View.INVISIBLE);
            bargraphHistory.setInputValue(null);
            bargraphHistory.setOutputValue(null);

            invalidate();
        }
    };

    /**
     * Reloads the input widgets after the superclass refresh, so they show the current module
     * data.
     */
    @Override
    public void refresh() {
        super.refresh();
        updateInputViews();
    }

    /**
     * Reverse of toMode: mode 6 goes back to position 4, and modes other than 0 to 3 or 6 fall
     * back to position 0.
     */
    @Override
    protected int toSpinnerPosition(int m) {
        switch (m) {
        case 0:
        case 1:
        case 2:
        case 3:
            return m;
        case 6:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * Another spinner mapping: positions 0 to 2 are unchanged and 3 becomes 4. modeToSpinner maps
     * 4 back to 3, and any other unknown value falls back to 0.
     */
    @Override
    protected int spinnerToMode(int s) {
        switch (s) {
        case 0:
        case 1:
        case 2:
            return s;
        case 3:
            return 4;
        default:
            return 0;
        }
    }

    @Override
    protected int modeToSpinner(int m) {
        switch (m) {
        case 0:
        case 1:
        case 2:
            return m;
        case 4:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Digital output behaviours are listed from this module's own array instead of the superclass
     * default.
     */
    @Override
    protected FilteredSpinnerAdapter getDigitalOutputModeAdapter() {
        return createSpinnerAdapter(R.array.m2857_0550_digitaloutput_1_outputbehaviortabs);
    }

    @Override
    protected FilteredSpinnerAdapter getRelayOutputModeAdapter() {
        return createSpinnerAdapter(R.array.m2857_0550_relayoutput_outputbehaviortabs);
    }

    @Override
    protected int getRegisterItems() {
        return R.array.m2857_550_registertabs;
    }

    /**
     * The digital and relay output pages always show ampere, whatever the mode.
     */
    @Override
    protected String getDigitalOutputUnit() {
        return getResources().getString(R.string.unit_ampere);
    }

    @Override
    protected String getRelayOutputUnit() {
        return getResources().getString(R.string.unit_ampere);
    }

    @Override
    public M2857_550Data getModuleData() {
        // The cast assumes this view is only ever created for a M2857_550Data.
        return (M2857_550Data) super.getModuleData();
    }
}
