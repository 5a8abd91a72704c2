/*
 * Builds four pages for an M401Data module and switches between them from infoSpinner: an input
 * page with a mode spinner and start and end fields, two inherited layouts, and an actual-value
 * page. The input page uses a write-then-refresh pattern: listeners call setMode, setValueA or
 * setValueB and then postRefresh, and updateFields rebuilds the widgets from the model. Selecting
 * the actual-value page starts an ActualValueTimer thread that sends a read request about once a
 * second. onStatusMessage turns each ValueList into status-bar flags and a ten-value history. The
 * static activeTimer field keeps a single timer active across all instances.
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
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;
import wago.jumpflex.module.config.M401Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;

/**
 * Same page layout and polling scheme as M569InputView. The unit depends on isScaled(), and the
 * start and end fields are editable only in certain modes.
 */
public final class M401InputView extends AnalogDigitalOutputView {
    //Views for Registers Tab
    private static volatile ActualValueTimer activeTimer = null;

    /**
     * Its position is written as the mode through setMode, and updateFields selects getModeIndex()
     * back, so the entry order in m401_inputtypetabs must match the mode indexes.
     */
    private Spinner inputTypeSpinner = null;
    /**
     * Typed text is written through setValueA and setValueB, while updateFields displays getA()
     * and getB().
     */
    private EditText startValueEdit  = null;
    private EditText endValueEdit  = null;

    
    /**
     * Each icon is shown unless its model check is true: isFlagSet for the input type, isEnabledA
     * for start and isEnabledB for end.
     */
    private ImageView changedInputTypeImage = null;
    private ImageView changedStartValueImage = null;
    private ImageView changedEndValueImage  = null;
    private TextView startUnitText = null;
    private TextView endUnitText = null;

    /**
     * The input page, added first to pagerAdapter and shown for infoSpinner position 1.
     */
    protected View inputView = null;
    /**
     * The actual-value page with the bar graph and status bar. It is shown for position 4, which
     * also starts the polling timer.
     */
    private View actualValueView = null;
    private StatusBar statusBar = null;
    private BargraphHistory history  = null;

    /**
     * Holds at most ten readings, oldest first. Each status message copies it into a float array
     * for history.setValue.
     */
    private final ArrayList<Float> valueHistory = new ArrayList<>();

    /**
     * Bound to the constructing thread's looper, so the timer thread hands its offline UI changes
     * over to that thread.
     */
    private final Handler offlineHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Runs on the handler's thread. It hides the status bar, clears both displayed values
            // and redraws, so a closed module shows no stale reading.
            Log.v("JUMPFLEX", "offlinehandler called");
            statusBar.setVisibility(View.INVISIBLE);
            history.setInputValue(null);
            history.setOutputValue(null);

