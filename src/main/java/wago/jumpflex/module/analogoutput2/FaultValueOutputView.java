/*
 * Shows and edits one module's ModeSettings: an output-type spinner, an invert check box and six
 * decimal fields, each with a unit label and a changed icon. initViews inflates and wires the
 * controls, fills them once through refreshViews and only then attaches listeners. Each listener
 * writes one value to getModuleData() and calls postRefresh, and refreshViews rebuilds every
 * control from the module, including the unit, editability and icons that depend on the mode code.
 * onShow saves all fields at once through saveAndRefresh, while refresh only redraws.
 */
package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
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
import wago.jumpflex.module.config.ModeSettings;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * Settings page for one module's ModeSettings. Each value field writes to the module on an editor
 * action or on focus loss, and the whole page is then redrawn from the module, so the module, not
 * the text fields, holds the state.
 * The analog output page (module_analogoutput_1) with the invert flag and the fault values output
 * on an open or short circuit.
 */
public class FaultValueOutputView extends ModuleBaseView {
	
	// GUI Controls
// ------------------------------------------------------------------------
	/** Check box for inverting the output */
	private CheckBox invertCheckBox = null;
	
	/**
	 * Each field stands for one module value, the same way in its listeners, in saveAndRefresh and
	 * in refreshViews: start is A, end is B, underflow is C, overflow is D, open circuit is E and
	 * short circuit is F. A change to that mapping must be made in all three places.
	 */
	private EditText startValueEdit = null;
	private EditText endValueEdit = null;
	private EditText underflowEdit = null;
	private EditText overflowEdit = null;
	private EditText openCircuitEdit = null;
	private EditText shortCircuitEdit = null;
	
	/**
	 * Its selected position is the mode code. The listener passes the position to setMode, and
	 * refreshViews selects getModeCode(), so the same integer goes both ways.
	 */
	private Spinner outputTypeSpinner = null;
		
	// GUI Icons
	/** Icons that show whether a parameter has been changed */
	
	private ImageView changedOutputTypeIcon = null;
	/**
	 * Each icon is hidden only when the module reports its parameter as set. isValid covers the
	 * output type, isLockSet covers invert, and isValueASet through isValueFSet cover the six
	 * values in the same A to F order as the fields.
	 */
	private ImageView changedInvertIcon = null;
	private ImageView changedStartValueIcon = null;
	
	private ImageView changedEndValueIcon = null;
	private ImageView changedUnderflowIcon = null;
	private ImageView changedOverflowIcon = null;
	private ImageView changedOpenCircuitIcon = null;
	private ImageView changedShortCircuitIcon = null;

	
	// Other GUI
	private TextView outputStartUnitLabel = null;
	/**
	 * refreshViews always gives all six labels the same text: volts for mode codes 0 to 4 and
	 * milliamperes for any other code.
	 */
	private TextView outputEndUnitLabel = null;
	private TextView underflowUnitLabel = null;
	private TextView overflowUnitLabel = null;
	private TextView openCircuitUnitLabel = null;
	private TextView shortCircuitUnitLabel = null;
	

	/**
	 * The short-circuit row. refreshViews shows it only while isValueFEnabled() is true and
	 * otherwise leaves it INVISIBLE.
	 */
	private LinearLayout shortCircuitItem = null;
	
	
	// other private data
	/**Root view */
	protected View rootView = null;
	
	
	/**
	 * Construction
	 * @param context
	 * @param attrs
	 * @param module
	 */
	public FaultValueOutputView(Context context, AttributeSet attrs, DeviceData module) {
		super(context, attrs, module);
		// Must run after super(), because refreshViews inside initViews reads getModuleData().
		initViews();
	}

	/**
	 * New view without attributes
	 * @param context
	 * @param module
	 */
	public FaultValueOutputView(Context context, DeviceData module) {
		// Delegates with a null AttributeSet, so the three-argument constructor does all the
		// set-up.
		this(context, null, module);
	}
	

