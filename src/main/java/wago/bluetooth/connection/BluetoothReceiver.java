/*
 * Relays ACL connect and disconnect broadcasts as empty messages to the BluetoothEventHandler that
 * was set last. Other actions are ignored, and nothing is sent while no handler is set.
 */
package wago.bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {
	
	private static Context context = null;
	private static final BluetoothReceiver instance = new BluetoothReceiver();
	private static BluetoothEventHandler eventHandler = null;
	
	public static synchronized void setEventHandler(BluetoothEventHandler handler) {
		eventHandler = handler;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// sendEmptyMessage only queues the message, so the connector's state changes run later on
		// the handler's thread, not inside onReceive.
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
        	if(eventHandler != null) {
        		eventHandler.sendEmptyMessage(BluetoothEventHandler.BLUETOOTH_DISCONNECTED);
        	}
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
        	if(eventHandler != null) {
        		eventHandler.sendEmptyMessage(BluetoothEventHandler.BLUETOOTH_CONNECTED);
        	}
        }
	}

}
