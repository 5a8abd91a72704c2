/*
 * Reacts to Bluetooth connection events by updating the device activity. It hides or shows the
 * progress dialog, closes or drops the loaded module, switches between the startup screen and the
 * module view, and reports failures in a timed error dialog. Each case reads the activity's
 * current module and acts on whether it is null, open or closed. All work goes through the
 * activity given to the constructor.
 */
package wago.jumpflex.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.util.Log;

import wago.bluetooth.connection.BluetoothException;
import wago.common.dialog.StatusDialog;
import wago.jumpflex.JumpflexDeviceActivity;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;

/**
 * Message codes: 1 exception, 4 connected, 5 disconnected, 6 connecting, 7 abort, 8 stop
 * reconnect. Other codes are ignored.
 */
public class ConnectionHandler extends wago.bluetooth.connection.BluetoothEventHandler {
	
	/**
	 * Every handled message calls into this activity, so it must be non-null before any message
	 * arrives.
	 */
	private final JumpflexDeviceActivity activity;
	
	public ConnectionHandler(){
		super ();
		this.activity = null;
	}

	public ConnectionHandler(JumpflexDeviceActivity activity){
		super ();
		this.activity = activity;
	}		
	
	public void handleMessage(Message msg){
		
		switch(msg.what){
			// === EXCEPTIONS GET LISTED HERE
			case BLUETOOTH_EXCEPTION : {
				
				Log.d("BT_EVENT_HANDLER", "BluetoothException");
				
				// Any progress dialog is hidden first, whatever the exception type.
				activity.showProgressDialog("",false);
				
				// A message whose obj is not a BluetoothException stops after the dialog is
				// hidden, leaving the module and the screen unchanged.
				if(msg.obj instanceof BluetoothException){
					
					DeviceData module = activity.getModule();
					if(module!=null){
						// A loaded module is closed but kept and shown with the offline menu.
						// Without a module the startup screen is shown instead.
						if(!module.isClosed()) {
							module.close();
							activity.getModuleView().refresh();
						}
							
						// The offline menu is inflated whether the module was still open or
						// already closed.
						activity.inflateMenu(R.menu.device_option_menu_offline);
					} 
					else {
						activity.showStartupScreen();
						activity.clearModuleView();
					}										
					
					BluetoothException exception = (BluetoothException)msg.obj;
										
					String errorText = exception.getMessage();					
					
					// Other exception types keep the exception's own message.
					switch (exception.getType()) {
						case ADAPTER_FAILED: errorText = activity.getResources().getString(R.string.bluetooth_no_adapter_found); break;
						case SOCKET_FAILED: errorText = activity.getResources().getString(R.string.bluetooth_connection_failed); break;
						case TIMEOUT: errorText = activity.getResources().getString(R.string.bluetooth_connection_timeout); break;
					}
					
					// The device name goes on a second line when the device is known.
					String errorMessage = (exception.getDevice() != null) ? 
						errorText + "\n" + exception.getDevice().getName() :
							errorText;
					
					
					// The error dialog is posted through runOnUiThread.
					activity.runOnUiThread(
						new Runnable(){
							@Override
							public void run(){
								StatusDialog.create(
										activity,
										R.string.bluetooth_error_title,
										errorMessage,
										StatusDialog.StatusType.TYPE_ERROR)
										.showTimed(2);
							}
						}
					);					
				}				
				break;
			}
			// === CONNECTED
			case BLUETOOTH_CONNECTED : {
				
				Log.d("BT_EVENT_HANDLER", "Bluetooth Connected");
				
				activity.showProgressDialog("",false);					
				
				// start the module if none is loaded or it is closed
				if(activity.getModule() == null || activity.getModule().isClosed()) {
					// Because of this check, a repeated connected event does not restart a module
					// that is still open.
					activity.startModule();
				}
				break;
			}
			// === DISCONNECTED
			case BLUETOOTH_DISCONNECTED: {
				
				Log.d("BT_EVENT_HANDLER", "Bluetooth Disconnected");
				
				activity.showProgressDialog("",false);
				
				DeviceData module = activity.getModule();
				
				if(module!=null){
					
					// An open module is dropped on disconnect, while a closed one stays loaded so
					// its data remains visible.
					if(!module.isClosed()) {
						
						activity.showStartupScreen();
						activity.clearModuleView();
						// The module is cleared after the view. A later connected event then sees
						// null and calls startModule for a fresh module.
						activity.setModule(null);						
					}
				} else {
					
					activity.showStartupScreen();
					activity.clearModuleView();
				}
			
				break;			
			}
			// === CONNECTION PROCESS
			case BLUETOOTH_START_CONNECT: { 
				
				Log.d("BT_EVENT_HANDLER", "Bluetooth Start Connect");
				
				// Cleans up the same way as a disconnect, before the progress dialog appears, so
				// an open module is never left on screen while connecting. Unlike the other cases,
				// this one does not hide the dialog first.
				DeviceData module = activity.getModule();
				
				if(module!=null){
					if(!module.isClosed()) {
						activity.showStartupScreen();
						activity.clearModuleView();
						activity.setModule(null);
					}						
				} else {
					activity.showStartupScreen();
					activity.clearModuleView();
				}
			
				if(msg.obj instanceof BluetoothDevice) {
					
					String message = ((BluetoothDevice)msg.obj).getName();
					
					// Falls back to the device address when the name is null or empty.
					if(message == null)  message = ((BluetoothDevice)msg.obj).getAddress();
					else if(message.equals("")) message = ((BluetoothDevice)msg.obj).getAddress();
							
					// The dialog stays up until a later event hides it. Every other handled code
					// calls showProgressDialog with false.
					activity.showProgressDialog(message,true);
				}
				
				break;
			}			
			case BLUETOOTH_CONNECTION_ABORT: {
				
				Log.d("BT_EVENT_HANDLER", "Bluetooth Connection Abort");
				activity.showProgressDialog("",false);				
				activity.goOffline();
				
				break;
			}
			case BLUETOOTH_STOP_RECONNECT: {
				
				Log.d("BT_EVENT_HANDLER", "Bluetooth Stop Reconnect");
				// Only the dialog is hidden. The module and screen stay as earlier events left
				// them.
				activity.showProgressDialog("",false);
				
				break;
			}
		}
		
	}
	
}
