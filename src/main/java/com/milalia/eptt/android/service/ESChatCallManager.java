/*
 * Keeps the list of PTT calls the core has set up, which of them is selected for transmit and for
 * receive, and the emergency state spread across them. The constructor makes a CallManagerBridge
 * the core's listener and the UI callback of every existing session. The core events setupCall,
 * onCallStateChange and onCallEnded then update the list, the selections, the tones and the
 * notifications. After each emergency change the combined mode from getEmergencyMode is pushed to
 * callAudio. AMR emergency voice is delivered once the emergency call reaches state 3, and bridge
 * events with no registered listener are kept as pending flags on the bridge.
 */
package com.milalia.eptt.android.service;

import android.media.AudioTrack;

import app.core.api.LocationClientOptions;
import app.audio.routing.CallEventListener;
import app.audio.routing.CallItem;
import app.audio.routing.CallListener;
import app.audio.routing.CallManagerBridge;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.RecentCallCache;
import app.base.TimedCallEntry;
import app.base.SingleTypeDevice;
import app.base.NullCallHistEntry;
import app.audio.callroute.AudioPlayer;
import app.audio.callroute.CallAudioManager;
import app.call.event.AlarmTimers;
import app.ptt.util.LogUtil;

import com.glocom.AndroidSDK.CSRControl;
import com.milalia.eptt.android.common.EmergencyMode;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.ThalesLink;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoiceSender;

import java.util.ArrayList;

import app.callbacks.CallCallback;
import app.callbacks.CallEventSink;
import app.call.adhoc.AdhocContactsCall;
import app.call.adhoc.AdhocEntryCall;
import app.call.adhoc.AdhocUserCall;
import app.call.adhoc.CallData;
import app.call.adhoc.CallManager;
import app.call.adhoc.CallSession;
import app.call.adhoc.CancelEmergencyAction;
import app.call.adhoc.SelectTxAction;

/**
 * Tracks the PTT calls, the selected TX/RX calls and the emergency state.
 */
public class ESChatCallManager {

    // =================================================================================
    // Call selection
    // =================================================================================

    public final ArrayList<CallItem> calls = new ArrayList<>(8);

    /**
     * Linear scan of calls for a matching getCallId, taken without the calls lock; null when no
     * call has that id, for example for the -1 index used when nothing is selected.
     */
    public CallItem findCallByIndex(int callIndex) {
        for (CallItem call : calls)
            if (call.getCallId() == callIndex)
                return call;
        return null;
    }

    /**
     * Both selections are normally changed through setSelectedTxCall and setSelectedRxCall, which
     * also move the PTT state machine and callAudio indices; endAllCalls assigns selectedTxCall
     * directly.
     */
    public CallItem selectedTxCall = null;
    public CallItem selectedRxCall = null;

    /**
     * Source of the configuration, groups, contacts, recents, the running service and listener
     * dispatch used throughout this class.
     */
    public final CoreServiceManager serviceContext;
    /**
     * The core's callManagerImpl; every use below casts it to CallManager to reach its scheduler,
     * call lists and call count.
     */
    public final CallEventSink core;
    /**
     * Not assigned by the constructor; onCallEnded, setupCall, releaseFloor,
     * cancelAmrEmergencyCall and setSelectedTxCall dereference it, so it must be set before any
     * call event arrives.
     */
    public PttButtonStateMachine pttStateMachine;
    public CallAudioManager callAudio;
    public final AlarmTimers audioSession;

    /**
     * Gate for onEmergencyTimeout and startEmergencyCall; while false an emergency press does
     * nothing and a direct start reports error 49.
     */
    public boolean emergencyCallEnabled = false;
    /**
     * The call holding this device's own emergency, set by setupCall for INITIATOR and AMR calls
     * and by the escalation paths; calls that only receive an emergency are never stored here.
     */
    public CallItem emergencyCall = null;

    /**
     * Wires the bridge in before copying callAudio and the scheduler, so events from sessions that
     * already exist go through the bridge and not through their old callbacks.
     */
    public ESChatCallManager(CoreServiceManager serviceManager) {
        serviceContext = serviceManager;
        core = ((app.callmanager.CallManager)serviceManager.core).callManagerImpl;
        // The final field emergencyStateTracker, declared further down, is assigned here; the
        // bridge gets this manager as its owner.
        emergencyStateTracker = new CallManagerBridge(serviceManager, this);
        ((CallManager)core).listener = emergencyStateTracker;
        // Point the sessions that already exist at the bridge
        CallSession[] freeSessions, activeSessions;
        // Both session lists are copied under the activeCalls lock, and the callbacks are assigned
        // outside it on the snapshots, so the lock is held only for the copy.
        synchronized (((CallManager)core).activeCalls) {
            freeSessions = ((CallManager)core).freeCalls.toArray(new CallSession[0]);
            activeSessions = ((CallManager)core).activeCalls.toArray(new CallSession[0]);
        }
        // Free sessions are pointed at the bridge too, so a session that is reused later already
        // reports to it.
        for (CallSession s : freeSessions) {
            s.uiCallbacks = emergencyStateTracker;
        }
        for (CallSession s : activeSessions) {
            s.uiCallbacks = emergencyStateTracker;
        }
        callAudio = serviceManager.serviceBridge;
        audioSession = serviceManager.scheduler;
    }

    /**
     * Calls requestFloor(reason) on every call, except that a locally initiated emergency call is
     * left alone unless canEndEmergency is true. The calls themselves are removed later by
     * onCallEnded, not here.
     */
    public void endAllCalls(int reason, boolean canEndEmergency) {
        synchronized (calls) {
            if (!calls.isEmpty()) {
                // Iterates a copy taken under the lock, so calls removed while requestFloor runs
                // do not disturb the loop.
                for (CallItem c : calls.toArray(new CallItem[0])) {
                    if (canEndEmergency || !c.isLocalEmergency()) {
                        c.requestFloor(reason);
                    } else {
                        Debugger.w(TAG, "No ending call because its a MO emergency call");
                    }
                }
            }
        }
        // A direct assignment: pttStateMachine.selectedCallIndex and callAudio.selectedTxCall keep
        // their values, which setSelectedTxCall(null) would have reset.
        selectedTxCall = null;
    }

    // -------------------------------------------------------
    // CallManager handlers
    // -------------------------------------------------------

    private static final String TAG = "ESCCallMan";

