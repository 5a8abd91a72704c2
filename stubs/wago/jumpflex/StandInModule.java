/*
 * serve starts a daemon thread that loops through readFrame, answer and a paced write until the
 * input stream ends. The image, the request log and the reply settings are shared between that
 * thread and the host's calls. word, setWord, text, count and answer synchronize on the instance.
 */
package wago.jumpflex;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stands in for the module behind the Bluetooth serial adapter: a Modbus RTU slave 127 that
 * answers function 3 (read holding registers) and 16 (write multiple registers) on a 512-byte
 * image, register address = byte offset. Its check bytes (CRC-16, reflected polynomial 0xA001)
 * are its own: a frame is accepted when they match with init 0xFFFF or 0x0000, and the reply is
 * made with the same init; a frame with wrong check bytes gets no answer, and a request beyond
 * the image gets exception 2, except a read of (0xFFFF, 2): it gets the measured value, the float
 * at bytes 48..51 (high word first) that the other types' live pages read at 44 too, so the live
 * pages of 857-801, 857-811 and 857-819 show it. The image comes from a .JFL file (image + 2
 * check bytes).
 * A reply goes out after the time request and reply take on a 9600-baud line, counted on the
 * device's clock (the main looper's, which the host advances with the wall clock while the app
 * idles), so the app's screen keeps pace with the link as on a phone.
 */
public class StandInModule
{
    public final byte[] image = new byte[512];
    /** false: reads requests but never answers */
    public volatile boolean answering = true;
    /** replies still to be sent with wrong check bytes */
    public volatile int corruptReplies = 0;
    /** every accepted request: function, address, quantity, check init */
    public final List<int[]> requests = new ArrayList<>();

    public StandInModule(String jflFile) throws IOException
    {
        System.arraycopy(Files.readAllBytes(Paths.get(jflFile)), 0, image, 0, 512);
    }

    /** Answers the frames read from in on out until in ends; runs on its own thread. */
    public void serve(final InputStream in, final OutputStream out)
    {
        final Thread thread = new Thread("stand-in module")
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] frame;
                    while ((frame = readFrame(in)) != null)
                    {
                        final long start = SystemClock.uptimeMillis();
                        final byte[] reply = answer(frame);
                        if (reply != null)
                        {
                            // about 1 ms a byte; given up after 5 s if the host stops the clock
                            for (int k = 0; k < 2500 && SystemClock.uptimeMillis() < start + frame.length + reply.length; k++)
                                Thread.sleep(2);
                            out.write(reply);
                            out.flush();
                        }
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    // the link was closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The next frame addressed to 127, complete by its function's length; null at the end. */
    private static byte[] readFrame(InputStream in) throws IOException
    {
        final byte[] buffer = new byte[300];
        int n = 0;
        while (true)
        {
            final int b = in.read();
            if (b < 0)
                return null;
            if (n == 0 && b != 0x7F)
                continue;
            buffer[n++] = (byte) b;
            // Only functions 3 and 16 are framed; any other function byte drops the bytes read so
            // far, so that request gets no reply at all, unlike a Modbus slave, which answers an
            // unsupported function with exception code 1.
            final int length = n < 2 ? 0 : (buffer[1] == 3 ? 8 : buffer[1] == 16 ? (n < 7 ? 0 : 9 + (buffer[6] & 0xFF)) : -1);
            if (length < 0)
                n = 0;
            else if (length > 0 && n == length)
                return Arrays.copyOf(buffer, n);
        }
    }

    private synchronized byte[] answer(byte[] frame)
    {
        final int n = frame.length - 2;
        final int check = (frame[n] & 0xFF) | (frame[n + 1] & 0xFF) << 8;
        final int init = crc(frame, n, 0xFFFF) == check ? 0xFFFF : crc(frame, n, 0) == check ? 0 : -1;
        if (init < 0 || !answering)
            return null;
        final int function = frame[1];
        final int address = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
        final int quantity = (frame[4] & 0xFF) << 8 | frame[5] & 0xFF;
        requests.add(new int[] { function, address, quantity, init });
        // the live pages that read (0xFFFF, 2) get the measured value, the float at 48
        final int from = function == 3 && address == 0xFFFF && quantity == 2 ? 48 : address;
        byte[] reply;
        if (from + 2 * quantity > image.length)
            reply = new byte[] { 0x7F, (byte) (function | 0x80), 2 };
        else if (function == 3)
        {
            reply = new byte[3 + 2 * quantity];
            reply[0] = 0x7F;
            reply[1] = 3;
            reply[2] = (byte) (2 * quantity);
            System.arraycopy(image, from, reply, 3, 2 * quantity);
        }
        else
        {
            System.arraycopy(frame, 7, image, address, 2 * quantity);
            System.out.println("stand-in module: wrote " + quantity + " registers at " + address + ": "
                               + new String(image, address, 2 * quantity, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", "."));
            reply = Arrays.copyOf(frame, 6);
        }
        final boolean corrupt = corruptReplies > 0;
        if (corrupt)
            corruptReplies--;
        final int crc = crc(reply, reply.length, init) ^ (corrupt ? 1 : 0);
        final byte[] result = Arrays.copyOf(reply, reply.length + 2);
        result[reply.length] = (byte) crc;
        result[reply.length + 1] = (byte) (crc >> 8);
        return result;
    }

    private static int crc(byte[] data, int length, int init)
    {
        int crc = init;
        for (int k = 0; k < length; k++)
        {
            crc ^= data[k] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** How many accepted requests match. */
    public synchronized int count(Predicate<int[]> which)
    {
        return (int) requests.stream().filter(which).count();
    }

    public synchronized int word(int address)
    {
        return (image[address] & 0xFF) << 8 | image[address + 1] & 0xFF;
    }

    public synchronized void setWord(int address, int value)
    {
        image[address] = (byte) (value >> 8);
        image[address + 1] = (byte) value;
    }

    public synchronized String text(int address, int length)
    {
        int end = address;
        while (end < address + length && image[end] != 0)
            end++;
        return new String(image, address, end - address, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
