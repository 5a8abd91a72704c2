/*
 * Keeps a static set of connected sockets shared by all shadow instances: connect adds the socket
 * once the module serves it, and close announces only when it removes one. AppStart polls
 * allDropped and calls forget between launches. Broadcasts are posted to the main looper, so
 * receivers see them only when that looper idles.
 */
package wago.jumpflex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stands in for the RFCOMM link through the Bluetooth serial adapter: when the app's socket
 * connects, the link comes up after half a second, the stand-in module behind the adapter serves
 * the socket's streams and the link is announced as a real one is, by an ACL_CONNECTED broadcast;
 * closing the socket drops the link (ACL_DISCONNECTED) once: closing it again, as
 * BluetoothSocket.finalize() does when the garbage collector takes an old socket, announces
 * nothing, as no link is left to drop.
 * Use it with @Config(shadows = StandInLink.class).
 */
@Implements(BluetoothSocket.class)
public class StandInLink extends ShadowBluetoothSocket
{
    /** the sockets whose link is up */
    private static final Set<BluetoothSocket> links = new HashSet<>();

    @RealObject
    private BluetoothSocket socket;

    @Override
    @Implementation
    protected void connect() throws IOException
    {
        super.connect();
        // a link takes its time to come up (a real one a second or more); an instant one would
        // let the app's ConnectTask report it before BluetoothConnector.connect has stored the
        // task, and the master would find no socket and open no requester
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            throw new IOException("connect interrupted", e);
        }
        StandInAdapter.module.serve(getOutputStreamSink(), getInputStreamFeeder());
        synchronized (links)
        {
            links.add(socket);
        }
        announce(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Override
    @Implementation
    protected void close() throws IOException
    {
        super.close();
        synchronized (links)
        {
            if (!links.remove(socket))
                return;
        }
        announce(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    /** Whether no link is up any more. */
    public static boolean allDropped()
    {
        synchronized (links)
        {
            return links.isEmpty();
        }
    }

    /** Forgets the links still up, so closing them later announces nothing. */
    public static void forget()
    {
        synchronized (links)
        {
            links.clear();
        }
    }

    private void announce(String action)
    {
        final Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, socket.getRemoteDevice());
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
