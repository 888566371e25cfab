/*
 * Queued event that ends a call with a reason code. It clears the missed flag on any history entry
 * and passes the reason to the call processor's endCall. A session with no call data gets error 36
 * instead.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.audio.routing.CallManagerBridge;

/**
 * Action allowing us to perform EndCall on correct subsystems
 *
 */
public class EndCallAction extends EventQueue.Event {
    public final CallSession callSession;
    public final int reason;

    public EndCallAction(CallSession callSession, int reason) {
        this.callSession = callSession;
        this.reason = reason;
    }

    @Override
    public void process() {
        if (callSession.callData != null) {
            if (callSession.callData.history != null) {
                callSession.callData.history.missed = false;
            }
            callSession.callProcessor.endCall(reason);
        } else {
            ((CallManagerBridge) callSession.uiCallbacks).onCallError(callSession.sessionId, 36, "EndCall");
        }
    }
}
