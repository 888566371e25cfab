/*
 * Compares two BLE device snapshots for RecyclerView's DiffUtil. Rows are matched by MAC address,
 * and a matched row counts as changed only when its name or connection state differs.
 */
package app.settings.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

public final class SettingDiffCallback extends DiffUtil.Callback {
    public final BleDeviceAdapter.BleDevice[] oldList;
    public final BleDeviceAdapter.BleDevice[] newList;

    public SettingDiffCallback(BleDeviceAdapter.BleDevice[] oldList, BleDeviceAdapter.BleDevice[] newList) {
        super();
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        BleDeviceAdapter.BleDevice oldItem = oldList[oldItemPosition];
        BleDeviceAdapter.BleDevice newItem = newList[newItemPosition];
        // No other fields are compared, so a change anywhere else keeps the row as it is.
        return Objects.equals(oldItem.name, newItem.name) && oldItem.connectionState == newItem.connectionState;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals treats two null MAC addresses as the same device.
        return Objects.equals(oldList[oldItemPosition].macAddress, newList[newItemPosition].macAddress);
    }

    @Override
    public int getNewListSize() {
        return newList.length;
    }

    @Override
    public int getOldListSize() {
        return oldList.length;
    }
}
