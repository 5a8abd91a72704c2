/*
 * Configures an input module whose settings are held in M500Data, and shows its live value as a
 * history chart with a status bar. The constructor builds the input page and the actual-value page
 * and adds them to the pager with the inherited layout page. Selecting an item in the info spinner
 * switches between these pages. The input page writes each edited setting into the module data,
 * and refresh() redraws every widget from that data. Choosing the actual-value page starts a
 * polling thread kept in a static field, and any older poller exits at its next loop check.
 * Replies arrive through onStatusMessage, which updates the status bar and charts the last ten
 * values.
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
import wago.jumpflex.module.config.M500Data;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

/**
 * View class for the M500 input module.
 */
public final class M500InputView extends ReplacementValueOutputView {

  /** Currently running actual value poller, shared by all instances. */
  private static ActualValueTimer timer = null;

  /** Spinner to select the input type. */
  private Spinner inputTypeSpinner = null;

  /** Spinner to select the coupling. */
  private Spinner couplingSpinner = null;

  /** Spinner to select the signal level. */
  private Spinner signalLevelSpinner = null;

  /** EditText to edit the average value. */
  private EditText averageEdit = null;

  /** EditText to edit the start value. */
  private EditText startValueEdit = null;

  /** EditText to edit the end value. */
  private EditText endValueEdit = null;

  /** TextView to display the input range. */
  private TextView inputRangeText = null;

  /** ImageView to signal a changed input type. */
  private ImageView changedInputTypeImage = null;

  /** ImageView to signal a changed coupling. */
  private ImageView changedCouplingImage = null;

  /** ImageView to signal a changed signal level. */
  private ImageView changedSignalLevelImage = null;

  /** ImageView to signal a changed filter average value. */
  private ImageView changedFilterAverageImage = null;

  /** ImageView to signal a changed start value. */
  private ImageView changedStartValueImage = null;

  /** ImageView to signal a changed end value. */
  private ImageView changedEndValueImage = null;

  /** Main input view. */
  protected View inputView = null;

  /** Main view for actual values. */
  private View actualValueView = null;

  /** Status bar. */
  private StatusBar statusBar = null;

  /** Diagram view (history). */
  private BargraphHistory history = null;

  /** Values for history. */
  private final ArrayList<Float> values = new ArrayList<Float>();

  /**
   * Private constructor for view creation.
   * 
   * @param context
   *          the context of this view
   * @param attrs
   *          the attribute set passed to the base view
   * @param moduleData
   *          the module data related to this view
   */
  private M500InputView(Context context, AttributeSet attrs, DeviceData moduleData) {
    super(context, attrs, moduleData);

    // timer is static, so a poller started by an earlier view can still be running; stopping it
    // ends its loop before this view builds its own pages.
    if (M500InputView.timer != null) {
      M500InputView.timer.stopPolling();
    }

    // This must come before the prepare calls: initViews inflates inputView and
    // actualValueView, which are null until then.
    initViews();

    // Pages are added as input, inherited layout, actual value; onItemSelected maps info positions
    // 1, 2 and 3 to the same three views.
    pagerAdapter.addPage(inputView);
    pagerAdapter.addPage(layoutView);
    pagerAdapter.addPage(actualValueView);
  }

  /**
   * @param context
   *          the context of this view
   * @param moduleData
   *          the module data related to this view
   */
  public M500InputView(Context context, DeviceData moduleData) {
    // Delegates with a null attribute set to the private constructor.
    this(context, null, moduleData);
  }

