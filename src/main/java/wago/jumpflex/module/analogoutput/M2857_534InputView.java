/*
 * Builds a multi-page configuration and live-value view for a sensor-input module with relay
 * output. On the input page the sensor type, cold junction compensation and filter count are
 * edited; updateInputViews fills the widgets from the module data, and the listeners write edits
 * back and post a refresh. Choosing tab 4 starts an ActualValueTimer thread that sends a read
 * request about once a second. onStatusMessage turns frames of eight or more items into status
 * flags and a ten-sample bar graph. The static currentTimer field keeps at most one poll thread
 * running, and offlineHandler resets the live page on the view's thread when the module data
 * reports closed.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import wago.common.util.ByteConverter;
import wago.common.util.DecimalInputFilter;
import wago.common.widget.FilteredSpinnerAdapter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.data.M2857_534Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * Configuration and actual value view for the 2857-534 module.
 */
public final class M2857_534InputView extends RelayOutputView {

    // View for sensor input value configuration
    private View inputView = null;
    // View for actual value display
    private View actualValueView = null;

    /**
     * Change markers, one per setting. updateInputViews shows each one unless the module data
     * reports that value as set.
     */
    private ImageView sensorTypeChangedIcon, filterChangedIcon, coldJunctionChangedIcon;
    private CheckBox coldJunctionCheckBox = null;
    private EditText filterValueEdit = null;
    private Spinner sensorTypeSpinner = null;
    private TextView coldJunctionState = null;
    private StatusBar statusBar = null;
    /**
     * Static, so at most one polling thread serves every instance; each new view, tab switch and
     * stopOnlineStatus stops whichever timer is stored here.
     */
    private static volatile ActualValueTimer currentTimer = null;
    /**
     * Bar graph on the actual value page. refreshViews sets its scale and unit from the selected
     * sensor type.
     */
    private BargraphHistory history = null;
    /**
     * Newest readings, oldest first. Only onStatusMessage changes this list, and it never holds
     * more than 10 entries.
     */
    private final ArrayList<Float> values = new ArrayList<Float>();

