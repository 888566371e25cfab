package app.audio.routing;

import android.bluetooth.BluetoothDevice;

import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Method;

/**
 * Uses reflection to access hidden methods of BluetoothDevice.
 *
 */
public class BluetoothHelper {

	/**
	 * Get the connected  state of a bluetooth device.
	 *
	 * @param device The device you want to know if we are connected to
	 * @return true if connected, false if not connected
	 */
	public boolean isDeviceConnected(BluetoothDevice device) {
		// isConnected is a hidden API reached through reflection. Any failure is logged and
		// reported as not connected.
		try {
			Method m = device.getClass().getMethod("isConnected");
			return (boolean) m.invoke(device);
		} catch (Exception e) {
			Debugger.e("BDH", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * If possible, this will un-pair a Bluetooth device.
	 *
	 * @param device The connected device you want to un-pair
	 * @return true on success, false on failure.
	 */
	public boolean removeBondOf(BluetoothDevice device) {
		Debugger.i("BDH", "removeBond " + device.getName());
		Debugger.s("BDH", "removeBond " + device.getAddress());
		try {
			// removeBond is hidden and called through reflection. Any failure, including a missing
			// method, returns false.
			Method m = device.getClass().getMethod("removeBond");
			return (boolean) m.invoke(device);
		} catch (Exception e) {
			Debugger.e("BDH", e.getMessage(), e);
		}
		return false;
	}
}
