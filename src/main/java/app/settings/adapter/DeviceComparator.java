package app.settings.adapter;

import java.util.Comparator;

/**
 * Sorting comparator that pushes devices in the state with ordinal 1 ahead of all others.
 */
public final class DeviceComparator<T> implements Comparator {
    public static final DeviceComparator INSTANCE = new DeviceComparator<>();

    @Override
    public int compare(Object a, Object b) {
        BleDeviceAdapter.BleDevice first = (BleDeviceAdapter.BleDevice) a;
        BleDeviceAdapter.BleDevice second = (BleDeviceAdapter.BleDevice) b;
        // Devices in the connection state with ordinal 1 are moved to the front
        return Boolean.compare(second.connectionState.ordinal() == 1, first.connectionState.ordinal() == 1);
    }
}