            invalidate();
        }
    };

    private M401InputView(final Context context, final AttributeSet attributeSet, final DeviceData device) {
        super(context, attributeSet, device);

        // activeTimer is static, so a timer left running by an earlier instance is stopped before
        // this view builds its own pages.
        if (M401InputView.activeTimer != null) {
            M401InputView.activeTimer.requestStop();
        }

        // Assigns inputView and actualValueView, which the prepare calls below use.
        initViews();

        // Page order is the input page, the two inherited layouts, and then the actual-value page.
        pagerAdapter.addPage(inputView);
        pagerAdapter.addPage(layoutView);
        pagerAdapter.addPage(digitalOutputLayout);
        pagerAdapter.addPage(actualValueView);

        // Called last, after this class has created its own views.
        super.onLoad();
    }

    public M401InputView(final Context context, final DeviceData device) {
        this(context, null, device);
    }

    private void initViews() {
        inputView = inflateLayout(R.layout.m401_input);

        inputTypeSpinner = (Spinner) inputView.findViewById(R.id.m401_spInputType);
        startValueEdit = (EditText) inputView.findViewById(R.id.m401_edtStartValue);
        endValueEdit = (EditText) inputView.findViewById(R.id.m401_edtEndValue);
        startUnitText = (TextView) inputView.findViewById(R.id.txtUnitStartValue);
        endUnitText = (TextView) inputView.findViewById(R.id.txtUnitEndValue);

        final FilteredSpinnerAdapter inputAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m401_inputtypetabs);

        inputAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);

        inputTypeSpinner.setAdapter(inputAdapter);

        changedInputTypeImage = (ImageView) inputView.findViewById(R.id.imgChangedInputType);
        changedStartValueImage = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
        changedEndValueImage = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
        
        changedInputTypeImage.setVisibility(View.INVISIBLE);
        changedStartValueImage.setVisibility(View.INVISIBLE);
        changedEndValueImage.setVisibility(View.INVISIBLE);
        
        // Both fields use the same filter setting.
        startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
        endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });

        // Fills the widgets and sets which fields are enabled before any listener is attached.
        updateFields();

        inputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The mode is written before postRefresh, so the next refresh sets field
                // editability and units for the new mode.
                getModuleData().setMode(inputTypeSpinner.getSelectedItemPosition());
                postRefresh();
            }

            public void onNothingSelected(final AdapterView<?> parent) {}
        });

        startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // A decimal comma becomes a point for Float.valueOf. Bad or empty text leaves
                    // the model unchanged, but the refresh still runs.
                    getModuleData().setValueA(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException ex) {
                    // The finally block still runs postRefresh before false is returned.
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                // Selecting all on focus lets typing replace the value. Losing focus commits the
                // text.
                if (hasFocus) {
                    startValueEdit.selectAll();
                } else {
                    try {
                        getModuleData().setValueA(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Same as the start field, but it writes value B.
                    getModuleData().setValueB(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException ex) {
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    endValueEdit.selectAll();
                } else {
                    try {
                        getModuleData().setValueB(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        actualValueView = inflateLayout(R.layout.module_actual_value);

        history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
        // refreshViews replaces this unit with volts or milliamperes before the actual-value page
        // is shown.
        history.setInputUnit(getResources().getString(R.string.unit_celsius));

        statusBar = (StatusBar)actualValueView.findViewById(R.id.linStatusBar);
        statusBar.setUsedPanels(13);
    }

    private void refreshViews() {
		// The Y scale follows the model's minimum and maximum on every call, so a range change
		// shows up with the next status message.
		history.setMaxYScale(getModuleData().getMaximum());
        history.setMinYScale(getModuleData().getMinimum());

        // Uses the same unit rule as updateFields and getDigitalOutputUnit: milliamperes when
        // isScaled() is true, volts otherwise.
        String inputUnit = getResources().getString(R.string.unit_volt);

        if (getModuleData().isScaled()) {
        	inputUnit = getResources().getString(R.string.unit_milliampere);
        }

		history.setInputUnit(inputUnit);
    }

    /**
     * Only while isBusy() holds: commits the mode, then the start and end text. A parse failure
     * skips the rest, and updateFields then reloads everything from the model.
     */
    private void commitInputs() {
        if (getModuleData().isBusy()) {
            if (inputTypeSpinner != null) {
                // The mode is written before the try, so it is kept even if the start or end text
                // fails to parse.
                getModuleData().setMode(inputTypeSpinner.getSelectedItemPosition());
            }

            try {
                if (startValueEdit != null) {
                    getModuleData().setValueA(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                }

                if (endValueEdit != null) {
                    getModuleData().setValueB(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                }
            } catch (NumberFormatException ex) {
                return;
            } finally {
                updateFields();
            }
        }
    }

    private void updateFields() {
        // Locale.US keeps a decimal point that the listeners can parse back.
        startValueEdit.setText( String.format(Locale.US, "%.2f", getModuleData().getA()) );
        endValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getB()) );

        // If the position differs from the current one, the spinner listener fires, writes the
        // same mode back and posts a refresh.
        inputTypeSpinner.setSelection(getModuleData().getModeIndex());
        
        String unit = getResources().getString(R.string.unit_volt);

        if (getModuleData().isScaled()) {
            unit = getResources().getString(R.string.unit_milliampere);
        }

        startUnitText.setText(unit);
        endUnitText.setText(unit);
        
        // Must run after the spinner selection so the enabled state follows the current mode
        // index.
        setInputFieldsEnabled();

        //Determine if anything has been changed
        changedInputTypeImage.setVisibility(View.VISIBLE);
        changedStartValueImage.setVisibility(View.VISIBLE);
        changedEndValueImage.setVisibility(View.VISIBLE);

        // Each icon was made visible just above and is hidden here when its model check returns
        // true.
        if(getModuleData().isFlagSet()) {
            changedInputTypeImage.setVisibility(View.INVISIBLE);
        }

        if(getModuleData().isEnabledA()) {
            changedStartValueImage.setVisibility(View.INVISIBLE);
        }

        if(getModuleData().isEnabledB()) {
            changedEndValueImage.setVisibility(View.INVISIBLE);
        }
    }  

    /**
     * Only mode indexes 6 and 13 make the start and end fields editable. For every other mode they
     * are disabled, unfocusable and given input type 0, so no keyboard opens for them.
     */
    private void setInputFieldsEnabled() {
        boolean enable = false;
        // The switch has no default branch, so these defaults apply to every mode index other than
        // 6 and 13.
        int inputType = InputType.TYPE_NULL;

        switch(getModuleData().getModeIndex()) {
	        case 6:
	        case 13:
	            enable = true;
                // The signed flag lets the keyboard offer a minus sign for negative start or end
                // values.
                inputType = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;
	        	break;
        }

        startValueEdit.setEnabled(enable);
        startValueEdit.setInputType(inputType);
        startValueEdit.setFocusable(enable);
        startValueEdit.setFocusableInTouchMode(enable);
        
        endValueEdit.setEnabled(enable);
        endValueEdit.setInputType(inputType);
        endValueEdit.setFocusable(enable);
        endValueEdit.setFocusableInTouchMode(enable);
    }

    @Override
    public void stopOnlineStatus() {
        super.stopOnlineStatus();
        // Also stops the static timer, so polling ends together with the online status.
        if (M401InputView.activeTimer != null) {
            M401InputView.activeTimer.requestStop();
        }
    }

    @Override
    protected void onStatusMessage(final ValueList values) {
        // Index 6 is read below, so a list with fewer than seven items is ignored and nothing on
        // screen changes.
        if (values.getCount() >= 7) {
            // The float is built from the words at indexes 2 and 3.
            final float actualValue = ByteConverter.toFloat(values.getItem(2).getValue(), values.getItem(3).getValue());
            // The high byte of word 6 is the range code (1 = underrange, 2 = overrange). Unlike
            // M569InputView, the digital status is bit 0 alone. Example: 0x0103 gives range 1,
            // so underrange is set, and the low bit is set, so the digital output is on.
            final int error = values.getItem(6).getValue();
            final int range = error / 256;

            statusBar.setDigitalOutStatus((error & 1) > 0);
            statusBar.setUnderrangeStatus(range == 1);
            statusBar.setOverrangeStatus(range == 2);
            statusBar.setVisibility(View.VISIBLE);

            // Updates the scale and unit before the new value is shown, so any mode change since
            // the last message is applied first.
            refreshViews();

            float value = actualValue;

            if (getModuleData().isScaled()) {
                // Dividing by 0.5 doubles the reading: 4.0 becomes 8.0. The history stores the
                // scaled value, not the raw one.
                value = actualValue / 0.5f;
            }

            // The displayed number is formatted with two decimals, while the history below keeps
            // the unrounded value.
            history.setInputValue(history.formatNumber(value, 2));

            // Keeps the last 10 readings and drops the oldest first.
            valueHistory.add(value);

            // Example: the eleventh reading makes the size 11, so the first reading is removed and
            // ten remain.
            if (valueHistory.size() > 10) {
                valueHistory.remove(0);
            }

            final float[] events = new float[valueHistory.size()];
            for (int i = 0; i < valueHistory.size(); i++) {
                events[i] = valueHistory.get(i);
            }

            history.setValue(events);
            history.invalidate();

            invalidate();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Writes pending widget input into the model each time the view is shown.
        commitInputs();
    }

    @Override
    public void refresh() {
        super.refresh();
        updateFields();
    }

    @Override
    protected String getDigitalOutputUnit() {
        // Uses the same unit rule as the input page: milliamperes when scaled, volts otherwise.
        return getModuleData().isScaled() ? getResources().getString(R.string.unit_milliampere) : getResources().getString(R.string.unit_volt);
    }

    @Override
    public M401Data getModuleData() {
        return (M401Data) super.getModuleData();
    }

    @Override
    protected int getRegisterItems() {
        return R.array.m401_registertabs;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Any page change stops the timer and hides the keyboard. Only position 4 starts a new
        // timer.
        if (parent == infoSpinner) {
            if (M401InputView.activeTimer != null) {
                M401InputView.activeTimer.requestStop();
            }

            final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides the soft keyboard for this view's window before switching pages.
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            switch (position) {
                case 0:
                    // Position 0 is left to the parent class.
                    super.onItemSelected(parent, view, position, id);
                    break;

                case 1:
                    setContentView(inputView);
                    break;

                case 2:
                    setContentView(layoutView);
                    break;

                case 3:
                    setContentView(digitalOutputLayout);
                    break;

                case 4:
                    refreshViews();
                    setContentView(actualValueView);
                    // The timer was already stopped above. Replacing activeTimer also ends the old
                    // thread's loop, since run checks activeTimer == this.
                    if (M401InputView.activeTimer != null) {
                        M401InputView.activeTimer.requestStop();
                    }

                    // The constructor sends its request here, before the thread starts.
                    M401InputView.activeTimer = new ActualValueTimer(this);
                    M401InputView.activeTimer.start();
                    break;
            }
        }
    }

    /**
     * Polls once a second while it is the active timer. A stop request is seen only after the
     * current wait.
     */
    private class ActualValueTimer extends Thread {
        /**
         * Declared volatile so that a requestStop call from the UI thread is seen by the timer
         * thread's loop.
         */
        private volatile boolean running = true;
        private final ModuleMessageHandler listener = new ModuleMessageHandler(
                M401InputView.this);
        /**
         * Makes the offline message go out once per closed period. It is reset as soon as the
         * module is open again.
         */
        private boolean offlineNotified = false;

        /**
         * The view whose module is polled. Its data is checked for null on every pass.
         */
        private ModuleBaseView moduleView;

        public ActualValueTimer(final ModuleBaseView view) {
            setName("ActualValueTimer");
            this.moduleView = view;

            final WordValue startRequest = new WordValue(44, 257);

            // Sent from the constructing thread before start() is called, using the same listener
            // as the periodic read requests.
            moduleView.getModuleData().sendRequests(new ValueList(startRequest), listener);
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // Ends when requestStop has been called or when another timer has become activeTimer.
            while (running && M401InputView.activeTimer == this) {
                if (moduleView.getModuleData() != null) {
                    if (!moduleView.getModuleData().isClosed()) {
                        offlineNotified = false;
                        moduleView.getModuleData().sendReadRequest(44, 7, listener);
                    } else if (!offlineNotified) {
                        offlineNotified = true;
                        // The UI changes are left to offlineHandler because this code runs on the
                        // timer thread.
                        offlineHandler.sendMessage(offlineHandler.obtainMessage());
                    }
                }

                // wait must hold this object's monitor, which the synchronized block provides.
                synchronized (this) {
                    try {
                        // An interrupt only shortens the wait.
                        wait(1000);
                    } catch (final InterruptedException ex) {

                    }
                }
            }
        }
    }
}
