/*
 * Adapts a two-argument Kotlin function to BleDeviceListener, calling it with this handler and the
 * clicked device on every click.
 */
package app.settings.adapter;

import kotlin.jvm.functions.Function2;

public final class DeviceClickHandler implements BleDeviceAdapter.BleDeviceListener {
    public final Function2 handler;

    public DeviceClickHandler(Function2 handler) {
        this.handler = handler;
    }

    @Override
    public void onDeviceClicked(BleDeviceAdapter.BleDevice device) {
        handler.invoke(this, device);
    }
}