    /**
     * Handles three cases in order, and each handled case returns before the next is checked; any
     * other state change only logs.
     */
    public void onCallStateChange(CallItem cc, int state) {
        Debugger.i(TAG, "stateChange=" + state + ", emergencyMode=" + cc.emergencyMode + " thisCall=" + (emergencyCall == cc));

        // An initiated emergency call dropping to state 0 is only forgotten as emergencyCall; its
        // own mode stays INITIATOR, and no alert or AMR handling runs for this event.
        if (cc.emergencyMode == EmergencyMode.INITIATOR && emergencyCall == cc && state == 0) {
            Debugger.w(TAG, "Looks like initiated emergency call went idle. Wait for core to restart it.");
            emergencyCall = null;
            return;
        }

        // Mode-1 calls get an endless alert in setupCall when they are not mobile-originated;
        // reaching state 3 is what turns that alert off.
        if (cc.getCallMode() == 1 && state == 3) {
            Debugger.i(TAG, "Turn off alert call ring");
            callAudio.setEndlessAlert(false, false);
            return;
        }

        // AMR voice is delivered only once the call reaches state 3 with floor state 0.
        // sendAmrEmergencyAudio checks the remaining conditions itself.
        if (state == 3) {
        	if (cc.getFloorState() == 0) {
        		sendAmrEmergencyAudio();
        	}
        }
    }

    /**
     * Order matters: the call is removed from calls before the selections are cleared and before
     * getEmergencyMode is recomputed, so the ended call's mode no longer counts. Tones, PTT reset
     * and the notification follow, and they run even when cc is null.
     */
    public void onCallEnded(CallItem cc, int reason, boolean ear) {
        Debugger.i(TAG, "callEnded: " + ((cc!=null) ? cc.emergencyMode : "(null)") + ", ear=" + ear);
        // Sticky: only cancelEmergencyCall resets it, and onEmergencyTimeout reads it to decide
        // between starting and cancelling.
        if (ear) {
            earEndedDuringEmergency = true;
        }

        // Only reasons 1 to 17 are counted, into the 18-slot array; reason 0 and larger codes such
        // as 20, 22 or 23 go uncounted and cannot overflow the array.
        if (reason > 0 && reason <= 17)
            mEndReasonCounts[reason]++;

        if (cc != null) {
            synchronized (calls) {
                if (calls.contains(cc)) {
                    calls.remove(cc);
                }
                else {
                    Debugger.w(TAG, "Did not have call index=" + cc.getCallId() + " in active calls");
                }
            }
            // The setters are used so that the PTT and audio indices follow; the RX clear plays no
            // bloop.
            if (selectedTxCall == cc) {
                setSelectedTxCall(null);
            }
            if (selectedRxCall == cc) {
                setSelectedRxCall(null, false);
            }
            if (emergencyCall == cc) {
                Debugger.i(TAG, "This was my emergency call. Clear it.");
                emergencyCall = null;
            }
            callAudio.setEmergencyMode(getEmergencyMode());

            PttButtonStateMachine stateMachine = pttStateMachine;
            // Compared by call id against the state machine's current and previous selected
            // indices.
            boolean isSelectedCall = cc.getCallId() == stateMachine.selectedCallIndex;
            boolean isLastSelectedCall = cc.getCallId() == stateMachine.lastCallIndex;
            Debugger.i("PTTBSM", "callEnded, isSelectedCall=" + isSelectedCall + ", selectedCallIndex=" +
                    stateMachine.selectedCallIndex + ", isLastSelectedCall=" + isLastSelectedCall);
            // Resets the PTT state when the ended call was the selected one, or when nothing is
            // selected (index below 0) and the ended call was the last one selected; for example
            // selectedCallIndex -1 and lastCallIndex 4 with call 4 ending resets it.
            if (isSelectedCall || (stateMachine.selectedCallIndex < 0 && isLastSelectedCall)) {
                stateMachine.resetState();
            }
        }
        // Stops any endless alert, whatever the reason and even with a null call.
        callAudio.setEndlessAlert(false, false);

        // Reasons 0, 12, 13 and 17 give the call-lost tone; the reasons listed in the next branch
        // give the busy tone; any other reason, such as 2 or 15, gives neither a tone nor
        // onCallCanceled.
        if (reason == 12 ||
                reason == 0 ||
                reason == 17 ||
                reason == 13) {
            if (cc != null) {
                pttStateMachine.onCallCanceled(cc);
            }
            // When the call ended by ear the tone plays only if the emergency initiator sound
            // profile enables it; otherwise only the checks below decide.
            if (!ear || (getConfiguration() != null &&
                    getConfiguration().emergencyInitiatorSoundProfile.playCallLostTone.use)) {
                CallAudioManager audio = callAudio;
                Configuration.SoundProfile profile = audio.getSoundProfile();
                // Needs a tone player and a loaded tone, the current sound profile's
                // playCallLostTone, and no active voice call, so the tone never cuts into speech.
                if (audio.tonePlayer != null && audio.callLostTone != null &&
                        profile.playCallLostTone.use && !audio.voiceCallActive) {
                    Debugger.i("Audio", "playing callLost");
                    audio.tonePlaying = true;
                    // Volume is initialised only when no call holds audio, so an ongoing call
                    // keeps its volume state; setupAudio is told whether a call is active.
                    boolean audioActive = audio.hasActiveCall();
                    if (!audioActive) {
                        audio.callVolume.initForSetup();
                    }
                    audio.setupAudio(audioActive, true);
                    audio.startPlayer(audio.tonePlayer);
                    audio.tonePlayer.playPcm(audio.callLostTone, profile.toneGain.use, false);
                }
            }
        }
        else if (reason == 1 ||
                reason == 3 ||
                reason == 4 ||
                reason == 5 ||
                reason == 6 ||
                reason == 7 ||
                reason == 8 ||
                reason == 9 ||
                reason == 10 ||
                reason == 11 ||
                reason == 14 ||
                reason == 20 ||
                reason == 22 ||
                reason == 23) {
            if (cc != null) {
                pttStateMachine.onCallCanceled(cc);
            }
            // Same ear rule as above, but governed by the emergency initiator profile's
            // playBusyBonk flag.
            if (!ear || (getConfiguration() != null &&
                    getConfiguration().emergencyInitiatorSoundProfile.playBusyBonk.use)) {
                callAudio.playBusyTone();
            }
        }

        ESChatService chatService = serviceContext.service;
        if (chatService != null) {
            // A null call is reported to the notification as call id -1.
            chatService.serviceNotification.endPttCall(cc != null ? cc.getCallId() : -1, reason);
        }
    }

