/*
 * An emergency action listener that holds the button receiver manager that created it and declares
 * no methods of its own.
 */
package app.audio.routing;

import app.base.ButtonSource;

public final class EmergencyActionListener implements ButtonSource.EmergencyActionListener {
    public final ButtonReceiverManager receiverManager;

    public EmergencyActionListener(ButtonReceiverManager receiverManager) {
        this.receiverManager = receiverManager;
    }
}
