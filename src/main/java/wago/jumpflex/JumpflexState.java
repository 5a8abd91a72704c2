/*
 * Holds process-wide static state shared by the activity and its handlers: the Bluetooth state
 * found at first start, the Modbus master, the loaded module and its view.
 */
package wago.jumpflex;

import wago.jumpflex.modbus.ModbusMaster;
import wago.jumpflex.module.common.context.DeviceData;
import wago.jumpflex.module.common.view.ModuleBaseView;

public class JumpflexState {
	
	// -1 = not yet known, 1 = on, 0 = off
	public static int bluetoothState = -1;
	public static ModbusMaster master = null;
	public static DeviceData module = null;
	public static ModuleBaseView moduleView = null;
	public static boolean modulesLoaded = false;

}
