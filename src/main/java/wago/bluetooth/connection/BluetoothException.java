/*
 * Checked exception that carries an ErrorType and the device it concerns.
 */
package wago.bluetooth.connection;

import android.bluetooth.BluetoothDevice;

public class BluetoothException extends Exception {

	public enum ErrorType {
		ADAPTER_FAILED, SOCKET_FAILED, TIMEOUT, UNKNOWN, MESSAGE;
	}

	private String message = null;
	private ErrorType type = ErrorType.MESSAGE;
	private BluetoothDevice device = null;

	public BluetoothException(ErrorType type,BluetoothDevice device) {
		this.type = type;
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public ErrorType getType() {
		return type;
	}
	
	/**
	 * The constructor sets no message, so this returns the fixed prefix followed by the type name,
	 * such as TIMEOUT.
	 */
	public String getMessage() {
		return (message == null ? "BluetoothException ???" + getType()
				: message);
	}

}
