package wago.jumpflex.module.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import wago.common.widget.FilteredSpinnerAdapter;
import wago.common.widget.Spinner;
import wago.jumpflex.R;
import wago.jumpflex.handler.BaseHandler;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.pager.ViewListPagerAdapter;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.modbus.ModbusRequest;

public class ModuleBaseView extends LinearLayout implements
		ViewPager.OnPageChangeListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Only what == 110 carrying a ModbusRequest is handled. Requests without response items and
	 * all other messages are dropped. The values go to onStatusMessage, which is empty here and
	 * meant for subclasses.
	 */
	protected static class ModuleMessageHandler extends BaseHandler {

		private final ModuleBaseView owner;

		/**
		 * constructor
		 *
		 * @param owner
		 *            module base view that owns this handler
		 */
		public ModuleMessageHandler(final ModuleBaseView owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 110:
				if (msg.obj instanceof ModbusRequest) {
					final ValueList list = ((ModbusRequest) msg.obj)
							.getResponseItems();
					if (list != null) {
						this.owner.onStatusMessage(list);
					}
				}
				return;
			default:
				return;
			}
		}
	}

	/**
	 * inner class for refresh handler.
	 * Refresh handler can be used to refresh
	 * all views.
	 *
	 */
	private static class RefreshHandler extends Handler {

		private final ModuleBaseView owner;

		/**
		 * constructor
		 *
		 * @param owner
		 *            module base view that owns this handler
		 */
		protected RefreshHandler(final ModuleBaseView owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void handleMessage(final Message msg) {
			this.owner.refresh();
		}
	}

	/**
	 * class for handling pages of module views.
	 */
	protected class ModulePager extends ViewPager {

		/**
		 * create modul pager
		 *
		 * @param context
		 *            current context
		 */
		public ModulePager(final Context context) {
			super(context);
		}
	}

	protected AttributeSet attrs = null;

	private ImageView changedIcon = null;

	private TextView deviceTypeText = null;

	private EditText descriptionEdit = null;
	private TextView hardwareVersionText = null;

	private View headlinePanel = null;

	protected Spinner infoSpinner = null;

	private boolean keyboardVisible = false;

	private DeviceData moduleData = null;

	private OnlineStatusView onlineStatusView = null;

	/**
	 * pager of module
	 */
	protected final ModulePager pager;

	/**
	 * pager adapter, for using #pager
	 */
	protected final ViewListPagerAdapter pagerAdapter;

	/**
	 * point view, where the module pager will be attached
	 */
	private LinearLayout rootPointLayout = null;

	private final RefreshHandler refreshHandler;

	private TextView softwareVersionText = null;

	/**
	 * root scroll view for all info panels
	 */
	private ScrollView infoScrollView = null;
	private FrameLayout typeRootFrame = null;
	private RelativeLayout typePanel = null;

	/**
	 * create module base view
	 *
	 * @param context
	 *            current context
	 * @param attrs
	 *            attributes
	 * @param data
	 *            module data of attached device
	 */
	public ModuleBaseView(final Context context, final AttributeSet attrs,
			final DeviceData data) {
		// Order matters. The pager and adapter must exist before initViews, and module data must
		// be set first because refreshViews reads it. initViews must find infoScrollView and
		// rootPointLayout before addPage and attachPager use them.
		super(context, attrs);
		this.refreshHandler = new RefreshHandler(this);
		this.pager = new ModulePager(getContext());
		this.pagerAdapter = new ViewListPagerAdapter();
		setModuleData(data);
		initViews();
		this.pagerAdapter.addPage(this.infoScrollView);
		attachPager();
	}

	/**
	 * create module base view
	 *
	 * @param context
	 *            current context
	 * @param data
	 *            module data of attached device
	 */
	public ModuleBaseView(final Context context, final DeviceData data) {
		this(context, null, data);
	}

	/**
	 * inflate layout resource into attached viewgroup
	 *
	 * @param resource
	 *            resource id to use
	 * @param root
	 *            root view group
	 */
	private void inflateInto(final int resource, final ViewGroup root) {
		// Existing children are removed first so repeated inflation does not stack layouts.
		while (root.getChildCount() > 0) {
			root.removeViewAt(0);
		}

		final LayoutInflater factory;
		final Context context = getContext();
		factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		factory.inflate(resource, root);
	}

	/**
	 * While the keyboard shows, the type panel is detached to free space, and it is re-added once
	 * the keyboard hides. It is looked up by id so repeated layout callbacks never add it twice.
	 */
	private void updateKeyboardState(boolean keyboardVisible) {
		if (keyboardVisible) {
			Log.d("KEYBOARD", "Visible ");
		} else {
			Log.d("KEYBOARD", "Invisible ");
		}

		if (typeRootFrame != null) {

			View v = typeRootFrame.findViewById(R.id.TypePanel);
			if (keyboardVisible) {
				if (v != null) {
					typeRootFrame.removeView(v);
				}
			} else {
				if (v == null) {
					typeRootFrame.addView(typePanel);
				}
			}

			this.postInvalidate();
		}
	}

	/**
	 * init all views
	 */
	private void initViews() {

		this.inflateInto(R.layout.m_basemodul, this);
		this.deviceTypeText = (TextView) findViewById(R.id.txtDeviceType);
		this.descriptionEdit = (EditText) findViewById(R.id.txtDeviceDescription);
		this.hardwareVersionText = (TextView) findViewById(R.id.txtHardwareVersion);
		this.softwareVersionText = (TextView) findViewById(R.id.txtSoftwareMajorVersion);
		this.changedIcon = (ImageView) findViewById(R.id.imgChangedDescription);
		// Hidden until refreshViews decides from the module data.
		this.changedIcon.setVisibility(View.INVISIBLE);
		this.typeRootFrame = (FrameLayout) findViewById(R.id.frmRootType);
		// frmRootType is optional. Without it, keyboard changes leave the layout alone.
		if (this.typeRootFrame != null)
			this.typePanel = (RelativeLayout) this.typeRootFrame
					.findViewById(R.id.TypePanel);

		this.infoSpinner = (Spinner) findViewById(R.id.spInformation);
		this.infoSpinner.setAdapter(getRegisterTabs());
		this.infoSpinner.setOnItemSelectedListener(this);
		this.rootPointLayout = (LinearLayout) findViewById(R.id.linRootPoint);
		this.infoScrollView = (ScrollView) findViewById(R.id.scvDeviceInfo);
		this.onlineStatusView = (OnlineStatusView) findViewById(R.id.onlineStatus);
		this.headlinePanel = findViewById(R.id.headlinepanel);
		this.refreshViews();

		this.descriptionEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(final TextView v,
							final int actionId, final KeyEvent event) {
				// The edited text is stored with setDescription and read back by refreshViews through
				// getDescription. Returning false leaves the editor action unconsumed.
				getModuleData().setDescription(String.valueOf(ModuleBaseView.this.descriptionEdit.getText()));
						ModuleBaseView.this.postRefresh();
						return false;
					}
				});
		this.descriptionEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(final View v,
							final boolean hasFocus) {
						// Selecting everything on focus lets typing replace the whole text.
						if (hasFocus) {
							ModuleBaseView.this.descriptionEdit.selectAll();
						} else {
			getModuleData().setDescription(String.valueOf(ModuleBaseView.this.descriptionEdit.getText()));
							ModuleBaseView.this.postRefresh();
						}
					}
				});

		final View rootView = findViewById(R.id.rootnode);
		if (rootView != null) {
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							// For example, a root view 1920 px high around a rootnode 1200 px high
							// gives 720, so the keyboard is treated as visible. The threshold is
							// in raw pixels, not dp.
							final int heightDiff = rootView.getRootView()
									.getHeight() - rootView.getHeight();
							// if more than 100 pixels, its probably a keyboard
							ModuleBaseView.this.keyboardVisible = heightDiff > 100;

							updateKeyboardState(ModuleBaseView.this.keyboardVisible);

						}
					});
		}
	}

	/**
	 * Returns the spinner item (register) adapter
	 *
	 * @return spinner adapter
	 */
	private FilteredSpinnerAdapter getRegisterTabs() {
		final FilteredSpinnerAdapter adapter = new FilteredSpinnerAdapter(getContext(), getRegisterItems(),
																		  R.layout.spinner_base_item);
		adapter.setDropDownResource(R.drawable.spinner_dropdown_item);
		return adapter;
	}

	/**
	 * called with the response values of a completed request
	 *
	 * @param list
	 *            response values
	 */
	protected void onStatusMessage(final ValueList list) {
	}

	/**
	 * saves the input and refreshes the views
	 */
	protected void onShow() {
		saveAndRefresh();
	}

	/**
	 * pager callback, not used here
	 *
	 * @param state
	 *            value passed by the pager
	 */
	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	/**
	 * saves data and refreshes views
	 */
	private void saveAndRefresh() {
		// Input is saved and views refreshed only while the module data reports busy. Otherwise
		// this does nothing.
		if (getModuleData().isBusy()) {
			if (this.descriptionEdit != null) {
			getModuleData().setDescription(String.valueOf(this.descriptionEdit.getText()));
			}
			refreshViews();
		}
	}

	/**
	 * refresh all views
	 */
	private void refreshViews() {
		if (this.descriptionEdit != null) {
			this.descriptionEdit.setText(getModuleData().getDescription());
		}
		if (this.deviceTypeText != null) {
			this.deviceTypeText.setText(getModuleData().getDeviceTypeName(getResources()));
		}
		if (this.hardwareVersionText != null) {
			this.hardwareVersionText.setText(String.valueOf(getModuleData().getHardwareVersion()));
		}
		// Revision 3 with firmware 12 gives "3.12". A firmware value of 0 or less gives just "3".
		final int minor = getModuleData().getFirmwareVersion();
		String ver = new String(String.valueOf(getModuleData().getRevision()));
		if (minor > 0) {
			ver = ver + "." + String.valueOf(getModuleData().getFirmwareVersion());
		}
		if (this.softwareVersionText != null) {
			this.softwareVersionText.setText(ver);
		}
		// The changed icon shows only when the description differs from the one read.
		this.changedIcon.setVisibility(View.INVISIBLE);
		if (!getModuleData().hasDescription()) {
			this.changedIcon.setVisibility(View.VISIBLE);
		}

		// Every refresh calls setOnline, which restarts the status animation from its first frame.
		if (this.onlineStatusView != null) {
			if (getModuleData().isClosed()) {
				this.onlineStatusView.setOnline(false);
			} else {
				this.onlineStatusView.setOnline(true);
			}
		}
	}

	public void stopOnlineStatus() {
		if (this.onlineStatusView != null) {
			this.onlineStatusView.stopTimer();
		}
	}

	/**
	 * view has been scrolled to given page,
	 * the spinner follows the current page
	 *
	 * @param page
	 *            page number
	 */
	@Override
	public void onPageSelected(final int page) {
		// The selection follows the pager's current item, not the parameter. Positions at or
		// beyond the spinner's item count are skipped.
		final int current = this.pager.getCurrentItem();
		if (this.infoSpinner.getAdapter().getCount() > current) {
			this.infoSpinner.setSelection(current, true);
		}
	}

	/**
	 * pager callback, not used here
	 *
	 * @param position
	 *            current page
	 */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

	}

	/**
	 * refresh the module views
	 */
	public void refresh() {
		refreshViews();
	}

	/**
	 * hook for subclasses, empty by default
	 */
	protected void onLoad() {

	}

	/**
	 * Posts a refresh of the views to the refresh handler
	 */
	protected void postRefresh() {
		// The refresh runs later on the handler's thread instead of inside the editor or focus
		// callback.
		this.refreshHandler.sendMessage(this.refreshHandler.obtainMessage());
	}

	/**
	 * starts reading the data of the attached module
	 */
	public final void commitData() {
		getModuleData().startReading();
	}

	/**
	 * @return module data attached to this view
	 */
	public DeviceData getModuleData() {
		return this.moduleData;
	}

	/**
	 * @return resource identifier for register selection if
	 *         module provides more than one information view
	 */
	protected int getRegisterItems() {
		return R.array.default_registertabs;
	}

	/**
	 * @return current position in register spinner
	 */
	protected int get_spInformationPos() {
		return this.infoSpinner.getSelectedItemPosition();
	}

	/**
	 * returns a view by given layout id
	 *
	 * @param layout
	 *            layout id to load view from
	 * @return view of given layout id
	 */
	protected View inflateLayout(final int layout) {
		final LayoutInflater factory;
		final Context context = getContext();
		factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root returns the layout's own root view unattached. The caller must add it to a
		// parent.
		return factory.inflate(layout, null);
	}

	/**
	 * moves collected data from the
	 * input fields into the module data
	 * and flushes its pending writes.
	 */
	public final void finish() {
		// onShow runs first so the edited text reaches the module data before its writes are
		// flushed.
		onShow();
		getModuleData().flushWrites();
	}

	/**
	 * attach data and listeners to pager
	 */
	protected void attachPager() {
		// The adapter is set only when not already attached, so repeated calls keep the existing
		// one.
		if (this.pager.getAdapter() != this.pagerAdapter) {
			this.pager.setAdapter(this.pagerAdapter);
		}
		this.pager.setOnPageChangeListener(this);

		if (this.rootPointLayout == null) {
			this.addView(this.pager);
		} else {
			// Either way the pager ends up as the only child of the root point layout.
			if (this.rootPointLayout.getChildCount() > 0) {
				if (this.rootPointLayout.getChildAt(0) != this.pager) {
					while (this.rootPointLayout.getChildCount() > 0) {
						this.rootPointLayout.removeViewAt(0);
					}
					this.rootPointLayout.addView(this.pager);
				} else {
					while (this.rootPointLayout.getChildCount() > 1) {
						this.rootPointLayout.removeViewAt(1);
					}
				}
			} else {
				this.rootPointLayout.addView(this.pager);
			}
			this.rootPointLayout.invalidate();
		}
	}

	/**
	 * called if one item has been selected in the spinner.
	 * Then switch the content view.
	 *
	 * @param arg0
	 *            not used
	 * @param arg1
	 *            not used
	 * @param arg2
	 *            not used
	 * @param arg3
	 *            not user
	 */
	@Override
	public void onItemSelected(final AdapterView<?> arg0, final View arg1,
							   final int arg2, final long arg3) {
		// Whatever item is chosen, the info scroll view is shown.
		setContentView(this.infoScrollView);
	}

	/**
	 * no item has been selected in the spinner.
	 * This function is not used at the moment.
	 *
	 * @param arg0
	 *            not used
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> arg0) {

	}

	/**
	 * sets content view for given view
	 *
	 * @param view
	 *            view to set as content
	 */
	protected void setContentView(final View view) {
		final int page = this.pager.getAdapter().getItemPosition(view);
		// A negative result leaves the pager where it is.
		if (page >= 0) {
			this.pager.setCurrentItem(page, true);
		}
	}

	/**
	 * @param value
	 *            module data attached to this view
	 */
	public void setModuleData(final DeviceData value) {
		this.moduleData = value;
	}

	/**
	 * set spinner position
	 *
	 * @param pos
	 *            position to set in spinner
	 */
	protected void set_spInformationPos(final int pos) {
		// The spinner is null until initViews has found it.
		if (this.infoSpinner != null) {
			this.infoSpinner.setSelection(pos);
		}
	}

}
