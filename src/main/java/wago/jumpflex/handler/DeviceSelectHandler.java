/*
 * Reacts to messages from the Bluetooth device browser on the handler's thread. An error string is
 * shown as a timed status dialog, a selected device replaces the shared Modbus master in
 * JumpflexState, and a help request opens a pairing instruction dialog. One ConnectionHandler is
 * created per instance and handed both to an existing master at construction and to each new
 * master, so connection events go to the same activity.
 */
package wago.jumpflex.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.util.TypedValue;

import wago.bluetooth.devices.BrowserHandler;
import wago.common.dialog.MessageDialog;
import wago.common.dialog.StatusDialog;
import wago.jumpflex.JumpflexDeviceActivity;
import wago.jumpflex.JumpflexState;
import wago.jumpflex.R;
import wago.jumpflex.modbus.ModbusMaster;
import wago.jumpflex.module.common.context.DeviceData;

public class DeviceSelectHandler extends BrowserHandler {
		
		private final JumpflexDeviceActivity activity;
		private ConnectionHandler eventHandler = null;
					
			public DeviceSelectHandler( JumpflexDeviceActivity activity) {
				this.activity = activity;
		
				this.eventHandler = new ConnectionHandler(this.activity);
				
				if (JumpflexState.master != null){
					JumpflexState.master.setUiHandler( eventHandler);
				}
			}
			
			@Override
			public void handleMessage(Message message) {
			
				// Codes handled are -1 for an error, 1 for a selected device and -2 for help; any
				// other code is ignored.
				switch (message.what){
					//== ERROR
					case -1 : {
						
						// An error whose obj is not a String is dropped without feedback.
						if(message.obj instanceof String) {							
							
							StatusDialog.create(
									activity,
									R.string.bluetooth_error_title,
									(String)message.obj,
									StatusDialog.StatusType.TYPE_ERROR)
									.showTimed(2);
						}
						break;
					}
					//== DEVICE SELECTED
					case 1: {
						if(message.obj instanceof BluetoothDevice) {
							
							BluetoothDevice device = (BluetoothDevice)message.obj;
							
							DeviceData module = activity.getModule(); 
							// A loaded module that is not closed is put away: the startup screen
							// is shown and its view cleared before the new connection starts.
							if(module!=null){
								
								if(!module.isClosed()){
									activity.showStartupScreen();
									activity.clearModuleView();
								}
							}
							
							if (JumpflexState.master != null) {
								// The previous master is detached and finalized before it is
								// replaced, so JumpflexState holds only the new one and its
								// shutdown events do not reach the activity.
								JumpflexState.master.setUiHandler(null);
								JumpflexState.master.finalize();								
							}		
													
							// The new master gets the shared eventHandler, so its events reach the
							// same ConnectionHandler as the previous master's did.
							JumpflexState.master =  new ModbusMaster( 
								device,
								this.eventHandler
							);
																		
							// The progress dialog is labelled with the device name, or with its
							// address when the name is null or empty.
							if((device.getName() != null) && (!device.getName().equals(""))){
								activity.showProgressDialog(
										device.getName(),
										true);
							} else {
								activity.showProgressDialog(
										device.getAddress(),
										true);
							}
						}						
						break;
					}
					case -2: {
						
						TypedValue typedValue = new TypedValue();
						int theme = 0;
						
						// The dialog theme comes from the activity theme's dialogStyle attribute;
						// if that does not resolve, R.style.Wago_Dialog is used.
						if (activity.getTheme().resolveAttribute(R.attr.dialogStyle, typedValue, true)){
							theme = typedValue.resourceId;
							
						} 
						else{ theme = R.style.Wago_Dialog; }
						
						new MessageDialog( 
								activity,
								R.string.help_dialog_title,
								R.string.help_pair_adapter_instruction,
								theme
						).show();
													
						break;
					}
				} 
			}
		}
