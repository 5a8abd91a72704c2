/*
 * Shows and edits the analog output settings of a CurveOutputData below the characteristic table
 * that the superclass builds. The constructor inflates the output layout, looks up its views,
 * limits numeric input and fills every view from the module data through refreshViews(). Each
 * numeric field writes its parsed value into the data when editing is confirmed or focus leaves.
 * The spinner writes the mode and the checkbox writes the modified flag, and every one of these
 * writes is followed by postRefresh(). onShow() writes all fields back in one pass through
 * saveAndRefresh(), while refresh() only reloads them. The mode decides both which fields can be
 * edited and which unit is shown.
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
import wago.jumpflex.module.config.CurveOutputData;
import wago.jumpflex.module.common.context.DeviceData;

/**
 * Adds the output settings on top of the characteristic table. The superclass constructor first
 * inflates and fills its own layout, and this class then inflates module_analogoutput_2.
 */
public class CharacteristicOutputView
extends CharacteristicView
{
	/*
	 * Member
	 */
	private EditText startValueEdit = null;
	/**
	 * The six numeric fields are filled from the module data in refreshViews() and written back
	 * one by one by their own listeners, or all at once by saveAndRefresh().
	 */
	private EditText endValueEdit = null;
	private EditText underflowEdit = null;
	private EditText overflowEdit = null;
	private EditText replaceUnderflowEdit = null;
	private EditText replaceOverflowEdit = null;

	/**
	 * These rows hold the two replacement fields. refreshViews() shows them only while the
	 * checkbox is checked.
	 */
	private LinearLayout replaceUnderflowLayout = null;
	private LinearLayout replaceOverflowLayout = null;

	private CheckBox useReplaceCheck = null;

	/**
	 * The selected position is the mode number in both directions: it is read into setMode() and
	 * set from getMode().
	 */
	private Spinner outputTypeSpinner = null;

	/**
	 * Each icon is visible exactly when the matching flag of the module data is false, because
	 * refreshViews() first shows all of them and then hides them flag by flag.
	 */
	private ImageView outputTypeChanged = null;
	private ImageView startChanged = null;
	private ImageView endChanged = null;
	private ImageView underflowChanged = null;
	private ImageView overflowChanged = null;
	private ImageView replaceUnderflowChanged = null;
	private ImageView replaceOverflowChanged = null;
	private ImageView useReplaceChanged = null;

	/**
	 * All six unit labels always show the same text, which is chosen from the mode.
	 */
	private TextView startUnit = null;
	private TextView endUnit = null;
	private TextView underflowUnit = null;
	private TextView overflowUnit = null;
	private TextView replaceUnderflowUnit = null;
	private TextView replaceOverflowUnit = null;



	/**
	 * Root of the inflated output layout. Every view lookup in initViews() is made on it, so the
	 * ids must belong to module_analogoutput_2.
	 */
	protected View analogOutputLayout = null;

	/**
	 * Create an instance for the analog output view.
	 *
	 * @param context
	 * 		The current context
	 * @param attrs
	 * 		The attributes passed from the layout definition
	 * @param data
	 * 		The device data of current connected device
	 */
	public CharacteristicOutputView(Context context, AttributeSet attrs, DeviceData data)
	{
		// The explicit null initializers of this class's fields run only after this call returns,
		// so the views must be looked up afterwards. Anything assigned to them during the
		// superclass constructor would be reset to null.
		super(context, attrs, data);
		// This is private, so it runs only this class's initViews(). The superclass method of the
		// same name has already run inside super(...).
		this.initViews();
	}

	/**
	 * Create an instance for the analog output view.
	 *
	 * @param context
	 * 		The current context
	 * @param data
	 * 		The device data of current connected device
	 *
	 * @see #CharacteristicOutputView(Context, AttributeSet, DeviceData)
	 */
	public CharacteristicOutputView(Context context, DeviceData data)
	{
		// A null attribute set is passed on, so a view built in code gets no XML attributes.
		this(context, null, data);
	}

	/**
	 * <p>Basic initialization of UI elements and listeners.</p>
	 */
	private void initViews()
	{
		// All later lookups depend on this returned view, so this call must come first.
		this.analogOutputLayout = this.inflateLayout(R.layout.module_analogoutput_2);

		// Fetch the input views
		this.startValueEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtOutStartValue);
		this.endValueEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtOutEndValue);
		this.underflowEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtUnderflow);
		this.overflowEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtOverflow);
		this.outputTypeSpinner = (Spinner)this.analogOutputLayout.findViewById(R.id.normoutput_spOutputType);
		// Spinner positions are used directly as mode numbers (see setSelection(getMode()) in
		// refreshViews), so the entries of normoutput_outputtypes must stay in mode order.
		FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(this.getContext(), R.array.normoutput_outputtypes);
		// This changes only how the open list is drawn. The closed spinner keeps the adapter's
		// default item layout.
		adapter.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		// The listener is attached only at the end of initViews(), so this setup does not reach
		// setMode().
		this.outputTypeSpinner.setAdapter(adapter);

		this.replaceUnderflowLayout = (LinearLayout)this.analogOutputLayout.findViewById(R.id.linReplacementUnderflowValue);
		this.replaceOverflowLayout = (LinearLayout)this.analogOutputLayout.findViewById(R.id.linReplacementOverflowValue);
		this.useReplaceCheck = (CheckBox)this.analogOutputLayout.findViewById(R.id.normoutput_output_chbUseReplacValues);
		this.replaceUnderflowEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtReplaceUnderflowValue);
		this.replaceOverflowEdit = (EditText)this.analogOutputLayout.findViewById(R.id.normoutput_edtReplaceOverflowValue);

		// Fetch unit views
		this.startUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitOutputStartValue);
		this.endUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitOutputEndValue);
		this.underflowUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitUnderflowValue);
		this.overflowUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitOverflowValue);
		this.replaceUnderflowUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitReplaceUnderflowValue);
		this.replaceOverflowUnit = (TextView)this.analogOutputLayout.findViewById(R.id.txtUnitReplaceOverflowValue);

		// Fetch images
		this.outputTypeChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedOutputType);
		this.startChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedOutputStartValue);
		this.endChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedOutputEndValue);
		this.underflowChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedUnderflowValue);
		this.overflowChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedOverflowValue);
		this.replaceUnderflowChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedReplaceUnderflowValue);
		this.replaceOverflowChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedReplaceOverflowValue);
		this.useReplaceChanged = (ImageView)this.analogOutputLayout.findViewById(R.id.imgChangedOutputUseReplaceValues);

		// They are hidden here, but the refreshViews() call below sets each one again from the
		// module data.
		this.outputTypeChanged.setVisibility(View.INVISIBLE);
		this.startChanged.setVisibility(View.INVISIBLE);
		this.endChanged.setVisibility(View.INVISIBLE);
		this.underflowChanged.setVisibility(View.INVISIBLE);
		this.overflowChanged.setVisibility(View.INVISIBLE);
		this.replaceUnderflowChanged.setVisibility(View.INVISIBLE);
		this.replaceOverflowChanged.setVisibility(View.INVISIBLE);
		this.useReplaceChanged.setVisibility(View.INVISIBLE);

		// Restrict the input of the values.
		this.startValueEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});
		// Every field gets its own filter instance with the same two arguments.
		this.endValueEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});
		this.underflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});
		this.overflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});
		this.replaceUnderflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});
		this.replaceOverflowEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 2)});

		// Refresh screen
		this.refreshViews();

		// Setup some listeners for our content.
		this.startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// Confirming the start field writes it as the lower gain. refreshViews() later fills
			// this field from getLowerValue().
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					// Float.valueOf only accepts '.', so a decimal comma is converted first: "1,5"
					// becomes 1.5. Empty text throws and leaves the stored value unchanged.
					CharacteristicOutputView.this.getModuleData().setLowerGain(Float.valueOf(String.valueOf(CharacteristicOutputView.this.startValueEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					// The finally block still runs, so listeners are notified even when nothing
					// was written.
					return false;
				}
				finally
				{
					// This runs on success and on a parse failure alike.
					CharacteristicOutputView.this.postRefresh();
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// continues.
				return false;
			}
		});

		// Focus loss covers leaving the field by touch, where no editor action fires.
		this.startValueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					// Selecting everything on focus makes the next keystroke replace the whole
					// value.
					CharacteristicOutputView.this.startValueEdit.selectAll();
				}
				else
				{
					try
					{
						// This is the same write as the editor action, repeated on focus loss so
						// that leaving the field without confirming still stores the value.
						CharacteristicOutputView.this.getModuleData().setLowerGain(Float.valueOf(String.valueOf(CharacteristicOutputView.this.startValueEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						// Returning from inside the try still runs the finally block below.
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		// The end field is written with setUpperGain() and shown from getUpperValue(). Parsing and
		// failure follow the start field.
		this.endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					CharacteristicOutputView.this.getModuleData().setUpperGain(Float.valueOf(String.valueOf(CharacteristicOutputView.this.endValueEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				finally
				{
					CharacteristicOutputView.this.postRefresh();
				}
				return false;
			}
		});

		// Same focus pattern as the start field: select all on entry, write on exit.
		this.endValueEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					CharacteristicOutputView.this.endValueEdit.selectAll();
				}
				else
				{
					try
					{
						CharacteristicOutputView.this.getModuleData().setUpperGain(Float.valueOf(String.valueOf(CharacteristicOutputView.this.endValueEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		// The underflow field is written with setLowerLimit() but shown from getSlope() in
		// refreshViews(), so both calls must refer to the same stored value for an edit to survive
		// a reload.
		this.underflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					CharacteristicOutputView.this.getModuleData().setLowerLimit(Float.valueOf(String.valueOf(CharacteristicOutputView.this.underflowEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				finally
				{
					CharacteristicOutputView.this.postRefresh();
				}
				return false;
			}
		});

		// Writes setLowerLimit() on focus loss. Invalid text leaves the data unchanged.
		this.underflowEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					CharacteristicOutputView.this.underflowEdit.selectAll();
				}
				else
				{
					try
					{
						CharacteristicOutputView.this.getModuleData().setLowerLimit(Float.valueOf(String.valueOf(CharacteristicOutputView.this.underflowEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		// The overflow field is written with setUpperLimit() and shown from getSpan().
		this.overflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					CharacteristicOutputView.this.getModuleData().setUpperLimit(Float.valueOf(String.valueOf(CharacteristicOutputView.this.overflowEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				finally
				{
					CharacteristicOutputView.this.postRefresh();
				}
				return false;
			}
		});

		// Writes setUpperLimit() on focus loss, with the same parsing as the other fields.
		this.overflowEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					CharacteristicOutputView.this.overflowEdit.selectAll();
				}
				else
				{
					try
					{
						CharacteristicOutputView.this.getModuleData().setUpperLimit(Float.valueOf(String.valueOf(CharacteristicOutputView.this.overflowEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		// The replacement underflow field is written with setGainValue() and shown from getGain().
		this.replaceUnderflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					CharacteristicOutputView.this.getModuleData().setGainValue(Float.valueOf(String.valueOf(CharacteristicOutputView.this.replaceUnderflowEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				finally
				{
					CharacteristicOutputView.this.postRefresh();
				}
				return false;
			}
		});

		// This field stays editable in every mode, because setOutputValuesEditable() does not
		// touch it.
		this.replaceUnderflowEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					CharacteristicOutputView.this.replaceUnderflowEdit.selectAll();
				}
				else
				{
					try
					{
						CharacteristicOutputView.this.getModuleData().setGainValue(Float.valueOf(String.valueOf(CharacteristicOutputView.this.replaceUnderflowEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		// The replacement overflow field is written with setOffsetValue() and shown from
		// getOffset().
		this.replaceOverflowEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					CharacteristicOutputView.this.getModuleData().setOffsetValue(Float.valueOf(String.valueOf(CharacteristicOutputView.this.replaceOverflowEdit.getText()).replace(',', '.')));
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				finally
				{
					CharacteristicOutputView.this.postRefresh();
				}
				return false;
			}
		});

		// Writes setOffsetValue() on focus loss, with the same parsing as the other fields.
		this.replaceOverflowEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					CharacteristicOutputView.this.replaceOverflowEdit.selectAll();
				}
				else
				{
					try
					{
						CharacteristicOutputView.this.getModuleData().setOffsetValue(Float.valueOf(String.valueOf(CharacteristicOutputView.this.replaceOverflowEdit.getText()).replace(',', '.')));
					}
					catch(NumberFormatException e)
					{
						return;
					}
					finally
					{
						CharacteristicOutputView.this.postRefresh();
					}
				}
			}
		});

		this.outputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
			{
				// The selected position is passed unchanged to setMode(). This callback also
				// fires for programmatic selection changes, such as setSelection() in
				// refreshViews(), not only for user picks.
				CharacteristicOutputView.this.getModuleData().setMode(CharacteristicOutputView.this.outputTypeSpinner.getSelectedItemPosition());
				// This is called even when the position equals the stored mode, as happens after
				// setSelection(getMode()).
				CharacteristicOutputView.this.postRefresh();
			}

			// With no selection the stored mode stays as it was.
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		this.useReplaceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				 // The checkbox state is read again instead of using isChecked, and both hold the
				 // same value here. The replacement rows change visibility only when
				 // refreshViews() next runs.
				 CharacteristicOutputView.this.getModuleData().setModified(CharacteristicOutputView.this.useReplaceCheck.isChecked());
				 // This also runs when refreshViews() changes the checkbox, so a reload can
				 // trigger another refresh.
				 CharacteristicOutputView.this.postRefresh();
			}
		});
	}

	/**
	 * <p>Write all displayed values into module data.</p>
	 */
	private void saveAndRefresh()
	{
		// Outside the busy state the views are neither read nor refreshed.
		if(this.getModuleData().isBusy())
		{
			// Reflect the change of the checkbox
			if(this.useReplaceCheck != null)
			{
				// This is written before the try, so the checkbox state is kept even when a later
				// field fails to parse.
				this.getModuleData().setModified(this.useReplaceCheck.isChecked());
			}

			// One try covers all fields, so the first unparseable field stops the rest. For
			// example, with the end field empty the start value is written, but end, underflow,
			// overflow, both replacements and the mode are skipped.
			try
			{
				// Take all data from the views and write to module data
				if(this.startValueEdit != null)
				{
					// The start value is tried first. For example, with text "2,50" this becomes
					// 2.5, and with empty text nothing of this block is written.
					this.getModuleData().setLowerGain(Float.valueOf(String.valueOf(this.startValueEdit.getText()).replace(',', '.')));
				}
				if(this.endValueEdit != null)
				{
					this.getModuleData().setUpperGain(Float.valueOf(String.valueOf(this.endValueEdit.getText()).replace(',', '.')));
				}
				if(this.underflowEdit != null)
				{
					this.getModuleData().setLowerLimit(Float.valueOf(String.valueOf(this.underflowEdit.getText()).replace(',', '.')));
				}
				if(this.overflowEdit != null)
				{
					this.getModuleData().setUpperLimit(Float.valueOf(String.valueOf(this.overflowEdit.getText()).replace(',', '.')));
				}
				if(this.replaceUnderflowEdit != null)
				{
					this.getModuleData().setGainValue(Float.valueOf(String.valueOf(this.replaceUnderflowEdit.getText()).replace(',', '.')));
				}
				if(this.replaceOverflowEdit != null)
				{
					this.getModuleData().setOffsetValue(Float.valueOf(String.valueOf(this.replaceOverflowEdit.getText()).replace(',', '.')));
				}
				if(this.outputTypeSpinner != null)
				{
					// The mode is written last, so it is stored only when all six numbers parsed.
					this.getModuleData().setMode(this.outputTypeSpinner.getSelectedItemPosition());
				}
			}
			catch(NumberFormatException e)
			{
				// The finally block still runs, so refreshViews() replaces the unparsed text with
				// the stored values.
				return;
			}
			finally
			{
				// Refresh all views to show changes.
				this.refreshViews();
			}
		}
	}

	/**
	 * <p>Refresh the views with the current module data.</p>
	 */
	private void refreshViews()
	{
		// The checkbox shows isModified(). Because setChecked() notifies its listener when the
		// state changes, this can also call setModified() with that value.
		this.useReplaceCheck.setChecked(this.getModuleData().isModified());

		// Show the values of the module data
		this.startValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getLowerValue()));
		// Values are formatted with Locale.US and two decimals, so a stored 1.5 shows as "1.50".
		// Because the point separator always matches what Float.valueOf accepts, the text can be
		// read back directly.
		this.endValueEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getUpperValue()));
		// This is the field that setLowerLimit() writes.
		this.underflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getSlope()));
		// This is the field that setUpperLimit() writes.
		this.overflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getSpan()));
		// This is the field that setGainValue() writes.
		this.replaceUnderflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getGain()));
		// This is the field that setOffsetValue() writes.
		this.replaceOverflowEdit.setText(String.format(Locale.US, "%.2f", this.getModuleData().getOffset()));
		// The mode number doubles as the spinner position.
		this.outputTypeSpinner.setSelection(this.getModuleData().getMode());

		// Only modes 4 and 9 make the start, end, underflow and overflow fields editable. The
		// replacement fields are never locked here.
		switch(this.getModuleData().getMode())
		{
			// Mode 4 falls through to mode 9, so both unlock the four fields.
			case 4:
			case 9:
				// This is applied on every refresh, so a mode change through the spinner locks or
				// unlocks the fields after postRefresh() leads here.
				this.setOutputValuesEditable(true);
				break;
	
			default:
				// Every other mode, including any number outside the spinner's range, locks the
				// four fields.
				this.setOutputValuesEditable(false);
				break;
		}

		// Select proper unit
		String unit = this.getResources().getString(R.string.unit_milliampere);

		// Modes 0 to 4 switch to volt and every other mode keeps the milliampere default, so mode
		// 4 is both volt and editable.
		switch(this.getModuleData().getMode())
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// For example, mode 2 shows volt, while mode 5 or 9 keeps milliampere.
				unit = this.getResources().getString(R.string.unit_volt);
				break;

			default:
				break;
		}

		// The same unit is set on all six labels, including the replacement fields.
		this.startUnit.setText(unit);
		this.endUnit.setText(unit);
		this.underflowUnit.setText(unit);
		this.overflowUnit.setText(unit);
		this.replaceUnderflowUnit.setText(unit);
		this.replaceOverflowUnit.setText(unit);

		// Setup icons
		this.outputTypeChanged.setVisibility(View.VISIBLE);
		this.startChanged.setVisibility(View.VISIBLE);
		this.endChanged.setVisibility(View.VISIBLE);
		this.underflowChanged.setVisibility(View.VISIBLE);
		this.overflowChanged.setVisibility(View.VISIBLE);
		this.replaceUnderflowChanged.setVisibility(View.VISIBLE);
		this.replaceOverflowChanged.setVisibility(View.VISIBLE);
		this.useReplaceChanged.setVisibility(View.VISIBLE);

		// Hide the icons depending on the module data
		if(this.getModuleData().isConfigured())
		{
			// The output type icon follows isConfigured(), not the mode value.
			this.outputTypeChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isLowerPointSet())
		{
			this.startChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isUpperPointSet())
		{
			this.endChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isSlopeSet())
		{
			this.underflowChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isSpanSet())
		{
			this.overflowChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isGainSet())
		{
			this.replaceUnderflowChanged.setVisibility(View.INVISIBLE);
		}

		if(this.getModuleData().isOffsetSet())
		{
			this.replaceOverflowChanged.setVisibility(View.INVISIBLE);
		}

		// The replacement checkbox icon follows isCalibrated(), not isModified().
		if(this.getModuleData().isCalibrated())
		{
			this.useReplaceChanged.setVisibility(View.INVISIBLE);
		}

		// Show the replacement values only if they are used
		if(this.useReplaceCheck.isChecked())
		{
			// This follows the checkbox state, which was set from isModified() at the start of
			// this method.
			this.replaceUnderflowLayout.setVisibility(View.VISIBLE);
			this.replaceOverflowLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the rows' space in the layout, so the fields below do not move when
			// the checkbox is toggled.
			this.replaceUnderflowLayout.setVisibility(View.INVISIBLE);
			this.replaceOverflowLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * <p>Controls if values are editable.</p>
	 *
	 * @param mode - true when edit is enabled, otherwise false
	 */
	private void setOutputValuesEditable(boolean mode)
	{
		// TYPE_NULL suppresses the soft keyboard. Together with disabling focus, this leaves the
		// field read-only.
		int inputType = (mode == true) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL;

		// Disabling, clearing the input type and removing focusability together keep a locked
		// field from being focused or typed into. Passing true restores all four properties.
		this.startValueEdit.setEnabled(mode);
		this.startValueEdit.setInputType(inputType);
		this.startValueEdit.setFocusable(mode);
		this.startValueEdit.setFocusableInTouchMode(mode);

		this.endValueEdit.setEnabled(mode);
		this.endValueEdit.setInputType(inputType);
		this.endValueEdit.setFocusable(mode);
		this.endValueEdit.setFocusableInTouchMode(mode);

		this.underflowEdit.setEnabled(mode);
		this.underflowEdit.setInputType(inputType);
		this.underflowEdit.setFocusable(mode);
		this.underflowEdit.setFocusableInTouchMode(mode);

		this.overflowEdit.setEnabled(mode);
		this.overflowEdit.setInputType(inputType);
		this.overflowEdit.setFocusable(mode);
		// Only these four fields are switched. The two replacement fields keep their layout
		// settings in every mode.
		this.overflowEdit.setFocusableInTouchMode(mode);
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#onShow()
	 */
	@Override
	protected void onShow()
	{
		// super.onShow() first runs the superclass's private saveCurvePoints(), writing the curve
		// table into the data, and then this class's saveAndRefresh() writes the output fields.
		// Private methods are not overridden, so each class keeps its own version.
		super.onShow();
		// Refresh the views when becoming visible.
		this.saveAndRefresh();
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#refresh()
	 */
	@Override
	public void refresh()
	{
		// super.refresh() reloads the characteristic table through the superclass's refreshView()
		// before these fields are reloaded.
		super.refresh();
		// Refresh the views whenever we've been told to.
		this.refreshViews();
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#getModuleData()
	 */
	@Override
	public CurveOutputData getModuleData()
	{
		// Overriding with this return type requires CurveOutputData to be a subtype of
		// CurveBase. The superclass code also receives this cast, so the module data must be a
		// CurveOutputData.
		return (CurveOutputData)super.getModuleData();
	}
}