	/**
	 * Init new views
	 */
	private void initViews() {
		// init views
		rootView = inflateLayout(R.layout.module_analogoutput_1);
		
		
		// Each cast fails with ClassCastException if the view found for an id has another type.
		shortCircuitItem =  (LinearLayout) rootView.findViewById(R.id.normoutput_item_shortcircuit);
		// INVISIBLE keeps the row's layout space. refreshViews decides the row's real visibility
		// from isValueFEnabled().
		shortCircuitItem.setVisibility(View.INVISIBLE);
		invertCheckBox = (CheckBox) rootView.findViewById(R.id.normoutput_chbOutInvers);
		startValueEdit = (EditText) rootView.findViewById(R.id.normoutput_edtOutStartValue);
		endValueEdit = (EditText) rootView.findViewById(R.id.normoutput_edtOutEndValue);
		underflowEdit = (EditText) rootView.findViewById(R.id.normoutput_edtUnderflow);
		overflowEdit = (EditText) rootView.findViewById(R.id.normoutput_edtOverflow);
		openCircuitEdit = (EditText) rootView.findViewById(R.id.normoutput_edtOpenCircuit);
		shortCircuitEdit = (EditText) rootView.findViewById(R.id.normoutput_edtShortCircuit);
		outputTypeSpinner = (Spinner) rootView.findViewById(R.id.normoutput_spOutputType);
		outputStartUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitOutputStartValue);
		outputEndUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitOutputEndValue);
		underflowUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitUnderflowValue);
		overflowUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitOverflowValue);
		openCircuitUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitOpenCircuitValue);
		shortCircuitUnitLabel = (TextView) rootView.findViewById(R.id.txtUnitShortCircuitValue);
		
		// Entry positions in this array double as mode codes, so their order must match the codes
		// returned by getModeCode().
		FilteredSpinnerAdapter tmpOutputTypeAdapter = new FilteredSpinnerAdapter(getContext(), R.array.normoutput_outputtypes);
		tmpOutputTypeAdapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		outputTypeSpinner.setAdapter(tmpOutputTypeAdapter);
		
		// changed icons
		changedOutputTypeIcon = (ImageView) rootView.findViewById(R.id.imgChangedOutputType);
		changedInvertIcon = (ImageView) rootView.findViewById(R.id.imgChangedOutputInvers);
		changedStartValueIcon = (ImageView) rootView.findViewById(R.id.imgChangedOutputStartValue);
		changedEndValueIcon = (ImageView) rootView.findViewById(R.id.imgChangedOutputEndValue);
		changedUnderflowIcon = (ImageView) rootView.findViewById(R.id.imgChangedUnderflowValue);
		changedOverflowIcon = (ImageView) rootView.findViewById(R.id.imgChangedOverflowValue);
		changedOpenCircuitIcon = (ImageView) rootView.findViewById(R.id.imgChangedOpenCircuitValue);
		changedShortCircuitIcon = (ImageView) rootView.findViewById(R.id.imgChangedShortCircuitValue);
		
		// refreshViews below sets each icon again from the module, so these values only hold until
		// that first call.
		changedOutputTypeIcon.setVisibility(View.INVISIBLE);
		changedInvertIcon.setVisibility(View.INVISIBLE);
		changedStartValueIcon.setVisibility(View.INVISIBLE);
		changedEndValueIcon.setVisibility(View.INVISIBLE);
		changedUnderflowIcon.setVisibility(View.INVISIBLE);
		changedOverflowIcon.setVisibility(View.INVISIBLE);
		changedOpenCircuitIcon.setVisibility(View.INVISIBLE);
		changedShortCircuitIcon.setVisibility(View.INVISIBLE);
		
		// set decimal filter for all value fields
		startValueEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		// Like the line above, these filters are set before the first refreshViews, so the
		// formatted initial values also pass through them.
		endValueEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		this.underflowEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		overflowEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		openCircuitEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		shortCircuitEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2,2)});
		
		// Initialize all views
		refreshViews();
		
		// register view listeners
		startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Listeners are attached only after the first refreshViews, so filling the controls
			// there does not write anything back to the module.
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					// A comma is turned into a dot, so "1,5" parses as 1.5. Empty or non-numeric
					// text throws, and nothing is written.
					getModuleData().setValueA(Float.parseFloat(String.valueOf(startValueEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					// Returning from the catch still runs the finally block first, so the refresh
					// happens before false is returned.
					return false;
				}finally {
					// Runs on success and on a parse failure alike, so a rejected entry is
					// replaced by the module's current value.
					postRefresh();
				}
				
				// Returning false leaves the action unconsumed, so the default IME handling still
				// runs.
				return false;
			}
		});
		startValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					// Selecting everything on focus lets typing replace the shown value instead of
					// appending to it.
					startValueEdit.selectAll();
				}else {
					try {
						// Losing focus saves the same way as the editor action, so leaving a field
						// without pressing Done still stores it.
						getModuleData().setValueA(Float.parseFloat(String.valueOf(startValueEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		// Same pattern as the start field, but it writes value B. The underflow, overflow,
		// open-circuit and short-circuit fields below repeat it with setValueC, setValueD,
		// setValueE and setValueF.
		endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					getModuleData().setValueB(Float.parseFloat(String.valueOf(endValueEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					return false;
				}finally {
					postRefresh();
				}
				return false;
			}
		});
		endValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					endValueEdit.selectAll();
				}else {
					try {
						getModuleData().setValueB(Float.parseFloat(String.valueOf(endValueEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		
		
		underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					getModuleData().setValueC(Float.parseFloat(String.valueOf(underflowEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					return false;
				}finally {
					postRefresh();
				}
				return false;
			}
		});
		underflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					underflowEdit.selectAll();
				}else {
					try {
						getModuleData().setValueC(Float.parseFloat(String.valueOf(underflowEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		
		overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					getModuleData().setValueD(Float.parseFloat(String.valueOf(overflowEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					return false;
				}finally {
					postRefresh();
				}
				return false;
			}
		});
		overflowEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					overflowEdit.selectAll();
				}else {
					try {
						getModuleData().setValueD(Float.parseFloat(String.valueOf(overflowEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});

		openCircuitEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					getModuleData().setValueE(Float.parseFloat(String.valueOf(openCircuitEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					return false;
				}finally {
					postRefresh();
				}
				return false;
			}
		});
		openCircuitEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					openCircuitEdit.selectAll();
				}else {
					try {
						getModuleData().setValueE(Float.parseFloat(String.valueOf(openCircuitEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		
		shortCircuitEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				try {
					// Float.valueOf throws the same NumberFormatException as parseFloat, so this
					// field behaves like the others.
					getModuleData().setValueF(Float.valueOf(String.valueOf(shortCircuitEdit.getText()).replace(',', '.')));
				}catch (NumberFormatException nfe) {
					return false;
				}finally {
					postRefresh();
				}
				return false;
			}
		});
		shortCircuitEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus) {
					shortCircuitEdit.selectAll();
				}else {
					try {
						getModuleData().setValueF(Float.valueOf(String.valueOf(shortCircuitEdit.getText()).replace(',', '.')));
					}catch (NumberFormatException nfe) {
						return;
					} finally {
						postRefresh();
					}
				}
			}
		});
		
		outputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is used directly as the mode code.
				getModuleData().setMode(outputTypeSpinner.getSelectedItemPosition());
				// The refresh updates the unit labels and the editability of the value fields,
				// which both depend on the new mode code.
				postRefresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing to do
			}
		});
		
		// The box state is stored with setLock and read back in refreshViews through
		// isLockFlagSet, while its changed icon follows isLockSet.
		invertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// refreshViews' setChecked also lands here whenever the checked state changes,
				// writing the same flag back and posting another refresh.
				getModuleData().setLock(invertCheckBox.isChecked());
				// CompoundButton.setChecked fires this listener only when the state actually
				// changes. The refresh that follows sets the state the box already has, so the
				// write-back loop ends after at most one extra refresh.
				postRefresh();
			}
		});
	}
	
	
	/**
	 * Saves any changes and refresh the view
	 */
	private void saveAndRefresh() {
		// Nothing is saved unless isBusy() returns true. This return also comes before the try, so
		// the views are not redrawn in that case.
		if(!getModuleData().isBusy()) {
			return;
		}
		
		// The invert flag is written before the try, so it is saved even when a value field below
		// fails to parse.
		if(invertCheckBox !=null) {
			getModuleData().setLock(invertCheckBox.isChecked());
		}
		// Fields are saved in order. The first unparsable one throws, so earlier fields stay
		// written while later fields and the mode are not saved.
		try{
			// Save all settings
			if(startValueEdit!=null) {
				// Example: "1,5" is stored as 1.5 in value A. If the end field is then empty,
				// parsing it throws, so A stays written while B to F and the mode keep their
				// previous module values.
				getModuleData().setValueA(Float.parseFloat(String.valueOf(startValueEdit.getText()).replace(',', '.')));
			}
			if(endValueEdit!=null) {
				getModuleData().setValueB(Float.parseFloat(String.valueOf(endValueEdit.getText()).replace(',', '.')));
			}
			
			if(underflowEdit!=null) {
				getModuleData().setValueC(Float.parseFloat(String.valueOf(underflowEdit.getText()).replace(',', '.')));
			}
			if(overflowEdit!=null) {
				getModuleData().setValueD(Float.parseFloat(String.valueOf(overflowEdit.getText()).replace(',', '.')));
			}
			if(openCircuitEdit!=null) {
				getModuleData().setValueE(Float.parseFloat(String.valueOf(openCircuitEdit.getText()).replace(',', '.')));
			}
			if(shortCircuitEdit!=null) {
				getModuleData().setValueF(Float.valueOf(String.valueOf(shortCircuitEdit.getText()).replace(',', '.')));
			}
			
			if(outputTypeSpinner!=null) {
			}
			// Reached only when all six fields parsed. The spinner position is written as the mode
			// code.
			getModuleData().setMode(outputTypeSpinner.getSelectedItemPosition());
		}catch (NumberFormatException nfe) {
			// The finally block still runs refreshViews after this return.
			return;
		}finally {
			// Always redraws from the module, which discards any text that failed to parse.
			refreshViews();
		}
	}
	

	/**
	 * Adjusts all views due the current settings on the module.
	 */
	private void refreshViews() {
		// update mode settings
		invertCheckBox.setChecked(getModuleData().isLockFlagSet());
		// Locale.US keeps a dot as the separator on every device locale, e.g. 2.5 shows as "2.50".
		// The listeners accept either ',' or '.' back.
		startValueEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValueA()));
		endValueEdit.setText(String.format(Locale.US, "%.2f",getModuleData().getValueB()));
		underflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValueC()));
		overflowEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValueD()));
		openCircuitEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValueE()));
		shortCircuitEdit.setText(String.format(Locale.US, "%.2f", getModuleData().getValueF()));
		
		// If the position changes, the spinner reports it to its listener, which writes the same
		// mode back through setMode.
		outputTypeSpinner.setSelection(getModuleData().getModeCode());
		// Refresh all dynamic views; only modes 4 and 9 allow editing the values
		switch (getModuleData().getModeCode()) {
			// Example: mode code 4 or 9 makes all six fields editable. Code 2 leaves them
			// read-only, though they still show the module's values.
			case 4:
			case 9:
				setOutputValuesEditable(true);
				break;
			default:
				// Covers every other code, including any code outside the spinner's range.
				setOutputValuesEditable(false);
		}
		
		// modes 0 to 4 are voltage modes, all others are current modes
		String unitLabel = getResources().getString(R.string.unit_milliampere);
		// unitLabel starts as milliampere, so every code outside 0 to 4, including unknown ones,
		// shows mA.
		switch (getModuleData().getModeCode()) {
			// Example: code 3 shows V with read-only fields, code 4 shows V with editable fields,
			// code 9 shows mA with editable fields, and code 7 shows mA with read-only fields.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				unitLabel = getResources().getString(R.string.unit_volt);
				break;
			default:
		}
		outputStartUnitLabel.setText(unitLabel);
		outputEndUnitLabel.setText(unitLabel);
		underflowUnitLabel.setText(unitLabel);
		overflowUnitLabel.setText(unitLabel);
		openCircuitUnitLabel.setText(unitLabel);
		shortCircuitUnitLabel.setText(unitLabel);
		
		// Every changed icon is first made visible and is then hidden only when its paired check
		// below returns true.
		changedOutputTypeIcon.setVisibility(View.VISIBLE);
		changedInvertIcon.setVisibility(View.VISIBLE);
		changedStartValueIcon.setVisibility(View.VISIBLE);
		changedEndValueIcon.setVisibility(View.VISIBLE);
		changedUnderflowIcon.setVisibility(View.VISIBLE);
		changedOverflowIcon.setVisibility(View.VISIBLE);
		changedOpenCircuitIcon.setVisibility(View.VISIBLE);
		changedShortCircuitIcon.setVisibility(View.VISIBLE);
		
		// Update all changed indicators as well
		if(getModuleData().isValid()) {
			// The output-type icon follows isValid(), not a per-parameter flag like the other
			// icons.
			changedOutputTypeIcon.setVisibility(View.INVISIBLE);
		}

		if(getModuleData().isLockSet()) {
			changedInvertIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueASet()) {
			changedStartValueIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueBSet()) {
			changedEndValueIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueCSet()) {
			changedUnderflowIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueDSet()) {
			changedOverflowIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueESet()) {
			changedOpenCircuitIcon.setVisibility(View.INVISIBLE);
		}
		if(getModuleData().isValueFSet()) {
			changedShortCircuitIcon.setVisibility(View.INVISIBLE);
		}
		
		// The short-circuit row keeps its layout space when hidden, since INVISIBLE rather than
		// GONE is used.
		if (getModuleData().isValueFEnabled()){
			// Showing the row does not change whether its field is editable, which follows only
			// the mode code.
			shortCircuitItem.setVisibility(View.VISIBLE);
		} else {
			shortCircuitItem.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets the enabled state, input type and both focus flags on all six value fields together, so
	 * they always share one state. refreshViews calls it on every redraw, passing true only for
	 * mode codes 4 and 9.
	 */
	private void setOutputValuesEditable(boolean isEditable) {
		// TYPE_NULL keeps the soft keyboard from opening for read-only fields.
		int inputType = isEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL;
		
		startValueEdit.setEnabled(isEditable);
		startValueEdit.setInputType(inputType);
		// Clearing focusability as well keeps a read-only field from taking focus by touch or key
		// navigation.
		startValueEdit.setFocusable(isEditable); 
		startValueEdit.setFocusableInTouchMode(isEditable); 
		endValueEdit.setEnabled(isEditable);
		endValueEdit.setInputType(inputType);
		endValueEdit.setFocusable(isEditable); 
		endValueEdit.setFocusableInTouchMode(isEditable); 
		
		underflowEdit.setEnabled(isEditable);
		underflowEdit.setInputType(inputType);
		underflowEdit.setFocusable(isEditable); 
		underflowEdit.setFocusableInTouchMode(isEditable);
		overflowEdit.setEnabled(isEditable);
		overflowEdit.setInputType(inputType);
		overflowEdit.setFocusable(isEditable); 
		overflowEdit.setFocusableInTouchMode(isEditable);
		
		openCircuitEdit.setEnabled(isEditable);
		openCircuitEdit.setInputType(inputType);
		openCircuitEdit.setFocusable(isEditable); 
		openCircuitEdit.setFocusableInTouchMode(isEditable);
		shortCircuitEdit.setEnabled(isEditable);
		shortCircuitEdit.setInputType(inputType);
		shortCircuitEdit.setFocusable(isEditable); 
		shortCircuitEdit.setFocusableInTouchMode(isEditable);
	}

	
// ModuleBase
// ------------------------------------------------------------------------
	/**
	 * Handles the event, when the page become visible
	 */
	@Override
	protected void onShow() {
		super.onShow();
		// Pending edits are written (only while the module is busy) before the page is redrawn.
		saveAndRefresh();
	}
	

	@Override
	public void refresh() {
		super.refresh();
		// Redraws from the module without saving, so any unsaved text in the fields is
		// overwritten.
		refreshViews();
	}

	@Override
	public ModeSettings getModuleData() {
		// Throws ClassCastException if the module data given to the constructor is not a
		// ModeSettings.
		return (ModeSettings)super.getModuleData();
	}


	
}
