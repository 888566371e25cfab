/*
 * Dispatches events for a single call to a priority-sorted set of listeners. Each event method
 * first updates shared call state: the call manager, the PTT button state machine, the service's
 * call status or emergency audio mode. It then copies the listeners under a lock and posts one
 * callback per listener to the main thread. addListener instead replays the call's current state
 * to the new listener straight away, on the caller's thread. Every access to the listener list
 * synchronizes on the list object.
 */
package app.audio.routing;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.CallCallback;
import app.call.adhoc.CallSession;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.EmergencyMode;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.PttButtonStateMachine;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collections;

public class CallEventDispatcher implements CallCallback.CallUiListener {
    // access: synchronized
    public PrioritizedList<CallListener> listeners =
            new PrioritizedList<>();

    /**
     * Bound to the main looper. Callbacks posted here run later, in posting order, even when the
     * event method itself runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The call whose events this dispatcher forwards. Event methods compare it by identity with
     * the manager's selected transmit and receive calls.
     */
    public CallItem call;
    public ESChatCallManager callManager;

    public CallEventDispatcher(
            CallItem call,
            ESChatCallManager callManager) {

        this.call = call;
        this.callManager = callManager;
    }

    /**
     * Returns the listener count right after insertion. The list is re-sorted on every add, so
     * delivery follows priority order. The state replay below runs outside the lock, so a
     * concurrent event may reach the listener before or after the replay.
     */
    public int addListener(CallListener listener, int priority) {
        Debugger.i("CallO", "addListener, priority=" + priority + " value=" + listener);

        int numListeners;
        synchronized (listeners) {
            PrioritizedList.PriorityEntry<CallListener> entry = new PrioritizedList.PriorityEntry<>(listener, priority);
            // The duplicate check uses the entry's equality and throws before anything is added.
            if (listeners.items.contains(entry)) {
                throw new IllegalArgumentException("duplicate item");
            }
            try {
                listeners.items.add(entry);
                Collections.sort(listeners.items);
            } catch (Exception e) {
                // errors while inserting or sorting are ignored
            }
            numListeners = listeners.items.size();
        }

        // A call state of zero is not replayed; any other value is sent once, synchronously.
        int level = call.getCallState();
        if (level != 0) {
            listener.onCallStateChange(level);
        }

        if (call.isEmergencyState()) {
            listener.onEmergency();
        }

        // The floor state is read from the call. A replayed taken event always passes persistent
        // as false, and its last two flags say whether this call is the manager's selected receive
        // or transmit call.
        int priority2 = call.getFloorState();
        Participant participant = call.getActiveParticipant();
        // Priority 2 replays a grant, using -1 as the index when there is no active participant;
        // floor state 3 replays a taken floor only when a participant exists.
        if (priority2 == 2) {
            listener.onFloorGrant(
                    participant != null ? participant.index : -1
            );
        } else if (priority2 == 3 &&
                participant != null)
            listener.onFloorTaken(
                    participant,
                    false,
                    callManager.selectedRxCall == call,
                    callManager.selectedTxCall == call
            );

        return numListeners;
    }

    /**
     * Entries compare by listener only, so the priority given here does not matter.
     */
    public boolean hasListener(CallListener listener) {
        synchronized (listeners) {
            return listeners.items.contains(new PrioritizedList.PriorityEntry<>(listener, 0));
        }
    }

    /**
     * Returns true only when a matching entry was found and removed; as in hasListener, the
     * priority 0 is only a placeholder for matching.
     */
    public boolean removeListener(CallListener listener) {
        Debugger.i("CallO", "removeListener, value=" + listener);
        synchronized (listeners) {
            return listeners.items.remove(new PrioritizedList.PriorityEntry<>(listener, 0));
        }
    }

