/*
 * When the provisioning timer expires, reports error 9 to the session listener and resets the call
 * manager's session.
 */
package app.callmanager;

import app.audio.routing.CoreEventListener;
import app.core.api.LocationClientOptions;

public class TimeoutListener extends LocationClientOptions.BusyTimeout {
    public final CallManager callManager;

    public TimeoutListener(CallManager callManager) {
        this.callManager = callManager;
    }

    @Override
    public void expired() {
        // Cleared first, so the expired timer is no longer held while the error is reported and
        // the session reset.
        callManager.provisionTimer = null;
        ((CoreEventListener) callManager.sessionListener).onError(9, "provision timeout");
        CallManager.resetSession(callManager);
    }
}
