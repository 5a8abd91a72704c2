package wago.jumpflex.modbus;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the socket stream on its own thread and gathers bytes for the single pending request until
 * they parse or the timer fires.
 */
public class ModbusResponseReceiver extends Thread
{
    private final ModbusCallback callback;
    private InputStream input;
    private final TimeoutTimer timer;
    private final ArrayList<Byte> buffer = new ArrayList<>();
    private final byte[] readBuffer = new byte[256];
    public boolean stopped = false;
    private int bytesRead = 0;

    public ModbusResponseReceiver(InputStream input, int timeout, ModbusCallback callback)
    {
        setName("JF Modbus Response Receiver");
        this.input = input;
        this.callback = callback;
        // On timeout the partial frame is dropped and the request fails with code 99. Pending is
        // cleared so the requester can send the next. The reader thread holds the same lock while
        // it gathers and finishes a response; one it has finished leaves nothing to time out.
        timer = new TimeoutTimer(timeout, "JF Modbus Response Timeout Timer", new TimerCallback() {
            @Override
            public void onTimeout(TimeoutTimer timeoutTimer)
            {
                synchronized (ModbusResponseReceiver.this)
                {
                    timeoutTimer.disarm();
                    if (getPendingRequest() == null)
                        return;
                    buffer.clear();
                    getPendingRequest().setException(new ModbusException((byte) 99));
                    ModbusResponseReceiver.this.callback.onResult(null, getPendingRequest(), ModbusCallback.CallbackResult.TIMEOUT);
                    pendingRequest = null;
                }
            }
        });
        stopped = false;
        start();
    }

    private volatile ModbusRequest pendingRequest = null;
    private void startTimer()
    {
        timer.reset();
    }

    private void stopTimer()
    {
        timer.disarm();
    }

    private void onBytesRead()
    {
        if (bytesRead > 0)
        {

        }
    }

    public ModbusRequest getPendingRequest()
    {
        return pendingRequest;
    }

    public synchronized void setPendingRequest(ModbusRequest request)
    {
        pendingRequest = request;
        startTimer();
    }

    public void close()
    {
        timer.cancel();
        stopped = true;
        // Dropping the stream stops reading at once; the loop ends on the stopped flag.
        input = null;
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                if (input != null)
                {
                    // Checking available() keeps read from blocking, so the stopped flag is seen.
                    // Otherwise the thread sleeps 10 ms.
                    if (input.available() > 0)
                    {
                        bytesRead = input.read(readBuffer, 0,readBuffer.length);
                        onBytesRead();

                        // Bytes arriving while no request is pending are read and discarded.
                        synchronized (this)
                        {
                            if ((bytesRead > 0) && (getPendingRequest() != null))
                            {
                                // Each chunk restarts the timer, so the timeout measures silence
                                // between chunks, not the whole response.
                                startTimer();
                                // a new frame starts at the first byte matching the slave address
                                int b = 0;
                                // Leading bytes are skipped only at frame start. If none matches, b
                                // equals bytesRead and the whole chunk is dropped.
                                if (buffer.size() == 0)
                                    for (b = 0; b < bytesRead; b++)
                                        if (readBuffer[b] == (byte) getPendingRequest().getSlaveAddress())
                                            break;

                                for (int index = b; index < bytesRead; index++)
                                    buffer.add(readBuffer[index]);

                                bytesRead = 0;

                              // Parsing gets no callback because this thread reports OK itself. A null
                              // result keeps the buffer for more bytes.
                              if (buffer.size() > 0 && (ModbusFrameCodec.parseResponse(buffer, getPendingRequest(), null)) != null)
                              {
                                    stopTimer();
                                    buffer.clear();
                                    callback.onResult(null, getPendingRequest(), ModbusCallback.CallbackResult.OK);
                                    pendingRequest = null;
                                }
                            }
                        }
                    }
                    else
                        synchronized (this){ try {wait(10L);} catch (InterruptedException e){} }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception reports ABORT for the pending request once and drops the request and
                // its bytes, so no TIMEOUT follows. A stream that fails stays failed (the link is
                // lost), so it ends the loop; after a frame that fails to parse the loop keeps running.
                synchronized (this)
                {
                    stopTimer();
                    buffer.clear();
                    callback.onResult(null, getPendingRequest() , ModbusCallback.CallbackResult.ABORT);
                    pendingRequest = null;
                }
                if (e instanceof java.io.IOException)
                    stopped = true;
            }
        }
    }
}
