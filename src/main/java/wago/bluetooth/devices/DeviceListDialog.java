package wago.bluetooth.devices;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import wago.bluetooth.BluetoothResources;

/**
 * Dialog window displaying a sorted list of the WAGO Bluetooth devices paired
 * with this device hosting the software
 * 
 * 
 */
public class DeviceListDialog extends Dialog {

	private BrowserHandler handler = null;
	private ListView deviceList = null;

	/**
	 * Constructor method. Will initialize the BluetoothAdapter find all paired
	 * devices and display them in a ListView.
	 * 
	 * @param context
	 *            context to be used
	 * @param brwsrHandler
	 *            Will handle the communication with the user
	 * @param theme
	 *            theme of the dialog
	 */
	public DeviceListDialog(Context context, BrowserHandler brwsrHandler,
			int theme) {
		super(context, theme);

		// assign handler
		this.setHandler(brwsrHandler);
		// This runs inside the constructor, so messages go only to the handler passed in here. A
		// handler set later through setHandler never receives them.
		this.populateList();
	}
	
	private void populateList(){
		// Initialize the default view for the given context
		this.setContentView(BluetoothResources.Layout.device_list);

		// Look up the ListView specified in the layout
		this.deviceList = (ListView) this.findViewById(BluetoothResources.Id.lvPairedDevices);

		// Initialize the bluetooth adapter
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();


		if (mBtAdapter != null) {
			/*
			 * Keep trying to activate the adapter until it is enabled, for at
			 * most 3 s. Stop if it refuses, and inform the handler if airplane
			 * mode prevents activation.
			 */
			for (int tries = 0; !mBtAdapter.isEnabled() && tries < 30; tries++) {
				// enable() only starts turning the adapter on, so it is checked again every
				// 100 ms. A refusal ends the loop; with airplane mode on, code 3 is sent.
				if (mBtAdapter.enable()) {
					SystemClock.sleep(100);
					continue;
				}
				if (handler != null && isAirplaneModeOn())
					handler.sendEmptyMessage(3);

				break;
			}
			if(mBtAdapter.isEnabled() == true) {
				// An ongoing discovery slows down connections, so it is stopped before a device is
				// offered for selection.
				mBtAdapter.cancelDiscovery();
	
				// Get all paired devices
				Set<BluetoothDevice> pairedDevices = mBtAdapter
						.getBondedDevices();
	
				/*
				 * If no devices have been paired, inform the user by using a
				 * handler. Otherwise, populate the ListView with all paired
				 * devices.
				 */
				ArrayList<BluetoothDevice> dl = new ArrayList<BluetoothDevice>();

				for (BluetoothDevice dev : pairedDevices) {
					if (isWagoDevice(dev)) {
						// sort devices by device name
						int idxDevice;
						// Insertion sort by name, ignoring case. A device goes before the first
						// entry whose name compares equal or greater. For example, "WAGO-b" is
						// inserted at index 1 of ["WAGO-A", "wago-c"]. Names are never null here
						// because isWagoDevice filters null names out.
						for(idxDevice = 0; idxDevice < dl.size(); ++idxDevice) {
							//check where to insert device to have a sorted device list
							if((dl.get(idxDevice).getName()).compareToIgnoreCase(dev.getName()) >= 0)
							{
								dl.add(idxDevice, dev);
								break;
							}
								
						}
						// No entry compared greater or equal, or the list is still empty, so the
						// device goes at the end.
						if(idxDevice == dl.size())
							dl.add(dev);
					}

				}
				// The dialog is never shown in this case. The handler gets -2 instead.
				if (dl.size() < 1) {
					if (handler != null)
						handler.sendEmptyMessage(-2);
				} else {
					DeviceAdapter da = new DeviceAdapter(this.getContext(), 0,
							dl);
					deviceList.setAdapter(da);
					deviceList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								/**
								 * Method triggered when the user selects a device
								 * from the list. Dismisses the dialog and sends
								 * the BluetoothDevice to the handler
								 */
								@Override
								public void onItemClick(
										AdapterView<?> parent,
										final View view,
										int position,
										long id) {
	
									// Save a reference to the selected device
	
									BluetoothDevice dev = ((DeviceAdapter) parent
											.getAdapter()).getDevice(position);
	
									DeviceListDialog.this.dismiss();
	
									if (DeviceListDialog.this.handler != null) {
										Message msg = DeviceListDialog.this.handler
												.obtainMessage(
														1, dev);
										DeviceListDialog.this.handler.sendMessage(msg);
									}
								}
							});
	
					// The dialog shows itself only when at least one WAGO device is listed. Every
					// other outcome is reported only through the handler.
					this.show();
				}
			}
			else {
				/**
				 * If the adapter could not be enabled, inform the user by using
				 * a handler
				 */
				if (!isAirplaneModeOn()) {
					if (handler != null)
						handler.sendEmptyMessage(-1);
				}
				return;
			}
		}
		else {
			/**
			 * If no adapter is present, display an error message
			 */
			if (handler != null)
				handler.sendEmptyMessage(-1);

			return;
		}
	
	}
	
	/**
	 * Check if 'airplane mode' is on or not
	 * 
	 * @return boolean - TRUE: on, FALSE: off
	 */
	private boolean isAirplaneModeOn() {
		// A missing setting defaults to 0 and is treated as airplane mode off.
		return Settings.System.getInt(this.getContext().getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Assign a new message handler to the dialog
	 * 
	 * @param brwsrHandler
	 *            new handler to be assigned
	 */
	public void setHandler(BrowserHandler brwsrHandler) {
		this.handler = brwsrHandler;
	}

	/**
	 * Verify whether the given device is a supported WAGO product
	 * 
	 * @param dev
	 *            Device to be tested
	 * @return boolean - TRUE: WAGO device, FALSE: different device
	 */
	protected boolean isWagoDevice(BluetoothDevice dev) {
		// The match is case-sensitive, so "Wago" or "wago" alone does not qualify. Devices without
		// a name are excluded, which keeps the sort from calling compareToIgnoreCase on null.
		return dev.getName() != null && dev.getName().contains("WAGO");
	}

	
	/**
	 * Class to format a BluetoothDevice to be displayed in the ListView
	 * 
	 * 
	 */
	private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

		private ArrayList<BluetoothDevice> devices;

		public DeviceAdapter(Context context, int textViewResourceId,
				ArrayList<BluetoothDevice> objects) {
			// A textViewResourceId of 0 is acceptable only because getView is overridden and never
			// uses the default text-view binding.
			super(context, textViewResourceId, objects);

			devices = objects;
		}

		/**
		 * Get the BluetoothDevice to be formatted and displayed
		 * 
		 * @param position
		 *            position of the requested device
		 * @return BluetoothDevice formated for display
		 */
		protected BluetoothDevice getDevice(int position) {
			return devices.get(position);
		}

		/**
		 * Shows the name, address and icon of the device at the given position
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) this.getContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				// Because the parent is null, layout parameters on the root of device_entry are
				// ignored when the row is inflated.
				v = vi.inflate(BluetoothResources.Layout.device_entry,
						null);
			}

			BluetoothDevice dv = devices.get(position);

			if (dv != null) {
				TextView tv = (TextView) v
						.findViewById(BluetoothResources.Id.txtDeviceDescription);
				TextView tv1 = (TextView) v
						.findViewById(BluetoothResources.Id.txtDeviceMacAddress);
				ImageView iv = (ImageView) v
						.findViewById(BluetoothResources.Id.imgDevice);

				if (tv != null) {
					tv.setText(dv.getName());
				}

				if (tv1 != null) {
					tv1.setText(dv.getAddress());
				}
				
				if (iv != null) {
					BluetoothClass bc = dv.getBluetoothClass();
					
					// Both branches set the same icon, so every device class currently shows the
					// white adapter image.
					switch(bc.getDeviceClass()){
					// uncategorized major device class
					case BluetoothClass.Device.Major.UNCATEGORIZED:
						iv.setImageResource(BluetoothResources.Drawable.g_icon_bluetooth_adapter_000_weiss);
						break;
					default:
						iv.setImageResource(BluetoothResources.Drawable.g_icon_bluetooth_adapter_000_weiss);
						break;				
					}
				}
			}

			return v;
		}
	}

}
