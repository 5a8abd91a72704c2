/*
 * Builds the Android view for an M819 analog output module, with four pager pages: an input page
 * whose three editable fields write into M819Data, the analog output and characteristic pages, and
 * an actual-value page with a bargraph history. Edits are committed on an editor action or when a
 * field loses focus, and refreshValues then redraws every unfocused field and the changed markers
 * from the module data. Choosing spinner position 4 starts an ActualValueTimer thread that sends a
 * read request about once a second, and onStatusMessage keeps the last ten decoded values for the
 * history. The timer sits in a static field, so a new one replaces the previous one across
 * instances; every info-spinner selection, the constructor and stopOnlineStatus stop it. When the
 * module data reports closed, a Handler clears the actual-value display once.
 */
package wago.jumpflex.module.analogoutput2;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import wago.common.util.ByteConverter;
import wago.common.util.DecimalInputFilter;
import wago.graphic.histogram.BargraphHistory;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M819Data;
import wago.jumpflex.protocol.frame.ValueList;

public final class M819View extends CharacteristicOutputView
{

    /**
     * Start field: committed through setMeasuredValue, and its shown value is read back with
     * getMeasuredValue.
     */
    private EditText startValueEdit = null;
    /**
     * End field: committed through setTargetTemperature, but refreshValues shows getTargetValue in
     * it.
     */
    private EditText endValueEdit = null;
    /**
     * Filter field: parsed as an integer and stored with setScale.
     */
    private EditText filterValueEdit = null;
    /**
     * Read-only field that shows getScaledRange; it is disabled in initViews, so it has no
     * listeners.
     */
    private EditText cycleTimeEdit = null;
    /**
     * The three icons become visible when the matching flag in the module data is not set (see
     * refreshValues).
     */
    private ImageView startChangedIcon = null;
    private ImageView endChangedIcon = null;
    private ImageView filterChangedIcon = null;
    protected View inputView = null;

    private View actualView = null;

    private StatusBar statusBar = null;
    private BargraphHistory history = null;
    /**
     * Sliding window of the last ten values decoded in onStatusMessage, oldest first.
     */
    private final ArrayList<Float> samples = new ArrayList<Float>();

    private M819View(final Context context, final AttributeSet attrs, final DeviceData moduleData)
    {
        super(context, attrs, moduleData);

        // activeTimer is static, so a polling thread started by an earlier instance is stopped
        // before this view builds its pages.
        if (activeTimer != null)
            activeTimer.stopPolling();

        this.initViews();

        // Page order here matches the spinner cases 1 to 4 in onItemSelected.
        pagerAdapter.addPage(this.inputView);
        pagerAdapter.addPage(this.analogOutputLayout);
        pagerAdapter.addPage(this.characteristicLayout);
        pagerAdapter.addPage(this.actualView);
    }

    public M819View(final Context context, final DeviceData moduleData)
    {
        this(context, null, moduleData);
    }

