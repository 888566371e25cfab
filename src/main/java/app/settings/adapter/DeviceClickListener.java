/*
 * Click listener bound to one row's view holder and its device. Each click logs the device name
 * and forwards the device to the listener currently set on the holder's adapter.
 */
package app.settings.adapter;

import android.view.View;

import com.milalia.eptt.jcommon.Debugger;

public final class DeviceClickListener implements View.OnClickListener {
    public final BleDeviceAdapter.BleDeviceViewHolder parent;
    public final BleDeviceAdapter.BleDevice device;

    @Override
    public final void onClick(View v) {
        Debugger.i("BLEA", device.name + " clicked");
        // The listener is read at click time, so one set on the adapter after binding still
        // receives clicks. With none set, the click is only logged.
        BleDeviceAdapter.BleDeviceListener listener = parent.adapter.listener;
        if (listener != null) {
            listener.onDeviceClicked(device);
        }
    }

    public DeviceClickListener(BleDeviceAdapter.BleDeviceViewHolder parent, BleDeviceAdapter.BleDevice device) {
        this.parent = parent;
        this.device = device;
    }
}
