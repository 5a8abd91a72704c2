/*
 * pair() stores the module that StandInLink reads when a socket connects, and leaves one enabled
 * bonded device.
 */
package wago.jumpflex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the Bluetooth serial adapter paired with the phone: Robolectric's adapter is
 * switched on and holds one bonded device, named so that the app's device list shows it, whose
 * RFCOMM link (StandInLink) leads to the stand-in module.
 */
public class StandInAdapter
{
    public static final String NAME = "WAGO-Adapter 01";
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    /** the module behind the adapter */
    public static StandInModule module;

    public static void pair(StandInModule module)
    {
        StandInAdapter.module = module;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        // uncategorized device class
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x1F00)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }
}
