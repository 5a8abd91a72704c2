package wago.jumpflex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stands in for the RFCOMM link through the Bluetooth serial adapter: when the app's socket
 * connects, the stand-in module behind the adapter serves the socket's streams and the link is
 * announced as a real one is, by an ACL_CONNECTED broadcast; closing the socket drops the link
 * (ACL_DISCONNECTED). Use it with @Config(shadows = StandInLink.class).
 */
@Implements(BluetoothSocket.class)
public class StandInLink extends ShadowBluetoothSocket
{
    @RealObject
    private BluetoothSocket socket;

    @Override
    @Implementation
    protected void connect() throws IOException
    {
        super.connect();
        StandInAdapter.module.serve(getOutputStreamSink(), getInputStreamFeeder());
        announce(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Override
    @Implementation
    protected void close() throws IOException
    {
        super.close();
        announce(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void announce(String action)
    {
        final Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, socket.getRemoteDevice());
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
