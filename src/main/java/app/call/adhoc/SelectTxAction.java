/*
 * Queued event that marks this session as the one to transmit on. It sends the history sink code 1
 * with the group ID for a group call, or code 4 with the peer call ID otherwise.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;

/**
 * Action allowing us to perform SelectTX on correct subsystems
 *
 */
public class SelectTxAction extends EventQueue.Event {
    public final CallSession host;

    public SelectTxAction(CallSession host) {
        this.host = host;
    }

    @Override
    public void process() {
        if (host.isGroupCall()) {
            int gid = host.getGroupId();
            // A group ID of 0 or below counts as unknown, so nothing is sent.
            if (gid > 0) {
                ((CallManager.CallStateListener) host.historySink).onCallStateUpdate(1, gid);
            } else {
                AppLog.debug2(2, "CI[", host.sessionId, "]: cannot set selected call TX because GID is unknown");
            }
        } else {
            ((CallManager.CallStateListener) host.historySink).onCallStateUpdate(4, host.callProcessor.peerCallId);
        }
    }


}
