/*
 * Acts on a tapped device entry according to its connection state ordinal. States 0 and 1
 * disconnect the manager. State 2 looks the device up by MAC address and connects when it is
 * found. Any other state does nothing.
 */
package app.ui.listeners;

import com.polidea.rxandroidble2.RxBleDevice;
import app.audio.routing.CoreServiceManager;
import app.settings.adapter.BleDeviceAdapter;
import app.settings.adapter.DeviceClickHandler;
import com.milalia.eptt.android.service.ESChatBleManager;
import app.ptt.util.LogUtil;

public final class BleConnectRunnable implements Runnable {
    public final CoreServiceManager bleHost;

    public final BleDeviceAdapter.BleDevice connectRequest;
    @Override
    public final void run() {
        // The branch depends on ordinal, so reordering the state enum changes which action runs.
        int ordinal = this.connectRequest.connectionState.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    return;
                }
                ESChatBleManager host = this.bleHost.bleManager;
                String address = this.connectRequest.macAddress;
                RxBleDevice bleDevice = host.bleClient.getBleDevice(address);

                // Logs whether the lookup found a device, before any connect attempt.
                LogUtil.appendBooleanAndLog(LogUtil.newBuilder("connect "), bleDevice != null, "ESCBLE");

                // A failed lookup returns with neither a connect nor a disconnect.
                if (bleDevice != null) {
                    host.connect(bleDevice);
                    return;
                }
                return;
            }
        }
        this.bleHost.bleManager.disconnect();
    }

    public BleConnectRunnable(CoreServiceManager bleHost, DeviceClickHandler setup, BleDeviceAdapter.BleDevice connectRequest) {
        this.bleHost = bleHost;
        this.connectRequest = connectRequest;
    }
}
