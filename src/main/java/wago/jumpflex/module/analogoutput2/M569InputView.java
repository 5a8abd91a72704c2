/*
 * Shows a module's settings and live readings as pages: an input page with a channel spinner and
 * start, end and filter fields, the inherited content and root pages, and an actual-value page
 * with a status bar and bar graph. Edits are parsed and written into M569Data, and each commit is
 * followed by a refresh that reloads the widgets from that model. Choosing info-spinner position 4
 * starts a static polling thread. That thread sends one start request and then a read request
 * about once a second, and the replies reach onStatusMessage, which updates the status bar and
 * graph. When the data reports closed, the thread posts once per disconnect to offlineHandler,
 * which blanks the status bar and graph values.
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
import wago.jumpflex.module.config.M569Data;
import wago.jumpflex.module.analogoutput.DigitalOutputModuleView;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;

/**
 * Only one actual-value timer runs across all instances: it is static, each new timer replaces the
 * previous one, and a timer's loop ends once it is no longer the one stored here.
 */
public final class M569InputView extends DigitalOutputModuleView {
    //Views and helper objects for Registers Tab
    private static volatile ActualValueTimer activeTimer = null;

    /**
     * The selected position is stored directly as the mode, because toMode returns its index
     * unchanged; its entries come from m569_inputchanneltabs.
     */
    private Spinner inputChannelSpinner = null;
    /**
     * Start value in volts: committed through setValue and shown with two decimals.
     */
    private EditText startValueEdit = null;
    private EditText endValueEdit = null;
    /**
     * Holds an integer count that is committed through setCount.
     */
    private EditText filterEdit  = null;

    /**
     * One change marker per setting. updateInputViews shows a marker whenever the model's matching
     * has/is check returns false.
     */
    private ImageView changedInputChannelImage = null;
    private ImageView changedCalculationModeImage = null;
    private ImageView changedStartValueImage = null;
    private ImageView changedEndValueImage = null;
    private ImageView changedFilterImage = null;

    /**
     * Both unit labels are set to the volt string once in initViews and are not changed
     * afterwards.
     */
    private TextView startUnitText = null;
    private TextView endUnitText = null;

    /**
     * The four pager pages are inputView, contentView, rootView and actualValueView; only
     * inputView and actualValueView are created in this class.
     */
    protected View inputView = null;
    private View actualValueView = null;
    private StatusBar statusBar = null;
    /**
     * Gets its scale limits from refreshViews and its values from onStatusMessage; offlineHandler
     * clears its input and output values.
     */
    private BargraphHistory history  = null;

    /**
     * Holds at most 10 readings, oldest first, and is used only by onStatusMessage. It is never
     * cleared here, so the graph keeps older readings across timer restarts.
     */
    private final ArrayList<Float> valueHistory = new ArrayList<>();

    /**
     * This handler binds to the looper of the thread that constructs the view. The timer thread
     * posts to it so the status bar and history are changed on that thread, not on the timer
     * thread.
     */
    private final Handler offlineHandler = new Handler() {
        @Override
            public void handleMessage(final Message msg) {
                // The message carries no data; receiving any message means the timer found the
                // module data closed.
                Log.v("JUMPFLEX", "offlinehandler called");
                statusBar.setVisibility(View.INVISIBLE);
                history.setInputValue(null);
                history.setOutputValue(null);

                // Redraws this view after the status bar is hidden and the graph values are
                // cleared.
                invalidate();
            }
        };

    /**
     * The public constructor passes a null attribute set; the superclass constructor runs first
     * and sets up pagerAdapter, contentView and rootView.
     */
    private M569InputView(final Context context, final AttributeSet attributeSet, final DeviceData device) {
        super(context, attributeSet, device);

        // Stops a timer left over from an earlier instance before this view builds its own
        // widgets.
        if (M569InputView.activeTimer != null) {
            // This only clears the old timer's flag. Its thread ends after its current wait of up
            // to a second, and it also ends once a new timer replaces it in activeTimer.
            M569InputView.activeTimer.requestStop();
        }

        // This assigns inputView and actualValueView, so it must run before the prepare calls
        // below. contentView and rootView are already set by the superclass constructor.
        initViews();

        // The pages are added in the same order that info-spinner positions 1 to 4 choose them in
        // onItemSelected.
        pagerAdapter.addPage(inputView);
        pagerAdapter.addPage(contentView);
        pagerAdapter.addPage(rootView);
        pagerAdapter.addPage(actualValueView);
    }

