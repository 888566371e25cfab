/*
 * Decides whether an incoming push-to-talk call may be accepted, and passes call-manager events on
 * to the registered CallEventListener list. The accept decision weighs ringer-based
 * do-not-disturb, suspension, an active emergency, an override flag, the configured call priority
 * and any ongoing voice call. Every dispatch copies the listener list to an array while holding
 * the list's lock, then calls each listener with the lock still held. A created call is wrapped in
 * a CallItem and registered with the chat call manager. It then gets a CallEventDispatcher that is
 * caught up on the session's current state, is offered to listeners, and may bring the call screen
 * forward through launchCallUi.
 */
package app.audio.routing;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.call.adhoc.CallManager;
import app.call.adhoc.CallSession;
import app.callbacks.CallCallback;
import app.callbacks.CallEventSink;
import app.drawer.dsl.ViewUtils;
import app.ptt.util.LogUtil;
import app.util.ActivityResolver;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public class CallManagerBridge implements CallEventSink.CallSignalSink {
    private static final String LOG_TAG = "CMO";
    /**
     * Guarded by synchronizing on the list itself. Each method here that notifies listeners
     * iterates a copy taken under that lock.
     */
    public final ArrayList<CallEventListener> listeners = new ArrayList<>(1);
    public final Context context;
    public final CoreServiceManager callContext;
    public final ESChatCallManager chatCallManager;

    public boolean recordInProgress = false;
    public boolean recordCompletePending = false;
    public boolean deliveryStartPending = false;
    public boolean deliveryCompletePending = false;
    public boolean recordCanceledPending = false;
    /**
     * Emergency flag of the last cancel that launched the call screen. Only onCallCanceled reads
     * or writes it.
     */
    public boolean lastEarState = false;

    /**
     * The Android context is taken from the CoreServiceManager. That manager also supplies
     * configuration, audio, network monitoring and the service bridge used below.
     */
    public CallManagerBridge(CoreServiceManager context, ESChatCallManager callMan) {
        new Handler(Looper.getMainLooper());
        this.callContext = context;
        this.context = context.context;
        chatCallManager = callMan;
    }

    /**
     * Returns 0 to accept, -10 when do-not-disturb or suspension rejects the call, and -11 when an
     * ongoing voice call takes precedence. Override and an active emergency both skip the
     * do-not-disturb and suspension check. When a voice call is up, they also end it instead of
     * letting it win.
     */
    public int checkIncomingCallAllowed(boolean override) {
        Configuration config = callContext.getConfiguration();
        int ringerMode = callContext.serviceBridge.audioManager.getRingerMode();
        boolean emergencyCallActive = chatCallManager.isEmergencyActive();
        Debugger.i(LOG_TAG, "acceptIncomingCall: override=" + override  + ", emergencyCallActive=" + emergencyCallActive);
        boolean clientSideDnd = false;
        // Client-side do-not-disturb is only evaluated when configuration exists and feature key
        // 18 is set. Otherwise it stays false, and only suspension can cause a -10.
        if (config != null && config.featureKeys[18]) {

            switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    // In vibrate mode, the result follows activateDndInVibrateMode alone, whatever
                    // ViewUtils reports.
                    clientSideDnd = config.activateDndInVibrateMode.use;
                    if (clientSideDnd) {
                        Debugger.i(LOG_TAG, "Ringer mode is vibrate and DndOnVibrate is enabled");
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                // Silent and every mode other than vibrate share this branch, so normal mode can
                // still count as DND when ViewUtils reports silence.
                default: {
                    clientSideDnd = (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                            ViewUtils.isSilenced(context)) && config.activateDndInSilentMode.use;
                    if (clientSideDnd) {
                        Debugger.i(LOG_TAG, "Ringer mode is silent and DndOnSilent is enabled");
                    }
                    break;
                }
            }

        }
        // Suspension state is queried on every call, even when override or emergency will ignore
        // the result.
        boolean suspendedFlag = callContext.processSuspensionState();

        // Example: override false, no emergency, ringer silent, feature key set and
        // activateDndInSilentMode on gives -10. The same call with override true skips to the
        // priority checks.
        if (!override && !emergencyCallActive && (clientSideDnd || suspendedFlag)) {
            Debugger.w(LOG_TAG, "acceptIncomingCall: Reject: clientSideDnd=" + clientSideDnd + ", suspended=" + suspendedFlag);
            return -10;

        } else {
            // Without configuration the priority defaults to 3, which rejects the PTT call
            // whenever a voice call is active.
            int callPriority = 3;
            if (config != null) {
                callPriority = config.callPriority.use;
            }

            TelephonyManager tm = null;
            try {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = TelephonyManager.CALL_STATE_IDLE;
                if (tm != null) {
                    state = tm.getCallState();
                }

                Debugger.i(LOG_TAG, "CallPriority = " + callPriority + ", " + state);

                // Any non-idle telephony state, ringing or off-hook, triggers the priority
                // decision. An idle state falls through to the second check below.
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    // Priority 1, override or emergency asks networkMonitor to end the voice call
                    // and accepts. Priority 2 or 3 rejects with -11. Any other value accepts and
                    // leaves the voice call running.
                    if (override || emergencyCallActive || callPriority == 1) {
                        Debugger.i(LOG_TAG, "We has priority. Ending voice call: result=" + callContext.networkMonitor.endCsCall());
                        return 0;
                    }
                    else if (callPriority == 2 ||
                            callPriority == 3) {
                        Debugger.i(LOG_TAG, "Voice has priority. Rejecting PTT call");
                        return -11;
                    } else {
                        Debugger.i(LOG_TAG, "No preference. Accept PTT call. Leave voice call alone");
                        return 0;
                    }
                }
            } catch (Exception e) {
                // A telephony failure is only logged, and the decision continues with the
                // networkMonitor state below.
                Debugger.e(LOG_TAG, "ERROR: could not connect to telephony subsystem");
                Debugger.e(LOG_TAG, "Exception object: " + e);
            }
            // handle via generic extensions
            try {
                // Reached only when telephony reported idle or failed. A non-idle state tracked by
                // networkMonitor rejects with -11 regardless of priority, override or emergency.
                int state = callContext.networkMonitor.callState;
                Debugger.i(LOG_TAG, "Generic: CallPriority = " + callPriority + ", " + state);

                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    Debugger.i(LOG_TAG, "Generic: Voice has priority. Rejecting PTT call" + ": " + state);
                    return -11;
                }
            } catch (Exception e) {
                //ignore
            }
            // Nothing rejected the call, so it is accepted.
            return 0;
        }
    }

    /**
     * Logs the transmit state by name and forwards the raw value unchanged to each listener's
     * onTxChanged.
     */
    public void onCallManagerStateChanged(int stateOfTx) {
        String msg = LogUtil.startMessage("stateChange: ")
             .append(CallManagerState.getName(stateOfTx)).toString();
        Debugger.i(LOG_TAG, msg);


        synchronized (listeners) {
            CallEventListener[] local = listeners.toArray(new CallEventListener[0]);
            for (CallEventListener listener : local) {
                listener.onTxChanged(stateOfTx);
            }
        }
    }

    public void onCallError(int cidx, int state, String content) {
        // Only state 36 triggers the session lookup. cidx is matched against sessionId in a
        // snapshot of the core manager's active calls.
        if (state == 36) {
            //cidx is internal call index, look for callData that matches
            CallSession cd = null;
            CallManager manager = (CallManager)chatCallManager.core;
            CallSession[] sessions;
            synchronized (manager.activeCalls) {
                // Copied while holding the activeCalls lock, so the search below runs without
                // keeping that lock.
                sessions = manager.activeCalls.toArray(new CallSession[0]);
            }
            for (CallSession cs : sessions) {
                if (cs.sessionId == cidx) {
                    cd = cs;
                    break;
                }
            }
            //is this in a session that is destroying itself?
            int sessionState = cd == null ? 0 : cd.callState;
            // A missing session counts as state 0. Example: state 36 with content FloorRelease and
            // no matching session returns here, so the server-error flag is not touched and no
            // listener is told.
            if (sessionState == 0 && (content != null  &&
                    (content.equals("FloorRequest") || content.equals("FloorRelease")))) {
                Debugger.i(LOG_TAG, "Ignore " + content + " error");
                return;
            }
        }

        //these errors do not count as server errors
        if (state == 33 ||
                state == 35 ||
                state == 15 ||
                state == 16 ||
                state == 49) {
            callContext.setServerError(false);
        }
        else {
            // Every other state sets the flag, including 36 when it was not suppressed above.
            callContext.setServerError(true);
        }

        // States 35, 15 and 16 clear the server error and also play the busy tone. State 19 sets
        // the server error and plays it.
        if (state == 19 || state == 35 ||
                state == 15 || state == 16) {
            // The tone is skipped when serviceBridge is null. The listener notification below
            // still happens.
            if (callContext.serviceBridge != null) callContext.serviceBridge.playBusyTone();
        }

        synchronized (listeners) {
            CallEventListener[] local = listeners.toArray(new CallEventListener[0]);
            for (CallEventListener listener : local) {
                listener.onStatusChanged(cidx, state, content);
            }
        }
    }

    /**
     * Wraps a newly created core call, attaches a dispatcher and replays the session's current
     * state to it, then offers the call to listeners. If no listener claims it, the call screen
     * may be launched; in every case setupCall runs afterwards.
     */
    @Override
    public void onCallCreated(CallCallback cc) {
        //at this point just create call
        Debugger.i(LOG_TAG, "createESChatCall");
        ESChatCallManager chatMan = chatCallManager;
        final CallItem call = new CallItem(chatMan, cc);
        synchronized (chatMan.calls) {
            // Duplicate detection depends on CallItem equality. A duplicate is only logged, and
            // the new wrapper is still used for everything below.
            if (!chatMan.calls.contains(call)) {
                chatMan.calls.add(call);
            } else {
                Debugger.w("ESCCallMan", "already had call index=" + call.getCallId() + " in activeCalls");
            }
        }

        //at this point we will be the ui's internal listener
        //and the external listeners will be additional listeners
        CallEventDispatcher handler = new CallEventDispatcher(call, chatMan);
        call.session = handler;

        // The session behind the wrapper; the catch-up below reads its state while holding its
        // lock.
        CallSession cs = (CallSession) call.callData;

        //register for events and selectively do catchups
        synchronized(cs) {
            // The listener is installed under the session lock together with the catch-up reads.
            // Other code that locks the session therefore sees both happen as one step.
            cs.uiListener = handler;

            int callState = cs.callState;
            // State 0 is not replayed; any other value is passed to callStateChange.
            if (callState != 0) {
                handler.callStateChange(callState);
            }

            if (cs.isEmergencyState()){
                handler.onEmergencyStateChanged();
            }

            int participantState = cs.callProcessor.floorState;
            // Floor state 2 replays a grant to this client's own index. State 3 replays the
            // current talker, and only when one is set.
            if (participantState == 2) {
                handler.floorGrant(cs.callData.myIndex);
            } else if (participantState == 3) {
                Participant talker = cs.currentTalker;
                if (talker != null) {
                    handler.floorTaken(talker, cs.talkerListenOnly);
                }
            }
        }

        // ORs together every listener's shouldAutoSelect. Each listener is asked, even after an
        // earlier one returned true.
        boolean handled = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                Debugger.i(LOG_TAG, "Deliver call to " + listeners.size() + " listeners");
                CallEventListener[] local = listeners.toArray(new CallEventListener[0]);
                for (CallEventListener listener : local) {
                    handled |= listener.shouldAutoSelect(call);
                }
            }

            if (!handled) {
                //not handled above now see if it should launch the UI
                boolean launchUi = false;
                Configuration config = callContext.getConfiguration();
                CallSession session = (CallSession) cc;

                // Call mode 1 always launches the screen. Otherwise, with no configuration nothing
                // is launched. Emergency calls use the initiator or receiver profile's wakeLock
                // setting depending on who originated the call, and other calls use
                // foregroundAppOnIncomingCall.
                if (session.getCallMode() == 1) {
                    launchUi = true;
                } else if (config != null) {
                    if (session.isEmergencyState()){
                        if (session.isMobileOriginated()) {
                            launchUi = config.emergencyInitiatorSoundProfile.wakeLock.use;
                        }
                        else {
                            launchUi = config.emergencyReceiverSoundProfile.wakeLock.use;
                        }
                    }
                    else {
                        launchUi = config.foregroundAppOnIncomingCall.use;
                    }
                }

                Debugger.i(LOG_TAG, "call: launchUi?" + launchUi);
                if (launchUi) {
                    // An end reason of -1 keeps the end-reason extra off the intent.
                    launchCallUi(session.isEmergencyState(), -1);
                }
            }
        }

        //set up call
        chatMan.setupCall(call);

        //if already established
        if (((CallSession) cc).callState == 3) {
            // Runs after setupCall. A call that is already in state 3 at creation has that state
            // reported to the chat call manager here.
            chatMan.onCallStateChange(call, 3);
        }
    }

    /**
     * The activity class comes from the uiCallClass metadata entry; if none resolves, nothing
     * happens. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity Context such as
     * a service's.
     */
    public final void launchCallUi(boolean isEmergency, int endReason) {
        Class<?> uiClass = ActivityResolver.getMetaDataClass(context, "uiCallClass");

        if (uiClass != null) {
            Intent callIntent = new Intent(context, uiClass);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            callIntent.setAction("com.milalia.eptt.android.PTT_CALL");
            if (isEmergency) {
                callIntent.putExtra("com.milalia.eptt.android.IS_EMERGENCY_CALL", true);
            }
            // Only a non-negative reason is stored in the intent.
            if (endReason >= 0) {
                //stow end reason
                callIntent.putExtra("com.milalia.eptt.android.CALL_END_REASON", endReason);
            }
            context.startActivity(callIntent);
        }
    }

    /**
     * The call screen is launched unless this is a repeated emergency (ear) cancel; lastEarState
     * makes consecutive emergency cancels launch it only once, with the emergency flag.
     */
    public void onCallCanceled(boolean groupCall, int reason, boolean emergency) {
        Debugger.i(LOG_TAG, "callCanceled, reason=" + reason + ", ear=" + emergency);
        // The chat call manager is told first, with no call object. Listeners then get
        // onFloorChanged with the same flags and reason.
        chatCallManager.onCallEnded(null, reason, emergency);

        synchronized (listeners) {
            CallEventListener[] local = listeners.toArray(new CallEventListener[0]);
            for (CallEventListener cel : local) {
                cel.onFloorChanged(groupCall, reason, emergency);
            }
        }

        // Trace: an emergency cancel with lastEarState false launches the screen and sets the flag
        // true. A second emergency cancel is skipped. A following non-emergency cancel launches
        // again and resets the flag to false.
        if (!emergency || !lastEarState) {
            lastEarState = emergency;
            //launch the call screen
            launchCallUi(emergency, reason);
        }
    }
}
