/*
 * Shows and edits a channel's output-activation flag, minimum and maximum values and behavior
 * mode, all held in a BaseRangeConfig. initViews inflates the layout and fills every widget from
 * the module data through refreshViews. Only after that does it attach listeners, so the first
 * fill does not write back. Each listener writes one edited value into the module data and posts a
 * refresh, and refresh() redraws the widgets from that data. onShow pushes all current widget
 * values at once through saveAndRefresh. Numbers are shown with two decimals and a dot, and a
 * comma or a dot is accepted when typed.
 */
package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.config.BaseRangeConfig;

/**
 * View class for the digital output channel settings.
 */
public class DigitalOutputView extends ModuleBaseView {

  /** Checkbox for output activation. */
  private CheckBox outputActivateCheck = null;

  /** EditText for the minimum value. */
  private EditText underflowEdit = null;

  /** EditText for the maximum value. */
  private EditText overflowEdit = null;

  /** Spinner for the output activation behavior. */
  private Spinner behaviorSpinner = null;

  /** ImageView to signal a changed activation value. */
  private ImageView changedActivateImage = null;

  /** ImageView to signal a changed underflow value. */
  private ImageView changedUnderflowImage = null;

  /** ImageView to signal a changed overflow value. */
  private ImageView changedOverflowImage = null;

  /** ImageView to signal a changed output behavior. */
  private ImageView changedBehaviorImage = null;

  /** TextView for the minimum value unit. */
  private TextView underflowUnitText = null;

  /** TextView for the maximum value unit. */
  private TextView overflowUnitText = null;

  /** LinearLayout containing the parameter fields. */
  private LinearLayout parameterPanel = null;

  /** Main view for module output values. */
  protected View outputView = null;

  /**
   * View constructor.
   * 
   * @param context
   *          context of the view
   * @param moduleData
   *          data object belonging to the view
   */
  public DigitalOutputView(Context context, DeviceData moduleData) {
    // Delegates with a null attribute set, so both constructors end in initViews.
    this(context, null, moduleData);
  }

  /**
   * View constructor.
   * 
   * @param context
   *          context of the view
   * @param attrs
   *          the attribute set passed to the base view
   * @param moduleData
   *          data object belonging to the view
   */
  public DigitalOutputView(Context context, AttributeSet attrs, DeviceData moduleData) {
    super(context, attrs, moduleData);

    // Must follow super: initViews ends in refreshViews, which reads getModuleData() and the
    // inherited resources.
    this.initViews();
  }

