/*
 * Runs the app's single screen. It switches between a splash view and the view of a loaded module,
 * and picks one of three option menus from the module and connection state. Menu choices lead to
 * Bluetooth device selection, module type selection, device read and write, and file load and
 * save. Module, module view and Modbus master live in JumpflexState, so a recreated activity reads
 * them back in onCreate. ProgressHandler shows a bar for read and write requests that polls the
 * master's pending count, while ProgressObserver polls the connect spinner from its own thread and
 * dismisses it after enough polls.
 */
package wago.jumpflex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import wago.bluetooth.devices.DeviceListDialog;
import wago.common.dialog.ProgressSpinnerDialog;
import wago.common.dialog.StatusDialog;
import wago.filebrowser.ContentCallback;
import wago.filebrowser.FileBrowserDialog;
import wago.jumpflex.comm.modbus.core.FileCodec;
import wago.jumpflex.modbus.ModbusMaster;
import wago.jumpflex.handler.DeviceSelectHandler;
import wago.jumpflex.handler.ModbusErrorHandler;
import wago.jumpflex.handler.ModuleHandler;
import wago.jumpflex.module.common.context.DataReadException;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.picker.DeviceTypeDialog;

public final class JumpflexDeviceActivity extends Activity {

	/**
	 * Static, so it holds no implicit reference to an activity; it keeps the context it was built
	 * with and one ProgressDialog that every read or write request reuses.
	 */
	private final static class ProgressHandler extends Handler {
		
		private final Context context;
		private final ProgressDialog progressDialog;
		
		protected ProgressHandler(final Context context) {
			
			this.context = context;
			this.progressDialog = new ProgressDialog(context);
		}

		/**
		 * Sizes the bar to the module's read request count, or 20 when no module is loaded, then
		 * fills it as max minus pending requests: with max 20 and 5 still pending it shows 15.
		 */
		private void showProgress(final String message) {
			
			final int max = (JumpflexState.module != null) ? JumpflexState.module.getReadRequestCount() : 20;
			
			final AsyncTask<Void, Void, Void> progressTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setMessage(message);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setCancelable(true);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setIndeterminate(false);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setMax(max);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setProgress(0);
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.show();
				}

