/*
 * Shows and edits one module type's settings across four pager pages: an input page with spinners
 * and number fields, two pages from the base class, and a live value page. Edits are written into
 * the M2857_401Data model by listeners and applyInputs, and updateInputViews then copies the model
 * back into the fields and change markers. The live page is fed by ActualValueTimer, a thread that
 * asks for ten registers about once a second. Replies reach onStatusMessage, which fills the
 * status bar, the two numbers and a ten-value bar graph. One static timer field makes sure only
 * one thread polls at a time.
 */
package wago.jumpflex.module.analogoutput;

import android.annotation.SuppressLint;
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
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;
import wago.jumpflex.module.data.M2857_401Data;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.common.view.StatusBar;

public final class M2857_401InputView extends DigitalOutputModuleView {
	/**
	 * This field is static, so only the most recently started timer keeps polling, shared across
	 * all instances of this view.
	 */
	private static volatile ActualValueTimer valueTimer = null;

	/**
	 * Widgets of the input page. initViews assigns them all before any listener or
	 * updateInputViews uses them.
	 */
	private Spinner inputTypeSpinner = null;
	private EditText startValueEdit = null;
	private EditText	endValueEdit = null;
	private Spinner filterFrequencySpinner = null;
	private EditText filterAverageEdit = null;

	/**
	 * Change markers. updateInputViews leaves each one visible while its model flag is unset.
	 */
	private ImageView changedInputTypeImage = null;
	private ImageView changedStartValueImage = null;
	private ImageView changedEndValueImage = null;
	private ImageView changedFilterFrequencyImage = null;
	private ImageView changedFilterAverageImage = null;
	
	private TextView unitStartValueText = null;
	private TextView unitEndValueText = null;
	
	
	/**
	 * Inflated in initViews, added as the first pager page, and shown by setContentView when the
	 * info spinner picks position 1.
	 */
	protected View inputView = null;
	private View actualValueView = null;
	
	private StatusBar statusBar = null;
	
	private BargraphHistory history = null;
	/**
	 * Per-instance history of received input values, oldest first, capped at 10 in
	 * onStatusMessage.
	 */
	private final ArrayList<Float> valueList = new ArrayList<Float>();


	public M2857_401InputView(Context context, DeviceData deviceData) {
		this(context, null, deviceData);
	}


	private M2857_401InputView(Context context, AttributeSet attrs, DeviceData deviceData) {
		super(context, attrs, deviceData);
		
		// ggf. altes Valuetimer-Thread beenden
        if (valueTimer != null){
        	// cancel only clears the old thread's flag. That thread finishes its current
        	// one-second wait before its loop ends.
        	valueTimer.cancel();
        }

		initViews();
		
		// These calls must come after initViews, which is where inputView and actualValueView
		// are inflated.
		pagerAdapter.addPage(inputView);
		pagerAdapter.addPage(contentView);
		pagerAdapter.addPage(rootView);
		pagerAdapter.addPage(actualValueView);
	}