    /**
     * Cancel emergency mode
     */
    public void cancelEmergencyCall(boolean listenerOnly) {
        // Clears the ear flag first, so the next emergency press starts a call again. The two
        // blocks below are independent: with listenerOnly set and a local emergencyCall, both run.
        earEndedDuringEmergency = false;
        // With no emergency call, or for listener-only cancels, the core cancels its own pending
        // emergency and every bridge listener is told.
        if (emergencyCall == null || listenerOnly) {
            Debugger.w(TAG, "null emergencyCall. assume we are canceling one we are trying to set up");
            ((CallManager)core).cancelEmergencyCall();
            CallManagerBridge tracker = emergencyStateTracker;
            Debugger.i("CMO", "emergencyCallCanceled");
            synchronized (tracker.listeners) {
                // Listeners are notified from a copy taken under the listeners lock, so a listener
                // that unregisters during the callback does not disturb the loop.
                for (CallEventListener listener : tracker.listeners.toArray(new CallEventListener[0])) {
                    listener.onEmergencyCallCanceled();
                }
            }
            serviceContext.dispatchListeners();
            // On platforms with an LED every call's status is resent so that the emergency
            // indication updates.
            if (PlatformTunablesHelper.tunables().hasLed) {
                sendCallUpdates();
            }
        }
        // A local emergency is cancelled on the session's own task queue, while its mode and
        // emergencyCall are cleared here at once, so getEmergencyMode already excludes it.
        if (emergencyCall != null && emergencyCall.isLocalEmergency()) {
            Debugger.i(TAG, "cancel emergency");
            CallSession session = (CallSession) emergencyCall.callData;
            session.taskQueue.enqueue(new CancelEmergencyAction(session));
            emergencyCall.emergencyMode = EmergencyMode.NONE;
            emergencyCall = null;
            callAudio.setEmergencyMode(getEmergencyMode());
            serviceContext.dispatchListeners();
            if (PlatformTunablesHelper.tunables().hasLed) {
                sendCallUpdates();
            }
        }
    }

    /**
     * Ends AMR emergency recording and delivery: stops recording, gives the floor back, discards
     * the voice sender, resets the bridge's AMR flags and forgets emergencyCall.
     */
    public void cancelAmrEmergencyCall(boolean listenerOnly, CallItem cc) {
        Debugger.i(TAG, "cancelAmrEmergencyCall: inAmrEmerencyMode=" + inAmrEmergencyMode + ", forRevoke=" + listenerOnly + ", thisCall=" + (emergencyCall==cc));

        // Does nothing outside AMR mode; a listener-only cancel does nothing unless cc is the
        // current emergency call.
        if (!inAmrEmergencyMode || (listenerOnly && emergencyCall != cc)) {
            return;
        }

        Debugger.i(TAG, "cancelEmergencyVoiceBurst");
        pttStateMachine.pressTimeMillis = 0;
        callAudio.stopEmergencyRecord();

        if (emergencyCall != null) {
            emergencyCall.emergencyMode = EmergencyMode.NONE;
            emergencyCall.resumeCall();
        }
        // The listener is detached before quit, and the field is cleared so sendAmrEmergencyAudio
        // finds no pending voice.
        if (amrVoiceRecorder != null) {
            amrVoiceRecorder.setListener(null);
            amrVoiceRecorder.quit();
            amrVoiceRecorder = null;
        }

        inAmrEmergencyMode = false;
        callAudio.setEmergencyMode(getEmergencyMode());
        CallManagerBridge tracker = emergencyStateTracker;
        if (tracker != null) {
            // Captured before emergencyCall is cleared at the end, so the listeners get the
            // cancelled call.
            CallItem canceledCall = emergencyCall;
            // All four AMR progress and pending flags are reset, so no stale record or delivery
            // event is replayed to a listener that registers later.
            tracker.recordInProgress = false;
            tracker.recordCompletePending = false;
            tracker.deliveryStartPending = false;
            tracker.deliveryCompletePending = false;
            synchronized (tracker.listeners) {
                if (!tracker.listeners.isEmpty()) {
                    for (CallEventListener listener : tracker.listeners.toArray(new CallEventListener[0])) {
                        listener.onAmrEmergencyRecordCanceled(canceledCall);
                    }
                } else {
                    // With no listener registered, the cancel is kept as a pending flag on the
                    // bridge instead of being lost.
                    tracker.recordCanceledPending = true;
                }
            }
        }
        emergencyCall = null;
    }

    /**
     * Clears the receiver emergency mode of the call
     */
    public void clearReceiverEmergency(CallItem cc) {
        // Only RECEIVER mode is cleared; a call in any other mode keeps it, but the status update
        // is sent in every case.
        if (cc.emergencyMode == EmergencyMode.RECEIVER) {
            cc.emergencyMode = EmergencyMode.NONE;
            callAudio.setEmergencyMode(getEmergencyMode());
        }
        ESChatService chatService = serviceContext.service;
        if (chatService != null) {
            // Sent with call id -1 and floor 0, not with this call's id.
            chatService.updateCallStatus(-1, 0, null, false, false);
        }
    }

    /**
     * The server refused the emergency on the call: the call leaves emergency mode
     */
    public void emergencyError(CallItem cc) {
        // The mode is cleared on cc even when it is not the stored emergencyCall, and every call's
        // status is resent afterwards.
        Debugger.w(TAG, "emergencyError call=" + cc.getCallId());
        if (emergencyCall == cc) {
            emergencyCall = null;
        }
        cc.emergencyMode = EmergencyMode.NONE;
        callAudio.setEmergencyMode(getEmergencyMode());
        sendCallUpdates();
    }

    /**
     * Releases the floor on the call. With resetPtt, a floor request of the PTT state machine for
     * this call is dropped too, so a key still held does not keep the call requesting.
     */
    public void releaseFloor(boolean resetPtt, CallItem cc) {
        // The PTT reset happens only when resetPtt is set and this call is the state machine's
        // selected call; the floor is released either way.
        Debugger.i(TAG, "releaseFloor call=" + cc.getCallId() + ", resetPtt=" + resetPtt);
        if (resetPtt && cc.getCallId() == pttStateMachine.selectedCallIndex) {
            pttStateMachine.resetState();
        }
        cc.resumeCall();
    }

    /**
     * Performed with a lock on calls
     */
    public CallItem[] getCalls() {
        // Returns null rather than an empty array when there are no calls, so callers must check
        // for null; the copy is taken under the calls lock.
        synchronized (calls) {
            if (calls.isEmpty()) {
                return null;
            }
            return calls.toArray(new CallItem[0]);
        }
    }

    /**
     * Reads the list without the calls lock.
     */
    public boolean hasCalls() {
        return !calls.isEmpty();
    }