    /**
     * Created on the thread that builds the view, so the polling thread can reset widgets through
     * it without touching them directly.
     */
    private final Handler offlineHandler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            Log.v("JUMPFLEX", "offlinehandler called");
            // The status bar and values are cleared here rather than in the poll loop, because
            // this handler runs on the thread that created the view.
            statusBar.setVisibility(View.INVISIBLE);
            history.setInputValue(null);
            history.setOutputValue(null);
            invalidate();
        }
    };

    /**
     * Pages are added in the order inputView, rootView, relayRootView, actualValueView, which
     * matches infoSpinner positions 1 to 4 in onItemSelected. rootView and relayRootView are
     * inherited.
     */
    private M2857_534InputView(final Context context, final AttributeSet attrs, final DeviceData moduleData) {
        super(context, attrs, moduleData);
        // Stops a timer left running by an earlier instance before this view builds its own views.
        if (currentTimer != null) {
            currentTimer.stopRunning();
        }
        // Must come before addPage, because inputView and actualValueView are still null until
        // initViews inflates them.
        initViews();
        pagerAdapter.addPage(inputView);
        pagerAdapter.addPage(rootView);
        pagerAdapter.addPage(relayRootView);
        pagerAdapter.addPage(actualValueView);
    }

    public M2857_534InputView(final Context context, final DeviceData moduleData) {
        this(context, null, moduleData);
    }

    /**
     * Inflates the input and actual value views and wires up their listeners.
     */
    private void initViews() {

        // Order matters here: history must be looked up before refreshViews, which dereferences
        // it, and every widget must exist before updateInputViews fills them.
        inputView = inflateLayout(R.layout.module_2857_534_input);

        coldJunctionCheckBox = (CheckBox) inputView.findViewById(R.id.m2857_0534_chbColdJunctionCompensation);
        filterValueEdit = (EditText) inputView.findViewById(R.id.m811_edtFilterValue);
        coldJunctionState = (TextView) inputView.findViewById(R.id.txtColdJunctionState);

        // The adapter's positions are the selection numbers kept in the module data, so position 6
        // shows ohm and 7 shows percent in refreshViews.
        FilteredSpinnerAdapter adap = new FilteredSpinnerAdapter(getContext(), R.array.m2857_534_sensortypes);
        adap.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
        sensorTypeSpinner = (Spinner) inputView.findViewById(R.id.m2857_0534_spSensorType);
        sensorTypeSpinner.setAdapter(adap);
        sensorTypeChangedIcon = (ImageView) inputView.findViewById(R.id.imgChangedSensorType);
        coldJunctionChangedIcon = (ImageView) inputView.findViewById(R.id.imgChangedColdJunctionCompensation);
        filterChangedIcon = (ImageView) inputView.findViewById(R.id.imgChangedFilterValue);
        sensorTypeChangedIcon.setVisibility(View.INVISIBLE);
        coldJunctionChangedIcon.setVisibility(View.INVISIBLE);
        filterChangedIcon.setVisibility(View.INVISIBLE);

        actualValueView = inflateLayout(R.layout.module_actual_value);
        history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
        refreshViews();

        filterValueEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2,0)});

        // init boxes with valid values
        updateInputViews();

        // Listeners are attached only after updateInputViews has filled the widgets, so those
        // first values are not written back to the module data.
        sensorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Stores the new sensor type before refreshViews, which reads it to pick the scale
                // limits and unit.
                getModuleData().setSelection(sensorTypeSpinner.getSelectedItemPosition());
                onLoad();
                refreshViews();
                postRefresh();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // setChecked in a later updateInputViews call also fires this listener when the state
        // changes, which writes the same value back and posts another refresh.
        coldJunctionCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    final CompoundButton buttonView,
                    final boolean isChecked) {
                try {
                    getModuleData().setColdJunction(coldJunctionCheckBox.isChecked());
                } catch (NumberFormatException e) {
                } finally {
                    postRefresh();
                }
            }
        });

        filterValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView actionTextView,
                                          final int actionId, final KeyEvent keyEvent) {
                try {
                    // Empty or non-numeric text leaves the count unchanged, but the finally block
                    // still posts a refresh.
                    getModuleData().setCount(Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
                } catch (NumberFormatException e) {
                } finally {
                    postRefresh();
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });

        filterValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View aEditView, final boolean gotFocus) {
                // Gaining focus selects the text so typing replaces it. Losing focus commits the
                // value the same way the editor action does.
                if (gotFocus) {
                    filterValueEdit.selectAll();
                } else {
                    try {
                        getModuleData().setCount(Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
                    } catch (NumberFormatException e) {
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        updateKeyboardState(true);

        // onStatusMessage and offlineHandler both dereference statusBar, so it has to be set
        // before tab 4 can start a timer.
        statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
        // Bits 0 to 5 give mask 63, so six status panels are enabled.
        statusBar.setUsedPanels((1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5));
    }

    /**
     * Reads the scale limits and unit from the current selection, so it must run after any
     * selection change. For example, selection 6 gives the limits for that type and the ohm unit.
     */
    private void refreshViews() {
        history.setZoomable(false);

        history.setMaxYScale(getModuleData().getMaxLimit());
        history.setMinYScale(getModuleData().getMinLimit());

        String unit = getResources().getString(R.string.unit_celsius);
        // Selection 6 shows ohm, 7 shows percent, and every other sensor type shows Celsius.
        // getDigitalOutputUnit repeats this mapping, so both must change together.
        switch (getModuleData().getSelection()) {
            case 6 : unit = getResources().getString(R.string.unit_ohm); break;
            case 7 : unit = getResources().getString(R.string.unit_percent); break;
        }
        history.setInputUnit(unit);
    }

    /**
     * Called from onShow. The widget values are pushed into the module data only while the module
     * is busy, and a bad filter count is skipped without affecting the other two fields.
     */
    private void applyInputs() {
        // Only while busy: the widget state is copied into the module data, and then the widgets
        // are reloaded from that data. The null checks allow a call before the widgets exist.
        if (getModuleData().isBusy()) {
            if (sensorTypeSpinner != null) {
                getModuleData().setSelection(sensorTypeSpinner.getSelectedItemPosition());
            }
            if (coldJunctionCheckBox != null) {
                getModuleData().setColdJunction(coldJunctionCheckBox.isChecked());
            }
            try {
                if (filterValueEdit != null) {
                    getModuleData().setCount(Integer.valueOf(String.valueOf(filterValueEdit.getText())).intValue());
                }
            } catch (NumberFormatException e) {
            } finally {
                // Update edits etc.
                updateInputViews();
            }
        }
    }

    /**
     * Called while building the views, from applyInputs and from refresh. After the listeners are
     * attached, setSelection and setChecked here can fire them, which writes the same values back.
     */
    private void updateInputViews() {
        int sel = getModuleData().getSelection();
        sensorTypeSpinner.setSelection(sel);
        // The raw count is shown as a plain integer. This matches the whole-number parsing in the
        // filter listeners.
        filterValueEdit.setText(String.valueOf(getModuleData().getCountRaw()));
        coldJunctionCheckBox.setChecked(getModuleData().isColdJunction());
        // The on and off label follows isColdJunction, while the change marker below follows
        // hasColdJunction.
        if (getModuleData().isColdJunction()) {
            coldJunctionState.setText(R.string.on);
        } else {
            coldJunctionState.setText(R.string.off);
        }

        // Each changed icon starts out visible and is hidden only when its module data flag is
        // set.
        filterChangedIcon.setVisibility(View.VISIBLE);
        // The cold junction icon is hidden when hasColdJunction is true.
        coldJunctionChangedIcon.setVisibility((getModuleData().hasColdJunction()) ? View.INVISIBLE : View.VISIBLE);
        sensorTypeChangedIcon.setVisibility(View.VISIBLE);

        if (getModuleData().isCountFlag()) {
            filterChangedIcon.setVisibility(View.INVISIBLE);
        }

        if (getModuleData().isSelectionSet()) {
            sensorTypeChangedIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Also called when the view goes offline. Stopping the shared timer ends polling for whichever
     * instance started it.
     */
    @Override
    public void stopOnlineStatus() {
        // Also stops the shared polling thread, so no requests continue after going offline.
        super.stopOnlineStatus();

        if (currentTimer != null) {
            currentTimer.stopRunning();
        }
    }

    /**
     * Background poll thread. It sends read requests through a message handler bound to this view,
     * and it signals offline state through offlineHandler instead of touching widgets.
     */
    private class ActualValueTimer extends Thread {
        private volatile boolean running = true;
        private ModuleBaseView parentView;
        private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(M2857_534InputView.this);
        /**
         * Read and written only by the poll thread, so it is not volatile.
         */
        private boolean offlineNotified = false;

        /**
         * Runs on the caller's thread. Unlike run, it does not check getModuleData for null, so
         * the view must already have module data.
         */
        public ActualValueTimer(final ModuleBaseView aParentView) {
            super();
            setName("ActualValueTimer");
            parentView = aParentView;
            // Sent once when the timer is created, before any polling starts.
            WordValue wordValue = new WordValue(44, 257);
            parentView.getModuleData().sendRequests(new ValueList(wordValue), listener);
        }

        /**
         * This only clears the flag and does not notify, so the thread can take up to a second to
         * leave its wait.
         */
        public void stopRunning() {
            running = false;
        }

        // Polls the actual value once a second until stopped or replaced
        @Override
        public void run() {
            // Replacing currentTimer also ends this loop at its next pass, even if stopRunning was
            // never called on the old thread.
            while (running && currentTimer == this) {
                // A null module data skips the request for this pass, but the loop keeps waiting
                // and checking.
                if (parentView.getModuleData() != null) {
                    // While no response is ready, data is requested again every second, and
                    // offlineNotified is cleared so the next ready state is reported.
                    if (!parentView.getModuleData().isClosed()) {
                        offlineNotified = false;
                        // The count of 8 matches the minimum frame length that onStatusMessage
                        // accepts.
                        parentView.getModuleData().sendReadRequest(44, 8, listener);
                    } else if (!offlineNotified) {
                        // The flag makes the offline message go out once per ready state rather
                        // than on every one-second pass.
                        offlineNotified = true;
                        // The message goes to offlineHandler, so the widgets are reset on the
                        // view's thread.
                        offlineHandler.sendMessage(offlineHandler.obtainMessage());
                    }
                }
                synchronized (this) {
                    try {
                        // Sleeps on the timer's own monitor. An interrupt is swallowed, so the
                        // loop ends only through running or currentTimer.
                        wait(1000);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Decodes a status frame. Items 2 and 3 form the measured float, item 5 is the range status,
     * and items 6 and 7 are the digital and relay outputs. Item 4 is not used.
     */
    @Override
    protected void onStatusMessage(final ValueList valueList) {
        // Items 2, 3, 5, 6 and 7 are read below, so shorter frames are ignored entirely.
        if (valueList.getCount() >= 8) {
            float value = ByteConverter.toFloat(valueList.getItem(2).getValue(), valueList.getItem(3).getValue());
            int status = valueList.getItem(5).getValue();

            int dout = valueList.getItem(6).getValue();
            int relay = valueList.getItem(7).getValue();

            // Status codes 1 to 4 each set one flag; any other code, 0 included, clears all four.
            statusBar.setUnderrangeStatus(status == 1);
            statusBar.setOverrangeStatus(status == 2);
            statusBar.setWireBreakStatus(status == 3);
            statusBar.setShortCircuitStatus(status == 4);

            // Only bit 0 is used. For example, 3 and 1 both count as on, and 2 counts as off.
            statusBar.setDigitalOutStatus((dout & 1) > 0);
            statusBar.setRelayStatus((relay & 1) > 0);
            statusBar.setVisibility(View.VISIBLE);

            // The current reading is shown with two decimals. The output value is never set here,
            // so it stays as the offline handler last left it.
            history.setInputValue(history.formatNumber(value, 2));
            // history stuff
            values.add((Float) value);
            // Keeps the last 10 readings. After 12 messages the list holds readings 3 to 12.
            if (values.size() > 10) {
                values.remove(0);
            }
            // Copied into a primitive array because setValue takes float[].
            float[] data = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                data[i] = values.get(i).floatValue();
            }
            history.setValue(data);
            history.invalidate();
            invalidate();
        }
    }

    /**
     * Pending edits are applied each time the view is shown, after the superclass has handled
     * showing.
     */
    @Override
    protected void onShow() {
        super.onShow();
        applyInputs();
    }

    /**
     * updateInputViews runs after the superclass refresh, so the input page shows the latest
     * module data.
     */
    @Override
    public void refresh() {
        super.refresh();
        updateInputViews();
    }

    /**
     * The relay page uses the same sensor-dependent unit as the digital output page.
     */
    @Override
    protected String getRelayOutputUnit() {
        return getDigitalOutputUnit();
    }

    /**
     * Uses the same selection-to-unit mapping as refreshViews. For example, selection 7 gives
     * percent.
     */
    @Override
    protected String getDigitalOutputUnit() {
        String unit = getResources().getString(R.string.unit_celsius);
        switch (getModuleData().getSelection()) {
            case 6 : unit = getResources().getString(R.string.unit_ohm); break;
            case 7 : unit = getResources().getString(R.string.unit_percent); break;
        }
        return unit;
    }

    /**
     * The cast assumes this view is only constructed with M2857_534Data.
     */
    @Override
    public M2857_534Data getModuleData() {
        return (M2857_534Data) super.getModuleData();
    }

    @Override
    protected int getRegisterItems() {
        return R.array.m2857_534_registertabs;
    }

    /**
     * Selections from any spinner other than infoSpinner are ignored. Position 0 goes to the
     * superclass, and positions above 4 only stop the timer and hide the keyboard.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        // Any tab change stops polling and hides the soft keyboard. Only tab 4 starts a new timer.
        if (parent == infoSpinner) {
            if (currentTimer != null) {
                currentTimer.stopRunning();
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            switch (pos) {
            case 0: super.onItemSelected(parent, view, pos, id); break;
            case 1: this.setContentView(inputView); break;
            case 2: this.setContentView(rootView); break;
            case 3: this.setContentView(relayRootView); break;
            // Scale and unit are refreshed before showing, so they match the current sensor type.
            case 4: refreshViews(); this.setContentView(actualValueView);
            if (currentTimer != null) {
                currentTimer.stopRunning();
            }
            // Stored in the static field before start, because run exits as soon as currentTimer
            // no longer refers to that thread.
            currentTimer = new ActualValueTimer(this);
            currentTimer.start();
            break;
            }
        }
    }
}
