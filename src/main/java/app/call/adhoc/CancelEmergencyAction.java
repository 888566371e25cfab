/*
 * Queued event that cancels a local emergency on a call session. It clears the session's emergency
 * flag and the processor's emergency state. If callState is 0, it also tells the UI the call
 * ended, stores the finished history entry and reports the state change. It reports error 33 when
 * no local emergency is set and error 36 when there is no call data.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue;
import app.audio.routing.CallEventDispatcher;
import app.audio.routing.CallManagerBridge;
import app.core.api.AppLog;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

/**
 * Action allowing us to perform CancelEmergency on correct subsystems
 *
 */
public class CancelEmergencyAction extends EventQueue.Event {
    public final CallSession host;

    public CancelEmergencyAction(CallSession host) {
        this.host = host;
    }

    @Override
    public void process() {
        if (host.callData != null) {
            AppLog.debug3(8, "CI[", host.sessionId, "]: cancelEmergency=", host.callData.localEmergency);
            if (host.callData.localEmergency) {
                ((CallManager.CallStateListener) host.historySink).onCallStateUpdate(0, -1);
                host.callData.localEmergency = false;
                host.callProcessor.emergencyState = EmergencyState.NO_EMERGENCY;
                // The state object gets the value just stored on the processor, so both agree.
                host.callProcessor.currentState.setEmergencyState(host.callProcessor.emergencyState);
                if (host.callState == 0) {
                    AppLog.debug2(8, "CI[", host.sessionId, "]: tell upper layer emergency call ended");
                    if (host.uiListener != null) {
                        // The flag is set before callEnded(2) and the listener is cleared after
                        // it, so this path cannot notify the same listener twice.
                        host.callEndNotified = true;
                        ((CallEventDispatcher) host.uiListener).callEnded(2);
                        host.uiListener = null;
                    }
                    if (host.callData.history != null) {
                        // store the voice recording details with the history entry
                        if (host.recorder != null && host.recordingUuid != null) {
                            // Recording details are copied only when the recorder, its UUID and
                            // the media parameters are all present; the key is re-wrapped through
                            // the key provider before it is stored.
                            if (host.mediaParams != null) {
                                host.callData.history.voiceRecorderUuid = host.recordingUuid;
                                host.callData.history.voiceRecorderKey = ((VoicePrivacyManager) host.keyProvider).reWrapRecordedCallKey(host.mediaParams.keyId);
                                host.callData.history.voiceRecorderNonce = host.mediaParams.key;
                            }
                        }
                        host.callData.history.endReason = 2;
                        // Duration is in whole seconds, matching a timestamp in seconds; a call
                        // started at 1000 s and cancelled at 1065 s stores 65.
                        host.callData.history.duration = (int) (System.currentTimeMillis() / 1000 - host.callData.history.timestamp);
                        ((CallManager.CallStateListener) host.historySink).addHistoryEntry(host.callData.history);
                        // Clearing the entry after adding it keeps it from being stored again.
                        host.callData.history = null;
                    }
                    ((CallManager.CallStateListener) host.historySink).onCallStateChange(host, host.callState);
                }
            } else {
                ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 33, "CancelEmergency");
            }
        } else {
            ((CallManagerBridge) host.uiCallbacks).onCallError(host.sessionId, 36, "CancelEmergency");
        }
    }
}