    /**
     * Runs when the core sets up a call. It assigns the emergency role, adds the auto-selections,
     * opens audio with the right vocoder, rings or requests the floor depending on direction, and
     * posts the call notification.
     */
    public void setupCall(CallItem call) {
        int callId = call.getCallId();
        CallCallback cc = call.callData;
        boolean mobileOriginated = call.isMobileOriginated();
        // cc here is the call's CallCallback, cast to CallSession, and not a CallItem; it is also
        // the lock used below.
        boolean isEmergency = ((CallSession)cc).isEmergencyState();

        Debugger.i(TAG, "setupCall isMO=" + mobileOriginated + ", isEmergency=" + isEmergency +
                ", inAmrEmergnecy=" + inAmrEmergencyMode + ", dtnac=" + dtnacEnabled +
                ", bufferModeGid=" + bufferModeGroupId + ", cc=" + call);

        // While AMR mode is on, a non-emergency call also becomes the AMR emergency call in any of
        // these cases: there is no configuration, feature key 23 is off, DTNAC is on and the call
        // is not a group call, or a group call matches bufferModeGroupId.
        if (isEmergency ||
                (inAmrEmergencyMode &&
                (getConfiguration() == null || getConfiguration().featureKeys[23] == false ||
                ( dtnacEnabled && call.isGroupCall() == false ) ||
                ( call.isGroupCall() && call.getGroupId() == bufferModeGroupId )
                ))) {
            boolean eeLocal = ((CallSession)cc).isLocalEmergency();
            Debugger.i(TAG, "inAmrEmergency=" + inAmrEmergencyMode + ", isEmergency=" + isEmergency +
                ", isInitiatedEmergency=" + eeLocal + ", ec=" + emergencyCall +
                ", bufferModeGid=" + bufferModeGroupId + ", dtnac=" + dtnacEnabled);

            // AMR mode takes precedence: the call becomes the AMR emergency call even if it was
            // initiated locally. A remote emergency only gets RECEIVER and is not stored as
            // emergencyCall.
            if (inAmrEmergencyMode) {
                emergencyCall = call;
                call.emergencyMode = EmergencyMode.AMR;
            }
            else if (eeLocal) {
                emergencyCall = call;
                call.emergencyMode = EmergencyMode.INITIATOR;
            }
            else {
                call.emergencyMode = EmergencyMode.RECEIVER;
            }
        }

        // A call is selected for TX and RX automatically only when it is the only call, or when it
        // is the AMR emergency call.
        int activeCallCount = ((CallManager) core).getCallCount();
        if (activeCallCount == 1 || (inAmrEmergencyMode && emergencyCall == call)) {
            setSelectedTxCall(call);
            setSelectedRxCall(call, false);
        }
        // Audio takes the combined mode from getEmergencyMode, so a later call does not overwrite
        // an earlier emergency mode in callAudio.
        callAudio.setEmergencyMode(getEmergencyMode());

        CallAudioManager audio = callAudio;
        // Decided before callActive is set, so it is true only for the first call that brings up
        // audio.
        boolean startAudio = !audio.hasActiveCall();
        int vocoderQuality;
        // AMR mode takes the quality from the current frame quality index; otherwise qualityIndex
        // is looked up in qualityTable.
        if (audio.emergencyMode == EmergencyMode.AMR) {
            vocoderQuality = audio.getFrameQualityIndex();
        } else {
            vocoderQuality = CallAudioManager.qualityTable[audio.qualityIndex];
        }
        Debugger.i("Audio", "callStart[" + callId + "] using vocoderQuality: " + vocoderQuality);
        // Indexed by call id, so ids must fall within the callActive array.
        audio.callActive[callId] = true;
        audio.setEndlessAlert(false, false);
        if (startAudio) {
            // On ThalesLink tunables the CSR control is switched on and taken off hook before
            // audio starts.
            if (audio.tunables instanceof ThalesLink) {
                CSRControl.cvc_on();
                CSRControl.offHook();
            }
            audio.callVolume.initForSetup();
            // Quality 11 switches player and recorder to wideband; any other quality uses
            // narrowband. With alwaysUseNarrowbandVocoder set, the quality is not applied.
            if (!audio.tunables.alwaysUseNarrowbandVocoder) {
                audio.vocoder.setQuality(vocoderQuality);
                if (vocoderQuality == 11) {
                    audio.voicePlayer.setNarrowband(false);
                    audio.recorder.setNarrowband(false);
                } else {
                    audio.voicePlayer.setNarrowband(true);
                    audio.recorder.setNarrowband(true);
                }
                Configuration audioConfig = audio.config;
                // With bluetoothAlwaysOn and the player already playing, volume is recomputed for
                // the device the audio is actually routed to.
                if (audioConfig != null && audioConfig.bluetoothAlwaysOn.use) {
                    AudioPlayer player = audio.voicePlayer;
                    AudioTrack track;
                    if (player.started && (track = player.audioTrack) != null &&
                            track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audio.callVolume.onRouteChanged(audio.voicePlayer.getRoutedDevice());
                        audio.callVolume.processCallVolume();
                    }
                }
            }
            audio.numFrames = audio.vocoder.getNumFrames();
        }
        // If the audio path cannot be opened, the path is closed again so no half-open path is
        // left.
        if (!audio.openAudioPath(true)) {
            audio.closeAudioPath();
        }

        // Calls that are not mobile-originated count into moCallsStarted and may ring;
        // mobile-originated calls count into moCallCount and may request the floor.
        if (!mobileOriginated) {
            moCallsStarted++;

            // Re-invite calls do not ring
            boolean isCallReInvite = false;
            // callData is read under the session lock, and a null callData counts as no re-invite.
            synchronized (cc) {
                CallData callData = ((CallSession)cc).callData;
                isCallReInvite = (callData != null) && callData.reInvite;
            }
            if (isCallReInvite) {
                Debugger.i(TAG, "This is a re-invite call. Don't ring");
            }
            else if (call.getCallMode() == 1) {
                callAudio.setEndlessAlert(true, true);
            } else if (call.emergencyMode == EmergencyMode.AMR ||
                       call.emergencyMode == EmergencyMode.AMR_DELIVERED) {
                Debugger.i(TAG, "createESChatCall: AMR emergency: " + emergencyCall + ", " + call.emergencyMode + ", " + callId);
            } else {
                CallAudioManager ringAudio = callAudio;
                int ringerMode = ringAudio.audioManager.getRingerMode();
                Configuration.SoundProfile profile = ringAudio.getSoundProfile();
                byte[] tone;
                boolean play;
                boolean vibrate = false;
                // An emergency rings and vibrates by the profile alone, ignoring the ringer mode,
                // and uses the emergency tone, with the alternative set when the player asks for
                // alt tones.
                if (isEmergency) {
                    play = profile.ringOnIncomingCall.use;
                    vibrate = profile.vibrateOnIncomingCall.use;
                    AudioPlayer player = ringAudio.voicePlayer;
                    if (player != null && player.useAltTones) {
                        tone = ringAudio.emergencyRingToneAlt;
                    } else {
                        tone = ringAudio.emergencyRingTone;
                    }
                } else {
                    // Android ringer mode 2 is normal and 1 is vibrate: a normal call rings only
                    // in normal mode when the profile allows, and vibrates in vibrate mode or when
                    // the profile asks for it.
                    play = ringerMode == 2 && profile.ringOnIncomingCall.use;
                    if ((ringerMode == 2 && profile.vibrateOnIncomingCall.use) || ringerMode == 1) {
                        vibrate = true;
                    }
                    AudioPlayer player = ringAudio.voicePlayer;
                    if (player != null && player.useAltTones) {
                        tone = ringAudio.callStartToneAlt;
                    } else {
                        tone = ringAudio.callStartTone;
                    }
                }
                // A normal ring that would play is skipped, vibration included, when this call is
                // not the audio's selected RX call or a recorded playback is running; if play is
                // false, only the vibration can still happen.
                if (play && !isEmergency && (callId != ringAudio.selectedRxCall || ringAudio.recordedPlaybackActive)) {
                    Debugger.i("Audio", "playCallStart[" + callId + "]: another call is playing, skip. selectedCallRx=" +
                            ringAudio.selectedRxCall + ", recordedCallPlayback=" + ringAudio.recordedPlaybackActive);
                } else {
                    Debugger.i("Audio", "playCallStart[" + callId + "]: rm=" + ringerMode + ", play=" + play +
                            ", vib=" + vibrate + ", emer=" + isEmergency);
                    if (vibrate) {
                        // One vibration of 2000 milliseconds.
                        ringAudio.vibrator.vibrate(2000L);
                    }
                    AudioPlayer player = ringAudio.voicePlayer;
                    if (player != null && tone != null && play) {
                        ringAudio.startPlayer(player);
                        ringAudio.voicePlayer.playPcm(tone, profile.ringGain.use, true);
                    }
                }
            }

        } else {
            moCallCount++;
            // If the PTT key is already held when our own call is set up, a press that was aimed
            // at this call is reset with resetFlag set, and the call is selected for RX whatever
            // the selection was.
            if (pttStateMachine.keyState == PttButtonStateMachine.KeyState.PRESSED) {
                Debugger.i(TAG, "createESChatCall MO floorRequest");
                PttButtonStateMachine stateMachine = pttStateMachine;
                // The state machine's selected index is resolved back to a call through
                // findCallByIndex, and the result is compared with this call.
                boolean isSelectedCall = call == stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
                Debugger.i("PTTBSM", "floorRequest, isSelectedCall=" + isSelectedCall);
                if (isSelectedCall) {
                    stateMachine.resetState();
                    stateMachine.resetFlag = true;
                }
                call.selectForRx();
            }
        }

        Participant talker;
        // The current talker is read under the session lock.
        synchronized (cc) {
            talker = ((CallSession)cc).currentTalker;
        }

        ESChatService chatService = serviceContext.service;
        if (chatService != null) {
            int eventId = ((CallSession)cc).sessionId;
            ESChatServiceNotification.CallType callType;
            // Group calls are GROUP, exactly two participants are PRIVATE, and any other count is
            // ADHOC.
            if (((CallSession)cc).isGroupCall()) {
                callType = ESChatServiceNotification.CallType.GROUP;
            }
            else if (((CallSession)cc).getParticipants().length == 2) {
                callType = ESChatServiceNotification.CallType.PRIVATE;
            }
            else {
                callType = ESChatServiceNotification.CallType.ADHOC;
            }
            String name = ((CallSession)cc).getTitle();
            // The value passed as priority is the call processor's floor state.
            int priority = ((CallSession)cc).callProcessor.floorState;
            String talkerName = (talker != null) ? talker.name : null;
            boolean eeLocal = ((CallSession)cc).isLocalEmergency();
            ESChatServiceNotification notification = chatService.serviceNotification;
            if (notification != null) {
                notification.startPttCall(eventId, callType, name, priority, talkerName, isEmergency, eeLocal);
            }
        }
    }

