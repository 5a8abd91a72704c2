/*
 * Lets the user edit a module's input signal, calculation mode, start, end and filter values, and
 * shows its live reading on a bar graph. initViews builds the input and actual-value pages, fills
 * them from M552Data through updateFields, and then attaches listeners that write edits back and
 * call postRefresh. refresh reloads the fields, and onShow commits them while the data is busy.
 * Picking position 4 in the info spinner creates an ActualValueTimer, stored in the static timer
 * field shared by all instances, which sends one start word and then a 7-word read about every
 * second. Readings arrive in onStatusMessage, which updates the status bar and a ten-value
 * history, and offlineHandler resets the display when the data reports closed.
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
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;
import wago.jumpflex.module.config.M552Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * Input View
 * 
 * Layout file for input view: m552_input.xml
 * 
 */
public final class M552InputView extends AnalogDigitalOutputView {

  /**
   * Spinner positions are written to the data unchanged: spInputSignal's as the mode and
   * spCalculationMode's as the speed level. updateFields reselects them from getModeIndex and
   * getStepIndex.
   */
  private Spinner spInputSignal = null;
  private Spinner spCalculationMode = null;
  private EditText edtStartValue = null;
  private EditText edtEndValue = null;
  private EditText edtFilterValue = null;

  /**
   * One marker per setting; updateFields leaves a marker visible exactly while the matching
   * M552Data flag is false.
   */
  private ImageView imgChangedInputSignal = null;
  private ImageView imgChangedCalculationMode = null;
  private ImageView imgChangedStartValue = null;
  private ImageView imgChangedEndValue = null;
  private ImageView imgChangedFilter = null;

  /**
   * inputView is page 1 and actualValueView page 4 of the info spinner; both are null until
   * initViews runs.
   */
  protected View inputView = null;
  private View actualValueView = null;
  private StatusBar statusBar = null;

  private BargraphHistory bargraph = null;
  /**
   * Up to ten recent readings, oldest first, added and trimmed only in onStatusMessage.
   */
  private final ArrayList<Float> valueHistory = new ArrayList<Float>();

  /**
   * Shared by all instances, so only one poller keeps running: each constructor cancels it, and
   * each new ActualValueTimer replaces it.
   */
  private static volatile ActualValueTimer timer = null;

  private M552InputView(Context context, AttributeSet attrs, DeviceData moduleData) {
    super(context, attrs, moduleData);
    // cancel previous timer
    if (timer != null) {
      timer.cancel();
    }
    // This must run before the pages are added, because it creates inputView and actualValueView.
    // Until then both are null.
    initViews();

    // Pages go in the order in which info spinner positions 1 to 4 select them: input, layoutView,
    // digitalOutputLayout, then actual values.
    pagerAdapter.addPage(inputView);
    pagerAdapter.addPage(layoutView);
    pagerAdapter.addPage(digitalOutputLayout);
    pagerAdapter.addPage(actualValueView);
  }

  public M552InputView(final Context context, final DeviceData moduleData) {
    this(context, null, moduleData);
  }

  @Override
  public M552Data getModuleData() {
    // The cast throws ClassCastException if the base view holds module data of another type.
    return (M552Data) super.getModuleData();
  }

  @Override
  protected int getRegisterItems() {
    return R.array.m552_registertabs;
  }

  @Override
  protected String getDigitalOutputUnit() {
    return getResources().getString(R.string.unit_ampere);
  }

