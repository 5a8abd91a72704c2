/*
 * Reports each request's outcome from the requester and receiver threads, tagged with one of four
 * result kinds.
 */
package wago.jumpflex.modbus;

import android.bluetooth.BluetoothSocket;

public interface ModbusCallback
{
    public enum CallbackResult { OK, FAILED, ABORT, TIMEOUT };
    void onResult(BluetoothSocket socket, ModbusRequest request, CallbackResult result);
    void onFailure(BluetoothSocket socket, ModbusRequest request, CallbackResult result);
}
