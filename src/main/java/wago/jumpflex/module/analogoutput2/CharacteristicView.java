package wago.jumpflex.module.analogoutput2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import wago.common.util.DecimalInputFilter;
import wago.common.widget.CurveTableManager;
import wago.jumpflex.R;
import wago.jumpflex.module.config.CurveBase;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

/**
 * <p>Screen for the characteristic view.<br />
 * This screen displays and modifies the characteristic configuration
 * of an module level entity.
 * </p>
 */
public class CharacteristicView
extends ModuleBaseView
{
	/*
	 * Member
	 */
	private EditText quantityEdit = null;

	private ImageView changedImage = null;

	private EditText unitEdit = null;

	private LinearLayout rootLayout = null;

	private CurveTableManager pointRows;

	protected View characteristicLayout = null;

	/**
	 * <p>A handler which serves only for refreshing the views
	 * of this screen.
	 * </p>
	 */
	private static final class RefreshHandler
	extends Handler
	{
		/**
		 * The view is held strongly, and every message delivered here ends in saveCurvePoints() on
		 * this view.
		 */
		private final CharacteristicView owner;

		/**
		 * The no-argument Handler constructor binds to the Looper of the calling thread, so this
		 * has to be created on the UI thread for saveCurvePoints() to run there.
		 */
		protected RefreshHandler(CharacteristicView owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The message content is ignored. Any message sent by the table triggers a full
			// write-back of the rows and the point count.
			this.owner.saveCurvePoints();
		}
	}

	/**
	 * Create an instance for the characteristic view.
	 *
	 * @param context
	 * 		The current context
	 * @param attrs
	 * 		The attributes passed from the layout definition
	 * @param data
	 * 		The device data of current connected device
	 */
	public CharacteristicView(Context context, AttributeSet attrs, DeviceData data)
	{
		super(context, attrs, data);
		// initViews() is private, so this always runs this class's own version, even when a
		// subclass declares one with the same name.
		this.initViews();
	}

	/**
	 * Create an instance for the characteristic view.
	 *
	 * @param context
	 * 		The current context
	 * @param data
	 * 		The device data of current connected device
	 *
	 * @see #CharacteristicView(Context, AttributeSet, DeviceData)
	 */
	public CharacteristicView(Context context, DeviceData data)
	{
		this(context, null, data);
	}

	/**
	 * <p>Basic initialization of UI elements, panels and listeners.</p>
	 */
	private void initViews()
	{
		this.characteristicLayout = this.inflateLayout(R.layout.m819_characteristic);

		/*
		 * Receive all necessary view components.
		 */
		this.changedImage = (ImageView)this.characteristicLayout.findViewById(R.id.imgChangedQuantityCurvePoints);
		this.quantityEdit = (EditText)this.characteristicLayout.findViewById(R.id.m819_edtQuantityCurvePoints);
		this.unitEdit = (EditText)this.characteristicLayout.findViewById(R.id.m919_edtOutputUnit);
		this.rootLayout = (LinearLayout)this.characteristicLayout.findViewById(R.id.m819_rootlayout);

		// Restrict the input of the point count.
		this.quantityEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0)});

		// Hide some of the icons.
		this.changedImage.setVisibility(View.INVISIBLE);

		// Setup the table management
		this.pointRows = new CurveTableManager(this.rootLayout);

		// Show the current module data
		this.refreshView();

		// Let the table trigger a refresh through the handler
		this.pointRows.setHandler(new RefreshHandler(this));

		// Setup some listeners for our content.
		this.quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs. If that moves focus away, the focus listener saves a second time.
				CharacteristicView.this.saveAndRefresh();
				return false;
			}
		});

		this.quantityEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					CharacteristicView.this.saveAndRefresh();
				}
			}
		});
	}

	/**
	 * <p>Take the data and write it into the module data.</p>
	 */
	private void saveAndRefresh()
	{
		// This stays 0 when parsing fails, and 0 is then the value the finally block writes.
		int pointAmount = 0;
		try
		{
			pointAmount = Integer.valueOf(String.valueOf(this.quantityEdit.getText()));
		}
		catch(NumberFormatException e)
		{
			// This return does not skip the finally block. With empty or non-numeric text, a busy
			// module still gets point count 0 and the view is redrawn.
			return;
		}
		finally
		{
			// An invalid input resets the point count to 0
			if(this.getModuleData().isBusy())
			{
				// The point count is only written while the module data reports busy. Otherwise
				// the refresh below discards the edit.
				this.getModuleData().setPointCount( pointAmount );
			}
			// Overwrites the edit text with the stored count, so unparseable input does not stay
			// on screen.
			this.refreshView();
		}
	}

	/**
	 * <p>Write the displayed curve points and the point count into the module data.</p>
	 * <p>As a handler call this method will be executed in ui thread.</p>
	 */
	private void saveCurvePoints()
	{
		// Outside the busy state nothing is written and the table is not resized.
		if(this.getModuleData().isBusy())
		{
			int pointAmount = 0;

			try
			{
				pointAmount = Integer.valueOf(String.valueOf(this.quantityEdit.getText()));
			}
			catch(NumberFormatException e)
			{
				// As above, the finally block still runs, so the row values and a point count of 0
				// are written for invalid input.
				return;
			}
			finally
			{
				/*
				 * First update all new values with displayed values.
				 */
				for (int i = 0; i < this.pointRows.getRowCount(); i++)
				{
					// Rows are 0-based while curve points are 1-based, so row 0 is point 1. Rows
					// are stored before the count changes, so the values of rows about to be
					// dropped are still written.
					final CurveTableManager.TableRow row = this.pointRows.getRow(i);
					this.getModuleData().setLowCurve( row.getColumn1Value(), i + 1);
					this.getModuleData().setHighCurve(row.getColumn2Value(), i + 1);
				}
				/*
				 * Apply the point count, 0 if the input is invalid.
				 */
				this.getModuleData().setPointCount(pointAmount);
				// The row count is read back from the module data rather than taken from
				// pointAmount, so the table shows whatever count the data actually kept.
				this.pointRows.setRowCount(this.getModuleData().getPointCount());
				this.postRefresh();
			}
		}
	}

	/**
	 * <p>Refresh the views.</p>
	 */
	private void refreshView()
	{
		this.quantityEdit.setText(String.valueOf(this.getModuleData().getPointCount()));

		// Show the changed icon by default
		this.changedImage.setVisibility(View.VISIBLE);

		// Hide the icon depending on the module data
		if(this.getModuleData().isPointCountSet())
		{
			this.changedImage.setVisibility(View.INVISIBLE);
		}

		// Set unit textfield for milliampere or voltage
		if(this.getModuleData().isHalfScale())
		{
			this.unitEdit.setText(R.string.unit_milliampere);
		}
		else
		{
			this.unitEdit.setText(R.string.unit_volt);
		}

		// Set amount of rows and fill data
		this.pointRows.setRowCount(this.getModuleData().getPointCount());

		for (int i = 0; i < this.getModuleData().getPointCount(); i++)
		{
			final CurveTableManager.TableRow row = this.pointRows.getRow(i);

			row.setColumn1Value(this.getModuleData().getLowCurve(i + 1));
			row.setColumn2Value(this.getModuleData().getHighCurve(i + 1));

			// A row's changed icon stays visible until both the low and the high value of that
			// point are set.
			row.setChangedIconVisible(!(this.getModuleData().isLowPointSet(i + 1) && this.getModuleData().isHighPointSet(i + 1)));

			// Only interior rows are editable, and the first and last point stay fixed. For
			// example, 4 points give editable rows 1 and 2; with 2 or fewer points no row is
			// editable.
			row.setEditable(i != 0 && i < this.getModuleData().getPointCount() - 1);
		}

		// Show layout changes
		this.postInvalidate();
		this.startLayoutAnimation();
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#onShow()
	 */
	@Override
	protected void onShow()
	{
		// onShow pushes the displayed table into the module data (saveCurvePoints), whereas refresh()
		// pulls the data into the views (refreshView).
		super.onShow();
		// Refresh the view if it becomes visible
		this.saveCurvePoints();
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#refresh()
	 */
	@Override
	public void refresh()
	{
		super.refresh();
		// Refresh the view if we need to.
		this.refreshView();
	}

	/*
	 * (non-Javadoc)
	 * @see wago.jumpflex.module.common.view.ModuleBaseView#getModuleData()
	 */
	@Override
	public CurveBase getModuleData()
	{
		// The module data must be a CurveBase; any other type fails here with a
		// ClassCastException.
		return (CurveBase)super.getModuleData();
	}
}
