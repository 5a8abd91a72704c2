/*
 * Owns one Bluetooth connection to a Modbus slave and the request queue that runs over it. The
 * constructor starts connecting, and connection states arrive through onStateChanged. On CONNECTED
 * it opens a ModbusRequester; on failures it reconnects or shuts down; every state is forwarded to
 * the UI handler. Callers queue reads and writes through readRegisters, writeItems or addRequest,
 * which return false until a requester is open. Outcomes return through the callback from
 * createCallback: successes go to each request's own handler as message 110, and failures are
 * retried at the head of the queue, then reported as message 111 after five in a row.
 */
package wago.jumpflex.modbus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import wago.bluetooth.connection.BluetoothConnector;
import wago.bluetooth.connection.BluetoothEventHandler;
import wago.bluetooth.connection.BluetoothException;
import wago.bluetooth.connection.ConnectionStateListener;
import wago.jumpflex.handler.BaseHandler;
import wago.jumpflex.handler.ConnectionHandler;
import wago.jumpflex.protocol.frame.ValueList;

public class ModbusMaster implements ConnectionStateListener
{
    private ConnectionHandler uiHandler = null;
    private final BluetoothDevice device;
    private BluetoothConnector connection = null;
    private ModbusRequester requester = null;
    /**
     * Failures since the last OK result, counted across all requests rather than per request.
     */
    private int failCount = 0;
    /**
     * Reconnect attempts so far. It is only ever raised, here and in finalize, so at most four
     * reconnects happen per ModbusMaster.
     */
    private int retryCount = 0;
    /**
     * Seed handed to the requester with every queued or retried request. It is static, so all
     * ModbusMaster instances share it, and Modbus timeouts toggle it between -1 and 0.
     */
    private static int crcSeed = -1;
    public ModbusMaster(BluetoothDevice device, ConnectionHandler uiHandler)
    {
        this.device = device;
        setUiHandler(uiHandler);
        // Connecting starts at once; requests are accepted only after the CONNECTED state has
        // opened a requester.
        connect();
    }

