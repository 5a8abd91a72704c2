/*
 * Lets the user edit a module's input channel, calculation mode, start, end and filter values, and
 * shows its live reading on a bar graph. initViews builds the input page and the actual-value
 * page, fills them from M551Data through updateInputViews, and then attaches listeners that write
 * each spinner choice or parsed text back to the data and call postRefresh. refresh reloads the
 * fields, and onShow commits them while the data is busy. Choosing position 4 in the info spinner
 * creates an ActualValueTimer, which sends one start word and then a 7-word read about every
 * second. Replies land in onStatusMessage, which updates the status bar and a ten-value history.
 * The static activeTimer field decides which poller may keep running, and offlineHandler carries
 * the closed state back to the view's thread.
 */
package wago.jumpflex.module.analogoutput2;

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
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.config.M551Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * Builds on DigitalOutputModuleView, reusing its pagerAdapter, contentView, rootView and
 * infoSpinner. It adds an input page in front of them and an actual-value page after them.
 */
public final class M551InputView extends DigitalOutputModuleView {
    /**
     * Static, so all instances share one polling thread. A new view or a page switch cancels
     * whatever thread is still running.
     */
    private static volatile ActualValueTimer activeTimer = null;
    /**
     * Spinner positions are written to the data unchanged: channelSpinner's position becomes the
     * mode and modeSpinner's becomes the enabled code.
     */
    private Spinner channelSpinner = null;
    private Spinner modeSpinner = null;
    private EditText startEdit = null;
    private EditText endEdit = null;
    private EditText filterEdit = null;
    /**
     * One marker per editable setting; updateInputViews leaves a marker visible exactly while the
     * matching M551Data check returns false.
     */
    private ImageView changedChannelIcon = null;
    private ImageView changedModeIcon = null;
    private ImageView changedStartIcon = null;
    private ImageView changedEndIcon = null;
    private ImageView changedFilterIcon = null;
    private TextView startUnitLabel = null;
    private TextView endUnitLabel = null;
    /**
     * Page 1 of the info spinner; actualValueLayout below is page 4, and both stay null until
     * initViews runs.
     */
    protected View inputLayout = null;
    private View actualValueLayout = null;
    private StatusBar statusBar = null;
    /**
     * The graph on the actual-value page: refreshViews sets its scale and unit, onStatusMessage
     * its values, and offlineHandler clears its labels.
     */
    private BargraphHistory history = null;
    /**
     * Recent readings for the bar graph, at most ten, oldest first; onStatusMessage is the only
     * code that adds to or trims it.
     */
    private final ArrayList<Float> valueHistory = new ArrayList<>();
    /**
     * Created without a Looper argument, so it runs on the thread that built the view. The timer
     * thread posts here instead of touching views itself.
     */
    private final Handler offlineHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.v("JUMPFLEX", "offlinehandler called");
            // Hides the status bar and clears both graph labels so no stale reading is shown while
            // the data reports closed; the bars set last by onStatusMessage are not cleared.
            statusBar.setVisibility(View.INVISIBLE);
            history.setInputValue(null);
            history.setOutputValue(null);
            invalidate();
        }
    };

    /**
     * Private; outside code uses the two-argument constructor, which passes a null AttributeSet.
     */
    private M551InputView(Context context, AttributeSet attrs, DeviceData data) {
        super(context, attrs, data);
        // Stops polling left by a previous instance before this view builds its own layouts.
        if (activeTimer != null) {
            activeTimer.cancel();
        }
        // Must run before the registrations below, because it assigns inputLayout and
        // actualValueLayout.
        initViews();
        // The pages go in the order in which info spinner positions 1 to 4 show them in
        // onItemSelected: input page, contentView, rootView, then actual values.
        pagerAdapter.addPage(inputLayout);
        pagerAdapter.addPage(contentView);
        pagerAdapter.addPage(rootView);
        pagerAdapter.addPage(actualValueLayout);
    }

    public M551InputView(Context context, DeviceData dataSource) {
        this(context, null, dataSource);
    }

    private void initViews() {

        inputLayout = inflateLayout(R.layout.m550_input);

        channelSpinner = (Spinner) inputLayout.findViewById(R.id.m550_spInputChannel);
        modeSpinner = (Spinner) inputLayout.findViewById(R.id.m550_spCalculationMode);
        startEdit = (EditText) inputLayout.findViewById(R.id.m550_edtStartValue);
        endEdit = (EditText) inputLayout.findViewById(R.id.m550_edtEndValue);
        filterEdit = (EditText) inputLayout.findViewById(R.id.m550_edtFilter);

        startUnitLabel = (TextView) inputLayout.findViewById(R.id.txtUnitStartValue);
        endUnitLabel = (TextView) inputLayout.findViewById(R.id.txtUnitEndValue);

        // Start and end are labelled in amperes; these labels are set only here, whatever the
        // selected mode.
        startUnitLabel.setText(R.string.unit_ampere);
        endUnitLabel.setText(R.string.unit_ampere);

        // Spinner entries come from string-array resources, so each spinner position is an index
        // into its array.
        FilteredSpinnerAdapter channelSpinnerAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m0857_0551_inputchanneltabs);
        channelSpinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        channelSpinner.setAdapter(channelSpinnerAdapter);

        FilteredSpinnerAdapter modeSpinnerAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m550_input_calculationmodetabs);
        modeSpinnerAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeSpinnerAdapter);

        changedChannelIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedInputChannel);
        changedModeIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedCalculationMode);
        changedStartIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedStartValue);
        changedEndIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedEndValue);
        changedFilterIcon = (ImageView) inputLayout.findViewById(R.id.imgChangedFilter);
        changedChannelIcon.setVisibility(View.INVISIBLE);
        changedModeIcon.setVisibility(View.INVISIBLE);
        changedStartIcon.setVisibility(View.INVISIBLE);
        changedEndIcon.setVisibility(View.INVISIBLE);
        changedFilterIcon.setVisibility(View.INVISIBLE);

        // Start and end share the same DecimalInputFilter arguments, while the filter field gets 0
        // as the second argument, in line with its integer parse.
        startEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 2)});
        endEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 2)});
        filterEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0)});

        // Fills the fields and spinners from the module data before any listener is attached.
        updateInputViews();

        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                getModuleData().setMode(channelSpinner.getSelectedItemPosition());
                // Every listener on this page ends with postRefresh, also after an input that
                // failed to parse.
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stored through setEnabledCode; updateInputViews reads the same value back
                // through getEnabledCode to position this spinner.
                getModuleData().setEnabledCode(modeSpinner.getSelectedItemPosition());
                postRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        startEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {


                    // A comma is turned into a dot so "1,5" parses as 1.5. Text that does not
                    // parse, including an empty field, is ignored and leaves the data unchanged;
                    // the refresh is posted either way. Returning false leaves the action
                    // unconsumed, so default handling still happens.
                    getModuleData().setValue(Float.valueOf((String.valueOf(startEdit.getText()).replace(',', '.'))));
                } catch (NumberFormatException ex) {

                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        startEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Selecting all on focus lets typing replace the old value. Losing focus commits
                // the text the same way the editor action does.
                if (hasFocus) {
                    startEdit.selectAll();
                } else {
                    try {
                        getModuleData().setValue(Float.valueOf((String.valueOf(startEdit.getText()).replace(',', '.'))));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        // The end field repeats the start field's editor and focus handling but stores through
        // setEndValue.
        endEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {


                    getModuleData().setEndValue(Float.valueOf((String.valueOf(endEdit.getText()).replace(',', '.'))));
                } catch (NumberFormatException ex) {

                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        endEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    endEdit.selectAll();
                } else {
                    try {
                        getModuleData().setEndValue(Float.valueOf((String.valueOf(endEdit.getText()).replace(',', '.'))));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // There is no comma replacement here, because the count is parsed as an
                    // integer. Input like "2,5" or "2.5" is ignored.
                    getModuleData().setCount(Integer.valueOf((String.valueOf(filterEdit.getText()))));


                } catch (NumberFormatException ex) {

                } finally {
                    postRefresh();
                }
                return false;
            }
        });
        // Losing focus commits the count the same way as the editor action, so leaving the field
        // with "2.5" typed keeps the old count.
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    filterEdit.selectAll();
                } else {
                    try {
                        getModuleData().setCount(Integer.valueOf((String.valueOf(filterEdit.getText()))));
                    } catch (NumberFormatException ex) {

                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Built after the input page's listeners; history gets its ampere unit here and again in
        // refreshViews each time the page is shown or a reading arrives.
        actualValueLayout = inflateLayout(R.layout.module_actual_value);
        history = (BargraphHistory) actualValueLayout.findViewById(R.id.module_history);

         String unit = getResources().getString(R.string.unit_ampere);
        history.setInputUnit(unit);

        statusBar = (StatusBar) actualValueLayout.findViewById(R.id.linStatusBar);
        statusBar.setUsedPanels(13);
    }

    /**
     * Called before each new reading and before the actual-value page is shown, so the graph scale
     * follows the module data.
     */
    private void refreshViews() {
        // Maximum and minimum are reread from the data on each call, so limits changed on the
        // input page reach the graph at the next reading.
        history.setMaxYScale(getModuleData().getMaximum());
        history.setMinYScale(getModuleData().getMinimum());
        String unit = getResources().getString(R.string.unit_ampere);
        history.setInputUnit(unit);
    }

    /**
     * Runs only while the module data reports busy, and writes the current field contents back
     * before reloading them. All three parses share one try, so an unparsable start value also
     * skips the end value and the count. The mode is written before the try and is never skipped.
     */
    private void applyInputs() {
        if (getModuleData().isBusy()) {
            if (channelSpinner != null) {
                getModuleData().setMode(channelSpinner.getSelectedItemPosition());
            }

            try {

                if (startEdit != null) {
                    getModuleData().setValue(Float.valueOf((String.valueOf(startEdit.getText()).replace(',', '.'))));
                }
                if (endEdit != null) {
                    getModuleData().setEndValue(Float.valueOf((String.valueOf(endEdit.getText()).replace(',', '.'))));

                }
                if (filterEdit != null) {
                    getModuleData().setCount(Integer.valueOf((String.valueOf(filterEdit.getText()))));
                }

            } catch (NumberFormatException ex) {

            } finally {
                // Reloading in finally replaces any text that failed to parse with the value the
                // data still holds; for example, "abc" in the end field turns back into the stored
                // end value.
                updateInputViews();
            }
        }
    }

    /**
     * Reloads every widget on the input page from M551Data; called at the end of initViews, by
     * refresh and after applyInputs.
     */
    private void updateInputViews() {


        // Locale.US keeps a dot as the decimal separator, matching the parsers that turn commas
        // into dots.
        startEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValue()));
        endEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getEndValue()));
        // The count is shown without decimals, so the integer parse in the filter listeners can
        // read it back unchanged.
        filterEdit.setText(String.valueOf(getModuleData().getCount()));


        // Uses the same getMode value that positions channelSpinner below, so the fields' enabled
        // state always matches the shown channel.
        updateInputEnabled();
        channelSpinner.setSelection(getModuleData().getMode());
        modeSpinner.setSelection(getModuleData().getEnabledCode());

        // All icons are shown first and then hidden where the matching check holds. An icon
        // therefore stays visible exactly when its check is false.
        changedChannelIcon.setVisibility(View.VISIBLE);
        changedModeIcon.setVisibility(View.VISIBLE);
        changedStartIcon.setVisibility(View.VISIBLE);
        changedEndIcon.setVisibility(View.VISIBLE);
        changedFilterIcon.setVisibility(View.VISIBLE);
        if (getModuleData().hasMode()) {
            changedChannelIcon.setVisibility(View.INVISIBLE);
        }

        if (getModuleData().isEnabled()) {
            changedModeIcon.setVisibility(View.INVISIBLE);
        }

        if (getModuleData().hasValue()) {
            changedStartIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasEndValue()) {
            changedEndIcon.setVisibility(View.INVISIBLE);
        }
        if (getModuleData().hasCount()) {
            changedFilterIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Only modes 0 and 1 accept signed decimal input. Any other mode disables both fields and
     * makes them unfocusable.
     */
    private void updateInputEnabled() {
        boolean enabled;
        int inputType;
        switch (getModuleData().getMode()) {
            case 0:
            case 1:
                enabled = true;
                inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_CLASS_NUMBER;
                break;
            default:
                enabled = false;
                inputType = InputType.TYPE_NULL;
                break;
        }
        // Only start and end are switched; filterEdit keeps its setup, so the count stays editable
        // in every mode.
        startEdit.setEnabled(enabled);
        startEdit.setInputType(inputType);
        // The focusable flags are cleared together with enabled, so a disabled field cannot take
        // focus or raise the keyboard. They are set again when the mode returns to 0 or 1.
        startEdit.setFocusable(enabled);
        startEdit.setFocusableInTouchMode(enabled);

        endEdit.setEnabled(enabled);
        endEdit.setInputType(inputType);
        endEdit.setFocusable(enabled);
        endEdit.setFocusableInTouchMode(enabled);

    }

    @Override
    public void stopOnlineStatus() {
        super.stopOnlineStatus();
        // Stops polling when the online status ends; the thread exits at its next wake-up.
        if (activeTimer != null) {
            activeTimer.cancel();
        }
    }

    @Override
    protected void onStatusMessage(ValueList valueList) {
        // Needs at least 7 items, the count the timer requests. Items 2-3 and 4-5 each hold a
        // float. Item 6 carries the range status in its high byte and the digital output status in
        // its low byte. For example, 0x0201 gives range status 2, shown as overrange, with the
        // digital output on.
        if (valueList.getCount() >= 7) {
            // i walks the items: 2 and 3 form value, 4 and 5 form peakValue, and the
            // post-increments leave i at 6 for the status word.
            int i = 2;
            float value = ByteConverter.toFloat(valueList.getItem(i++).getValue(), valueList.getItem(i++).getValue());
            float peakValue = ByteConverter.toFloat(valueList.getItem(i++).getValue(), valueList.getItem(i++).getValue());
            int rangeStatus = (valueList.getItem(i).getValue() & 0xFF00) >> 8;
            int di_status = valueList.getItem(i).getValue() & 0x00FF;
            // Only a low byte of exactly 1 counts as on, so 0x0003 shows the output off.
            statusBar.setDigitalOutStatus(di_status == 1);
            // A high byte other than 1 or 2, such as 0, clears both range indicators.
            statusBar.setUnderrangeStatus(rangeStatus == 1);
            statusBar.setOverrangeStatus(rangeStatus == 2);
            statusBar.setVisibility(View.VISIBLE);
            // Rescaling on every reading lets changed limits take effect without reopening the
            // page.
            refreshViews();
            // The label shows the reading with two decimals; the offline handler clears it by
            // passing null.
            history.setInputValue(history.formatNumber(value, 2));
            // Keeps only the latest ten readings: adding an eleventh drops the oldest before the
            // graph gets a fresh array.
            valueHistory.add(value);
            if (valueHistory.size() > 10) {
                valueHistory.remove(0);
            }
            // Copied into a fresh array on every reading. After twelve readings r1 to r12, the
            // list holds r3 to r12, so the array has length 10 with r3 first.
            float[] values = new float[valueHistory.size()];
            for (i = 0; i < valueHistory.size(); i++) {
                values[i] = valueHistory.get(i);
            }
            history.setValue(values);

            history.invalidate();
            invalidate();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Commits the current field text only while the data reports busy; in every other state
        // onShow leaves the data as it is.
        applyInputs();
    }

    @Override
    protected int toMode(int spinnerPosition) {
        return spinnerPosition;
    }

    @Override
    public void refresh() {
        super.refresh();
        updateInputViews();
    }

    @Override
    protected int toSpinnerPosition(int mode) {
        // Maps mode 5 to position 4 and mode 6 to position 5, so modes 4 and 5 share position 4.
        switch (mode) {
            case 5:
                return 4;
            case 6:
                return 5;

            // Keine Änderung
            default:
                return mode;
        }
    }

    @Override
    protected FilteredSpinnerAdapter getDigitalOutputModeAdapter() {
        return createSpinnerAdapter(R.array.m0857_0551_digitaloutput_modes);
    }

    @Override
    protected String getDigitalOutputUnit() {
        return getResources().getString(R.string.unit_ampere);
    }

    @Override
    public M551Data getModuleData() {
        // The cast throws ClassCastException if the base view holds module data of another type.
        return (M551Data) super.getModuleData();
    }

    @Override
    protected int getRegisterItems() {
        return R.array.m550_registertabs;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Every page switch stops polling and hides the keyboard. Only the actual-value page
        // starts a new timer.
        if (arg0 == infoSpinner) {
            if (activeTimer != null) {
                activeTimer.cancel();
            }
            // Hides the keyboard from this view's window before the page changes, so it does not
            // stay open over a page without fields.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            switch (position) {
                case 0:
                    // Position 0 goes to the base class, positions 1 to 3 swap in a page, and any
                    // other position only stops the timer and hides the keyboard.
                    super.onItemSelected(arg0, arg1, position, arg3);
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
                    refreshViews();
                    setContentView(actualValueLayout);
                    if (activeTimer != null) {
                        activeTimer.cancel();
                    }
                    // Creating the timer sends its start request on this thread. activeTimer must
                    // be assigned before start(), because run exits at once while activeTimer does
                    // not point to the new thread.
                    activeTimer = new ActualValueTimer(this);
                    activeTimer.start();
                    break;
            }
        }
    }

    /**
     * Reads 7 words from address 44 about once a second while the module data is not closed. While
     * it is closed, the offline handler gets one message per closed stretch, and the flag resets
     * once reads resume.
     */
    private class ActualValueTimer extends Thread {
        private volatile boolean running = true;
        /**
         * Replies to the start request and to every read go through this handler, which is built
         * for the outer view.
         */
        private final ModuleMessageHandler listener = new ModuleMessageHandler(M551InputView.this);
        /**
         * Kept only to reach getModuleData; onItemSelected passes the outer view itself.
         */
        private ModuleBaseView view;
        /**
         * Written only by the polling thread inside run, after its initial value, so it needs no
         * volatile.
         */
        private boolean offlineNotified = false;

        public ActualValueTimer(ModuleBaseView view) {
            setName("ActualValueTimer");
            this.view = view;
            // Sent once from the constructor, on the thread that creates the timer, before polling
            // starts.
            WordValue startRequest = new WordValue(44, 0x0101);

            // Unlike run, this does not check getModuleData for null, so module data must exist
            // when a timer is created.
            this.view.getModuleData().sendRequests(new ValueList(startRequest), listener);
        }

        public void cancel() {
            // May be called from any thread; running is volatile, so the poller sees the change at
            // its next loop check.
            running = false;
        }

        @Override
        public void run() {

            // The loop also stops when another timer has replaced this one in activeTimer, even if
            // cancel was never called.
            while (running && activeTimer == this) {

                // With no data source the round is skipped, but the thread keeps waiting and
                // looping until it is cancelled or replaced.
                if (this.view.getModuleData() != null) {
                    if (!this.view.getModuleData().isClosed()) {
                        offlineNotified = false;
                        this.view.getModuleData().sendReadRequest(44, 7, listener);
                    } else {
                        if (!offlineNotified) {
                            offlineNotified = true;
                            // The message is queued for the view's thread, so the offline handler
                            // runs later on that thread, not on this poller.
                            offlineHandler.sendMessage(offlineHandler.obtainMessage());
                        }
                    }

                }
                synchronized (this) {
                    try {
                        // cancel() does not notify, so the thread ends only when this wait runs
                        // out, up to one second later. An interrupt is ignored and only shortens
                        // the wait.
                        wait(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }

        }
    }

}