    /**
     * Entry point used when no XML attributes are available.
     */
    public M569InputView(final Context context, final DeviceData device) {
        this(context, null, device);
    }

    /**
     * Inflates the input and actual-value pages, fills the fields from the module data and wires
     * the listeners that write edits back. Every findViewById must succeed before updateInputViews
     * runs, because that method dereferences the fields and marker images.
     */
    private void initViews() {
        // The input page uses the m550 layout and its ids, even though the spinner entries come
        // from an m569 array.
        inputView = inflateLayout(R.layout.m550_input);

        inputChannelSpinner = (Spinner) inputView.findViewById(R.id.m550_spInputChannel);
        startValueEdit = (EditText) inputView.findViewById(R.id.m550_edtStartValue);
        endValueEdit = (EditText) inputView.findViewById(R.id.m550_edtEndValue);
        filterEdit  = (EditText) inputView.findViewById(R.id.m550_edtFilter);
        startUnitText = (TextView) inputView.findViewById(R.id.txtUnitStartValue);
        endUnitText = (TextView) inputView.findViewById(R.id.txtUnitEndValue);

        startUnitText.setText(R.string.unit_volt);
        endUnitText.setText(R.string.unit_volt);

        // The adapter supplies the channel names; the drop-down row resource is set separately on
        // the next line.
        final FilteredSpinnerAdapter inputAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m569_inputchanneltabs);

        inputAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);

        inputChannelSpinner.setAdapter(inputAdapter);

        changedInputChannelImage = (ImageView) inputView.findViewById(R.id.imgChangedInputChannel);
        changedCalculationModeImage = (ImageView) inputView.findViewById(R.id.imgChangedCalculationMode);
        changedStartValueImage = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
        changedEndValueImage = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
        changedFilterImage = (ImageView) inputView.findViewById(R.id.imgChangedFilter);

        // All markers start hidden; the updateInputViews call below sets their real state straight
        // away.
        changedInputChannelImage.setVisibility(View.INVISIBLE);
        changedCalculationModeImage.setVisibility(View.INVISIBLE);
        changedStartValueImage.setVisibility(View.INVISIBLE);
        changedEndValueImage.setVisibility(View.INVISIBLE);
        changedFilterImage.setVisibility(View.INVISIBLE);

        // The two voltage fields share one filter setting. The filter field gets its own, and its
        // text is parsed as an integer.
        startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
        // The end field uses the same filter settings as the start field.
        endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
        // The filter field's limits differ from the voltage fields', and its text is parsed as an
        // integer.
        filterEdit.setFilters(new InputFilter[]  { new DecimalInputFilter(2, 0) });

        // The fields are filled from the module data before the editor and focus listeners are
        // attached.
        updateInputViews();

        inputChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Reads the spinner's current position rather than the position argument; the two
                // are the same inside this callback.
                getModuleData().setMode(inputChannelSpinner.getSelectedItemPosition());
                // Each listener ends with postRefresh, so the widgets and change markers are
                // reloaded from the model after each commit attempt.
                postRefresh();
            }

            public void onNothingSelected(final AdapterView<?> parent) {}
        });

        startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // A decimal comma becomes a point because Float.valueOf only accepts a point.
                    // On unparsable or empty text the model is left unchanged. The finally block
                    // still refreshes, so the field shows the model value again. Returning false
                    // lets the default editor action go on.
                    getModuleData().setValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                } catch (NumberFormatException ex) {
                    // The finally block still runs before this return, so the field is refreshed
                    // even when the text cannot be parsed.
                    return false;
                } finally {
                    postRefresh();
                }

                // Example: the text "1,25" becomes "1.25", so 1.25f is passed to setValue and the
                // refresh shows "1.25".
                return false;
            }
        });

        startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                // Selecting everything on focus means typing replaces the old value. Losing focus
                // commits the text the same way the editor action does.
                if (hasFocus) {
                    startValueEdit.selectAll();
                } else {
                    try {
                        // Same conversion as the editor action, so either confirming the edit or
                        // moving focus away commits the start value.
                        getModuleData().setValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        // Returning from catch still runs finally, so invalid text is replaced by
                        // the model value.
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // Mirrors the start field's handling but writes through setEndValue.
        endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Example: "-3,5" becomes "-3.5", and -3.5f is stored as the end value.
                    getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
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
                        // A focus loss commits the end value exactly as the editor action does.
                        getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                    } catch (NumberFormatException ex) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });


        // Commits the filter count when the editor action fires; the same conversion also runs on
        // focus loss below.
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Only plain integers parse here; no comma is replaced. Empty text throws and
                    // is ignored.
                    getModuleData().setCount(Integer.valueOf(String.valueOf(filterEdit.getText())));
                } catch (NumberFormatException ex) {
                    // A value such as "1.5" or empty text lands here; the finally block restores
                    // the model count.
                    return false;
                } finally {
                    postRefresh();
                }

                return false;
            }
        });

        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    filterEdit.selectAll();
                } else {
                    try {
                        // Example: "12" parses to 12, which is passed to setCount. A decimal comma
                        // would throw here because commas are not replaced.
                        getModuleData().setCount(Integer.valueOf(String.valueOf(filterEdit.getText())));
                    } catch (NumberFormatException ex) {
                        return;
                    } finally {
                        postRefresh();
                    }
                }
            }
        });

        // The actual-value page is built last. history and statusBar are only set after this, and
        // offlineHandler and onStatusMessage both use them.
        actualValueView = inflateLayout(R.layout.module_actual_value);

        history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
        // Labels the graph's input axis with the volt unit; refreshViews sets the unit again each
        // time it runs.
        history.setInputUnit(getResources().getString(R.string.unit_volt));
        statusBar = (StatusBar)actualValueView.findViewById(R.id.linStatusBar);
        statusBar.setUsedPanels(13);
    }

    /**
     * Copies the model's maximum and minimum into the graph scale. It runs before page 4 is shown
     * and before each reading is displayed, so later changes to the limits take effect.
     */
    private void refreshViews() {
		history.setMaxYScale(getModuleData().getMaximum());
        history.setMinYScale(getModuleData().getMinimum());

        // The unit is always volts; it is looked up again on every call.
        String unit = getResources().getString(R.string.unit_volt);

		history.setInputUnit(unit);
    }

    /**
     * Pushes whatever is currently in the widgets into the module data, but only while isBusy()
     * holds. The mode is set first. A parse failure stops the remaining fields from being
     * committed. The finally block still reloads every widget from the model, which drops the
     * unparsed text.
     */
    private void applyInputs() {
        // The commit happens only while isBusy() is true; otherwise the widgets are neither
        // written back nor reloaded.
        if (getModuleData().isBusy()) {
            if (inputChannelSpinner != null) {
                // The mode is set outside the try block, so it is stored even if a text field
                // fails to parse.
                getModuleData().setMode(inputChannelSpinner.getSelectedItemPosition());
            }

            try {

                if (startValueEdit != null) {
                    // Fields commit in the order start, end, filter. Example: if the start text is
                    // "abc", the end value and count are not written in this call.
                    getModuleData().setValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')));
                }

                if (endValueEdit != null) {
                    getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')));
                }

                if(filterEdit != null) {
                    getModuleData().setCount(Integer.valueOf(String.valueOf(filterEdit.getText())));
                }
            } catch (NumberFormatException ex) {
                return;
            } finally {
                // Runs on success and on a parse failure alike, so the widgets always end up
                // matching the model.
                updateInputViews();
            }
        }
    }

    /**
     * Writes the model into the widgets and sets the change markers. setText here does not trigger
     * the commit listeners, which only fire on an editor action or a focus change.
     */
    private void updateInputViews() {
        // Locale.US gives a decimal point, which the listeners can parse back.
        startValueEdit.setText( String.format(Locale.US, "%.2f", getModuleData().getValue()) );
        endValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getEndValue()) );
        // The count is shown as a plain integer, so the filter listeners can parse it back with
        // Integer.valueOf.
        filterEdit.setText(String.valueOf(getModuleData().getCount()) );

        // Re-enables both voltage fields and restores their numeric input type on every refresh.
        updateInputEnabled();

        // The mode is used directly as the spinner position.
        inputChannelSpinner.setSelection(getModuleData().getMode());

        //Determine if anything has been changed
        changedInputChannelImage.setVisibility(View.VISIBLE);
        // Every change marker starts visible. Each stays visible unless its has/is check below
        // reports true.
        changedCalculationModeImage.setVisibility(View.VISIBLE);
        changedStartValueImage.setVisibility(View.VISIBLE);
        changedEndValueImage.setVisibility(View.VISIBLE);
        changedFilterImage.setVisibility(View.VISIBLE);

        // The channel marker disappears only when hasMode() is true.
        if(getModuleData().hasMode()) {
            changedInputChannelImage.setVisibility(View.INVISIBLE);
        }

        // The calculation-mode marker is tied to isEnabled() and has no widget of its own on this
        // page.
        if(getModuleData().isEnabled()) {
            changedCalculationModeImage.setVisibility(View.INVISIBLE);
        }

        if(getModuleData().hasValue()) {
            changedStartValueImage.setVisibility(View.INVISIBLE);
        }

        // Each remaining marker follows the has-check for its own field.
        if(getModuleData().hasEndValue()) {
            changedEndValueImage.setVisibility(View.INVISIBLE);
        }

        if(getModuleData().hasCount()) {
            changedFilterImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Has no condition: both voltage fields are always made editable and focusable, whatever the
     * model holds.
     */
    private void updateInputEnabled() {
        startValueEdit.setEnabled(true);
        // A signed decimal keyboard allows values such as -3.5, which the listeners can parse
        // after replacing a comma.
        startValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        startValueEdit.setFocusable(true);
        startValueEdit.setFocusableInTouchMode(true);

        endValueEdit.setEnabled(true);
        endValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        endValueEdit.setFocusable(true);
        endValueEdit.setFocusableInTouchMode(true);
    }

    @Override
    public void stopOnlineStatus() {
        super.stopOnlineStatus();
        if (M569InputView.activeTimer != null) {
            M569InputView.activeTimer.requestStop();
        }
    }

    @Override
    protected void onStatusMessage(final ValueList values) {
        // Frames with fewer than 7 words are ignored entirely, because words 2 to 6 are read.
        if (values.getCount() >= 7) {
            // Words 2 and 3 are combined by ByteConverter.toFloat into the reading that is shown
            // and graphed.
            final float actualValue = ByteConverter.toFloat(values.getItem(2).getValue(), values.getItem(3).getValue());
            // the second value pair is converted but not used
            ByteConverter.toFloat(values.getItem(4).getValue(), values.getItem(5).getValue());
            // Word 6 carries two codes: the high byte is the range code (1 = underrange, 2 =
            // overrange) and the low byte is the digital status (only 1 means on). Example: 0x0201
            // gives range 2, so overrange is set and the digital output is on.
            final int rangeCode = (values.getItem(6).getValue() & 0xFF00) >> 8;
            final int digitalCode = values.getItem(6).getValue() & 0xFF;

            // The status bar shows digital output, underrange and overrange from the two codes;
            // any range code other than 1 or 2 clears both range flags.
            statusBar.setDigitalOutStatus(digitalCode == 1);
            statusBar.setUnderrangeStatus(rangeCode == 1);
            statusBar.setOverrangeStatus(rangeCode == 2);
            // Once a frame is valid the bar becomes visible; offlineHandler hides it again when
            // the module goes offline.
            statusBar.setVisibility(View.VISIBLE);

            // Runs before the value is shown so the scale limits and unit match the current module
            // data.
            refreshViews();

            // The numeric field shows the reading formatted to two decimals, while the float
            // itself goes into the history.
            history.setInputValue(history.formatNumber(actualValue, 2));

            // Keeps the last 10 readings. The oldest is dropped first, and the list is copied into
            // a float array for the history view.
            valueHistory.add(actualValue);

            // Example: the 11th reading makes the size 11, so index 0 is removed and 10 readings
            // remain.
            if (valueHistory.size() > 10) {
                valueHistory.remove(0);
            }

            // setValue takes a float array, so the boxed list is copied element by element.
            final float[] events = new float[valueHistory.size()];

            for (int i = 0; i < valueHistory.size(); i++) {
                events[i] = valueHistory.get(i);
            }

            history.setValue(events);
            // Both the graph and this view are invalidated so the new reading and status flags are
            // drawn.
            history.invalidate();

            invalidate();
        }
    }

    @Override
    protected void onShow() {
        // The superclass handles showing first; the pending widget input is applied after it.
        super.onShow();

        // Writes pending widget input into the module data whenever the view is shown.
        applyInputs();
    }

    @Override
    protected int toMode(final int index) {
        // The spinner position is used as the mode unchanged.
        return index;
    }

    @Override
    public void refresh() {
        // After the superclass refresh, the input page is reloaded from the model.
        super.refresh();
        updateInputViews();
    }

    @Override
    protected int toSpinnerPosition(int mode) {
        // modes 5 and 6 sit one position earlier in the spinner
        switch (mode) {
            case 5:
            	mode = 4;
            	break;
            case 6:
            	mode = 5;
            	break;
        }

        return mode;
    }

    @Override
    protected FilteredSpinnerAdapter getDigitalOutputModeAdapter() {
    	// The digital-output mode entries come from an m2857 array through the inherited
    	// createSpinnerAdapter.
    	return createSpinnerAdapter(R.array.m2857_digitaloutput_1_outputbehaviortabs);
	}

    @Override
    protected String getDigitalOutputUnit() {
        // The digital output shares the volt unit with the inputs.
        return getResources().getString(R.string.unit_volt);
    }

    @Override
    public M569Data getModuleData() {
        // Casts the inherited data; every M569Data accessor used above goes through this cast.
        return (M569Data) super.getModuleData();
    }

    @Override
    protected int getRegisterItems() {
        return R.array.m550_registertabs;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Any page change on the info spinner stops the running timer and hides the soft keyboard.
        // Only position 4 starts a new timer, so the other pages stop polling.
        if (parent == infoSpinner){

            if (M569InputView.activeTimer != null) {
                M569InputView.activeTimer.requestStop();
            }

            final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Uses this view's window token, so the keyboard opened for any of the input fields is
            // hidden.
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            switch (position) {
                case 0:
                    // Position 0 is left to the superclass; positions 1 to 3 just switch the
                    // content view.
                    super.onItemSelected(parent, view, position, id);
                    break;
                case 1:
                    setContentView(inputView);
                    break;
                case 2:
                    setContentView(contentView);
                    break;
                case 3:
                    setContentView(rootView);
                    break;
                case 4:
                    // Updates the scale before the page becomes visible, so the graph does not use
                    // stale limits.
                    refreshViews();
                    setContentView(actualValueView);
                    // The timer was already stopped above; here it is stopped again, and replacing
                    // activeTimer also ends the old loop.
                    if (M569InputView.activeTimer != null) {
                        M569InputView.activeTimer.requestStop();
                    }

                    // The constructor sends its request on this thread, before the polling thread
                    // starts.
                    M569InputView.activeTimer = new ActualValueTimer(this);
                    // Starts the polling loop in run; the start request has already been sent by
                    // the constructor.
                    M569InputView.activeTimer.start();
                    break;
            }
        }
    }

    /**
     * Polls the module about once a second while it is the active timer. A stop request takes
     * effect only after the current wait, so the thread can outlive the request by up to a second.
     */
    private class ActualValueTimer extends Thread {
        /**
         * Volatile so that a requestStop call from the UI thread is seen by the polling thread.
         */
        private volatile boolean running = true;
        /**
         * Replies to both the start request and the periodic read requests go to this one handler.
         */
        private final ModuleMessageHandler listener = new ModuleMessageHandler(
                M569InputView.this);
        /**
         * Used only by the polling thread once it runs, so it does not need to be volatile.
         */
        private boolean offlineNotified = false;

        /**
         * The view whose module data is polled; in this class it is always the enclosing view.
         */
        private ModuleBaseView moduleView;

        public ActualValueTimer(final ModuleBaseView view) {
            setName("ActualValueTimer");
            this.moduleView = view;

            // Built with the same first argument, 44, as the read request sent in run.
            final WordValue startRequest = new WordValue(44, 257);

            // Sent once per timer, before the first read request.
            moduleView.getModuleData().sendRequests(new ValueList(startRequest), listener);
        }

        public void requestStop() {
            // Only clears the flag; the thread notices it at the next check of the loop condition.
            running = false;
        }

        @Override
        public void run() {
            // The loop ends as soon as the timer is stopped or no longer the one stored in
            // activeTimer, whichever comes first.
            while (running && M569InputView.activeTimer == this) {
                // With no module data, the thread only waits and checks again.
                if (moduleView.getModuleData() != null) {
                    if (!moduleView.getModuleData().isClosed()) {
                        // Clearing the flag lets the offline message be posted again after the
                        // next disconnect.
                        offlineNotified = false;
                        // A read is issued on each pass while the data is open; its reply goes to
                        // listener.
                        moduleView.getModuleData().sendReadRequest(44, 7, listener);
                    } else if (!offlineNotified) {
                        offlineNotified = true;
                        // Posts an empty message so the UI changes run on the handler's thread.
                        // The flag keeps it to one post per closed period.
                        offlineHandler.sendMessage(offlineHandler.obtainMessage());
                    }
                }

                // wait requires holding this object's monitor; without the synchronized block it
                // would throw IllegalMonitorStateException.
                synchronized (this) {
                    try {
                        // An interrupt just ends the wait early; the loop condition is checked
                        // again.
                        wait(1000);
                    } catch (final InterruptedException ex) {

                    }
                }
            }
        }
    }
}