  private void initViews() {
    inputView = inflateLayout(R.layout.m552_input);
    spInputSignal = (Spinner) inputView.findViewById(R.id.m552_spInputSignal);
    spCalculationMode = (Spinner) inputView.findViewById(R.id.m552_spCalculationMode);
    edtStartValue = (EditText) inputView.findViewById(R.id.m552_edtStartValue);
    edtEndValue = (EditText) inputView.findViewById(R.id.m552_edtEndValue);
    edtFilterValue = (EditText) inputView.findViewById(R.id.m552_edtFilter);
    // Spinner entries come from string-array resources, so each position is an index into its
    // array.
    final FilteredSpinnerAdapter spInputSignalAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m552_inputsignaltabs);
    spInputSignalAdapter.setDropDownResource(wago.jumpflex.R.drawable.wago_blue_simple_spinner_dropdown_item);
    spInputSignal.setAdapter(spInputSignalAdapter);
    final FilteredSpinnerAdapter spCalculationModeAdapter = new FilteredSpinnerAdapter(getContext(), R.array.m552_input_calculationmodetabs);
    spCalculationModeAdapter.setDropDownResource(wago.jumpflex.R.drawable.wago_blue_simple_spinner_dropdown_item);
    spCalculationMode.setAdapter(spCalculationModeAdapter);

    imgChangedInputSignal = (ImageView) inputView.findViewById(R.id.imgChangedInputSignal);
    imgChangedCalculationMode = (ImageView) inputView.findViewById(R.id.imgChangedCalculationMode);
    imgChangedStartValue = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
    imgChangedEndValue = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
    imgChangedFilter = (ImageView) inputView.findViewById(R.id.imgChangedFilter);

    imgChangedInputSignal.setVisibility(View.INVISIBLE);
    imgChangedCalculationMode.setVisibility(View.INVISIBLE);
    imgChangedStartValue.setVisibility(View.INVISIBLE);
    imgChangedEndValue.setVisibility(View.INVISIBLE);
    imgChangedFilter.setVisibility(View.INVISIBLE);

