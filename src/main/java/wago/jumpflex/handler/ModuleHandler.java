/*
 * Drives the activity's module display from module messages: code 30 loads a closed module for
 * offline viewing, code 19 delivers read results, and code 29 reports a finished write. Read
 * results with arg1 of 0 go through applyModule. Others are compared with the module the activity
 * holds, by data validity, closed state and device type, and then replace it, update its view, or
 * ask the user to go offline. Menus are inflated to match the resulting mode, and
 * JumpflexState.modulesLoaded steers one branch of the read handling.
 */
package wago.jumpflex.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import wago.common.dialog.StatusDialog;
import wago.jumpflex.JumpflexDeviceActivity;
import wago.jumpflex.JumpflexState;
import wago.jumpflex.R;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.context.ModuleData;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class ModuleHandler extends Handler {
	
	private final JumpflexDeviceActivity activity;
	
	public ModuleHandler( JumpflexDeviceActivity activity) {
		super();
		this.activity = activity;
		
		if(this.activity.getModule() != null){
			this.activity.getModule().setHandler(this);		
		}
	}	
	
	/**
	 * Only a closed DeviceData is taken; an open one or any other obj is ignored. The view is
	 * rebuilt from the module now held by the activity, and the offline menu appears only when a
	 * view was created.
	 */
	private void handleModuleMessage(Message message){
		
		if(message.obj instanceof DeviceData) {
			
			DeviceData module = (DeviceData)message.obj;
			
			if(module.isClosed()){
				activity.setModule(
					module
				);		
				
				JumpflexState.modulesLoaded = false;
				
				ModuleBaseView view = activity.getModule().createView(activity);
				activity.setModuleView(view);
				
				if(activity.getModuleView() != null){
					activity.inflateMenu(R.menu.device_option_menu_offline);
				}
			}					
		}	
	}
	
	/**
	 * A different module replaces the current one unless it is a ModuleData and a module is
	 * already loaded. modulesLoaded becomes true either way. For the same module, the view is
	 * rebuilt if the data is valid, otherwise reading starts.
	 */
	private void applyModule(DeviceData module) {
		
		if (activity.getModule() != module) {
			
			if(activity.getModule()==null || !(module instanceof ModuleData)) {			
				
				activity.setModule(  module );					
				
				activity.setModuleView(  module.createView(activity) );				
			}
			
			JumpflexState.modulesLoaded = true;
		}
		
		else if (( activity.getModule() != null)){
			
			if(activity.getModule().isDataValid()){
				
				ModuleBaseView view = activity.getModule().createView(activity);
				
				activity.setModuleView(view);
	
				if(activity.getModuleView() != null){
						activity.inflateMenu(R.menu.device_option_menu_startup);
				}
			} else {
				activity.getModule().startReading();
			}
		}
		
	}
	
	private void handleReadMessage(Message message) {
		if(message.obj instanceof DeviceData) {
					
			// An arg1 of 0 routes to applyModule; any other value treats obj as fresh read data to
			// reconcile with the current module, and read data that is not valid is dropped.
			if ((message.arg1 == 0)) {
				applyModule((DeviceData)message.obj);
			} 
			else if (message.obj instanceof DeviceData) {
							
				DeviceData reference = (DeviceData)message.obj;
				
				if(reference.isDataValid()== true){
					
					if(activity.getModule() != null) {
	
						if(activity.getModule().isDataValid()== true){
	
							int deviceBuffer = reference.getDeviceType();
							int deviceSelected = activity.getModule().getDeviceType();
						
							// A closed current module is compared with the read data. Both device
							// types must be non-negative, otherwise nothing changes and no status
							// is shown.
							if((activity.getModule().isClosed())){
								
								if((deviceSelected>=0) && (deviceBuffer>=0)){
									
									// On differing types, a current module that is not a
									// ModuleData is replaced directly, while a ModuleData asks the
									// user first through ConfirmDialog.
									if( deviceBuffer != deviceSelected) {
										// device type differs: switch to the offline view of the read device
										if(!(activity.getModule() instanceof ModuleData)) {
											
											switchToOffline(reference);										
										}
										else {
											// ask user to switch to offline control
											ConfirmDialog confirm = new ConfirmDialog(
												activity,
												reference,
												R.string.online_error_title,
												R.string.online_error_illegal_devicetype,
												StatusDialog.StatusType.TYPE_ERROR,
												R.string.dialogs_button_ok,
												R.string.dialogs_button_cancel
											);
											
											confirm.showDialog();										
										}		
									}
									else {
										
										// On matching types, reference.validate is given the
										// closed module's data buffer, then the read data replaces
										// the module inside the existing view and a read-done
										// status is shown.
										reference.validate( activity.getModule().getDataBuffer());
										
										activity.setModule( reference );
										
										activity.inflateMenu(R.menu.device_option_menu_off_online);
										
										if(activity.getModuleView()!=null){
											activity.getModuleView().setModuleData(reference);
											activity.getModuleView().refresh();
										}										
										
										StatusDialog.create(
												activity,
												R.string.modbus_read_title,
												R.string.modbus_readdone,
												StatusDialog.StatusType.TYPE_DONE)
												.showTimed(2);
									}
									
								} 
	
							}
					
							else {
								
								// For a current module that is not closed, matching non-negative
								// types swap in the read data; mismatched non-negative types
								// change nothing but still show read-done.
								if((deviceSelected>=0) && (deviceBuffer>=0)){
									
									// set online control
									if( deviceBuffer == deviceSelected) {
										
										activity.setModule( reference );
										if(activity.getModuleView()!=null){
											activity.getModuleView().setModuleData(reference);
											activity.getModuleView().refresh();
										}
										activity.inflateMenu(R.menu.device_option_menu_off_online);
									}
										
								}
								else if(JumpflexState.modulesLoaded==false && (activity.getModuleView()!=null)){
									activity.getModuleView().refresh();
								}								
								else{
									// Reached when a device type is negative and either
									// modulesLoaded is true or no view exists: the flag is cleared
									// and the view is rebuilt from the current module, which the
									// read data did not replace here.
									JumpflexState.modulesLoaded = false;
									ModuleBaseView view = activity.getModule().createView(activity);
									activity.setModuleView(view);
									if(activity.getModuleView() != null){
										activity.inflateMenu(R.menu.device_option_menu_off_online);
									}
								}
									
								// This status follows every path through the branch for a module
								// that is not closed.
								StatusDialog.create(
									activity,
									R.string.modbus_read_title,
									R.string.modbus_readdone,
									StatusDialog.StatusType.TYPE_DONE)
								.showTimed(2);
							}
						}
						else {
							// The current module's data is not valid, so the read data replaces it
							// and gets a new view.
							activity.setModule( reference );
							
							ModuleBaseView view = activity.getModule().createView(activity);
							activity.setModuleView(view);
							
							if(activity.getModuleView() != null){
								activity.inflateMenu(R.menu.device_option_menu_off_online);
							}
						}
					}
					else {
							
						// No module was loaded, so the read data becomes the module and gets a
						// fresh view.
						activity.setModule( reference );
						ModuleBaseView view = activity.getModule().createView(activity);
						activity.setModuleView(view);
						
						if(activity.getModuleView() != null){
							activity.inflateMenu(R.menu.device_option_menu_off_online);
						}
					}
				}
			}
		}									
	}
	
	
	/**
	 * Used both for type mismatches on a module that is not a ModuleData and by the confirm
	 * dialog's OK button; the old view is cleared before the new module's view is set.
	 */
	private void switchToOffline(DeviceData reference){
		activity.setModule( reference );			
		activity.clearModuleView();			
		activity.setModuleView( 									
			reference.createView(activity)
		);			
		activity.inflateMenu(R.menu.device_option_menu_off_online);
	}
	
	
	/**
	 * Codes other than 19, 29 and 30 are ignored.
	 */
	public void handleMessage(Message message) {
		
		switch (message.what) {
			case 19: {
				
				handleReadMessage(message);
				
				break;
			}
			// Write done: the current view, if any, is refreshed and a timed status is shown.
			case 29 :{
				
				if(activity.getModuleView()!=null){
					activity.getModuleView().refresh();
				}
				
				StatusDialog.create(
						activity,
						R.string.modbus_write_title,
						R.string.modbus_writedone,
						StatusDialog.StatusType.TYPE_DONE
						).showTimed(2);						
				
				break;
			}
			case 30: {
				handleModuleMessage(message);
				break;
			}
				
			
		}
		
		
		
	}

	/**
	 * Wraps a two-button StatusDialog offering to switch to the read module offline; OK calls
	 * switchToOffline and Cancel detaches, finalizes and clears the shared Modbus master.
	 */
	private class ConfirmDialog {
		
		private final StatusDialog dialog;
		private final DeviceData module;
		
		public ConfirmDialog(
			Context context,
			DeviceData module,
			int titleID,
			int messageID,
			StatusDialog.StatusType status, 
			int positiveID,
			int negativeID
		) { 
			dialog = StatusDialog.create(
				context,
				titleID,
				messageID,
				status,
				positiveID,
				negativeID
			);
			
			this.module = module;
			this.bindButtons();					
		}
		
		private void bindButtons() {
			
			dialog.setPositiveListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						switchToOffline(module);
						dialog.dismiss();
					}
				}
			);
			
			dialog.setNegativeListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						
						// Detaching the UI handler before finalizing keeps the finished master's
						// events from reaching the activity, and the null field leaves no master
						// for later code.
						if(JumpflexState.master != null){
							JumpflexState.master.setUiHandler(null);
							JumpflexState.master.finalize();
							JumpflexState.master = null;
						}
						
						dialog.dismiss();
					}
				}
			);
			
		}
		
		protected void showDialog() {
			dialog.show();
		}
	}	
	
	
}
