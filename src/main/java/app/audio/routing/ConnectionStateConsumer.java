/*
 * Consumes RxAndroidBle connection-state updates for one device. It logs each update, clears the
 * manager's bonded device when that same device disconnects, and passes the device on to the
 * manager's state listener.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.jcommon.Debugger;

import io.reactivex.functions.Consumer;

public final class ConnectionStateConsumer implements Consumer {
    public final ESChatBleManager bleManager;
    public final RxBleDevice device;

    public ConnectionStateConsumer(ESChatBleManager bleManager, RxBleDevice device) {
        this.bleManager = bleManager;
        this.device = device;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) {
        ESChatBleManager eSChatBleManagerClass = this.bleManager;
        RxBleDevice rxBleDevice = this.device;
        // Emitted items must be connection states, since any other type throws ClassCastException
        // here.
        RxBleConnection.RxBleConnectionState rxBleConnectionState = (RxBleConnection.RxBleConnectionState) obj;
        Debugger.i("ESCBLE", "connection state change " + rxBleConnectionState.toString());

        RxBleDevice rxBleDevice2 = eSChatBleManagerClass.bondedDevice;
        // Devices are matched by MAC address, so a different object with the same address still
        // clears the bond. Other states leave the bond as it is.
        if (rxBleDevice2 != null && rxBleDevice2.getMacAddress().equals(rxBleDevice.getMacAddress()) && rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            eSChatBleManagerClass.bondedDevice = null;
        }

        BleScanCallbacks bleScanCallbacksVar = eSChatBleManagerClass.stateListener;

        if (bleScanCallbacksVar != null) {

            // This runs on every state change, including disconnects, as long as a listener is
            // set.
            bleScanCallbacksVar.onDeviceFound(rxBleDevice);

        }
    }
}
