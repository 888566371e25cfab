/*
 * Queued event that answers a call on a CallSession. It clears the history entry's missed flag and
 * reports error 28 when the current call state cannot answer. It reports error 36 when the session
 * has no call data.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.audio.routing.CallManagerBridge;

/**
 * Action allowing us to perform AnswerCall on correct subsystems
 *
 */
public class AnswerCallAction extends EventQueue.Event {
    public final CallSession host;

    public AnswerCallAction(CallSession host) {
        this.host = host;
    }

    @Override
    public void process() {
        if (host.callData != null) {
            if (host.callData.history != null) {
                host.callData.history.missed = false;
            }
            if (!host.callProcessor.currentState.canAnswer()) {
                ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 28, null);
            }
        } else {
            ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 36, "AnswerCall");
        }
    }
}
