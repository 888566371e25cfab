/*
 * Push-to-talk button on a BLE accessory with a single notifying characteristic. The lowest bit of
 * the first byte in each notification is the button state, and only changes from the current
 * pressed flag raise press or release events.
 */
package com.milalia.eptt.android.common.pryme;

import app.base.BleButton;

import java.util.Set;
import java.util.UUID;

public class PrymeAccessory extends BleButton {
    public final static UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * One set per instance, holding just the characteristic UUID, returned as the device IDs.
     */
    public final Set<UUID> characteristicUuids = new UuidSet();

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public void onData(byte[] data) {
        // The data must hold at least one byte. 0x01 or 0x03 while released gives a press, 0x02
        // while pressed gives a release, and a repeat of the current state does nothing.
        if (!pressed && (data[0] & 1) == 1) {
            onPttPressed();
        } else if (pressed && data[0] % 2 == 0) {
            onPttReleased();
        }
    }

    @Override
    public String getDeviceName() {
        return "Pryme";
    }

    @Override
    public UUID getServiceId() {
        return serviceUuid;
    }

    @Override
    public Set<UUID> getDeviceIds() {
        return characteristicUuids;
    }

}
