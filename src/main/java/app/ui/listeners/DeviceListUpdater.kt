/*
 * When run, rebuilds the BLE device rows of the PTT button settings screen from the fragment's
 * devices-by-address map and hands them to its adapter.
 */
package app.ui.listeners

import app.settings.adapter.BleDeviceAdapter
import com.milalia.eptt.android.fragment.PTTButtonSettingFragment

class DeviceListUpdater(private val fragment: PTTButtonSettingFragment) : Runnable {

    override fun run() {
        fragment.viewAdapter.run {
            val bleDevices = fragment
                .devicesByAddress
                .values
                .map {
                    BleDeviceAdapter.BleDevice(
                        it.macAddress,
                        it.name ?: it.macAddress,
                        it.connectionState,
                        fragment.hasAudioService(it) == true
                    )
                }
                .toTypedArray()

            // the setter sorts the devices and dispatches the diff to the adapter
            devices = bleDevices
        }
    }
}
