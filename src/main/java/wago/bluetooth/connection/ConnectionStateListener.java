/*
 * Callback for connection progress: onStateChanged gets the connector and one of six states, and
 * as an OnCancelListener it also receives onCancel.
 */
package wago.bluetooth.connection;

import android.content.DialogInterface;

public interface ConnectionStateListener extends DialogInterface.OnCancelListener {
	
	public enum ConnectState {
		STARTCONNECT, ADAPTER_FAILED, SOCKET_FAILED, CONNECTED, DISCONNECTED, TIMEOUT;
	}

	void onStateChanged(BluetoothConnector connector,ConnectState state);
}
