// Stand-in for a BLE accessory button whose device class the tree lacks (no file names its GATT
// service or data layout). Used by com/milalia/eptt/android/service/ESChatBleManager.java, which
// registers it after the three known buttons. It answers as no device at all: it reports the Pryme
// accessory's service id, so ESChatBleManager keeps the earlier button for that id and adds no scan
// filter of its own, and it ignores any data.
package com.milalia.eptt.android.common.accessory;

import app.base.BleButton;

import com.milalia.eptt.android.common.pryme.PrymeAccessory;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class AccessoryButton extends BleButton {

    @Override
    public UUID getServiceId() {
        return PrymeAccessory.serviceUuid;
    }

    @Override
    public Set<UUID> getDeviceIds() {
        return Collections.emptySet();
    }

    @Override
    public String getDeviceName() {
        return "Accessory";
    }

    @Override
    public void onData(byte[] data) {
    }
}
