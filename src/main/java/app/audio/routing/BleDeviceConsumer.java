/*
 * Reacts to an Rx event by posting a ToastRunnable with the bonded BLE device's name to the
 * manager's handler.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;

import io.reactivex.functions.Consumer;

public final class BleDeviceConsumer implements Consumer<Object> {
    public final ESChatBleManager bleManager;

    public BleDeviceConsumer(ESChatBleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public final void accept(Object result) {
        final String name;
        if (this.bleManager.bondedDevice != null) {
            name = this.bleManager.bondedDevice.getName();
        } else {
            // With no bonded device the name is empty, and the runnable is still posted.
            name = "";
        }
        this.bleManager.handler.post(new ToastRunnable(this.bleManager, name));
    }
}
