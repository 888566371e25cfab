/*
 * Describes a BLE manager failure through its category, the throwable that caused it if any, and
 * the device involved if any; any field a constructor does not take stays null.
 */
package com.milalia.eptt.android.service;

import com.polidea.rxandroidble2.RxBleDevice;

public class ESChatBleManagerError {
    public enum Type {
        BleClientState,
        Scan,
        Connect,
        ConnectionState,
        Disconnect,
        EventNotifications,
        Bonding
    }

    public Throwable throwable;
    public Type type;
    public RxBleDevice device;

    @Override
    public String toString() {
        return "ESChatBleManagerError{" +
                "throwable=" + throwable +
                ", type=" + type +
                ", device=" + device +
                '}';
    }

    public ESChatBleManagerError(Throwable throwable, Type type) {
        this.throwable = throwable;
        this.type = type;
    }

    public ESChatBleManagerError(Throwable throwable, Type type, RxBleDevice rxBleDevice) {
        this.throwable = throwable;
        this.type = type;
        this.device = rxBleDevice;
    }

    /**
     * Used for failures without an exception, such as the bonding timeout.
     */
    public ESChatBleManagerError(Type type) {
        this.type = type;
    }
}