    public boolean isEmergencyActive() {
        return getEmergencyMode() != EmergencyMode.NONE;
    }

    public Configuration getConfiguration() {
        return serviceContext.getConfiguration();
    }

    /**
     * Folds the modes of all calls into one mode under the calls lock; with no calls the result is
     * NONE.
     */
    public EmergencyMode getEmergencyMode() {
        EmergencyMode ee = EmergencyMode.NONE;
        synchronized (calls) {
            for (CallItem c : calls) {
                EmergencyMode mode = c.emergencyMode;
                boolean takeMode;
                // Which call modes may replace the mode found so far, by its ordinal
                switch (ee.ordinal()) {
                    case 1:
                        takeMode = false;
                        break;
                    case 2:
                        takeMode = mode == EmergencyMode.AMR || mode == EmergencyMode.INITIATOR;
                        break;
                    case 3:
                        takeMode = mode == EmergencyMode.INITIATOR;
                        break;
                    case 4:
                        takeMode = mode != EmergencyMode.NONE && mode != EmergencyMode.AMR_DELIVERED;
                        break;
                    default:
                        takeMode = mode != EmergencyMode.NONE;
                        break;
                }
                if (takeMode)
                    ee = c.emergencyMode;
            }
        }
        return ee;
    }

    /**
     * Sends an update immediately for all calls.
     */
    public final void sendCallUpdates() {
        // Each call's status is sent under the calls lock; the service is looked up again for
        // every call, and nothing is sent while it is null.
        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) {
                CallItem item = calls.get(i);
                Participant actor = item.getActiveParticipant();
                ESChatService chatService = serviceContext.service;
                if (chatService != null) {
                    chatService.updateCallStatus(item.getCallId(), item.getFloorState(),
                            (actor != null) ? actor.name : null,
                            item.isEmergencyState(), item.isLocalEmergency());
                }
            }
        }
    }

    /**
     * The call is not started here: the task is queued on the core's scheduler, and its outcome
     * arrives later through setupCall or the bridge.
     */
    public void startUserCall(int callMode, int userId, String username) {
        CallManager callManager = (CallManager) this.core;
        callManager.scheduler.enqueue(new AdhocUserCall(callManager, callMode, userId, username));
    }

    public void startEntryCall(int callMode, List.Entry entry) {
        CallManager callManager = (CallManager) this.core;
        callManager.scheduler.enqueue(new AdhocEntryCall(callManager, entry, callMode));
    }

    public void startContactsCall(ContactList.Entry[] contacts) {
        CallManager callManager = (CallManager) this.core;
        callManager.scheduler.enqueue(new AdhocContactsCall(callManager, contacts));
    }

    /**
     * Calls again the group or users of a call history item.
     */
    public void redial(TimedCallEntry item) {
        // Result codes: -1 means a call was started, 16 that the group was not found, 15 that no
        // other user could be resolved, and 49 that the history entry has an unknown type; any
        // code of 0 or more is reported through the bridge.
        int error;
        // Leaving the labelled block with break skips straight to the error report, keeping the
        // code already set.
        notFound: {
            if (item instanceof SingleTypeDevice) {
                error = 16;
                GroupList groups = serviceContext.groups;
                if (groups != null) {
                    GroupList.Entry group = groups.getEntryByGid(item.groupId);
                    if (group != null) {
                        CallManager callManager = (CallManager) this.core;
                        LogUtil.startGroupCall(callManager, false, group, callManager.scheduler);
                        error = -1;
                    }
                }
            } else if (item instanceof NullCallHistEntry) {
                error = 15;
                Configuration configuration = getConfiguration();
                if (configuration != null) {
                    CallHistEntry.Participant originator = item.originator;
                    int userId = originator.userId;
                    // An entry originated by someone else redials the originator directly.
                    if (userId != configuration.userId) {
                        startUserCall(0, userId, originator.username);
                        return;
                    }
                    // An entry without participants is replaced by the recents cache entry with
                    // the same sequence, which may carry the list.
                    if (item.participants == null) {
                        RecentCallCache recentCalls = serviceContext.recentsManager;
                        if (recentCalls != null) {
                            item = recentCalls.getRecentCall(item.sequence);
                        }
                    }
                    java.util.List<CallHistEntry.Participant> participants = item.participants;
                    if (participants != null) {
                        // For a two-party entry the other party is called; if every participant is
                        // this user, the labelled break reports error 15.
                        if (item.participantCount == 2) {
                            for (CallHistEntry.Participant participant : participants) {
                                if (participant.userId != configuration.userId) {
                                    startUserCall(0, participant.userId, participant.username);
                                    return;
                                }
                            }
                            break notFound;
                        }
                        ContactList contacts = serviceContext.contacts;
                        if (contacts != null) {
                            // Participants other than this user who are not found in the contacts
                            // are skipped; if none is found, error 15 is reported.
                            ArrayList<ContactList.Entry> list = new ArrayList<>(item.participantCount - 1);
                            for (CallHistEntry.Participant participant : item.participants) {
                                int participantId = participant.userId;
                                if (participantId != configuration.userId) {
                                    ContactList.Entry contact = contacts.getEntryByUid(participantId);
                                    if (contact != null) {
                                        list.add(contact);
                                    }
                                }
                            }
                            if (list.size() > 0) {
                                startContactsCall(list.toArray(new ContactList.Entry[0]));
                                return;
                            }
                        }
                    }
                }
            } else {
                error = 49;
            }
        }
        // Reported against call id -1, as there is no call yet.
        if (error >= 0) {
            emergencyStateTracker.onCallError(-1, error, null);
        }
    }

    // =================================================================================
    // Amr emergency
    // =================================================================================

    public boolean inAmrEmergencyMode = false;
    /**
     * Set when a call ends by ear and cleared by cancelEmergencyCall.
     */
    public boolean earEndedDuringEmergency = false;
    public final CallManagerBridge emergencyStateTracker;
    /**
     * The voice sender for the AMR emergency; cleared by cancelAmrEmergencyCall and by
     * voiceDeliveryComplete, and sendAmrEmergencyAudio delivers only while it holds pending voice.
     */
    public EmergencyVoiceSender amrVoiceRecorder = null;
    public final AmrVoiceCallback voiceListener= new AmrVoiceCallback();
    public final EmergencyRecordTimer recordTimer = new EmergencyRecordTimer();

    public int moCallCount = 0;
    public int moCallsStarted = 0;

    /**
     * Counts of end reasons 1 to 17 from onCallEnded; slot 0 is never incremented.
     */
    public final int[] mEndReasonCounts = new int[18];

    public AutoCallTesterEmailCondition autoCallTesterCondition = AutoCallTesterEmailCondition.NONE;
    public int autoCallTesterCallNumber = -1;
    public int autoCallTesterCallCount = 0;

    public enum AutoCallTesterEmailCondition {
        NONE,
        CALL_RECORDING_STORAGE_FULL,
        CALL_HISTORY_FULL,
        SPECIFIED_CALL_NUMBER
    }

    // -------------------------------------------------------
    // record timer for emergency
    // -------------------------------------------------------

    public final class EmergencyRecordTimer extends LocationClientOptions.BusyTimeout  {
        /**
         * When the emergency record timer runs out, recording is stopped through callAudio.
         */
        @Override
        public void expired() {
            Debugger.i(TAG, "emergency record timer expired");
            callAudio.stopEmergencyRecord();
        }
    }

    // -------------------------------------------------------
    // voice listener for emergency
    // -------------------------------------------------------

    public final class AmrVoiceCallback implements EmergencyVoiceSender.VoiceListener {

        /**
         * On delivery complete: the floor is given back, the sender is shut down, and the call is
         * marked AMR_DELIVERED so it is no longer an active AMR call; listeners are told, or the
         * event is kept as pending.
         */
        @Override
        public void voiceDeliveryComplete() {
            Debugger.i(TAG, "Emergency voice delivery complete. Release floor");
            if (emergencyCall != null) {
                emergencyCall.resumeCall();
                if (amrVoiceRecorder != null) {
                    amrVoiceRecorder.quit();
                    callAudio.emergencyRecorder = null;
                    amrVoiceRecorder = null;
                }
                emergencyCall.emergencyMode = EmergencyMode.AMR_DELIVERED;
            }
            callAudio.setEmergencyMode(getEmergencyMode());
            CallManagerBridge tracker = emergencyStateTracker;
            CallItem deliveredCall = emergencyCall;
            // Clearing the start flag keeps a delivery start that was never reported from being
            // replayed after completion.
            tracker.deliveryStartPending = false;
            synchronized (tracker.listeners) {
                if (!tracker.listeners.isEmpty()) {
                    for (CallEventListener listener : tracker.listeners.toArray(new CallEventListener[0])) {
                        listener.onAmrEmergencyDeliveryComplete(deliveredCall);
                    }
                } else {
                    tracker.deliveryCompletePending = true;
                }
            }
        }

        @Override
        public void voiceRecordComplete() {
            Debugger.i(TAG, "voiceRecordComplete");
            CallManagerBridge tracker = emergencyStateTracker;
            tracker.recordInProgress = false;
            synchronized (tracker.listeners) {
                if (!tracker.listeners.isEmpty()) {
                    for (CallEventListener listener : tracker.listeners.toArray(new CallEventListener[0])) {
                        listener.onAmrEmergencyRecordComplete(tracker.chatCallManager.emergencyCall);
                    }
                } else {
                    Debugger.i("CMO", "amrEmergencyRecordCompletePending pending");
                    tracker.recordCompletePending = true;
                }
            }
        }

        @Override
        public void voiceRecordError(int code) {
            Debugger.w(TAG, "voiceRecordError: " + code);
        }
    }

    /**
     * Fires onEmergencyTimeout when the emergency key has been held long enough.
     */
    public final LocationClientOptions.BusyTimeout emergencyPressTimeout = new LocationClientOptions.BusyTimeout() {
        @Override
        public void expired() {
            Debugger.i(TAG, "emergencyCallPressTimeout: active=" + isEmergencyActive());
            onEmergencyTimeout();
        }
    };

    /**
     * With emergencyCallEnabled off it does nothing. It starts an emergency when none is initiated
     * and no ear end was seen; otherwise it cancels a local emergency, starts its own when the
     * emergency call is in another group, or escalates into the existing one.
     */
    public void onEmergencyTimeout() {
        Debugger.i(TAG, "Emergency action fired");
        if (!emergencyCallEnabled) {
            return;
        }
        if ((getEmergencyMode() != EmergencyMode.INITIATOR) && !earEndedDuringEmergency) {
            startEmergencyCall();
        } else {
            if (emergencyCall != null) {
                List.Entry g = emergencyCall.getGroupEntry();
                Configuration cfg = serviceContext.getConfiguration();
                Configuration.EmergencyCall ed = cfg != null ? cfg.emergencyCall : null;
                if (emergencyCall.isLocalEmergency()) {
                    Debugger.w(TAG, "Cancel emergency");
                    cancelEmergencyCall(false);
                } else if (g == null || ed == null || g.id != ed.groupId.use) {
                    Debugger.e(TAG, "Emergency call but not my group. This is bad. Will try to start my emergency group.");
                    startEmergencyCall();
                } else {
                    Debugger.w(TAG, "Escalate me into existing emergency");
                    // Escalating into a received emergency makes this device its initiator: the
                    // session, the call's listeners and the audio mode are all switched.
                    emergencyCall.emergencyMode = EmergencyMode.INITIATOR;
                    ((CallSession) emergencyCall.callData).escalateToEmergency(false, false);
                    for (CallListener lis : emergencyCall.session.listeners.values().toArray(new CallListener[0])) {
                        lis.onEmergencyEscalated();
                    }
                    callAudio.setEmergencyMode(EmergencyMode.INITIATOR);
                }
            } else if (earEndedDuringEmergency) {
                Debugger.e(TAG, "Emergency call active but no emergency call. Canceling it before it starts.");
                cancelEmergencyCall(false);
            }
        }
    }

    /**
     * Returns true once the configured emergency group is found, whether an existing call was
     * escalated or a new group call was queued. Returns false when disabled (also reporting error
     * 49), when the configuration is invalid, or when the group is missing.
     */
    public boolean startEmergencyCall() {
        if (!emergencyCallEnabled) {
            emergencyStateTracker.onCallError(-1, 49, "External PTT");
            return false;
        }
        if (!isEmergencyConfigValid()) {
            Debugger.w(TAG, "Invalid emergency call config");
            return false;
        }
        final Configuration cfg = serviceContext.getConfiguration();
        Configuration.EmergencyCall ed = cfg != null ? cfg.emergencyCall : null;
        GroupList groups = serviceContext.groups;
        if (groups != null && ed != null) {
            // Only a GroupList.Entry is accepted; any other kind of entry ends in the not-found
            // path.
            List.Entry g = groups.getEntryById(ed.groupId.use);
            if (g instanceof GroupList.Entry) {
                Debugger.w(TAG, "startEmergencyCall to: " + ed.groupId.use);
                Debugger.s(TAG, "startEmergencyCall to: " + g.getFullyQualifiedName());
                CallItem active = null;
                // The first group call in the emergency group is taken; the loop stops once one is
                // found.
                synchronized (calls) {
                    if (!calls.isEmpty()) {
                        for (CallItem c : calls.toArray(new CallItem[0])) {
                            if (active != null) {
                                break;
                            }
                            List.Entry gr = c.getGroupEntry();
                            if ( c.isGroupCall() && gr != null && gr.id == g.id) {
                                active = c;
                            }
                        }
                    }
                }
                if (active != null) {
                    Debugger.w(TAG, "escalate current call to emergency");
                    emergencyCall = active;
                    active.emergencyMode = EmergencyMode.INITIATOR;
                    ((CallSession) active.callData).escalateToEmergency(false, false);
                    for (CallListener lis : emergencyCall.session.listeners.values().toArray(new CallListener[0])) {
                        lis.onEmergencyEscalated();
                    }
                    callAudio.setEmergencyMode(EmergencyMode.INITIATOR);

                } else {
                    // Resets the bridge's ear state before a new emergency group call is queued;
                    // true marks the call as an emergency.
                    emergencyStateTracker.lastEarState = false;
                    CallManager callManager = (CallManager) core;
                    LogUtil.startGroupCall(callManager, true, (GroupList.Entry) g, callManager.scheduler);
                }

                return true;
            }
        }
        Debugger.w(TAG, "could not find emergency group: " + (ed != null ? ed.groupId.use : -1));
        return false;
    }

    // =================================================================================
    // Emergency
    // =================================================================================

    public boolean dtnacEnabled = false;

    /**
     * Group whose calls take the AMR voice; it is compared in setupCall and sendAmrEmergencyAudio,
     * and -1 by default.
     */
    public int bufferModeGroupId = -1;

    // =================================================================================
    // AMR voice emergency transmissions
    // =================================================================================

    public final boolean isEmergencyConfigValid() {
        // Valid only with a configured emergency group id of 0 or more that serviceContext reports
        // as existing.
        final Configuration cfg = serviceContext.getConfiguration();
        return cfg != null && cfg.emergencyCall != null &&
                cfg.emergencyCall.groupId != null &&
                (cfg.emergencyCall.groupId.use >= 0 && serviceContext.groupExists(cfg.emergencyCall.groupId.use, null));
    }

    /**
     * Delivers recorded AMR voice only when the emergency call is in AMR mode, has a session and
     * is in state 3, and the sender still holds pending voice. Delivery also needs feature key 23
     * off, or a non-group call with DTNAC on, or the buffer-mode group.
     */
    public final void sendAmrEmergencyAudio() {
        if ((emergencyCall != null ? emergencyCall.emergencyMode : EmergencyMode.NONE) == EmergencyMode.AMR) {
            final Configuration cfg = getConfiguration();
            boolean sendMyVoiceToThis = cfg != null &&
                    getConfiguration().featureKeys[23];
            boolean deliverToThisCall = emergencyCall != null && !emergencyCall.isGroupCall();
            int groupId = emergencyCall != null ? emergencyCall.getGroupId() : -1;

            Debugger.i(TAG, "sendAmrEmergencyCallAudio: needsDelivery=" + (amrVoiceRecorder != null && amrVoiceRecorder.hasPendingBlobs()) + ", channelMode=" + sendMyVoiceToThis + ", deliverToThisCall=" +
                (!sendMyVoiceToThis || (deliverToThisCall && dtnacEnabled) || (groupId == bufferModeGroupId)));

            if (emergencyCall.session != null && emergencyCall.getCallState() == 3) {
                if (amrVoiceRecorder != null && amrVoiceRecorder.hasPendingBlobs() &&
                    (!sendMyVoiceToThis ||
                     (deliverToThisCall && dtnacEnabled) ||
                     (groupId == bufferModeGroupId))) {

                    // The call is made the TX call only when feature key 23 is on, but it is
                    // selected for RX in every case.
                    if (sendMyVoiceToThis) {
                        setSelectedTxCall(emergencyCall);
                    }

                    emergencyCall.selectForRx();
                    CallManagerBridge tracker = emergencyStateTracker;
                    CallItem deliveryCall = emergencyCall;
                    // A record-complete event that is still pending is dropped once delivery
                    // starts.
                    tracker.recordCompletePending = false;
                    synchronized (tracker.listeners) {
                        if (!tracker.listeners.isEmpty()) {
                            for (CallEventListener listener : tracker.listeners.toArray(new CallEventListener[0])) {
                                listener.onAmrEmergencyDeliveryStarted(deliveryCall);
                            }
                        } else {
                            tracker.deliveryStartPending = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-selecting the current call returns before any audio change, so no bloop plays then. A
     * null call clears the selection as index -1.
     */
    public void setSelectedRxCall(CallItem call, boolean playBloop) {
        int idx = (call == null) ? -1 : call.getCallId();
        if (selectedRxCall == call) {
            Debugger.i(TAG, "setSelectedCallRx, index " + idx + " already selected.");
            return;
        }
        Debugger.i(TAG, "setSelectedCallRx to index " + idx);
        selectedRxCall = call;

        int oldRx = callAudio.selectedRxCall;
        // A change means a valid old and a valid new call with different ids, or recorded playback
        // running with a valid new call; for example old 2 and new 5 is a change, while old -1 and
        // new 5 is not unless playback runs.
        boolean selectedChanged = ((oldRx >= 0 && idx >= 0 && oldRx != idx) ||
                (callAudio.recordedPlaybackActive && idx >= 0));
        Debugger.i("Audio", "setSelectedCallRx, oldIndex=" + oldRx + ", newIndex=" + idx +
                ", change=" + selectedChanged +
                ", mode[oldIndex]=" + ((oldRx >= 0) ? (Object) Integer.valueOf(callAudio.callRecordState[oldRx]) : "N/A") +
                ", playBloop=" + playBloop );
        // Clearing the selection also ends the recorded playback flag.
        if (callAudio.recordedPlaybackActive && idx < 0)
            callAudio.recordedPlaybackActive = false;
        callAudio.selectedRxCall = idx;

        if (selectedChanged) {
            // The player is stopped only when the old call's record state is 2.
            if (oldRx >= 0 && callAudio.callRecordState[oldRx] == 2) {
                callAudio.voicePlayer.stop(true);
            }
        }

        if (playBloop) {
            Configuration.SoundProfile sp = callAudio.getSoundProfile();
            if (callAudio.voicePlayer != null && !sp.playTakenTone.use) {
                // The alternative tone is used when the player asks for alt tones; nothing plays
                // when the chosen tone is null.
                byte[] tone = (callAudio.voicePlayer.useAltTones) ? callAudio.floorInterruptToneAlt : callAudio.floorInterruptTone;
                if (tone != null) {
                    Debugger.i("Audio", "playing floorInterruptBloop");
                    callAudio.startPlayer(callAudio.voicePlayer);
                    callAudio.voicePlayer.playPcm(tone, sp.toneGain.use, false);
                }
            }
        }
    }

    /**
     * @return true if the call was selected.
     */
    public boolean setSelectedTxCall(CallItem call) {
        // Returns true when the call is selected, including when it already was (null included).
        // Returns false for a listen-only group, or while the current TX call's floor state is
        // anything but 0 or 3.
        int idx = (call == null) ? -1 : call.getCallId();
        if (selectedTxCall == call) {
            Debugger.i(TAG, "setSelectedCallTx, index " + idx + " already selected.");
            return true;
        }
        if (call != null && call.isGroupCall()) {
            GroupList.Entry g = call.getGroupEntry();
            if (g != null && g.listenOnly) {
                Debugger.w(TAG, "Cannot select a listen only group for TX");
                return false;
            }
        }
        if (selectedTxCall != null) {
            int p = selectedTxCall.getFloorState();
            if (p != 0 && p != 3) {
                Debugger.w(TAG, "setSelectedCallTx cannot change calls because floor on current selected TX is " + FloorState.getName(p));
                return false;
            }
        }
        Debugger.i(TAG, "setSelectedCallTx to index " + idx);

        selectedTxCall = call;
        // The core is told only when more than one call exists: group calls also set the core's
        // selected TX group, and a SelectTxAction is queued on the session.
        if (call != null && ((CallManager) core).getCallCount() > 1) {
            Debugger.i(TAG, "maxCalls=" + ((CallManager) core).getCallCount());
            if (call.isGroupCall()) {
                serviceContext.coreStateManager.setSelectedTxGroup(selectedTxCall.getGroupId());
            }
            CallSession session = (CallSession) call.callData;
            session.taskQueue.enqueue(
                new SelectTxAction(session));
        }
        PttButtonStateMachine stateMachine = pttStateMachine;
        Debugger.i("PTTBSM", "setSelectedCallIndex=" + idx);
        // The previous index is kept as lastCallIndex, which onCallEnded uses when nothing is
        // selected.
        stateMachine.lastCallIndex = stateMachine.selectedCallIndex;
        stateMachine.selectedCallIndex = idx;
        callAudio.selectedTxCall = idx;

        return true;
    }
}
