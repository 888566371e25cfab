/*
 * Base for Bluetooth LE button devices that act as both a button source and a key device.
 * Subclasses supply the service and device UUIDs and a name, and decode raw bytes in onData. They
 * then call onPttPressed or onPttReleased, which forward to the single registered PTT listener.
 * The PTT, emergency-button, infinite and sequential checks report true only when the object is an
 * ESChatBleButton, while emergency actions, other events and availability always report false
 * here.
 */
package app.base;

import com.milalia.eptt.android.common.ESChatBleButton;
import com.milalia.eptt.jcommon.Debugger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class BleButton implements ButtonSource, KeyDevice {
    public final Set<UUID> connectedDevices = new HashSet<>();
    public PttListener pttListener;
    public EmergencyListener emergencyListener;
    public ChannelKeyListener channelKeyListener;

    public abstract UUID getServiceId();
    public abstract Set<UUID> getDeviceIds();
    public UUID getPrimaryId() {return null;}
    public abstract String getDeviceName();
    public abstract void onData(byte[] data);

    /**
     * Time in milliseconds of the last accepted press. It starts at zero, so the first press after
     * creation is accepted.
     */
    public long lastPressTime;

    @Override
    public boolean debounceEvents() {
        return false;
    }

    @Override
    public boolean isManufacturerMatch() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean hasPttButton() {
        return this instanceof ESChatBleButton;
    }

    @Override
    public boolean isInfinite() {
        return this instanceof ESChatBleButton;
    }

    @Override
    public boolean isSequential() {
        return this instanceof ESChatBleButton;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    public boolean isBleButton() {
        return this instanceof ESChatBleButton;
    }

    @Override
    public void registerPttListener(PttListener listener) {
        pttListener = listener;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasEmergencyButton() {
        return this instanceof ESChatBleButton;
    }

    @Override
    public void registerEmergencyListener(EmergencyListener listener) {
        emergencyListener = listener;
    }

    /**
     * Other events and emergency actions are not supported here, so these listeners are dropped.
     */
    @Override
    public void registerOtherEventListener(OtherEventListener listener) {
    }

    @Override
    public void registerEmergencyActionListener(EmergencyActionListener listener) {
    }

    /**
     * Does nothing while no PTT listener is registered, so presses made before registration do not
     * move lastPressTime.
     */
    public void onPttPressed() {
        if (pttListener != null) {
            Debugger.i("GBLE", "PTT pressed");
            // For example, with lastPressTime 1000 a press at 1200 fails 1200 > 1250 and is
            // dropped, while a press at 1300 is accepted and becomes the new reference.
            long now = System.currentTimeMillis();
            // presses within 250 ms of the previous one are ignored
            if (now > (lastPressTime + 250)) {
                pressed = true;
                lastPressTime = now;
                pttListener.onPttDown();
            } else {
                Debugger.w("GBLE",
                        "Button locked out " + now + " > " + lastPressTime + " + 250");
            }
        }
    }

    /**
     * Releases are never debounced and do not touch lastPressTime, so the lockout is measured from
     * the last accepted press, not from the release.
     */
    public void onPttReleased() {
        if (pttListener != null) {
            Debugger.i("GBLE", "PTT released");
            pressed = false;
            pttListener.onPttUp();
        }
    }

    /**
     * Set true by an accepted press and false by a release, in both cases only while a PTT
     * listener is registered.
     */
    public boolean pressed = false;
    public boolean locked = false;

    @Override
    public void registerChannelKeyListener(ChannelKeyListener listener) {
        channelKeyListener = listener;
    }
}
