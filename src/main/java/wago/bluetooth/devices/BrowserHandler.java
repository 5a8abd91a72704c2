package wago.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Receives the messages sent by the device list dialog and logs them.
 * 
 * 
 */
public class BrowserHandler extends Handler {

	/**
	 * Receives a message and performs actions depending on the kind of message
	 * received
	 * 
	 * @param msg
	 *            message parameters
	 */
	@Override
	public void handleMessage(Message msg) {

		/**
		 * Log the selected device, or the reason why none could be selected
		 */
		switch (msg.what) {
		// DeviceListDialog sends these codes: 1 carries the chosen BluetoothDevice in obj, -1
		// means no usable adapter, -2 means no paired WAGO device, and 3 means airplane mode.
		case 1:
			Log.d("BT_BROWSER_HANDLER", "Device selected");

			if (msg.obj instanceof BluetoothDevice) {
			}
			break;
		case -1:

			Log.d("BT_BROWSER_HANDLER", "No BT Adapter present");
			break;
		case -2:
			Log.d("BT_BROWSER_HANDLER", "No Wago Device paired");
			break;
		case 3:
			Log.d("BT_BROWSER_HANDLER", "Airplanemode");
			break;

		}

	}
}
