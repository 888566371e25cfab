/*
 * Base broadcast receiver for button sources that keeps a PTT listener and an emergency action
 * listener. Subclasses supply the intent filter, the manufacturer check and a Context through
 * setContext.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

abstract public class KeyReceiverBase extends BroadcastReceiver implements ButtonSource {
    public PttListener pttListener = null;
    public ButtonSource.OtherEventListener otherEventListener = null;
    public ButtonSource.EmergencyActionListener emergencyActionListener = null;

    public abstract IntentFilter getIntentFilter();

    @Override
    public void registerEmergencyListener(ButtonSource.EmergencyListener listener) {
        // No operation
    }

    @Override
    public void registerOtherEventListener(ButtonSource.OtherEventListener listener) {
        // No operation
    }

    /**
     * Unlike the emergency and other-event listeners, this one is kept, so subclasses can report
     * emergency actions.
     */
    @Override
    public void registerEmergencyActionListener(ButtonSource.EmergencyActionListener listener) {
        emergencyActionListener = listener;
    }

    public abstract boolean isManufacturerMatch();

    @Override
    public void registerPttListener(ButtonSource.PttListener listener) {
        pttListener = listener;
    }

    public abstract void setContext(Context context);
}
