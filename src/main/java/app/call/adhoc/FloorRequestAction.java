/*
 * Queued event that requests the floor on a call session. It clears the missed flag, turns down
 * listen-only calls, and otherwise passes floorIds to the current call state. A refusal of either
 * kind reaches the UI listener as floorDeny, if one is set. A session with no call data gets error
 * 36.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.audio.routing.CallEventDispatcher;
import app.audio.routing.CallManagerBridge;
import app.core.api.AppLog;

/**
 * Action allowing us to perform FloorRequest on correct subsystems
 *
 */
public class FloorRequestAction extends EventQueue.Event {
    public final CallSession host;
    public final int[] floorIds;

    /**
     * floorIds may be null, as in the auto-call tester's requests; it is passed unchanged to
     * requestFloor.
     */
    public FloorRequestAction(CallSession host, String info, int[] floorIds) {
        this.host = host;
        this.floorIds = floorIds;
    }

    @Override
    public void process() {
        if (host.callData != null) {
            if (host.callData.history != null) {
                host.callData.history.missed = false;
            }
            if (host.callData.listenOnly) {
                AppLog.debug2(8, "CI[", host.sessionId, "]: cannot request floor in listenOnly call");
                if (host.uiListener != null) {
                    ((CallEventDispatcher) host.uiListener).floorDeny();
                }
                return;
            }
            if (!host.callProcessor.currentState.requestFloor(null, floorIds)) {
                if (host.uiListener != null) {
                    ((CallEventDispatcher) host.uiListener).floorDeny();
                }
            }
        } else {
            ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 36, "FloorRequest");
        }
    }
}