  /**
   * Build view elements and set listeners.
   */
  private void initViews() {
    // Every findViewById below searches this inflated tree, so each id must exist in this layout
    // or the later calls on the null widget throw.
    this.outputView = this.inflateLayout(R.layout.module_digitaloutput_2);
    this.outputActivateCheck = (CheckBox) this.outputView
        .findViewById(R.id.module_digitaloutput_chbOutputActivate);
    this.underflowEdit = (EditText) this.outputView.findViewById(R.id.module_digitaloutput_edtUnderflow);
    this.overflowEdit = (EditText) this.outputView.findViewById(R.id.module_digitaloutput_edtOverflow);
    this.behaviorSpinner = (Spinner) this.outputView
        .findViewById(R.id.module_digitaloutput_spOutputBehavior);
    // The spinner position is stored directly as the mode index, so the order of this string array
    // decides which index is written.
    FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(this.getContext(),
        R.array.m531_outputbehaviortabs);
    adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
    this.behaviorSpinner.setAdapter(adapter);
    this.underflowUnitText = (TextView) this.outputView.findViewById(R.id.txtUnitUnderflowValue);
    this.overflowUnitText = (TextView) this.outputView.findViewById(R.id.txtUnitOverflowValue);
    this.parameterPanel = (LinearLayout) this.outputView
        .findViewById(R.id.module_digitaloutput_parameterpanel);

    this.changedActivateImage = (ImageView) this.outputView
        .findViewById(R.id.imgChangedOutputActivate);
    this.changedUnderflowImage = (ImageView) this.outputView
        .findViewById(R.id.imgChangedUnderflowValue);
    this.changedOverflowImage = (ImageView) this.outputView
        .findViewById(R.id.imgChangedOverflowValue);
    this.changedBehaviorImage = (ImageView) this.outputView
        .findViewById(R.id.imgChangedOutputBehavior);

    // Markers start hidden; refreshViews below recomputes each one from the module flags.
    this.changedActivateImage.setVisibility(View.INVISIBLE);
    this.changedUnderflowImage.setVisibility(View.INVISIBLE);
    this.changedOverflowImage.setVisibility(View.INVISIBLE);
    this.changedBehaviorImage.setVisibility(View.INVISIBLE);

    // Both limit fields share the same DecimalInputFilter settings.
    this.underflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });
    this.overflowEdit.setFilters(new InputFilter[] { new DecimalInputFilter(2, 2) });

    // Filling the widgets before any listener is attached keeps setChecked, setText and
    // setSelection from firing the handlers and writing the same values back.
    this.refreshViews();

    this.underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
          // Commas become dots before parsing, so "1,50" and "1.50" both give 1.5f; empty or other
          // text throws NumberFormatException and setMinPos is not called.
          float minValue = Float.valueOf(String.valueOf(
              DigitalOutputView.this.underflowEdit.getText()).replace(',', '.'));

          DigitalOutputView.this.getModuleData().setMinPos(minValue);
        } catch (NumberFormatException e) {
          // Returning false leaves the editor action to default handling; the finally block still
          // posts the refresh on this rejected-input path.
          return false;
        } finally {
          DigitalOutputView.this.postRefresh();
        }

        return false;
      }
    });

    this.underflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus selects the whole text so typing replaces it; losing focus commits the
        // text the same way as the editor action.
        if (hasFocus) {
          DigitalOutputView.this.underflowEdit.selectAll();
        } else {
          try {
            float minValue = Float.valueOf(String.valueOf(
                DigitalOutputView.this.underflowEdit.getText()).replace(',', '.'));

            DigitalOutputView.this.getModuleData().setMinPos(minValue);
          } catch (NumberFormatException e) {
            return;
          } finally {
            DigitalOutputView.this.postRefresh();
          }
        }
      }
    });

    this.overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
          // Same parse-and-store path as the minimum field, written through setMaxPos.
          float maxValue = Float.valueOf(String.valueOf(
              DigitalOutputView.this.overflowEdit.getText()).replace(',', '.'));

          DigitalOutputView.this.getModuleData().setMaxPos(maxValue);
        } catch (NumberFormatException e) {
          return false;
        } finally {
          DigitalOutputView.this.postRefresh();
        }

        return false;
      }
    });

    this.overflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          DigitalOutputView.this.overflowEdit.selectAll();
        } else {
          try {
            float maxValue = Float.valueOf(String.valueOf(
                DigitalOutputView.this.overflowEdit.getText()).replace(',', '.'));

            DigitalOutputView.this.getModuleData().setMaxPos(maxValue);
          } catch (NumberFormatException e) {
            return;
          } finally {
            DigitalOutputView.this.postRefresh();
          }
        }
      }
    });

    this.behaviorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Reads the position from the spinner rather than arg2; both name the selected item here.
        DigitalOutputView.this.getModuleData().setModeIndex(DigitalOutputView.this.behaviorSpinner.getSelectedItemPosition());
        DigitalOutputView.this.postRefresh();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    this.outputActivateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox state is stored via setOutputActive, and a refresh is posted to update the
        // panel and markers.
        DigitalOutputView.this.getModuleData().setOutputActive(DigitalOutputView.this.outputActivateCheck.isChecked());
        DigitalOutputView.this.postRefresh();
      }
    });
  }

  /**
   * Saves the actual values to configuration and refresh panel.
   */
  private void saveAndRefresh() {
    // Nothing is written unless the module data reports busy; this return comes before the try, so
    // refreshViews is skipped as well.
    if (!this.getModuleData().isBusy()) {
      return;
    }

    // The activation flag is stored before the try, so a later parse failure leaves it applied.
    if (this.outputActivateCheck != null) {
      this.getModuleData().setOutputActive(this.outputActivateCheck.isChecked());
    }

    // Steps run in order inside one try: if the minimum text does not parse, the maximum and mode
    // are not stored, but refreshViews in finally still redraws every widget.
    try {
      if (this.underflowEdit != null) {
        float minValue = Float.valueOf(String.valueOf(this.underflowEdit.getText())
            .replace(',', '.'));

        this.getModuleData().setMinPos(minValue);
      }
      if (this.overflowEdit != null) {
        float maxValue = Float.valueOf(String.valueOf(this.overflowEdit.getText())
            .replace(',', '.'));

        this.getModuleData().setMaxPos(maxValue);
      }
      if (this.behaviorSpinner != null) {
      }
      this.getModuleData().setModeIndex(this.behaviorSpinner.getSelectedItemPosition());
    } catch (NumberFormatException e) {
      // ignored
    } finally {
      this.refreshViews();
    }
  }

  /**
   * Update the displayed data in the views.
   */
  private void refreshViews() {
    // The checkbox is filled from isOutputActive, and the same flag decides whether the parameter
    // panel shows.
    this.outputActivateCheck.setChecked(this.getModuleData().isOutputActive());
    // Locale.US forces a dot, e.g. 3.5 shows as "3.50" on any device locale, which the
    // comma-to-dot parsing reads back unchanged. The display reads getScaledMin/getScaledMax while
    // the listeners write setMinPos/setMaxPos.
    this.underflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getScaledMin()));
    this.overflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getScaledMax()));

    this.behaviorSpinner.setSelection(this.getModuleData().getModeIndex());

    // INVISIBLE rather than GONE keeps the panel's space in the layout when the output is
    // inactive.
    if (this.getModuleData().isOutputActive()) {
      this.parameterPanel.setVisibility(View.VISIBLE);
    } else {
      this.parameterPanel.setVisibility(View.INVISIBLE);
    }

    // unit text fields
    String unit;
    // Both unit labels always show the same unit, chosen only by isScaled.
    if (this.getModuleData().isScaled()) {
      unit = this.getResources().getString(R.string.unit_milliampere);
    } else {
      unit = this.getResources().getString(R.string.unit_volt);
    }
    this.underflowUnitText.setText(unit);
    this.overflowUnitText.setText(unit);

    // Every marker is first shown, then each is hidden when its flag is true, so a marker stays
    // visible only while its flag is false; e.g. isMinFlag() false leaves the underflow marker
    // shown.
    this.changedActivateImage.setVisibility(View.VISIBLE);
    this.changedUnderflowImage.setVisibility(View.VISIBLE);
    this.changedOverflowImage.setVisibility(View.VISIBLE);
    this.changedBehaviorImage.setVisibility(View.VISIBLE);

    if (this.getModuleData().hasOutputActive()) {
      this.changedActivateImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isMinFlag()) {
      this.changedUnderflowImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isMaxFlag()) {
      this.changedOverflowImage.setVisibility(View.INVISIBLE);
    }
    if (this.getModuleData().isModeOff()) {
      this.changedBehaviorImage.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onShow() {
    super.onShow();

    // Runs after the base onShow, pushing the widget values into the module data and then
    // redrawing.
    this.saveAndRefresh();
  }

  @Override
  public void refresh() {
    super.refresh();

    // Redraws every widget from the module data after the base refresh.
    this.refreshViews();
  }

  @Override
  public BaseRangeConfig getModuleData() {
    // Narrows the base data to BaseRangeConfig; any other data type throws ClassCastException here
    // on every access, including the first one during construction.
    return (BaseRangeConfig) super.getModuleData();
  }
}
