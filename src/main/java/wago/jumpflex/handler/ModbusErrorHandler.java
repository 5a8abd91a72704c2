/*
 * Shows Modbus failures to the user. A message carrying a ModbusException as obj becomes a timed
 * error dialog whose text is the exception message plus request details from the message's data
 * bundle; other messages are ignored. The constructor registers the handler with the activity's
 * current module if one exists.
 */
package wago.jumpflex.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import wago.common.dialog.StatusDialog;
import wago.jumpflex.JumpflexDeviceActivity;
import wago.jumpflex.R;
import wago.jumpflex.modbus.ModbusException;

public class ModbusErrorHandler extends Handler {
	
	private final JumpflexDeviceActivity activity;
	
	public ModbusErrorHandler( JumpflexDeviceActivity activity){
		this.activity = activity;		
		
		if(this.activity.getModule()!=null){
			this.activity.getModule().setUiHandler(this);
		}		
	}
	
	public void handleMessage(Message message){
	
		if(message.obj instanceof ModbusException) {
			
			String errorMessage = ((ModbusException) message.obj).getMessage();
			
			Bundle details = message.getData();
			
			if(details!=null){				
				// Missing keys print as -1, e.g. a bundle holding only SLAVEADDRESS=3 yields
				// "Slave    : 3" followed by -1 for function, start address and quantity.
				errorMessage = errorMessage + "\n" +  "Slave    : " + String.valueOf(details.getInt("SLAVEADDRESS", -1));
				errorMessage = errorMessage + "\n" +  "Function : " + String.valueOf(details.getInt("FUNCTIONCODE", -1));
				errorMessage = errorMessage + "\n" +  "Startadr : " + String.valueOf(details.getInt("STARTADDRESS", -1));
				errorMessage = errorMessage + "\n" +  "Quantity : " + String.valueOf(details.getInt("QUANTITY", -1));
			}			
			
			StatusDialog.create(
					activity,
					R.string.modbus_error_title,
					errorMessage, 
					StatusDialog.StatusType.TYPE_ERROR)
					.showTimed(2);
		}
	}

}
