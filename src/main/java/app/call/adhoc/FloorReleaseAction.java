/*
 * Queued event that releases the floor on a call session. It stops floor-control recording when
 * the session's mode is 1, then has the current call state release the floor. With no call data it
 * reports error 36.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.audio.routing.CallManagerBridge;
import app.core.api.AppLog;

/**
 * Action allowing us to call FloorRelease on correct subsystems
 *
 */
public class FloorReleaseAction extends EventQueue.Event {
    public final CallSession host;

    public FloorReleaseAction(CallSession host) {
        this.host = host;
    }

    @Override
    public void process() {
        if (host.callData != null) {
            // Recording stops before the release, so it is no longer running when the state gives
            // up the floor.
            if (host.floorControl.getMode(host.sessionId) == 1) {
                    host.floorControl.stopRecording(host.sessionId);
            }
            AppLog.debug3(2, "CP[", host.callProcessor.callNumber, "]: floorRelease in state: ", host.callProcessor.currentState.stateType());
            host.callProcessor.currentState.releaseFloor();
        } else {
            ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 36, "FloorRelease");
        }
    }
}