    edtStartValue.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
    edtEndValue.setFilters(new InputFilter[] { new DecimalInputFilter(4, 2) });
    edtFilterValue.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });
    // The inherited overflow and underflow filters get the same (4, 2) arguments as the start and
    // end fields.
    setOverflowFilter(4, 2);
    setUnderflowFilter(4, 2);

    // Fields and spinner positions are filled before the listeners are attached, so loading the
    // stored values does not write them back through the listeners.
    updateFields();

    spInputSignal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each listener on this page ends with postRefresh, also when an input failed to parse.
        getModuleData().setMode(spInputSignal.getSelectedItemPosition());
        postRefresh();
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });

    spCalculationMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Stored through setSpeedLevel; updateFields positions this spinner from getStepIndex.
        getModuleData().setSpeedLevel(spCalculationMode.getSelectedItemPosition());
        postRefresh();
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });

    edtStartValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        try {
          // Float.valueOf only accepts '.', so a comma typed as decimal separator is converted
          // first. Empty or invalid text throws, the stored value stays unchanged, and the refresh
          // still runs in finally.
          getModuleData().setUpperLimit(Float.valueOf(String.valueOf(edtStartValue.getText()).replace(',', '.')).floatValue());
        } catch (final NumberFormatException e) {
        } finally {
          postRefresh();
        }
        // Returning false leaves the editor's default action handling in place.
        return false;
      }
    });

    edtStartValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          // Selecting everything on focus makes typed input replace the old value instead of
          // appending to it.
          edtStartValue.selectAll();
        } else {
          try {
            getModuleData().setUpperLimit(Float.valueOf(String.valueOf(edtStartValue.getText()).replace(',', '.')).floatValue());
          } catch (final NumberFormatException e) {
          } finally {
            postRefresh();
          }
        }
      }
    });

    // The end field repeats the start field's editor and focus handling but stores through
    // setLowerLimit.
    edtEndValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        try {
          getModuleData().setLowerLimit(Float.valueOf(String.valueOf(edtEndValue.getText()).replace(',', '.')).floatValue());
        } catch (final NumberFormatException e) {
        } finally {
          postRefresh();
        }
        return false;
      }
    });

    edtEndValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          edtEndValue.selectAll();
        } else {
          try {
            getModuleData().setLowerLimit(Float.valueOf(String.valueOf(edtEndValue.getText()).replace(',', '.')).floatValue());
          } catch (final NumberFormatException e) {
          } finally {
            postRefresh();
          }
        }
      }
    });

    edtFilterValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        try {
          // The filter is parsed as an integer with no comma conversion, so any text with a
          // separator is rejected and ignored.
          getModuleData().setDelay(Integer.valueOf(String.valueOf(edtFilterValue.getText())).intValue());
        } catch (final NumberFormatException e) {
        } finally {
          postRefresh();
        }
        return false;
      }
    });
    // Losing focus commits the filter the same way as the editor action, so leaving "1.5" in the
    // field keeps the old delay.
    edtFilterValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          edtFilterValue.selectAll();
        } else {
          try {
            getModuleData().setDelay(Integer.valueOf(String.valueOf(edtFilterValue.getText())).intValue());
          } catch (final NumberFormatException e) {
          } finally {
            postRefresh();
          }
        }
      }
    });

    actualValueView = inflateLayout(R.layout.module_actual_value);
    bargraph = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
    bargraph.setInputUnit(getResources().getString(R.string.unit_celsius));
    statusBar = (StatusBar) actualValueView.findViewById(R.id.linStatusBar);
    statusBar.setUsedPanels(13);
  }

  /**
   * Rereads maximum and minimum from the data on every call, so limits changed on the input page
   * reach the graph when the page next opens or the next reading arrives.
   */
  private void refreshViews() {
    bargraph.setMaxYScale(getModuleData().getMaximum());
    bargraph.setMinYScale(getModuleData().getMinimum());
    final String unit = getResources().getString(R.string.unit_ampere);
    bargraph.setInputUnit(unit);
  }

  private void commitInputs() {
    // A single try covers all three fields, so an unparsable start value also skips the end and
    // filter values. The finally block then reloads every field from module data, which replaces
    // any unparsable text.
    if (getModuleData().isBusy()) {
      if (spInputSignal != null) {
        // The signal position is written outside the try, so it is saved even when a number fails
        // to parse.
        getModuleData().setMode(spInputSignal.getSelectedItemPosition());
      }
      try {
        if (edtStartValue != null) {
          getModuleData().setUpperLimit(Float.valueOf(String.valueOf(edtStartValue.getText()).replace(',', '.')).floatValue());
        }
        if (edtEndValue != null) {
          getModuleData().setLowerLimit(Float.valueOf(String.valueOf(edtEndValue.getText()).replace(',', '.')).floatValue());
        }
        if (edtFilterValue != null) {
          getModuleData().setDelay(Integer.valueOf(String.valueOf(edtFilterValue.getText())).intValue());
        }
      } catch (final NumberFormatException e) {
      } finally {
        updateFields();
      }
    }
  }

  /**
   * Reloads the input page from M552Data; called at the end of initViews, by refresh and after
   * commitInputs.
   */
  private void updateFields() {
    // Locale.US always formats with '.', so the text can be parsed back by the listeners above.
    edtStartValue.setText(String.format(Locale.US, "%.2f", getModuleData().getLowValue()));
    edtEndValue.setText(String.format(Locale.US, "%.2f", getModuleData().getHighValue()));
    // The delay index is shown without decimals, so the integer parse in the filter listeners
    // reads it back unchanged.
    edtFilterValue.setText(String.valueOf(getModuleData().getDelayIndex()));

    // updateInputState reads getModeIndex, the same index that positions spInputSignal below, so
    // editability matches the shown signal.
    updateInputState();

    spInputSignal.setSelection(getModuleData().getModeIndex());
    spCalculationMode.setSelection(getModuleData().getStepIndex());

    // Every marker is shown first and then hidden where its module flag is true, so no marker
    // keeps a stale state from an earlier call.
    imgChangedInputSignal.setVisibility(View.VISIBLE);
    imgChangedCalculationMode.setVisibility(View.VISIBLE);
    imgChangedStartValue.setVisibility(View.VISIBLE);
    imgChangedEndValue.setVisibility(View.VISIBLE);
    imgChangedFilter.setVisibility(View.VISIBLE);
    // For example, when only isLowSet is true, the start marker hides and the other four stay
    // visible.
    if (getModuleData().isEnabled()) {
      imgChangedInputSignal.setVisibility(View.INVISIBLE);
    }
    if (getModuleData().isFlagSet()) {
      imgChangedCalculationMode.setVisibility(View.INVISIBLE);
    }
    if (getModuleData().isLowSet()) {
      imgChangedStartValue.setVisibility(View.INVISIBLE);
    }
    if (getModuleData().isHighSet()) {
      imgChangedEndValue.setVisibility(View.INVISIBLE);
    }
    if (getModuleData().isDelaySet()) {
      imgChangedFilter.setVisibility(View.INVISIBLE);
    }
  }

  private void updateInputState() {
    // These defaults are what the empty default branch leaves in place.
    boolean enable = false;
    int type = InputType.TYPE_NULL;
    // Only input signal positions 0 to 2 allow editing start and end values. Any other position
    // disables both fields and the soft keyboard. The filter field is not affected.
    switch (getModuleData().getModeIndex()) {
    case 0:
    case 1:
    case 2:
      enable = true;
      // No signed flag is set, so the number keyboard offers no minus sign.
      type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
      break;
    default:
    }
    // Only start and end are switched; the filter field stays editable for every signal.
    edtStartValue.setEnabled(enable);
    edtStartValue.setInputType(type);
    // Clearing both focusable flags along with enabled keeps a disabled field from taking focus.
    // They are set again when the position returns to 0, 1 or 2.
    edtStartValue.setFocusable(enable);
    edtStartValue.setFocusableInTouchMode(enable);
    edtEndValue.setEnabled(enable);
    edtEndValue.setInputType(type);
    edtEndValue.setFocusable(enable);
    edtEndValue.setFocusableInTouchMode(enable);
  }

  @Override
  public void stopOnlineStatus() {
    super.stopOnlineStatus();
    // stop actual value timer
    if (timer != null)
      timer.cancel();
  }

  @Override
  protected void onStatusMessage(final ValueList values) {
    // Item 6 is read below, so shorter replies are ignored and the display keeps its last state.
    if (values.getCount() >= 7) {
      // Items 2 and 3 form the float reading.
      final float actualValue = ByteConverter.toFloat(values.getItem(2).getValue(), values.getItem(3).getValue());
      final int status = values.getItem(6).getValue();
      // The upper byte gives the range state and bit 0 gives the digital output. For example,
      // status 0x0201 gives ranges 2 (overrange) with the output on.
      final int ranges = status / 256;
      // Only bit 0 decides the output, so 0x0003 still shows it on and 0x0002 shows it off.
      statusBar.setDigitalOutStatus((status & 0x01) > 0);

      // Range values other than 1 or 2, such as 0, clear both indicators.
      statusBar.setUnderrangeStatus(ranges == 1);
      statusBar.setOverrangeStatus(ranges == 2);
      statusBar.setVisibility(View.VISIBLE);

      refreshViews();

      // The label shows two decimals; offlineHandler clears it with null.
      bargraph.setInputValue(bargraph.formatNumber(actualValue, 2));

      // This keeps only the newest 10 readings. The oldest, at index 0, is dropped once an 11th
      // arrives.
      final int historyLength = 10;
      valueHistory.add(actualValue);
      if (valueHistory.size() > historyLength) {
        valueHistory.remove(0);
      }

      // A new array is built on every reading; after readings 1 to 11 it holds readings 2 to 11,
      // length 10.
      final float[] actualValues = new float[valueHistory.size()];
      for (int i = 0; i < valueHistory.size(); i++) {
        actualValues[i] = valueHistory.get(i);
      }
      bargraph.setValue(actualValues);
      bargraph.invalidate();
      invalidate();
    }
  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
    // Only the info spinner is handled here. Any tab change stops polling, and only position 4
    // starts it again.
    if (parent == infoSpinner) {
      // stop actual value timer
      if (timer != null)
        timer.cancel();
      // The soft keyboard is hidden so it does not stay open over the newly shown page.
      final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      switch (position) {
      case 0:
        // Position 0 goes to the base class, positions 1 to 3 swap pages, and any other position
        // only stops the timer and hides the keyboard.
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
        // The bargraph scale is set before the page is shown, so it is correct before the first
        // reading arrives.
        refreshViews();
        setContentView(actualValueView);
        if (timer != null)
          timer.cancel();
        // The request in the constructor is sent on this thread before the polling thread starts.
        timer = new ActualValueTimer(this);
        // timer is assigned before start(), because run exits at once while the static field does
        // not point to this thread.
        timer.start();
        break;
      }
    }
  }

  @Override
  public void refresh() {
    super.refresh();
    updateFields();
  }

  @Override
  protected void onShow() {
    super.onShow();
    commitInputs();
  }

  private class ActualValueTimer extends Thread {
    private volatile boolean running = true;
    /**
     * Replies are handled by a handler bound to the outer view, not to the view passed to the
     * constructor.
     */
    private final ModuleBaseView.ModuleMessageHandler listener = new ModuleBaseView.ModuleMessageHandler(M552InputView.this);
    /**
     * Touched only inside run after its initial value, so it needs no volatile.
     */
    private boolean offlineNotified = false;
    /**
     * Kept only to reach getModuleData; onItemSelected passes the outer view itself.
     */
    private ModuleBaseView view;
    {
      // The instance initializer names the thread before the constructor body runs.
      setName("ActualValueTimer");
    }

    public ActualValueTimer(final ModuleBaseView view) {
      this.view = view;
      final WordValue startRequest = new WordValue(0x002C, 0x0101);
      // Unlike run, this does not check getModuleData for null, so module data must exist when a
      // timer is created.
      this.view.getModuleData().sendRequests(new ValueList(startRequest), listener);
    }

    public void cancel() {
      // May be called from any thread; running is volatile, so the poller sees the change at its
      // next loop check.
      running = false;
    }

    @Override
    public void run() {
      // The loop also ends when the static timer field points to another instance, so assigning a
      // new timer stops this thread even if cancel() was never called.
      while (running && timer == this) {
        // With no data source the round is skipped, but the loop keeps waiting until it is
        // cancelled or replaced.
        if (view.getModuleData() != null) {
          if (!view.getModuleData().isClosed()) {
            offlineNotified = false;
            final int offset = 0x002C;
            final int length = 7;
            // Seven items are read from the same offset, which is the minimum count
            // onStatusMessage accepts before using item 6.
            view.getModuleData().sendReadRequest(offset, length, listener);
          } else if (!offlineNotified) {
            offlineNotified = true;
            // offlineNotified makes this message go out once per closed period. It is cleared as
            // soon as the module is open again, so a later close posts the message again.
            offlineHandler.sendMessage(offlineHandler.obtainMessage());
          }
        }
        synchronized (this) {
          try {
            // Nothing shown calls notify, so this acts as a pause of about one second between read
            // requests.
            this.wait(1000);
          } catch (final InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * A Handler built with no Looper binds to the constructing thread's Looper. This lets the timer
   * thread hand UI changes to the thread that created the view.
   */
  private final Handler offlineHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      Log.v("JUMPFLEX", "offlinehandler called");
      // Hides the status bar and clears both graph labels while the data is closed; the bars from
      // the last reading stay.
      statusBar.setVisibility(View.INVISIBLE);
      bargraph.setInputValue(null);
      bargraph.setOutputValue(null);
      invalidate();
    }
  };

}
