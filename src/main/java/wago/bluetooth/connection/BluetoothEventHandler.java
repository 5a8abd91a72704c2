/*
 * Handler that turns Bluetooth event codes into debug log lines. Messages are handled on the
 * Looper thread the handler is bound to. BluetoothReceiver sends only CONNECTED and DISCONNECTED,
 * and the connector's subclass adds state handling after calling this method.
 */
package wago.bluetooth.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BluetoothEventHandler extends Handler {

	public static final int BLUETOOTH_EXCEPTION = 1;
	public static final int BLUETOOTH_SOCKET_FAILED = 2;
	public static final int BLUETOOTH_CONNECT_TIMEOUT = 3;
	public static final int BLUETOOTH_CONNECTED = 4;
	public static final int BLUETOOTH_DISCONNECTED = 5;
	public static final int BLUETOOTH_START_CONNECT = 6;
	public static final int BLUETOOTH_CONNECTION_ABORT = 7;
	public static final int BLUETOOTH_STOP_RECONNECT = 8;

	@Override
	public void handleMessage(Message msg) {
		// Codes not listed here are ignored.
		switch (msg.what) {
		case BLUETOOTH_EXCEPTION:
			Log.d("BT_EVENT_HANDLER", "BluetoothException");
			break;
		case BLUETOOTH_SOCKET_FAILED:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Socket Failed");
			break;
		case BLUETOOTH_CONNECT_TIMEOUT:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Connect Timeout");
			break;
		case BLUETOOTH_CONNECTED:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Connected");
			break;
		case BLUETOOTH_DISCONNECTED:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Disconnected");
			break;
		case BLUETOOTH_START_CONNECT:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Start Connect");
			break;
		case BLUETOOTH_CONNECTION_ABORT:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Connection Abort");
			break;
		case BLUETOOTH_STOP_RECONNECT:
			Log.d("BT_EVENT_HANDLER", "Bluetooth Stop Reconnect");
			break;
		}
	}
}