				@Override
				protected Void doInBackground(final Void... params) {

					// The master is captured once. The loop ends when no requests remain or when
					// JumpflexState.master is replaced or cleared, for example by
					// disconnectMaster, so a dropped connection does not keep the bar open. With
					// no master at start the bar is dismissed at once.
					final ModbusMaster master = JumpflexState.master;
					if(master != null) {
						
						while((master.getPendingCount() > 0)) {
							
							try {
								
								if(JumpflexState.master != master) {
									
									return null;
								}
								
								JumpflexDeviceActivity.ProgressHandler.this.progressDialog.setProgress(max - master.getPendingCount());
								// Polls every 50 ms; an interrupt is printed and the loop goes on.
								Thread.sleep(50);
							}
							catch(final InterruptedException ex) {
								
								ex.printStackTrace();
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(final Void nothing) {
					
					// Runs on the UI thread once the loop has ended, whichever way it ended.
					JumpflexDeviceActivity.ProgressHandler.this.progressDialog.dismiss();
				}
			};
			progressTask.execute((Void[])null);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			
			// Message codes other than these two are ignored.
			switch(msg.what) {
			
				// read request
				case 3: {
					
					showProgress(this.context.getResources().getString(R.string.progressdialog_read));
				} break;
				
				// write request
				case 4: {
					
					showProgress(this.context.getResources().getString(R.string.progressdialog_write));
				} break;
			}
		}
	}
	
	/**
	 * Started from its own constructor, which runs when the activity's field initializer creates
	 * it, so polling begins before onCreate.
	 */
	private final class ProgressObserver extends Thread {
		
		private volatile boolean running = false;
		
		protected ProgressObserver() {
			
			this.setName("ProgressObserver");
			this.running = true;
			this.start();
		}
		
		public void halt() {
			
			this.running = false;
		}
		
		@Override
		public void run() {
			
			int counter = 0;

			// The timed wait has no matching notify, so after halt the loop ends within about 100
			// ms.
			while(this.running) {
				
				try {
					
					synchronized(this) {
							
						this.wait(100);
					}
				}
				catch(final InterruptedException ex) { }
				
				// Counts polls during which a connect spinner exists. The counter is not reset
				// while none shows, so polls from separate spinners add up. After 101 counted
				// polls, roughly 10 s of spinner time at 100 ms each, the spinner is dismissed.
				if(JumpflexDeviceActivity.this.showProgressDialog(null, false) == true) {
					
					counter++;
				}
				if(counter > 100) {
					
					counter = 0;
					// A non-null message with enabled false takes the dismiss branch. It runs on the
					// UI thread, which alone creates the spinner and sets the field.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							JumpflexDeviceActivity.this.showProgressDialog("", false);
						}
					});
				}
			}
		}
	}
	
	private final static String LOG_TAG = "JUMPFLEX";
	
	/**
	 * Created with the activity, so each activity instance runs its own observer thread until
	 * onDestroy or exitApp halts it.
	 */
	private final ProgressObserver progressObserver = new ProgressObserver();
	/**
	 * Static and replaced in each onCreate. A module given this handler by setModule reports to
	 * the ProgressHandler that was current when setModule ran.
	 */
	private static ProgressHandler progressHandler = null;
	/**
	 * Volatile because ProgressObserver reads it from its own thread while the UI thread sets and
	 * clears it.
	 */
	private volatile ProgressDialog progressDialog = null;
	
	private DeviceSelectHandler deviceSelectHandler = null;
	private ModuleHandler moduleHandler = null;
	private ModbusErrorHandler modbusErrorHandler = null;
	
	/**
	 * Kept from onCreateOptionsMenu so inflateMenu can replace the entries later; inflateMenu does
	 * nothing while it is null.
	 */
	private Menu optionsMenu = null;
	
	private ProgressHandler getProgressHandler() {
		
		return progressHandler;
	}
	
	/**
	 * A null view only clears the shared reference and leaves the content view as it is; returning
	 * the argument lets onCreate test whether a view was built.
	 */
	public ModuleBaseView setModuleView(final ModuleBaseView view) {
		
		JumpflexState.moduleView = view;
		if(view != null) {
			
			this.setContentView(view);
			view.refresh();
		}
		return view;
	}
		
	/**
	 * Clears the menu first so the new resource replaces the old entries, then tints every title
	 * with the theme's option menu colour. Returns true only when the menu exists and the colour
	 * attribute resolves. onCreateOptionsMenu passes this result on, and Android shows no options
	 * menu when that method returns false.
	 */
	public boolean inflateMenu(int resid) {

		boolean success = false;
		if(this.optionsMenu != null) {
			
			this.optionsMenu.clear();
			this.getMenuInflater().inflate(resid, this.optionsMenu);
			
			final TypedValue typedValue = new TypedValue();
			if(this.getTheme().resolveAttribute(R.attr.wago_optionmenu_textcolor, typedValue, true) == true) {
				
				final int textColor = this.getResources().getColor(typedValue.resourceId);
				
				for(int i=0; i<this.optionsMenu.size(); i++) {
					
					final MenuItem item = this.optionsMenu.getItem(i);
					final SpannableString styledTitle = new SpannableString(item.getTitle());
					styledTitle.setSpan(new ForegroundColorSpan(textColor), 0, styledTitle.length(), 0);
					item.setTitle(styledTitle);
				}
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Acts only on an open module. The module is closed here first, so disconnectMaster finds it
	 * closed and skips its own close, menu and refresh steps.
	 */
	public void goOffline() {
		
		if((this.getModule() != null) && (this.getModule().isClosed() == false)) {
		
			this.getModule().close();
			this.inflateMenu(R.menu.device_option_menu_offline);
			if(this.getModuleView() != null) {
				
				this.getModuleView().refresh();
			}
			this.disconnectMaster();
		}
	}
	
	/**
	 * Has three modes. A null message only queries whether a spinner exists. A message with
	 * enabled true posts creation of a spinner to the UI thread when none exists and returns true
	 * at once, before the spinner is built. A message with enabled false dismisses any spinner,
	 * ignores a failing dismiss, clears the field and returns false.
	 */
	public boolean showProgressDialog(final String message, final boolean enabled) {
		
		boolean showing = true;
		
		if(message == null) {
			
			if(this.progressDialog == null) {
				
				showing = false;
			}
		}
		else {
			
			if(enabled == true) {
				
				if(this.progressDialog == null) {
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
				
							JumpflexDeviceActivity.this.progressDialog = ProgressSpinnerDialog.createAndShow(JumpflexDeviceActivity.this, "", "connect " + message, true, true, 
								new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									
									// Cancelling the spinner drops the connection.
									JumpflexDeviceActivity.this.disconnectMaster();
								}
							}, R.drawable.jumpflexprogressbarstyle);
						}
					});
				}
			}
			else {
				
				if(this.progressDialog != null) {
					
					try {
						
						this.progressDialog.dismiss();
					}
					catch(final Exception ex) { }
					this.progressDialog = null;
					showing = false;
				}
				else {
					
					showing = false;
				}
			}
		}
		return showing;
	}

	/**
	 * Does nothing without a master. The UI handler is cleared before finalize, and the shared
	 * reference is set to null last; ProgressHandler's loop compares against that reference and
	 * stops once it changes.
	 */
	private void disconnectMaster() {
		
		if(JumpflexState.master != null) {
			
			if((this.getModule() != null) && (this.getModule().isClosed() == false)) {
								
				this.getModule().close();
				this.inflateMenu(R.menu.device_option_menu_offline);
				if(this.getModuleView() != null) {

					this.getModuleView().refresh();
				}
			}
			Log.v(LOG_TAG, "before mb master killed");
			JumpflexState.master.setUiHandler(null);
			JumpflexState.master.finalize();
			JumpflexState.master = null;
			Log.v(LOG_TAG, "after mb master killed");
		}
	}
	
	public DeviceData getModule() {
		
		return JumpflexState.module;
	}
	
	public ModuleBaseView getModuleView() {
		
		return JumpflexState.moduleView;
	}
	
	/**
	 * Only a non-null module gets the current progress handler; null just clears the shared
	 * module.
	 */
	public void setModule(final DeviceData module) {
		
		JumpflexState.module = module;
		if(module != null) {

			this.getModule().setStatusHandler(this.getProgressHandler());
		}
	}
	
	/**
	 * The new DeviceData is not stored here; only setStatusHandler is called on it, with the progress
	 * handler.
	 */
	public void startModule() {
		
		new DeviceData(JumpflexState.master, new ModuleHandler(this), new ModbusErrorHandler(this)).setStatusHandler(this.getProgressHandler());
	}
	
	/**
	 * Stops the old view's online status before the reference is dropped; the content view itself
	 * stays until something else replaces it.
	 */
	public void clearModuleView() {
		
		if(this.getModuleView() != null) {
			
			this.getModuleView().stopOnlineStatus();
		}
		this.setModuleView(null);
	}
	
	/**
	 * The old module view is stopped before the startup menu and splash replace it.
	 */
	public void showStartupScreen() {
		
		this.clearModuleView();
		this.inflateMenu(R.menu.device_option_menu_off_startup);
		this.setContentView(new SplashView(this));
	}
	
	void showErrorMessage(final String message) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
	    builder.setNeutralButton("OK", null);

	    final AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	private boolean isAirplaneModeOn() {
		
	    // Reads the flag through Settings.System with a Settings.Global key, defaulting to 0, so
	    // any non-zero value means airplane mode is on.
	    return Settings.System.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * Uses the theme's dialogStyle attribute when it resolves, else falls back to Wago_Dialog.
	 */
	private int getDialogStyle() {
		
		int dialogStyle = R.style.Wago_Dialog;
		final TypedValue resolvedValue = new TypedValue();
		if(this.getTheme().resolveAttribute(R.attr.dialogStyle, resolvedValue, true) == true) {
			
			dialogStyle = resolvedValue.resourceId;
		}
		return dialogStyle;
	}
	
	private void showBluetoothDialog() {
		
		if(this.isAirplaneModeOn() == true) {
			
		}
		new DeviceListDialog(this, this.deviceSelectHandler, this.getDialogStyle());
	}
	
	private void showModulesDialog() {

		final DeviceTypeDialog modulesDialog = new DeviceTypeDialog(this, this.getDialogStyle());
		modulesDialog.setOnTypeSelectedListener(
			new DeviceTypeDialog.OnTypeSelectedListener() {
				
				@Override
				public void onTypeSelected(final DeviceTypeDialog.DeviceType deviceType) {
					
					// The asset name is built from the chosen type's digits: digits 123 give
					// module_defaults/123.JFL.
					final String moduleDigits = deviceType.getDigits();
					final String moduleFile = "module_defaults/" + moduleDigits + ".JFL";
					
					// Three cases follow. Without a module the default asset is loaded and the
					// dialog closes; on failure the error is only printed and the dialog stays
					// open.
					if(getModule() == null) {
						
						try {
							
							final InputStream moduleInputStream = getAssets().open(moduleFile);
							setModule(new DeviceData(moduleInputStream, moduleHandler));
							modulesDialog.dismiss();
						}
						catch(final IOException ioex) {
							
							ioex.printStackTrace();
						}
			            catch(final DataReadException drex) {
			            	
			                drex.printStackTrace();
			            }
					}
					else if(getModule().isClosed() == false) {

						// With an open module no asset is loaded. The current module is closed, a
						// fresh view of it replaces the screen, the offline menu is set and the
						// master is torn down, while the dialog stays open.
						getModule().close();
						final ModuleBaseView modulesView = getModule().createView(JumpflexDeviceActivity.this);
						JumpflexDeviceActivity.this.setContentView(modulesView);
						JumpflexDeviceActivity.this.inflateMenu(R.menu.device_option_menu_offline);
						// clearModuleView stops the old view after the new one is already on
						// screen; it does not change the content view, so the new view stays.
						clearModuleView();
						JumpflexDeviceActivity.this.setModuleView(modulesView);
						
						// Torn down directly rather than through disconnectMaster, since the
						// module is already closed and the menu already set.
						if(JumpflexState.master != null) {

							JumpflexState.master.setUiHandler(null);
							JumpflexState.master.finalize();
							JumpflexState.master = null;
						}
					}
					else {
						
						// With a closed module the selected type replaces it, and a missing asset
						// is reported to the user.
						try {
							
							final InputStream moduleInputStream = getAssets().open(moduleFile);
							final DeviceData moduleData = new DeviceData(moduleInputStream, moduleHandler);
							setModule(moduleData);
							modulesDialog.dismiss();
						}
						catch(final IOException ioex) {
							
							showErrorMessage("No asset for " + moduleDigits + " found");
							ioex.printStackTrace();
						}
						catch(final DataReadException drex) {
					    	
					        drex.printStackTrace();
						}
					}
				}
			}
		);
		modulesDialog.show();	
	}
	
	private void readFile() {
		
		// Reading accepts read-only storage as well as writable storage.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			
			final File wagoDir = Environment.getExternalStoragePublicDirectory("VendorData");
			
			final FileBrowserDialog fileBrowser = new FileBrowserDialog(this, FileBrowserDialog.AccessMode.READ, this.getDialogStyle());
			
			// The browser is rooted at the public VendorData directory and lists only JFL files.
			fileBrowser.setRootDirectory(wagoDir + "");
			fileBrowser.setFileFilters(new String[] { "JFL" });
			fileBrowser.showReadDialog(new ContentCallback() {

				@Override
				public void onBytesRead(final byte[] data) {
					
					// A null decode result means the file is not valid; otherwise the bytes are
					// checked against the loaded module. Validate results other than the three
					// handled below show nothing. Both JumpflexState.module and moduleView must be
					// set when a file is picked.
					final byte[] fileData = FileCodec.decode(data);
					
					if(fileData != null) {
						
						switch(JumpflexState.module.validate(fileData)) {

							case NO_ERROR : {
								
								// On success the view is refreshed to show the loaded values.
								JumpflexState.moduleView.refresh();
								StatusDialog.create(
									JumpflexDeviceActivity.this,
									R.string.file_read_title,
									R.string.file_read_positive_response, 
									StatusDialog.StatusType.TYPE_INFORMATION).showTimed(2);
								
							} break;

							case NOT_EQUAL_DEVICETYPE : {
		    						
								StatusDialog.create(
									JumpflexDeviceActivity.this,
									R.string.file_read_title,
									R.string.file_read_error_illegal_devicetype, 
									StatusDialog.StatusType.TYPE_ERROR,
		    						R.string.dialogs_button_ok).show();

							} break;

							case INVALID_DATALENGTH : {
	
								StatusDialog.create(
									JumpflexDeviceActivity.this,
									R.string.file_read_title,
									R.string.file_read_error_illegal_datalength, 
									StatusDialog.StatusType.TYPE_ERROR,
		    						R.string.dialogs_button_ok).show();

							} break;
						}
					}
					else {
						
						StatusDialog.create(
		    				JumpflexDeviceActivity.this, 
		    				R.string.file_read_title, 
		    				R.string.file_read_message_no_valid_jumpflexfile, 
		    				StatusDialog.StatusType.TYPE_ERROR,
		    				R.string.dialogs_button_ok).show();
					}
				}
			});
		}
		else {
			
			StatusDialog.create(
	    		this, 
	    		R.string.file_read_title, 
	    		R.string.file_read_message_no_sdcard_present, 
	    		StatusDialog.StatusType.TYPE_ERROR,
	    		R.string.dialogs_button_ok).show();
		}
	}
	
	private void writeFile() {
		
		// Writing needs fully mounted, writable storage.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			final File wagoDir = Environment.getExternalStoragePublicDirectory("VendorData");
			
			final FileBrowserDialog fileBrowser = new FileBrowserDialog(this, FileBrowserDialog.AccessMode.WRITE, this.getDialogStyle());
			fileBrowser.setRootDirectory(wagoDir + "");
			fileBrowser.setFileFilters(new String[] { "JFL" });
			fileBrowser.setExtension("JFL");

			// The module buffer is encoded before the dialog opens and handed to it as bytes.
			final byte[] moduleData = FileCodec.encode(JumpflexState.module.getDataBuffer());
			fileBrowser.showWriteDialog(moduleData);
		}
		else {
			
			StatusDialog.create(
	    		this, 
	    		R.string.file_write_title, 
	    		R.string.file_write_message_no_sdcard_present, 
	    		StatusDialog.StatusType.TYPE_ERROR,
	    		R.string.dialogs_button_ok).show();	    		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

	    	// The theme is set before super.onCreate so that views inflated afterwards use it.
	    	this.setTheme(R.style.Theme_Jumpflex);
		    super.onCreate(savedInstanceState);
			Log.d("onCreate", "execute line : " + Thread.currentThread().getStackTrace()[2].getLineNumber() + " ==>  " + toString());
		    this.deviceSelectHandler = new DeviceSelectHandler(this);
			this.moduleHandler = new ModuleHandler(this);
			this.modbusErrorHandler = new ModbusErrorHandler(this);
			// Replaces the static handler with one bound to this activity instance.
			progressHandler = new JumpflexDeviceActivity.ProgressHandler(this);
			
			// remember the Bluetooth state found on first start: 1 = on, 0 = off
			if(JumpflexState.bluetoothState == -1) {
				
				// Runs only once per process because bluetoothState is static; a recreated
				// activity keeps the first value.
				if(BluetoothAdapter.getDefaultAdapter().isEnabled() == true) {
					
					JumpflexState.bluetoothState = 1;
				}
				else {
					
					JumpflexState.bluetoothState = 0;
				}
			}
		    this.clearModuleView();
		    // A module kept in JumpflexState from an earlier instance gets a new view here; the
		    // splash shows only when there is no module or no view.
		    if((this.getModule() == null) || (this.setModuleView(this.getModule().createView(this)) == null)) {
		    	
		    	this.showStartupScreen();
		    }
		}
		catch(final Exception ex) {
			
			// Any failure during setup ends the app through exitApp.
			this.exitApp();
		}
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		// Covers starts after onCreate, such as returning to the app with no module loaded.
		if(this.getModule() == null) {
  
			this.showStartupScreen();
		}
	}
	
	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		this.clearModuleView();
		// Stops the observer thread, which otherwise keeps polling after the activity is gone.
		this.progressObserver.halt();
	}
	
	/**
	 * Tears down in this order: observer thread, module view, master and module. It then restores
	 * the Bluetooth state recorded in onCreate and ends the process. While bluetoothState is still
	 * -1 the adapter is left as it is.
	 */
	private boolean exitApp() {
		
		this.progressObserver.halt();
		
		this.clearModuleView();

		if(JumpflexState.master != null) {

			JumpflexState.master.finalize();
			JumpflexState.master = null;
		}

		this.setModule(null);
		// restore the Bluetooth state found on first start
		if(JumpflexState.bluetoothState == 1) {
			
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		else if(JumpflexState.bluetoothState == 0) {
			
			BluetoothAdapter.getDefaultAdapter().disable();
		}
	    System.exit(0);
	    this.finish();
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.optionsMenu = menu;
		
		if(this.getModule() != null) {

			if(this.getModule().isClosed() == true) {
				
				return this.inflateMenu(R.menu.device_option_menu_offline);
			}
			else if((JumpflexState.master != null)  && (JumpflexState.master.isConnected() == true) && (this.getModuleView() != null)) {
				
				return this.inflateMenu(R.menu.device_option_menu_off_online);
			}
		}
		return this.inflateMenu(R.menu.device_option_menu_off_startup);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning true marks the item as handled; the default case returns false so unhandled
		// items go on to other handlers.
		switch(item.getItemId()) {
		
			case R.id.device_option_modules : {
				
				this.showModulesDialog();
				return true;
			}
			
			case R.id.device_option_offline : {
				Log.v(LOG_TAG, "menu offline selected");
				this.goOffline();
				return true;
			}
			
			case R.id.device_option_online : {
				
				this.showBluetoothDialog();
				return true;
			}
			
			case R.id.device_option_read : {
				
				// Needs a module view; getModuleView must not return null here.
				this.getModuleView().commitData();
				return true;
			}
			
			case R.id.device_option_write : {

				if(this.getModule() != null) {
					
					// Both password modes ask for the same password resource with a different
					// message; any other mode finishes the view without asking.
					switch(this.getModule().getPasswordMode()) {
					
						case PASSWORD_ALWAYS : {
							
							this.showPasswordDialog(R.string.password_dialog_password, R.string.password_dialog_message_always);
						} break;
						
						case PASSWORD_DIPSWITCH : {
							
							this.showPasswordDialog(R.string.password_dialog_password, R.string.password_dialog_message_dipswitch);
						} break;
						
						default : {
							
							this.getModuleView().finish();
						} break;
					}
				}
				return true;
			}
			
			case R.id.device_option_fileread : {
				
				this.readFile();
				return true;
			}
			
			case R.id.device_option_filewrite : {
				
				this.writeFile();
				return true;
			}
			
			// Consumed with no action.
			case R.id.device_option_settings : {
				
				return true;
			}
			
			default : {
				
				return false;
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

		// the styled title is handed on as plain text and restored afterwards
		
		if(item.getTitle() instanceof SpannableString) {
			
			final SpannableString title = (SpannableString)item.getTitle();
			item.setTitle(title.toString());
			
			final boolean callSuper = super.onMenuItemSelected(featureId, item);
			item.setTitle(title);
			return callSuper;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	
	    // the back key opens the options menu
	    if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

	        // Repeat count 0 reacts only to the first event of a held key. Returning true consumes
	        // it, so the default back handling does not run.
	        this.openOptionsMenu();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void openOptionsMenu() {

	    super.openOptionsMenu();
	    
	    final Configuration config = this.getResources().getConfiguration();
	
	    // Compares only the size bits. For sizes above large, the configuration reports the large
	    // size during the second call, then the full original screenLayout, including non-size
	    // bits, is restored.
	    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    	
	        final int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } 
	    else {
	    	
	        super.openOptionsMenu();
	    }
	}
	
	/**
	 * Opens the options menu, then the module type dialog; onOnlineButtonClicked does the same
	 * with the Bluetooth dialog.
	 */
	public void onModulesButtonClicked(View v) {

		this.openOptionsMenu();
		this.showModulesDialog();
	}
	
	public void onOnlineButtonClicked(View v) {

		this.openOptionsMenu();
		this.showBluetoothDialog();
	}
	
	public void onOverflowMenuButtonClicked(View v) {
		
		this.openOptionsMenu();
	}

	/**
	 * The typed text is trimmed and compared with the string resource, ignoring case. A match
	 * finishes the module view and closes the dialog; a mismatch opens an error dialog and leaves
	 * this one open for another try.
	 */
	private void showPasswordDialog(final int passwordResId, final int messageResId) {
		
		final EditText password = new EditText(this);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final StatusDialog dialog = StatusDialog.create(
			this, R.string.password_dialog_title,	messageResId, StatusDialog.StatusType.TYPE_WARNING, 
			R.string.password_dialog_button_ok, R.string.password_dialog_button_cancel);
		
		dialog.setCustomView(password);
		
		final String strPassword = this.getResources().getString(passwordResId);
		dialog.setPositiveListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
				
					if(password.getText().toString().trim().equalsIgnoreCase(strPassword) == true) {
						
						JumpflexDeviceActivity.this.getModuleView().finish();
						dialog.dismiss();
					} 
					else {
						
						StatusDialog.create(
							JumpflexDeviceActivity.this, R.string.password_error_title,	R.string.password_dialog_error, 
							StatusDialog.StatusType.TYPE_ERROR, R.string.dialogs_button_ok).show();
					}
				}
			}	
		);	
		dialog.show();
	}	
}