  /**
   * Builds the view elements and sets the listeners.
   */
  private void initViews() {
    // Input page: the spinners, edits, range text and change markers below are all looked up in
    // this tree.
    this.inputView = this.inflateLayout(R.layout.m500_input);
    this.inputTypeSpinner = (Spinner) this.inputView.findViewById(R.id.m500_spInputType);
    this.couplingSpinner = (Spinner) this.inputView.findViewById(R.id.m500_spCoupling);
    this.signalLevelSpinner = (Spinner) this.inputView.findViewById(R.id.m500_spSignalLevel);
    this.averageEdit = (EditText) this.inputView.findViewById(R.id.m500_edtAverageValue);
    this.startValueEdit = (EditText) this.inputView.findViewById(R.id.m500_edtStartValue);
    this.endValueEdit = (EditText) this.inputView.findViewById(R.id.m500_edtEndValue);
    this.inputRangeText = (TextView) this.inputView.findViewById(R.id.m500_txtInputRange);

    // One adapter variable is reused for three spinners, each with its own string array; positions
    // are stored as-is or remapped below, so array order decides the stored values.
    FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(this.getContext(),
        R.array.m500_inputchanneltypes);
    adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
    this.inputTypeSpinner.setAdapter(adapter);

    adapter = new FilteredSpinnerAdapter(this.getContext(), R.array.m500_coupletypes);
    adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
    this.couplingSpinner.setAdapter(adapter);

    adapter = new FilteredSpinnerAdapter(this.getContext(), R.array.m500_signalleveltypes);
    adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
    this.signalLevelSpinner.setAdapter(adapter);

    this.changedInputTypeImage = (ImageView) this.inputView
        .findViewById(R.id.imgChangedInputType);
    this.changedCouplingImage = (ImageView) this.inputView.findViewById(R.id.imgChangedCoupling);
    this.changedSignalLevelImage = (ImageView) this.inputView
        .findViewById(R.id.imgChangedSignalLevel);
    this.changedFilterAverageImage = (ImageView) this.inputView
        .findViewById(R.id.imgChangedFilterAverage);
    this.changedStartValueImage = (ImageView) this.inputView
        .findViewById(R.id.imgChangedStartValue);
    this.changedEndValueImage = (ImageView) this.inputView.findViewById(R.id.imgChangedEndValue);

    // Markers start hidden; updateViews below recomputes each one from the module flags.
    this.changedInputTypeImage.setVisibility(View.INVISIBLE);
    this.changedCouplingImage.setVisibility(View.INVISIBLE);
    this.changedSignalLevelImage.setVisibility(View.INVISIBLE);
    this.changedFilterAverageImage.setVisibility(View.INVISIBLE);
    this.changedStartValueImage.setVisibility(View.INVISIBLE);
    this.changedEndValueImage.setVisibility(View.INVISIBLE);

    // Start and end share one DecimalInputFilter setting and the average field has another; the
    // average is later parsed with Integer.valueOf.
    this.startValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(6, 2) });
    this.endValueEdit.setFilters(new InputFilter[] { new DecimalInputFilter(6, 2) });
    this.averageEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 0) });

    // Filling the widgets before the listeners are attached keeps setText and setSelection from
    // firing the handlers and writing the values back.
    this.updateViews();

    this.inputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
        // Positions 0-2 store the position as mode value with sub-mode 0; positions 3-5 store
        // position minus 3 with sub-mode 1, e.g. position 4 gives mode value 1 and sub-mode 1. Any
        // other position stores nothing but still refreshes.
        switch (arg2) {
        case 0:
        case 1:
        case 2:
          M500InputView.this.getModuleData().setModeValue(arg2);
          M500InputView.this.getModuleData().setSubMode(0);
          break;
        case 3:
        case 4:
        case 5:
          M500InputView.this.getModuleData().setModeValue(arg2 - 3);
          M500InputView.this.getModuleData().setSubMode(1);
          break;
        default:
          break;
        }

        // Calls refresh directly instead of postRefresh, so updateViews runs at once inside this
        // selection callback.
        M500InputView.this.refresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    this.couplingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
        // Coupling is stored through setLevel and signal level through setExtra; updateViews reads
        // them back with getLevel and getExtra.
        M500InputView.this.getModuleData().setLevel(M500InputView.this.couplingSpinner.getSelectedItemPosition());
        M500InputView.this.postRefresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    this.signalLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
        M500InputView.this.getModuleData().setExtra(M500InputView.this.signalLevelSpinner.getSelectedItemPosition());
        M500InputView.this.postRefresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    this.averageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
          // Parsed without comma replacement; empty text or a decimal such as "2.5" throws
          // NumberFormatException and the count stays unchanged, though finally still posts the
          // refresh.
          int iValue = Integer.valueOf(String.valueOf(M500InputView.this.averageEdit.getText()));

          M500InputView.this.getModuleData().setCount(iValue);
        } catch (NumberFormatException e) {
          return false;
        } finally {
          M500InputView.this.postRefresh();
        }

        return false;
      }
    });
    this.averageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus selects the whole text so typing replaces it; losing focus commits the
        // text the same way as the editor action.
        if (hasFocus) {
          M500InputView.this.averageEdit.selectAll();
        } else {
          try {
            int iValue = Integer
                .valueOf(String.valueOf(M500InputView.this.averageEdit.getText()));

            M500InputView.this.getModuleData().setCount(iValue);
          } catch (NumberFormatException e) {
            return;
          } finally {
            M500InputView.this.postRefresh();
          }
        }
      }
    });

    this.startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
          // Commas become dots before parsing, e.g. "10,25" gives 10.25f, stored with setMinValue.
          float minValue = Float.valueOf(String.valueOf(
              M500InputView.this.startValueEdit.getText()).replace(',', '.'));

          M500InputView.this.getModuleData().setMinValue(minValue);
        } catch (NumberFormatException e) {
          return false;
        } finally {
          M500InputView.this.postRefresh();
        }

        return false;
      }
    });
    this.startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          M500InputView.this.startValueEdit.selectAll();
        } else {
          try {
            float minValue = Float.valueOf(String.valueOf(
                M500InputView.this.startValueEdit.getText()).replace(',', '.'));

            M500InputView.this.getModuleData().setMinValue(minValue);
          } catch (NumberFormatException e) {
            return;
          } finally {
            M500InputView.this.postRefresh();
          }
        }
      }
    });

    this.endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
          // Same parse path as the start value, stored with setMaxValue.
          float maxValue = Float.valueOf(String.valueOf(
              M500InputView.this.endValueEdit.getText()).replace(',', '.'));

          M500InputView.this.getModuleData().setMaxValue(maxValue);
        } catch (NumberFormatException e) {
          return false;
        } finally {
          M500InputView.this.postRefresh();
        }

        return false;
      }
    });

    this.endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          M500InputView.this.endValueEdit.selectAll();
        } else {
          try {
            float maxValue = Float.valueOf(String.valueOf(
                M500InputView.this.endValueEdit.getText()).replace(',', '.'));

            M500InputView.this.getModuleData().setMaxValue(maxValue);
          } catch (NumberFormatException e) {
            return;
          } finally {
            M500InputView.this.postRefresh();
          }
        }
      }
    });

    // Actual-value page: the chart unit is hertz, and the status bar comes from the same inflated
    // layout.
    this.actualValueView = this.inflateLayout(R.layout.module_actual_value);
    this.history = (BargraphHistory) this.actualValueView.findViewById(R.id.module_history);
    String unit = this.getResources().getString(R.string.unit_hertz);
    this.history.setInputUnit(unit);

    this.statusBar = (StatusBar) this.actualValueView.findViewById(R.id.linStatusBar);
    this.statusBar.setUsedPanels(60);
  }

  /**
   * Refresh view elements.
   */
  private void refreshViews() {
    // Input range and history
    float maxValue = this.getModuleData().getMaximum();
    // Called on every status message, so the Y scale follows range changes while polling. The
    // minimum comes from the value getMinimum returns.
    this.history.setMaxYScale(maxValue);
    // The chart bounds come from getMaximum/getMinimum, not from the edited start and end values
    // read by getMinValue/getMaxValue.
    float minValue = this.getModuleData().getMinimum();
    this.history.setMinYScale(minValue);
    // The unit is reapplied on each call, matching initViews.
    String unit = this.getResources().getString(R.string.unit_hertz);
    this.history.setInputUnit(unit);
  }

  /**
   * Applies the values from the view to the module.
   */
  private void applyInput() {
    // Returns without writing or redrawing unless the module data reports busy.
    if (!this.getModuleData().isBusy()) {
      return;
    }

    // Same position-to-mode mapping as the input-type listener. The spinners are applied before
    // the try, so a parse failure below leaves them stored.
    if (this.inputTypeSpinner != null) {
      int value = this.inputTypeSpinner.getSelectedItemPosition();

      switch (value) {
      case 0:
      case 1:
      case 2:
        this.getModuleData().setModeValue(value);
        this.getModuleData().setSubMode(0);
        break;
      case 3:
      case 4:
      case 5:
        this.getModuleData().setModeValue(value - 3);
        this.getModuleData().setSubMode(1);
        break;
      default:
        break;
      }
    }

    if (this.couplingSpinner != null) {
      this.getModuleData().setLevel(this.couplingSpinner.getSelectedItemPosition());
    }
    if (this.signalLevelSpinner != null) {
      this.getModuleData().setExtra(this.signalLevelSpinner.getSelectedItemPosition());
    }

    // Fields are parsed in the order average, start, end; the first NumberFormatException skips
    // the rest, and updateViews in finally always redraws.
    try {
      if (this.averageEdit != null) {
        int iValue = Integer.valueOf(String.valueOf(this.averageEdit.getText()));

        this.getModuleData().setCount(iValue);
      }
      if (this.startValueEdit != null) {
        float minValue = Float.valueOf(String.valueOf(this.startValueEdit.getText()).replace(
            ',', '.'));

        this.getModuleData().setMinValue(minValue);
      }
      if (this.endValueEdit != null) {
        float maxValue = Float.valueOf(String.valueOf(this.endValueEdit.getText()).replace(
            ',', '.'));

        this.getModuleData().setMaxValue(maxValue);
      }
    } catch (NumberFormatException e) {
    } finally {
      this.updateViews();
    }

  }

  /**
   * Updates views with values in data object.
   */
  private void updateViews() {
    // Start and end use Locale.US with two decimals, e.g. 12.5 shows as "12.50", which the
    // listeners parse back unchanged.
    this.averageEdit.setText(String.valueOf(this.getModuleData().getCount()));
    this.startValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData()
        .getMinValue()));
    this.endValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getMaxValue()));

    // Inverse of the spinner mapping: sub-mode 1 with mode value 2 selects position 5 and shows
    // "2000,0". A sub-mode or mode value not handled here leaves the spinner selection and range
    // text as they were.
    switch (this.getModuleData().getSubMode()) {
    case 0:
      this.inputTypeSpinner.setSelection(this.getModuleData().getModeValue());
      switch (this.getModuleData().getModeValue()) {
      case 0:
        this.inputRangeText.setText("120000,0");
        break;
      case 1:
        this.inputRangeText.setText("1000,0");
        break;
      case 2:
        this.inputRangeText.setText("20000,0");
        break;
      }
      break;
    case 1:
      this.inputTypeSpinner.setSelection(this.getModuleData().getModeValue() + 3);
      switch (this.getModuleData().getModeValue()) {
      case 0:
      case 2:
        this.inputRangeText.setText("2000,0");
        break;
      case 1:
        this.inputRangeText.setText("1000,0");
        break;
      }
      break;
    }
    this.couplingSpinner.setSelection(this.getModuleData().getLevel());
    this.signalLevelSpinner.setSelection(this.getModuleData().getExtra());

    this.changedInputTypeImage.setVisibility(View.VISIBLE);
    this.changedCouplingImage.setVisibility(View.VISIBLE);
    this.changedSignalLevelImage.setVisibility(View.VISIBLE);
    this.changedFilterAverageImage.setVisibility(View.VISIBLE);
    this.changedStartValueImage.setVisibility(View.VISIBLE);
    this.changedEndValueImage.setVisibility(View.VISIBLE);

    // The input-type marker hides only when both the mode flag and the sub-mode flag are set;
    // every other marker depends on a single flag.
    if (this.getModuleData().isModeFlagSet() && this.getModuleData().isSubModeSet()) {
      this.changedInputTypeImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isLevelSet()) {
      this.changedCouplingImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isExtraSet()) {
      this.changedSignalLevelImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isCountSet()) {
      this.changedFilterAverageImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isMinSet()) {
      this.changedStartValueImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isMaxSet()) {
      this.changedEndValueImage.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void stopOnlineStatus() {
    super.stopOnlineStatus();

    // Leaving online status also stops the static poller, whichever view started it.
    if (M500InputView.timer != null) {
      M500InputView.timer.stopPolling();
    }
  }

  /**
   * Timer for controller data polling.
   */
  private class ActualValueTimer extends Thread {

    /** Flag denoting the thread should run. */
    private volatile boolean running = true;

    /** Module message handler for data reply. */
    private final ModuleMessageHandler listener = new ModuleMessageHandler(M500InputView.this);

    /** Whether the offline state has already been reported. */
    private boolean reported = false;

    /** View whose module data is polled. */
    private ModuleBaseView view;

    /**
     * Constructor.
     * 
     * @param view
     *          the ModuleBaseView to associate
     */
    public ActualValueTimer(ModuleBaseView view) {
      // The constructor runs on the caller's thread, so this first request is sent before start()
      // and outside the polling loop.
      this.setName("ActualValueTimer");

      this.view = view;

      WordValue start = new WordValue(0x002c, 0x0101);
      this.view.getModuleData().sendRequests(new ValueList(start), this.listener);
    }

    /**
     * Stops the thread.
     */
    public void stopPolling() {
      // running is volatile so the polling thread sees the change; the loop checks it after the
      // current wait, up to about one second later.
      this.running = false;
    }

    @Override
    public void run() {
      // The loop also ends once timer names a newer poller, so a replaced instance exits even
      // without stopPolling.
      while (this.running && (M500InputView.timer == this)) {
        if (this.view.getModuleData() != null) {
          // While the data is open, each pass sends a read request and re-arms reported. Once the
          // data is closed, the offline message is posted only on the first closed pass until it
          // opens again.
          if (!this.view.getModuleData().isClosed()) {
            this.reported = false;
            this.view.getModuleData().sendReadRequest(0x002C, 0x0007, this.listener);
          } else if (!this.reported) {
            this.reported = true;
            // Posted through offlineHandler so the widget changes run on that handler's thread
            // rather than on this polling thread.
            M500InputView.this.offlineHandler.sendMessage(M500InputView.this.offlineHandler
                .obtainMessage());
          }
        }

        // wait needs this object's monitor; nothing shown notifies it, so each pass pauses the
        // full 1000 ms, and an interrupt only cuts that pause short.
        synchronized (this) {
          try {
            this.wait(1000);
          } catch (InterruptedException e) {
            // ignored
          }
        }
      }
    }
  }

  /** Handler for offline messages received by the timer instance. */
  private final Handler offlineHandler = new Handler() {
    // Built with the no-argument Handler constructor during view construction, so messages run on
    // the looper of the thread that built the view. It hides the status bar and clears the chart's
    // input and output values.
    @Override
    public void handleMessage(Message msg) {
      Log.v("JUMPFLEX", "offlinehandler called");

      M500InputView.this.statusBar.setVisibility(INVISIBLE);
      M500InputView.this.history.setInputValue(null);
      M500InputView.this.history.setOutputValue(null);
      M500InputView.this.invalidate();
    }
  };

  @Override
  protected void onStatusMessage(ValueList values) {
    // Lists with fewer than seven items are ignored. Items 2 and 3 are combined by
    // ByteConverter.toFloat into the value, and item 6 is a state code.
    if (values.getCount() >= 7) {
      float value = ByteConverter.toFloat(values.getItem(2).getValue(), values.getItem(3).getValue());

      int state = values.getItem(6).getValue();
      // States 1 to 4 each set exactly one of underrange, overrange, short circuit or wire break;
      // any other value clears all four.
      this.statusBar.setUnderrangeStatus(state == 1);
      this.statusBar.setOverrangeStatus(state == 2);
      this.statusBar.setShortCircuitStatus(state == 3);
      this.statusBar.setWireBreakStatus(state == 4);
      this.statusBar.setVisibility(VISIBLE);

      // Chart scales are refreshed before the new value is added.
      this.refreshViews();

      this.history.setInputValue(this.history.formatNumber(value, 1));
      // values is a sliding window: adding an eleventh value removes the oldest, so at most ten
      // are charted; e.g. after 12 replies it holds replies 3 to 12.
      this.values.add(value);

      if (this.values.size() > 10) {
        this.values.remove(0);
      }

      // Copied into a primitive array because setValue takes float[].
      float[] valueArray = new float[this.values.size()];
      for (int i = 0; i < this.values.size(); ++i) {
        valueArray[i] = this.values.get(i);
      }

      this.history.setValue(valueArray);
      this.history.invalidate();
      this.invalidate();
    }
  }

  @Override
  protected void onShow() {
    super.onShow();

    // After the base onShow, pushes the widget values into the module data and redraws the input
    // page.
    this.applyInput();
  }

  @Override
  public void refresh() {
    super.refresh();

    // Redraws the input page from the module data after the base refresh.
    this.updateViews();
  }

  @Override
  public M500Data getModuleData() {
    // The module data must be a M500Data, or this cast throws ClassCastException.
    return (M500Data) super.getModuleData();
  }

  @Override
  protected int getRegisterItems() {
    return R.array.m500_registertabs;
  }

  @Override
  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    // Only info spinner selections are handled; each one stops polling and hides the soft keyboard
    // before switching pages.
    if (arg0 == this.infoSpinner) {
      if (M500InputView.timer != null) {
        M500InputView.timer.stopPolling();
      }

      final InputMethodManager mgr = (InputMethodManager) this.getContext().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);

      switch (arg2) {
      case 0:
        // Position 0 is handled by the base class.
        super.onItemSelected(arg0, arg1, arg2, arg3);
        break;
      case 1:
        this.setContentView(this.inputView);
        break;
      case 2:
        this.setContentView(this.layoutView);
        break;
      case 3:
        // The chart scales are set before the page shows. A new poller then replaces the static
        // one and starts, and the old one exits at its next loop check.
        this.refreshViews();
        this.setContentView(this.actualValueView);
        if (M500InputView.timer != null) {
          M500InputView.timer.stopPolling();
        }
        M500InputView.timer = new ActualValueTimer(this);
        M500InputView.timer.start();
        break;
      }
    }
  }

}
