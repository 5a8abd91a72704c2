/*
 * Runs a sending thread over one Bluetooth socket, paired with a ModbusResponseReceiver that reads
 * the same socket. Requests wait in a queue of at most 20. The thread polls about every 50 ms, and
 * when the receiver has no request pending it takes the head of the queue, builds and checksums
 * its frame, marks it pending and writes it. The receiver then reports OK, TIMEOUT or ABORT
 * through the shared callback, while build and write errors are reported here through onFailure.
 * Only one requester is kept at a time, because open cancels the previous one.
 */
package wago.jumpflex.modbus;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ModbusRequester extends Thread
{
    private final ModbusCallback callback;
    private final BluetoothSocket socket;
    private boolean running = true;
    /**
     * The current requester, replaced by each call to open.
     */
    private static ModbusRequester instance = null;
    private final InputStream input;
    private final OutputStream output;
    private final ArrayList<ModbusRequest> queue = new ArrayList<>();
    private ModbusRequest current = null;
    private final ModbusResponseReceiver receiver;

    private ModbusRequester(BluetoothSocket socket, int timeout, ModbusCallback callback) throws IOException
    {
        setName("JF Modbus Requester");
        this.callback = callback;
        this.socket = socket;
        input = this.socket.getInputStream();
        output = this.socket.getOutputStream();

        receiver = new ModbusResponseReceiver(input, timeout, callback);
        running = true;
        // The receiver's constructor has already started its thread, so it is reading before the
        // first request goes out.
        start();
    }

    public static ModbusRequester open(BluetoothSocket socket, int timeout, ModbusCallback callback)
    {
        if (instance != null) instance.cancel();
        try
        {
            instance = new ModbusRequester(socket, timeout, callback);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (callback != null)
                callback.onFailure(socket, null, ModbusCallback.CallbackResult.FAILED);
        }

        return instance;
    }

    public void cancel()
    {
        // Stops the receiver first, then ends the loop and waits for this thread to finish its
        // current pass.
        receiver.close();
        running = false;
        try {join();} catch (InterruptedException e) { e.printStackTrace(); }
    }

    public synchronized boolean insertRequest(int index, ModbusRequest request, int crcSeed)
    {
        // A queue holding 20 requests refuses more, and the caller gets false.
        if (queue.size() >= 20) return false;

        // The crcSeed argument replaces whatever seed the request was built with.
        request.setCrcSeed(crcSeed);
        queue.add(index, request);
        return true;
    }

    public synchronized boolean addRequest(ModbusRequest request, int crcSeed)
    {
        if (queue.size() >= 20) return false;

        request.setCrcSeed(crcSeed);
        queue.add(request);
        return true;
    }

    public synchronized int getQueueSize() { return queue.size(); }
    public synchronized void clearQueue() { queue.clear(); }

    @Override
    public void run()
    {
        while (running)
        {
            // A request is taken only when none awaits a response, so at most one is in flight.
            // It is taken under the queue's lock, as other threads add to and clear the queue.
            synchronized (this)
            {
                current = (receiver.getPendingRequest() == null && queue.size() > 0) ? queue.remove(0) : null;
            }
            if (current != null)
            {
                try
                {
                    byte[] requestData = FrameChecksum.append(
                                                    ModbusFrameCodec.buildRequest(current.getSlaveAddress(),
                                                                                  current.getFunctionCode(),
                                                                                  current.getStartAddress(),
                                                                                  current.getQuantity(),
                                                                                  current.getRequestItems()),
                                                                                  current.getCrcSeed());

                    if (output != null)
                    {
                        // Marking the request pending also restarts the receiver's timer. Doing it
                        // before the write means a reply that arrives straight after already finds
                        // its request.
                        receiver.setPendingRequest(current);
                        output.write(requestData);
                        output.flush();
                    }
                    else {
                        callback.onFailure(socket, current , ModbusCallback.CallbackResult.FAILED);
                    }
                }
                catch(ModbusException ex)
                {
                    // A ModbusException from buildRequest is stored on the request, so a final 111
                    // report carries it; an IOException leaves the request's exception as it was.
                    current.setException(ex);
                    callback.onFailure(socket, current, ModbusCallback.CallbackResult.FAILED);
                }
                catch(IOException e)
                {
                    callback.onFailure(socket, current , ModbusCallback.CallbackResult.FAILED);
                }
                catch (NullPointerException e)
                {
                    callback.onFailure(socket, current , ModbusCallback.CallbackResult.FAILED);
                }
            }

            // The 50 ms wait sets the polling rate, so after a reply the next queued request is
            // sent within about 50 ms.
            synchronized (this){ try {wait(50L);} catch (InterruptedException e){}}
        }
    }
}