	/**
	 * Baut die Ansichten des Moduls auf und setzt die Listener.
	 */
	private void initViews() {
		// Eingangswerte-Ansicht initialisieren
		inputView = inflateLayout(R.layout.module_2857_401_input);
		// The casts assume module_2857_401_input holds views of these types. A missing ID returns
		// null, and the setFilters and listener calls below then throw NullPointerException.
		inputTypeSpinner = (Spinner) inputView.findViewById(R.id.spInputType);
		startValueEdit = (EditText) inputView.findViewById(R.id.edtStartValue);
		endValueEdit = (EditText) inputView.findViewById(R.id.edtEndValue);
		unitStartValueText = (TextView) inputView.findViewById(R.id.txtUnitStartValue);
		unitEndValueText = (TextView) inputView.findViewById(R.id.txtUnitEndValue);
		filterFrequencySpinner = (Spinner) inputView.findViewById(R.id.spFilterFrequency);
		filterAverageEdit = (EditText) inputView.findViewById(R.id.edtFilterAverage);

		// Spinner für die Optionen initialisieren
		final FilteredSpinnerAdapter adapterInputTypeSpinner = new FilteredSpinnerAdapter(this.getContext(),
				R.array.m2857_401_inputtypetabs);
		adapterInputTypeSpinner.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		inputTypeSpinner.setAdapter(adapterInputTypeSpinner);
		final FilteredSpinnerAdapter adapterFilterFrequencySpinner = new FilteredSpinnerAdapter(this.getContext(),
				R.array.m2857_401_filterfrequencytabs);
		adapterFilterFrequencySpinner.setDropDownResource(R.drawable.wago_blue_simple_spinner_dropdown_item);
		filterFrequencySpinner.setAdapter(adapterFilterFrequencySpinner);
		
		// die imageViews für die Hinweise auf geänderte Werte holen
		// und dann ausblenden
		changedInputTypeImage = (ImageView) inputView.findViewById(R.id.imgChangedInputType);
		changedStartValueImage = (ImageView) inputView.findViewById(R.id.imgChangedStartValue);
		changedEndValueImage = (ImageView) inputView.findViewById(R.id.imgChangedEndValue);
		changedFilterFrequencyImage = (ImageView) inputView.findViewById(R.id.imgChangedFilterFrequency);
		changedFilterAverageImage = (ImageView) inputView.findViewById(R.id.imgChangedFilterAverage);
		changedInputTypeImage.setVisibility(View.INVISIBLE);
		changedStartValueImage.setVisibility(View.INVISIBLE);
		changedEndValueImage.setVisibility(View.INVISIBLE);
		changedFilterFrequencyImage.setVisibility(View.INVISIBLE);
		changedFilterAverageImage.setVisibility(View.INVISIBLE);

		// Filter (Eingrenzungen) um unzulässige Werte zu filtern
		startValueEdit.setFilters(new InputFilter[] {new DecimalInputFilter(3, 2)});
		endValueEdit.setFilters(new InputFilter[] {new DecimalInputFilter(3, 2)});
		filterAverageEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2, 0)});
		
		// Eingabefelder mit den Moduldaten füllen
		updateInputViews();
		
		inputTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Auswahländerungen werden erst übernommen, wenn der Spinner
				// über sein View-Tag zum Editieren freigegeben ist
				if (inputTypeSpinner.getTag() != inputTypeSpinner) {
	    			// prüfen, ob das Editieren möglich ist
	    			if (getModuleData().isBusy()) {
	    				// Tag im Spinner setzen, damit weitere Auswahlen
	    				// übernommen werden
	    				inputTypeSpinner.setTag(inputTypeSpinner);
	    			}
	    		}
				else {
					getModuleData().setMode(inputTypeSpinner.getSelectedItemPosition());
					
					postRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		filterFrequencySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Auswahländerungen werden erst übernommen, wenn der Spinner
				// über sein View-Tag zum Editieren freigegeben ist
				if (filterFrequencySpinner.getTag() != filterFrequencySpinner) {
	    			// prüfen, ob das Editieren möglich ist
	    			if (getModuleData().isBusy()) {
	    				// Tag im Spinner setzen, damit weitere Auswahlen
	    				// übernommen werden
	    				filterFrequencySpinner.setTag(filterFrequencySpinner);
	    			}
	    		}
				else {
					getModuleData().setRange(position);
					
					postRefresh();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		startValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// The comma is replaced so that input with a decimal comma still parses. If
					// parsing fails, the model keeps its old value, but the finally block still
					// posts a refresh. Returning false leaves the action unconsumed, so the
					// default editor action still runs.
					getModuleData().setStartValue(Float.valueOf(String.valueOf(startValueEdit.getText()).
							replace(',', '.')).floatValue());
				}
				catch(NumberFormatException e) {return false;}
				finally {
					postRefresh();
				}
				return false;
			}
		});
		
		startValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus commits the text just as the editor action does, so leaving the
				// field without pressing the action key still stores the value.
				if (!hasFocus)
				{
					try {
						getModuleData().setStartValue(Float.valueOf(String.valueOf(startValueEdit.getText()).
								replace(',', '.')).floatValue());
					}
					catch(NumberFormatException e) {return;}
					finally {
						postRefresh();
					}
				}
				else
				{
					// Selecting all on focus means the next typed text replaces the old value.
					startValueEdit.selectAll();
				}
			}
		});
		
		endValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Parses like the start value: 12,5 becomes 12.5 and is stored as 12.5f.
					// Unparsable text leaves the end value as it was.
					getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).
							replace(',', '.')).floatValue());
				}
				catch(NumberFormatException e) {return false;}
				finally {
					postRefresh();
				}
				return false;
			}
		});

		endValueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
				{
					try {
						getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).
								replace(',', '.')).floatValue());
					}
					catch(NumberFormatException e) {return;}
					finally {
						postRefresh();
					}
				}
				else
				{
					endValueEdit.selectAll();
				}
			}
		});
		
		filterAverageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// No comma replacement is needed here because the field only takes whole
					// numbers.
					getModuleData().setStep(Integer.valueOf(String.valueOf(filterAverageEdit.getText())).
							intValue());
				}
				catch(NumberFormatException e) {return false;}
				finally {
					postRefresh();
				}
				return false;
			}
		});
		
		filterAverageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
				{
					try {
						getModuleData().setStep(Integer.valueOf(String.valueOf(filterAverageEdit.getText())).
								intValue());
					}
					catch(NumberFormatException e) {return;}
					finally {
						postRefresh();
					}
				}
				else
				{
					filterAverageEdit.selectAll();
				}
			}
		});
		
		actualValueView = inflateLayout(R.layout.module_actual_value);
		// The cast assumes module_history in module_actual_value is a BargraphHistory.
		history = (BargraphHistory) actualValueView.findViewById(R.id.module_history);
		// This unit only applies until refreshViews sets the units from the module data.
		history.setInputUnit(getResources().getString(R.string.unit_celsius));
		statusBar = (StatusBar)actualValueView.findViewById(R.id.linStatusBar);
		statusBar.setUsedPanels(141);
		// The status bar stays hidden until the first data frame arrives.
		statusBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets the bar graph scale from the model's minimum and maximum and chooses units. The input
	 * is in volts when isNegativeMode is true and in milliamperes otherwise. The output is in
	 * milliamperes when isHalfScale is true and in volts otherwise. Runs on every status frame and
	 * before the live page is shown.
	 */
	private void refreshViews() {
		history.setMaxYScale(getModuleData().getMaximum());
		history.setMinYScale(getModuleData().getMinimum());
		String unit = getResources().getString(R.string.unit_volt);
		if (!getModuleData().isNegativeMode()) {
			unit = getResources().getString(R.string.unit_milliampere);
		}
		history.setInputUnit(unit);
		
		unit = getResources().getString(R.string.unit_volt);
		if (getModuleData().isHalfScale()) {
			unit = getResources().getString(R.string.unit_milliampere);
		}
		history.setOutputUnit(unit);
	}
	
	/**
	 * Reads every widget into the model in a fixed order: mode, range, start, end, step. One
	 * unparsable number skips the fields after it; for example, bad start text leaves end and step
	 * unchanged. The finally block then rewrites all fields from the model, which discards the
	 * text that failed.
	 */
	private void applyInputs() {
		// Inputs are only committed while the module is in edit mode.
		if (getModuleData().isBusy()) {
			if (inputTypeSpinner != null) {
				getModuleData().setMode(inputTypeSpinner.getSelectedItemPosition());
			}
			
			if (filterFrequencySpinner != null) {
				getModuleData().setRange(filterFrequencySpinner.getSelectedItemPosition());
			}
	
			try {
				if (startValueEdit != null) {
					getModuleData().setStartValue(Float.valueOf(String.valueOf(startValueEdit.getText()).replace(',', '.')).floatValue());
				}
				
				if (endValueEdit != null) {
					getModuleData().setEndValue(Float.valueOf(String.valueOf(endValueEdit.getText()).replace(',', '.')).floatValue());
				}
				
				if (filterAverageEdit != null) {
					getModuleData().setStep(Integer.valueOf(String.valueOf(filterAverageEdit.getText()).replace(',', '.')).intValue());
				}
			}
			catch(NumberFormatException e) {}
			finally {
				updateInputViews();
			}
		}
	}
	
	/**
	 * Copies the model into the input page. The raw start and end values get two decimals (4
	 * becomes 4.00), the step is written as an integer, and the spinners take their positions from
	 * getModeValue and getRangeRaw.
	 */
	private void updateInputViews() {
		// Locale.US always writes a dot as the decimal separator, which the parse code reads back
		// directly.
		startValueEdit.setText(String.format(Locale.US, "%.2f",
					Float.valueOf(getModuleData().getMinRaw())));
		endValueEdit.setText(String.format(Locale.US, "%.2f",
				Float.valueOf(getModuleData().getMaxRaw())));
		filterAverageEdit.setText(String.format("%d", Integer.valueOf(getModuleData().getStepRaw())));
		
		// Anzeigewerte für die Spinneroptionen
		inputTypeSpinner.setSelection(getModuleData().getModeValue());
		filterFrequencySpinner.setSelection(getModuleData().getRangeRaw());

		// The unit labels follow isNegativeMode, in the same way as the history's input unit in
		// refreshViews.
		String unit = getResources().getString(R.string.unit_volt);
		if (!getModuleData().isNegativeMode()) {
			unit = getResources().getString(R.string.unit_milliampere);
		}
		unitStartValueText.setText(unit);
		unitEndValueText.setText(unit);
		
		// All markers are shown first, and only the unchanged ones are hidden again, so each
		// marker ends up matching its own flag.
		changedInputTypeImage.setVisibility(View.VISIBLE);
		changedStartValueImage.setVisibility(View.VISIBLE);
		changedEndValueImage.setVisibility(View.VISIBLE);
		changedFilterFrequencyImage.setVisibility(View.VISIBLE);
		changedFilterAverageImage.setVisibility(View.VISIBLE);
		
		if (getModuleData().isModeSet()) {
			changedInputTypeImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isMinFlagSet()) {
			changedStartValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isMaxFlagSet()) {
			changedEndValueImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isRangeFlagSet()) {
			changedFilterFrequencyImage.setVisibility(View.INVISIBLE);
		}
		if (getModuleData().isStepSet()) {
			changedFilterAverageImage.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Log.v("JUMPFLEX", "offlinehandler called");
			statusBar.setVisibility(View.INVISIBLE);
			history.setInputValue(null);
			history.setOutputValue(null);
			invalidate();
		}
	};

	@Override
	public void stopOnlineStatus() {
		super.stopOnlineStatus();
		// Only sets the timer's flag. The thread can finish one more wait before it exits.
		if (valueTimer != null)
			valueTimer.cancel();
	}
	
	@Override
	protected void onStatusMessage(ValueList receivedValues) {
		// erst ab 10 Registern, damit wir die Statusbar bestücken können
		if (receivedValues.getCount() >= 10) {
			// Items 2 and 3 form the input value, and items 4 and 5 form the output value.
			float inputValue = ByteConverter.toFloat(receivedValues.getItem(2).getValue(), receivedValues.getItem(3).getValue());
			float outputValue = ByteConverter.toFloat(receivedValues.getItem(4).getValue(), receivedValues.getItem(5).getValue());
			
			// Items 6 to 8 are single registers. Items 0, 1 and 9 are received but not read here.
			int rangeStatus = receivedValues.getItem(6).getValue();
			int digitalOutStatus = receivedValues.getItem(7).getValue();
			int digitalInStatus = receivedValues.getItem(8).getValue();

			// Ausgangszustand in der Statusbar anzeigen
			statusBar.setDigitalOutStatus(((digitalOutStatus & 1) > 0));
			
			// 1=underflow, 2=overflow
	    	statusBar.setUnderrangeStatus(rangeStatus == 1);
	    	// Any other value, including 0 and 3, clears both range markers.
	    	statusBar.setOverrangeStatus(rangeStatus == 2);
	    	
	    	// Any nonzero value counts as set.
	    	statusBar.setDigitalInputStatus(digitalInStatus != 0);
	    	
	    	statusBar.setVisibility(View.VISIBLE);
	    	
	    	refreshViews();

	    	if (!getModuleData().isNegativeMode()) {
			}
			
			// Dividing by 0.5f doubles the output, so a received 6.0 is shown as 12.0.
			if (getModuleData().isHalfScale()) {
				// Umrechnung mA wert zu Volt
				outputValue = outputValue / 0.5f;
			}
					
			history.setInputValue(history.formatNumber(inputValue, 2));
			history.setOutputValue(history.formatNumber(outputValue, 2));
			
			// historie um aktuellen Messwert erweitern
			valueList.add(Float.valueOf(inputValue));
			// Only the last 10 values are kept, and the oldest is dropped first.
			if (valueList.size() > 10)
				valueList.remove(0);
			// Copies into a new array with the oldest value at index 0, because setValue takes a
			// float array.
			float[] values = new float[valueList.size()];
			for (int i = 0; i < valueList.size(); i++)
				values[i] = (valueList.get(i)).floatValue();
			
			history.setValue(values);
			history.invalidate();

			invalidate();
		}
	}
	
	@Override
	protected void onShow() {
		super.onShow();
		
		// Beim Anzeigen die Eingaben übernehmen
		applyInputs();
	};
	
	@Override
	public void refresh() {
		// Runs the base refresh first, then rewrites the input page from the model, replacing any
		// text not yet committed.
		super.refresh();
		updateInputViews();
	}

	@Override
	protected String getDigitalOutputUnit() {
		// The unit follows the input type, not the output type.
		return !getModuleData().isNegativeMode() ? getResources().getString(R.string.unit_milliampere) : 
			getResources().getString(R.string.unit_volt);
	}

	@Override
	public M2857_401Data getModuleData() {
		// The module data must be a M2857_401Data, otherwise this cast throws.
		return (M2857_401Data)super.getModuleData();
	}

	@Override
	protected int getRegisterItems() {
		return R.array.m2857_401_registertabs;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Events from any adapter other than infoSpinner are ignored here.
		if (parent == infoSpinner) {
			// alten ActualValueTimer stoppen (der läuft weiter, auch
			// wenn diese Ansicht aus dem Ansichtencontainer entfernt wurde)
			if (valueTimer != null){
	        	valueTimer.cancel();
	        }
			
			// Tastatur beim Wechsel ausblenden
			final InputMethodManager imm = (InputMethodManager)this.getContext()
											.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden on every tab change so it does not stay open over a view
			// without an edit field.
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			
			// Position 0 is left to the base class, positions 1 to 3 switch views, and only
			// position 4 starts a new timer.
			switch (position) {
			case 0: {
				super.onItemSelected(parent, view, position, id);
				break;
			}
			case 1: {
				setContentView(inputView);
				break;
			}
			case 2: {
				setContentView(contentView);
				break;
			}
			case 3: {
				setContentView(rootView);
				break;
			}
			case 4: {
				// Scale and units are updated before the view is shown, so they are right before
				// the first frame arrives.
				refreshViews();
				setContentView(actualValueView);
				
				// The new timer goes into the static field before start(), because its loop runs
				// only while valueTimer == this. Starting it first could let the loop see the old
				// timer in the field and exit at once. On its next pass the old timer fails the
				// same check and stops.
				if (valueTimer != null)
		        	valueTimer.cancel();
		        // The constructor already sends the register 44 start request on this calling
		        // thread, before the polling thread begins.
		        valueTimer = new ActualValueTimer(this);
		        valueTimer.start();
				break;
			}
			}
		}
	}

	private class ActualValueTimer extends Thread {
		/**
		 * volatile, so a cancel() from another thread is seen by the loop.
		 */
		private volatile boolean running = true;
		/**
		 * Always the enclosing view. Its module data is fetched again on every pass, so a replaced
		 * model is picked up.
		 */
		private ModuleBaseView moduleView;
		/**
		 * Built for the enclosing view. It receives the replies to the start request and to every
		 * cyclic read.
		 */
		private final ModuleBaseView.ModuleMessageHandler statusListener = new ModuleBaseView.ModuleMessageHandler(M2857_401InputView.this);
		/**
		 * Only this thread reads and writes it, so it needs no volatile.
		 */
		private  boolean offlineNotified = false;

		public ActualValueTimer(ModuleBaseView moduleView) {
			super();
			setName("ActualValueTimer");
			this.moduleView = moduleView;

			// Register 44 einmalig mit 0x0101 beschreiben, danach liest der Thread zyklisch
			WordValue startRequest = new WordValue(44, 0x0101);
			this.moduleView.getModuleData().sendRequests(new ValueList(startRequest), statusListener); 
		}

		public void cancel() {
			running = false;
		}

		@Override
		public void run() {
			// The loop ends on cancel() or as soon as a newer timer has replaced the static field,
			// so an older thread stops on its own even if nobody cancelled it.
			while (running && valueTimer == this) {
				// A null model skips both the read and the offline notice, and the loop just keeps
				// waiting.
				if (moduleView.getModuleData() != null) {
					if (!moduleView.getModuleData().isClosed()) {
						// Reset while online so that the next offline phase again posts exactly
						// one message to the offline handler.
						offlineNotified = false;
						// This reads 10 registers starting at 44, which matches the minimum count
						// that onStatusMessage checks for.
						moduleView.getModuleData().sendReadRequest(44, 10, statusListener);
					}
					
					else if (!offlineNotified) {
						// This flag makes the offline handler run only once per offline phase
						// instead of once a second.
						offlineNotified = true;

						offlineHandler.sendMessage(offlineHandler.obtainMessage());
					}
				}

				synchronized (this) {
					try {
						// Nothing calls notify on this thread, so this acts as a one-second pause
						// between register reads.
						wait(1000);
					} catch (InterruptedException e) {}
				}	
			}
		}
	}
}