    private ModbusCallback createCallback()
    {
        return  new ModbusCallback()
        {
            @Override
            public void onResult(BluetoothSocket socket, ModbusRequest request, CallbackResult result)
            {
                switch(result)
                {
                    case OK :
                        // Any success resets the failure count, even when the earlier failures
                        // belonged to another request.
                        failCount = 0;
                        if (request != null)
                        {
                            // The request itself is the message object, so the handler reads
                            // getResponseItems or isResponseSet from it.
                            BaseHandler handler = request.getHandler();
                            if (handler != null)
                                handler.sendMessage(handler.obtainMessage(110, request));
                        }

                        break;
                    case TIMEOUT:
                    // Timeouts and rejected frames both go through handleFailure and are retried.
                    case FAILED : handleFailure(request); break;
                    case ABORT:
                        // ABORT comes from the receiver when reading throws. It goes to the UI as
                        // a connection abort rather than retrying the request.
                        if (uiHandler != null)
                        {
                            Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_CONNECTION_ABORT);
                            uiHandler.sendMessage(msg);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(BluetoothSocket socket, ModbusRequest request, CallbackResult result)
            {
                // Only FAILED and ABORT are handled; any other result passed here is ignored.
                switch(result)
                {
                    case FAILED:
                    case ABORT: handleFailure(request); break;
                }
            }

        };
    }

    private void handleFailure(ModbusRequest request)
    {
        BaseHandler handler;
        // The fifth failure in a row stops retrying: the count resets, and the request's handler
        // gets message 111 with the exception as object and the request fields in a bundle.
        // Without a handler or an exception on the request, nothing is reported.
        failCount++;
        if (failCount > 4 )
        {
            failCount = 0;
            if (request != null)
            {
                handler = request.getHandler();
                if (handler != null && request.getException() != null)
                {
                    Message msg = handler.obtainMessage(111, request.getException());
                    Bundle bundle = buildBundle(request);
                    if (bundle != null)
                        msg.setData(bundle);

                    handler.sendMessage(msg);
                }
            }
        }
        else if (requester != null)
        {
            // Below five failures the same request object is queued again. If the queue already
            // holds 20 requests the insert is refused and nothing is reported.
            ModbusException e = request.getException();
            if(e!=null)
            {
                // a Modbus timeout switches the CRC seed handed to the requester with the retried request
                if ( e.getCode() == 99 )
                    crcSeed = (crcSeed == 0 ) ? -1 : 0;
            }
            // Index 0 makes the retry go out before newer requests. The request's CRC seed is
            // replaced by the current crcSeed.
            requester.insertRequest(0, request, crcSeed );
        }
    }

    private Bundle buildBundle(ModbusRequest request)
    {
        if (request == null)
            return null;

        // The addressing fields let a 111 handler tell which request failed without reading the
        // request object.
        Bundle bundle = new Bundle();
        bundle.putInt("SLAVEADDRESS", request.getSlaveAddress());
        bundle.putInt("FUNCTIONCODE", request.getFunctionCode());
        bundle.putInt("STARTADDRESS", request.getStartAddress());
        bundle.putInt("QUANTITY", request.getQuantity());

        return bundle;
    }

    private void connect()
    {
        if(device!=null)
        {
            // The old requester is cancelled first, so it stops sending before the old connection
            // is dropped and a new one created.
            if (requester != null)
            {
                requester.cancel();
                requester = null;
            }

            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }

            connection = BluetoothConnector.create(1000, device, this);
            connection.connect();
        }
    }

    private void shutdown()
    {
        // Final stop once reconnects run out: requester and connection are released, then the UI
        // is told not to reconnect.
        if (requester != null)
        {
            requester.cancel();
            requester = null;
        }

        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }

        if (uiHandler != null)
        {
            Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_STOP_RECONNECT);
            uiHandler.sendMessage(msg);
        }
    }

    //region Public Members
    public int getPendingCount()
    {
        // Counts queued requests only; the one awaiting a reply has already left the queue.
        return (requester == null) ? 0 : requester.getQueueSize();
    }

    @Override
    public void onStateChanged(BluetoothConnector connection, ConnectState state)
    {
        BluetoothDevice device=null;
        BluetoothSocket socket=null;
        if (connection != null)
        {
            device = connection.getDevice();
            socket = connection.getSocket();
        }

        switch(state)
        {
            // Adapter, socket and timeout failures and disconnects all drop queued requests and
            // report to the UI, then reconnect while retryCount is below 4 and shut down after
            // that.
            case ADAPTER_FAILED :
                if (requester != null) requester.clearQueue();

                if (uiHandler != null)
                {
                    BluetoothException exception = new BluetoothException(BluetoothException.ErrorType.ADAPTER_FAILED, device);
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_EXCEPTION, exception);
                    uiHandler.sendMessage(msg);
                }

                if (retryCount < 4)
                {
                    retryCount++;
                    connect();
                }
                else shutdown();

                break;
            case SOCKET_FAILED :
                if (requester != null) requester.clearQueue();

                if (uiHandler != null)
                {
                    BluetoothException exception = new BluetoothException(BluetoothException.ErrorType.SOCKET_FAILED, device);
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_EXCEPTION, exception);
                    uiHandler.sendMessage(msg);
                }

                if (retryCount < 4)
                {
                    retryCount++;
                    connect();
                }
                else shutdown();

                break;
            case TIMEOUT :
                if (requester != null) requester.clearQueue();

                if (uiHandler != null)
                {
                    BluetoothException exception = new BluetoothException(BluetoothException.ErrorType.TIMEOUT, device);
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_EXCEPTION, exception);
                    uiHandler.sendMessage(msg);
                }

                if (retryCount < 4)
                {
                    retryCount++;
                    connect();
                }
                else shutdown();

                break;

            case STARTCONNECT :
                if (uiHandler != null)
                {
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_START_CONNECT, device);
                    uiHandler.sendMessage(msg);
                }
            break;

            case CONNECTED :
                // ModbusRequester.open cancels any earlier instance before starting the new one;
                // 400 is the response timeout its receiver uses.
                if (socket != null)
                    requester = ModbusRequester.open(socket, 400, createCallback());

                if (uiHandler != null){
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_CONNECTED, device);
                    uiHandler.sendMessage(msg);
                }
            break;

            case DISCONNECTED :
                if (requester != null)
                    requester.clearQueue();

                if (uiHandler != null)
                {
                    Message msg = uiHandler.obtainMessage(BluetoothEventHandler.BLUETOOTH_DISCONNECTED);
                    uiHandler.sendMessage(msg);
                }

                if (retryCount < 4)
                {
                    retryCount++;
                    connect();
                }
                else
                    shutdown();
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {

    }

    public void setUiHandler(ConnectionHandler uiHandler)
    {
        this.uiHandler = uiHandler;
    }

    /**
     * Adds a read-request (function code 3) to the queue.
     * Returns false if no requester is open or the queue is full.
     * After processing the request, the request's handler is notified whether the request succeeded or failed (message 110 / 111).
     * On success the handler can get the response by calling request.getResponseItems() .
     * On failure the ModbusException is the message's object.
     *
     * @param startAddress Start-Address of the read-request.
     * @param quantity Quantity of values to read.
     */
    public synchronized boolean readRegisters(int slaveAddress, int startAddress, int quantity, BaseHandler handler, int crcSeed, boolean allowPartial)
    {
        // allowPartial lets parseResponse accept a register reply whose length does not match the
        // quantity.
        return addRequest(new ModbusRequest(handler, slaveAddress, 3, startAddress, quantity, null, crcSeed, allowPartial));
    }

    /**
     * Adds a write-request (function code 16) to the queue.
     * Returns false if there are no items, no requester is open or the queue is full.
     * After processing the request, the request's handler is notified whether the request succeeded or failed (message 110 / 111).
     * On failure the ModbusException is the message's object.
     *
     * @param items Items to write; the first item gives the start address.
     */
    public synchronized boolean writeItems(int slaveAddress, ValueList items, BaseHandler handler, int crcSeed)
    {
        // The quantity is the item count. ModbusRequest caps it at 125, but buildRequest takes the
        // count for code 16 from the items themselves.
        return  (items != null && items.getCount() > 0) ? addRequest(new ModbusRequest(handler, slaveAddress, 16,items.getItem(0).getAddress(), items.getCount(), items, crcSeed)) : false;
    }

    public boolean addRequest(ModbusRequest request){
        if(requester==null)
            return false;
        Log.d("MODBUSMASTER","addRequest()");
        // The requester stores crcSeed as the request's seed, replacing the seed given to
        // readRegisters or writeItems.
        return requester.addRequest(request, crcSeed);
    }

    public boolean isConnected()
    {
        return connection != null ? connection.isConnected() : false;
    }

    @Override
    public void finalize()
    {
        // Setting retryCount to 4 sends any later failure or DISCONNECTED state to shutdown rather
        // than to a reconnect.
        retryCount = 4;

        if (requester != null)
        {
            requester.cancel();
            requester = null;
        }

        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }
    //endregion
}