    /**
     * PTT state changes only when this call is both the manager's selected transmit call and the
     * call at the state machine's selected index. In that case the floor is dropped, the reset
     * flag cleared and the deny tone played before listeners hear of it.
     */
    public void floorDeny() {
        Debugger.i("CallO", "floorDeny");
        Debugger.i("ESCCallMan", "floorDeny call=" + call.getCallId());
        if (call == callManager.selectedTxCall) {
            PttButtonStateMachine stateMachine = callManager.pttStateMachine;
            boolean isSelectedCall = call == stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
            LogUtil.logBoolean("floorDeny, isSelectedCall=", isSelectedCall, "PTTBSM");
            if (isSelectedCall) {
                stateMachine.hasFloor = false;
                stateMachine.resetFlag = false;
                stateMachine.settings.playDenyTone();
            }
        }

        CallListener[] il;
        // Snapshot taken under the lock so posting needs no lock. A listener added or removed
        // while this delivery is in progress does not change this round; the other event methods
        // use the same pattern.
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener i : il) {
            // Each listener gets its own posted callback, so a slow listener delays the later ones
            // on the main thread.
            mainHandler.post(i::onFloorDeny);
        }
    }

    public void callStateChange(int state) {
        LogUtil.logInt("callStateChange: ", state, "CallO");
        // The manager is updated synchronously, before any listener callback runs.
        callManager.onCallStateChange(call, state);

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(() -> l.onCallStateChange(state));
        }
    }

    /**
     * Only forwards the update; the same info object is handed to every listener.
     */
    public void onLocationUpdate(int state, LocationInfo info) {
        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(() -> l.onLocationUpdate(state, info));
        }
    }

    /**
     * A participant counts as this user only when its userId is positive and equals the
     * configuration's. For example, a userId of 0 on both sides is still delivered as a remote
     * floor taken.
     */
    public void floorTaken(Participant participant, boolean persistent) {
        Debugger.i("CallO", "floorTaken");

        // a floor taken by this user is ignored here
        Configuration configuration = callManager.getConfiguration();
        if (configuration != null && participant != null &&
                participant.userId > 0 && participant.userId == configuration.userId) {
            Debugger.i("CallO", "floorTaken for myself");
            return;
        }

        Debugger.i("ESCCallMan", "floorTaken");
        if (call == callManager.selectedTxCall) {
            PttButtonStateMachine stateMachine = callManager.pttStateMachine;
            CallItem selectedCall = stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
            boolean isSelectedCall = call != null && call == selectedCall;
            LogUtil.logBoolean("floorTaken, isSelectedCall=", isSelectedCall, "PTTBSM");
            if (isSelectedCall) {
                stateMachine.hasFloor = false;
            }
        }
        // Reports the floor as 3 (the value addListener replays as taken), with the participant's
        // name or null.
        ESChatService service = callManager.serviceContext.service;
        if (service != null) {
            service.updateCallStatus(call.getCallId(), 3, participant != null ? participant.name : null,
                    call.isEmergencyState(), call.isLocalEmergency());
        }

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (final CallListener l : il) {
            // Each listener gets its own task carrying this dispatcher, the participant and the
            // persistent flag.
            mainHandler.post(new CallStateUpdateTask(this, l, participant, persistent));
        }
    }

    public void callUpdate() {
        Debugger.i("CallO", "callUpdate");

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(l::onCallUpdate);
        }

        // Unlike floorGrant and floorTaken, the status here is read from the call's current floor
        // state and active participant, after the listener callbacks have been posted.
        Participant participant = call.getActiveParticipant();
        ESChatService service = callManager.serviceContext.service;
        if (service != null) {
            service.updateCallStatus(call.getCallId(), call.getFloorState(), participant != null ? participant.name : null,
                    call.isEmergencyState(), call.isLocalEmergency());
        }
    }

    public void callEnded(int txCause) {
        LogUtil.logInt("callEnded, reason=", txCause, "CallO");
        // The manager learns of the end before listeners, with false as its third argument.
        callManager.onCallEnded(call, txCause, false);

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(() -> l.onCallEnded(txCause));
        }
        CallRecorder callRecorder = callManager.serviceContext.playbackManager;
        if (callRecorder != null) {
            // callData must be a CallSession here, or the cast throws before the burst is stopped.
            callRecorder.recorder.stopVoiceBurst(((CallSession) call.callData).recordingUuid);
        }
    }

    public void onEmergencyCancelled() {
        Debugger.i("CallO", "emergencyCancel");
        // The manager's receiver emergency is cleared first; listeners hear of it afterwards.
        callManager.clearReceiverEmergency(call);

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(l::onEmergencyCancel);
        }
    }

    public void floorGrant(int state) {
        Debugger.i("CallO", "floorGrant");
        Debugger.i("ESCCallMan", "floorGrant call=" + call.getCallId());
        // The duty-mode change below depends only on this being the selected transmit call, not on
        // the state machine's selection. A duty mode of 0 becomes 1; any other value is left
        // unchanged.
        if (call == callManager.selectedTxCall) {
            PttButtonStateMachine stateMachine = callManager.pttStateMachine;
            boolean isSelectedCall = call == stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
            LogUtil.logBoolean("floorGrant, isSelectedCall=", isSelectedCall, "PTTBSM");
            if (isSelectedCall) {
                stateMachine.hasFloor = true;
                stateMachine.resetFlag = false;
            }
            ServiceStateProvider dutyStatusManager = callManager.serviceContext.coreStateManager;
            if (dutyStatusManager.states.dutyMode == 0) {
                dutyStatusManager.setDutyMode(1);
            }
        }
        ESChatService service = callManager.serviceContext.service;
        if (service != null) {
            // Reports floor value 2 (the value addListener replays as a grant) with no participant
            // name.
            service.updateCallStatus(call.getCallId(), 2, null, call.isEmergencyState(), call.isLocalEmergency());
        }

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            // Listeners receive the state passed in, unchanged.
            mainHandler.post(() -> l.onFloorGrant(state));
        }
    }

    /**
     * A call already marked as initiator or receiver keeps its mode, even when it is a local
     * emergency. The audio mode is set from the manager's overall emergency mode after the call's
     * own mode changes. Listeners are notified in every case.
     */
    public void onEmergencyStateChanged() {
        // this side becomes the emergency initiator, otherwise a receiver
        if (call.isLocalEmergency() && call.emergencyMode != EmergencyMode.INITIATOR) {
            callManager.emergencyCall = call;
            call.emergencyMode = EmergencyMode.INITIATOR;
            callManager.callAudio.setEmergencyMode(callManager.getEmergencyMode());
        } else if (call.emergencyMode == EmergencyMode.NONE) {
            call.emergencyMode = EmergencyMode.RECEIVER;
            callManager.callAudio.setEmergencyMode(callManager.getEmergencyMode());
        }

        CallListener[] il;
        synchronized (listeners) {
            il = listeners.values().toArray(new CallListener[0]);
        }

        LogUtil.appendAndLog(LogUtil.newBuilder("deliver to "), il.length, " listeners", "CallO");
        for (CallListener l : il) {
            mainHandler.post(l::onEmergency);
        }
    }
}