    private void initViews()
    {
        // The edit fields and icons must be found before refreshValues runs below, because it
        // dereferences all of them without null checks.
        this.inputView = inflateLayout(R.layout.m819_input);

        this.startValueEdit = (EditText) this.inputView.findViewById(R.id.m819_edtStartValue);
        this.endValueEdit = (EditText) this.inputView.findViewById(R.id.m819_edtEndValue);
        this.filterValueEdit = (EditText) this.inputView.findViewById(R.id.m819_edtFilterValue);
        this.cycleTimeEdit = (EditText) this.inputView.findViewById(R.id.m819_edtCycleTimeValue);

        this.cycleTimeEdit.setEnabled(false);
        this.cycleTimeEdit.setFocusable(false);

        this.startChangedIcon = (ImageView) this.inputView.findViewById(R.id.imgChangedStartValue);
        this.endChangedIcon = (ImageView) this.inputView.findViewById(R.id.imgChangedEndValue);
        this.filterChangedIcon = (ImageView) this.inputView.findViewById(R.id.imgChangedFilterValue);

        this.startChangedIcon.setVisibility(View.INVISIBLE);
        this.endChangedIcon.setVisibility(View.INVISIBLE);
        this.filterChangedIcon.setVisibility(View.INVISIBLE);

        // apply input filters
        this.startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
        this.endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
        // Start and end share one filter setting; the filter field gets a different one and is
        // parsed with Integer.valueOf, without the comma replacement the decimal fields get.
        this.filterValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });

        // show values (initial)
        this.refreshValues();

        // set listeners for input fields
        this.startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            // Runs for any editor action (Done, Next, Enter) and commits regardless of the action
            // code.
            public boolean onEditorAction(final TextView tv, final int a, final KeyEvent e)
            {
                commitStartValue();

                // do not swallow 'enter press'
                return false;
            }
        });

        this.endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(final TextView tv, final int a, final KeyEvent e)
            {
                commitEndValue();

                // do not swallow 'enter press'
                return false;
            }
        });

        this.filterValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(final TextView tv, final int a, final KeyEvent e)
            {
                commitFilterValue();

                // do not swallow 'enter press'
                return false;
            }
        });

        this.startValueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                // On losing focus the field is no longer the focused view, so the commit's
                // refreshValues rewrites it with the stored, formatted value.
                if (!hasFocus)
                {
                    commitStartValue();
                }
                else
                {
                    // Selecting all on focus lets a new number replace the old one instead of
                    // being appended to it.
                    startValueEdit.selectAll();
                }
            }
        });

        this.endValueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                if (!hasFocus)
                {
                    commitEndValue();
                }
                else
                {
                    endValueEdit.selectAll();
                }
            }
        });

        this.filterValueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                if (!hasFocus)
                {
                    commitFilterValue();
                }
                else
                {
                    filterValueEdit.selectAll();
                }
            }
        });

        // View 5
        this.actualView = this.inflateLayout(R.layout.module_actual_value);
        this.history = (BargraphHistory) this.actualView.findViewById(R.id.module_history);
        this.history.setInputUnit(this.getResources().getString(R.string.unit_millivolt));

        this.statusBar = (StatusBar) this.actualView.findViewById(R.id.linStatusBar);
        // Zero is passed as the panel setting, so the status bar starts with none of its panels in
        // use.
        this.statusBar.setUsedPanels(0);
    }

    /**
     * The Y range of the history runs from the measured (start) value up to the target (end)
     * value, so it follows the last committed input values.
     */
    private void updateScale()
    {
        // adjust history
        this.history.setMaxYScale(this.getModuleData().getTargetValue());
        this.history.setMinYScale(this.getModuleData().getMeasuredValue());
        this.history.setInputUnit(this.getResources().getString(R.string.unit_millivolt));
    }

    private void commitStartValue()
    {
        if (this.startValueEdit != null)
        {
            try
            {

                // Replacing commas with dots lets input such as "1,5" parse as 1.5; Float.valueOf
                // rejects commas.
                final String text = String.valueOf(this.startValueEdit.getText()).replace(',', '.');
                this.getModuleData().setMeasuredValue(Float.valueOf(text).floatValue());
            }
            catch (final NumberFormatException e)
            {
                // do nothing
            }
            finally
            {
                // Runs even when parsing fails, so an invalid entry is overwritten by the stored
                // value once the field is unfocused, and postRefresh is still scheduled.
                this.refreshValues();
                this.postRefresh();
            }
        }
    }

    private void commitEndValue()
    {
        if (this.endValueEdit != null)
        {
            try
            {
                final String text = String.valueOf(this.endValueEdit.getText()).replace(',', '.');

                // Unlike the start field, the parsed value is passed to setTargetTemperature
                // rather than a setter paired with getTargetValue.
                this.getModuleData().setTargetTemperature(Float.valueOf(text).floatValue());
            }
            catch (final NumberFormatException e)
            {
                // do nothing
            }
            finally
            {
                this.refreshValues();
                this.postRefresh();
            }
        }
    }

    private void commitFilterValue()
    {
        if (this.filterValueEdit != null)
        {
            try
            {
                // No comma replacement here; a decimal entry such as "2.5" throws, is ignored, and
                // the field reverts in refreshValues.
                this.getModuleData().setScale(
                        Integer.valueOf(String.valueOf(this.filterValueEdit.getText())).intValue());
            }
            catch (final NumberFormatException e)
            {
                // do nothing
            }
            finally
            {
                // Only refreshValues runs here; no postRefresh is scheduled, unlike the start and
                // end commits.
                this.refreshValues();
            }
        }
    }

    /**
     * Commits run only while isBusy() reports true, in the order start, end, filter; each one
     * refreshes all fields.
     */
    private void commitAll()
    {
        if (this.getModuleData().isBusy())
        {
            this.commitStartValue();
            this.commitEndValue();
            this.commitFilterValue();
        }
    }

    /**
     * A focused field is skipped so a value being typed is not overwritten, e.g. while an editor
     * action commits but focus stays.
     */
    private void refreshValues()
    {
        // show only if editframe is not focused
        if (this.findFocus() != this.startValueEdit)
            this.startValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getMeasuredValue()));

        // Both decimal fields use Locale.US "%.2f", so 1.5 is shown as "1.50" with a dot whatever
        // the device locale.
        if (this.findFocus() != this.endValueEdit)
            this.endValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getTargetValue()));

        if (this.findFocus() != this.filterValueEdit)
            this.filterValueEdit.setText(String.valueOf(this.getModuleData().getScale()));

        this.cycleTimeEdit.setText(String.valueOf(this.getModuleData().getScaledRange()));

        // display if value is changed / set
        this.startChangedIcon.setVisibility(ImageView.VISIBLE);
        // All three icons are first shown, then each is hidden when its flag is set, so a visible
        // icon means the flag is unset.
        this.endChangedIcon.setVisibility(ImageView.VISIBLE);
        this.filterChangedIcon.setVisibility(ImageView.VISIBLE);

        if (this.getModuleData().isRangeSet())
            this.startChangedIcon.setVisibility(ImageView.INVISIBLE);

        if (this.getModuleData().isTargetSet())
            this.endChangedIcon.setVisibility(ImageView.INVISIBLE);

        if (this.getModuleData().isScaleEnabled())
            this.filterChangedIcon.setVisibility(ImageView.INVISIBLE);

        // Forces a redraw after the text and visibility changes.
        this.invalidate();
    }

    @Override
    public M819Data getModuleData()
    {
        // The module data must be a M819Data, or this cast throws ClassCastException.
        return (M819Data) super.getModuleData();
    }

    @Override
    protected int getRegisterItems()
    {
        return R.array.m819_registertabs;
    }

    @Override
    public void stopOnlineStatus()
    {
        super.stopOnlineStatus();
        if (activeTimer != null)
            activeTimer.stopPolling();
    }

    /**
     * Expects at least two list items; shorter lists are ignored without updating the history.
     */
    @Override
    protected void onStatusMessage(final ValueList list)
    {
        if (list.getCount() >= 2)
        {
            // The first two item values are combined into one float by ByteConverter.toFloat.
            final float value = ByteConverter.toFloat(list.getItem(0).getValue(), list.getItem(1).getValue());
            // The scale is reapplied on each message, so edits to the start and end values reach
            // the history without reopening the page.
            this.updateScale();
            this.history.setInputValue(this.history.formatNumber(value, 2));
            this.samples.add(Float.valueOf(value));
            // The window is trimmed after adding, so it never holds more than ten samples; the
            // eleventh value drops the oldest one at index 0.
            if (this.samples.size() > 10)
                this.samples.remove(0);
            // The list is copied into a fresh primitive array because setValue takes float[].
            final float[] values = new float[this.samples.size()];
            for (int i = 0; i < this.samples.size(); i++)
                values[i] = this.samples.get(i).floatValue();
            this.history.setValue(values);
            this.history.invalidate();
            this.invalidate();
        }
    }

    @Override
    protected void onShow()
    {

        super.onShow();
        // Values typed before the view was shown are committed when it appears, but only while the
        // module data is busy.
        this.commitAll();
    }

    @Override
    public void refresh()
    {
        super.refresh();
        this.refreshValues();
    }

    /**
     * Every selection on the info spinner stops polling first, so only case 4 leaves a timer
     * running.
     */
    @Override
    public void onItemSelected(final AdapterView<?> spinner, final View view, final int position, final long id)
    {
        if (spinner == this.infoSpinner)
        {
            if (activeTimer != null)
                activeTimer.stopPolling();
            // hide the keyboard when a spinner was clicked
            final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Clears the soft keyboard, which an edit field on the input page may have opened.
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            switch (position)
            {
                // Position 0 has no page of its own here and is handled by the parent view.
                case 0:
                    super.onItemSelected(spinner, view, position, id);
                    break;

                case 1:
                    this.setContentView(this.inputView);
                    this.refreshValues();
                    break;

                case 2:
                    this.setContentView(this.analogOutputLayout);
                    break;

                case 3:
                    this.setContentView(this.characteristicLayout);
                    // super.refresh is called rather than this.refresh, so the input fields are
                    // not refreshed when this page is shown.
                    super.refresh();
                    break;
                case 4:
                    this.updateScale();
                    this.setContentView(this.actualView);
                    if (activeTimer != null)
                        activeTimer.stopPolling();
                    // The new timer becomes activeTimer before it starts; an older thread sees
                    // activeTimer != itself at its next loop check and ends.
                    activeTimer = new ActualValueTimer(this);
                    activeTimer.start();
                    break;
            }
        }
    }

    /**
     * Static and shared by all M819View instances; the timer thread also reads it to decide
     * whether it is still the current poller.
     */
    private static ActualValueTimer activeTimer;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the view; messages sent from the timer thread update the views on that thread.
     */
    private final Handler offlineHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Called once per closed period, guarded by offlineNotified in the timer.
            Log.v("JUMPFLEX", "offlinehandler called");

            statusBar.setVisibility(View.INVISIBLE);
            history.setInputValue(null);
            history.setOutputValue(null);
            invalidate();
        }
    };

    /**
     * Polls the module data about once a second until stopPolling is called or another timer
     * replaces it in activeTimer.
     */
    private class ActualValueTimer extends Thread
    {

        /**
         * Volatile so that stopPolling, called from another thread, is seen by the loop in run.
         */
        private volatile boolean running = true;
        private ModuleBaseView moduleHost;
        /**
         * Callback given with each read request, built for the enclosing M819View.
         */
        private final ModuleBaseView.ModuleMessageHandler readCallback = new ModuleBaseView.ModuleMessageHandler(M819View.this);
        /**
         * Ensures the offline message is sent only once while the module data stays closed; it is
         * cleared again when the data is open.
         */
        private boolean offlineNotified = false;

        public ActualValueTimer(final ModuleBaseView moduleHost)
        {
            this.setName("ActualValueTimer");
            this.moduleHost = moduleHost;
        }

        /**
         * Does not interrupt or wake the thread, so the loop ends only after the current wait of
         * up to one second returns.
         */
        public void stopPolling()
        {
            this.running = false;
        }

        @Override
        public void run()
        {
            while (this.running && activeTimer == this)
            {
                // The else branch belongs to the isClosed check; when the module data is null,
                // nothing is sent and no offline message is posted.
                if (this.moduleHost.getModuleData() != null)
                    if (!this.moduleHost.getModuleData().isClosed())
                    {
                        this.offlineNotified = false;
                        // A read request goes out on every pass while the data is open, so one
                        // request is sent about every second.
                        this.moduleHost.getModuleData().sendReadRequest(65535, 2, this.readCallback);
                    }
                    else if (!this.offlineNotified)
                    {
                        this.offlineNotified = true;
                        offlineHandler.sendMessage(offlineHandler.obtainMessage());
                    }

                // wait needs the monitor of this thread object; the timeout paces the loop, and an
                // interrupt only shortens one pause because the exception is swallowed and running
                // is checked again.
                synchronized (this)
                {
                    try
                    {
                        this.wait(1000);
                    }
                    catch (final InterruptedException e)
                    {
                        // nothing todo
                    }
                }
            }
        }

    }

}
