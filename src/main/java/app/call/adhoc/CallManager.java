/*
 * Tracks which call sessions are in use and which invites are still pending, and drives each call
 * from the first invite to its end. Each session sits either in freeCalls or in activeCalls, and
 * one lock on activeCalls guards both lists. Incoming invites arrive through CallEventHandler,
 * which checks whether a call may start, takes a free session and hands the signalling to it, or
 * answers with a cancel. Outgoing invites are queued through the transaction manager and kept in
 * pendingInvites until a trying, a cancel or a transaction failure matches them by sequence or
 * transaction id. The state moves from BUSY (offline) to IDLE (online, no calls) to CREATING (a
 * call or invite exists), and each change is reported to the listener and eventSink. When a
 * session ends, it is returned to the free list, and its history entry is written to the recents
 * database.
 */
package app.call.adhoc;

import android.content.ContentValues;
import android.database.Cursor;

import app.audio.routing.CallEventListener;
import app.audio.routing.CallManagerBridge;
import app.audio.routing.CallRecorder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.DebugReport;
import app.audio.routing.EmailSupportTask;
import app.audio.routing.MissedCallTask;
import app.audio.routing.RecentCallCache;
import app.base.NullCallHistEntry;
import app.base.SingleTypeDevice;
import app.base.TimedCallEntry;
import app.autocall.AutoCallTester;
import app.call.control.CallController;
import app.call.event.AlarmTimers;
import app.call.event.RecentsDatabase;
import app.callbacks.CallEventSink;
import app.eventqueue.EventQueue;
import app.list.cache.ListCache;
import app.core.api.AppLog;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.VoiceBackend;
import app.protocol.eptt.PacketProcessor;
import app.protocol.eptt.SqmState;
import app.signal.SignalConnection;
import app.signal.TransactionManager;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.NetworkTransport;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

public class CallManager implements CallEventSink
{
    /**
     * Callbacks into the owner of this manager. canStartCall returns a reason code: 0 lets the
     * bridge run its own check, any other non-negative value lets the call start, and a negative
     * value refuses it. The refusal is sent back to the server with its sign flipped.
     */
    public interface CallEvents
    {
        void onStateUpdate(int state, int groupId);

        int canStartCall(boolean override);

        void onCallStateChanged(int state);

        void onFailure(int callIndex, CallController.CallListener.FailureReason reason, String detail);

        void sync();

        void setCallReady(boolean ready);
    }

    // Used to lookup group and contact information
    public final ListCache listCache;
    public final PacketProcessor packetProcessor;
    public final PlatformContext platform;
    public final VoicePrivacyManager presence;
    public final LocationClientOptions timer;
    public final VoiceBackend transport;
    public final EventQueue scheduler;
    public final TransactionManager transactionManager;
    /**
     * Created last in the constructor. AdhocListener gives it a way back to this manager.
     */
    public final AutoCallTester autoCall;

    // Up to 8 call objects, split into free and in-use calls
    public final Vector<CallSession> freeCalls;
    /**
     * freeCalls and activeCalls are both guarded by the activeCalls monitor, and a session moves
     * between them as a unit. Code that iterates either list copies it to an array under that lock
     * first, so callbacks never run while the lock is held.
     */
    public final Vector<CallSession> activeCalls;
    // Keeps track of all pending invites via their transaction ids
    public final Vector<CallData> pendingInvites;

    public ContactList contacts;
    public GroupList groups;
    /**
     * Every place that uses this field casts it to CallManagerBridge, so whatever is assigned here
     * must be that type.
     */
    public CallEventSink.CallSignalSink listener = null;
    public CallEvents eventSink = null;
    /**
     * Handed to each session created after it is set, as the location provider of that session's
     * call processor.
     */
    public LocationProvider configuration = null;
    public VoiceBurstRecorder uiListener = null;
    /**
     * STATE_IDLE means signalling is online with no calls, STATE_CREATING means at least one call
     * or invite exists, and STATE_BUSY means signalling is offline or stopped.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CREATING = 1;
    private static final int STATE_BUSY = 2;
    /**
     * Starts as BUSY. PacketCallback.onStateChanged moves it to IDLE once the transaction manager
     * reports a state other than OFFLINE or STOPPED, so no invite is accepted before that happens.
     */
    public int state = STATE_BUSY;
    /**
     * The call id of the last invite that was logged as missed. Retries of the same refused invite
     * are answered again but produce only one missed-call entry.
     */
    public int lastMissedCallId = -1;

    public boolean enabled = false;
    public int userId = 0;
    public String userName = null;
    public String firstName = null;
    public String lastName = null;

    /**
     * When false, no emergency state updates are reported to eventSink, and no trailer is appended
     * to outgoing invites.
     */
    public boolean active = false;

    /**
     * The last state and group id reported through eventSink.onStateUpdate. Compared against new
     * values so that only changes are reported.
     */
    public static final class EmergencyState2 {
        public int state = 0;
        public int groupId = 0;
    }
    public EmergencyState2 emergencyState = new EmergencyState2();

    /**
     * The sequence number for the next outgoing invite. It wraps modulo 256, so 255 is followed by
     * 0. Pending invites are matched back to server replies by this value.
     */
    public int sequence = 0;

    /**
     * Set in trying when the matched invite is emergencyRecord, so it points at the session that
     * took over that invite.
     */
    public CallSession escalatedCall = null;
    public CallData emergencyRecord = null;
    public CallData autoCallSession = null;
    /**
     * Re-fires every 1000 ms until an emergency call to emergencyGid is set up or escalated.
     */
    public final EmergencyRestartTimer restartTimer = new EmergencyRestartTimer();
    /**
     * Starts at -1 and is set to 0 by cancelEmergencyCall. Only values above 0 count as an active
     * emergency target.
     */
    public int emergencyGid = -1;
    /**
     * Optional timer sets indexed by the network status code. When the code is out of range or the
     * array is null, the timers sent with the invite are used instead.
     */
    public CallTimers[] callTimers = null;

    /**
     * Fired by stateTimer. It pushes the current emergencyState to eventSink, but only while
     * active is still true at expiry.
     */
    final class BusyTimeout extends LocationClientOptions.BusyTimeout {
        @Override
        public void expired() {
            if (active) {
                eventSink.onStateUpdate(emergencyState.state,
                        emergencyState.groupId);
            }
        }
    }
    /**
     * Delays state reports by 3000 ms when no call exists for the group. startGroupCall may cancel
     * it and send the update in the invite trailer instead.
     */
    public final LocationClientOptions.BusyTimeout stateTimer = new BusyTimeout();

    /**
     * Hooks into three event sources before the lists exist: transaction state and failures,
     * invite signalling from the packet processor, and list updates.
     */
    public CallManager(
            EventQueue scheduler,
            LocationClientOptions timer,
            PlatformContext platform,
            VoiceBackend transport,
            PacketProcessor packetProcessor,
            VoicePrivacyManager presence,
            ListCache listCache,
            TransactionManager tm)
    {
        this.scheduler = scheduler;
        this.platform = platform;
        this.packetProcessor = packetProcessor;
        this.transport = transport;
        this.timer = timer;
        this.transactionManager = tm;
        tm.listeners.add(new PacketCallback());
        this.listCache = listCache;
        this.presence = presence;
        packetProcessor.optionalListener = new CallEventHandler();
        listCache.listeners.add(new ListListener());

        // Used to keep track of all the free and busy calls
        this.freeCalls = new Vector<>(8);
        this.activeCalls = new Vector<>(8);
        this.pendingInvites = new Vector<>(8);
        // At this point listener, eventSink, configuration and uiListener are all still null. The
        // first session therefore gets only its historySink, and setPlayer must be called later to
        // give it a recorder.
        createCalls(1);

        this.autoCall = new AutoCallTester(timer, new AdhocListener());
    }

    /**
     * Sets the player on all free and active calls
     *
     * @param ui - player for the calls
     */
    public void setPlayer(final VoiceBurstRecorder ui) {
        // Stored so that sessions created later by createCalls receive the same recorder.
        this.uiListener = ui;

        CallSession[] localFree, localActive;
        // Copies both lists under the lock, then assigns outside it, so the loop never touches the
        // vectors themselves.
        synchronized (activeCalls) {
            localFree = freeCalls.toArray(new CallSession[0]);
            localActive = activeCalls.toArray(new CallSession[0]);
        }
        for (CallSession call : localFree) {
            call.recorder = ui;
            call.dataProtocol.recorder = ui;
        }
        for (CallSession call : localActive) {
            call.recorder = ui;
            call.dataProtocol.recorder = ui;
        }
    }

    /**
     * Creates the call instances
     *
     * @param count - number of calls to create
     */
    public final void createCalls(final int count) {
        AppLog.debug2(8, "CMI: create ", count, " calls");
        int i;
        // i only advances inside the lock, after the new session has been added to freeCalls.
        for (i = 0 ; i < count ; ) {
            int j;
            // Initialize all indexes to free
            boolean[] uids = new boolean[8];
            synchronized (activeCalls) {
                // For every active call flag the index as taken
                for (CallSession call : activeCalls) {
                    uids[call.sessionId] = true;
                }
                // For every free call flag the index as taken
                for (CallSession call : freeCalls) {
                    uids[call.sessionId] = true;
                }
            }
            // If the index is free we take it
            for (j = 0 ; j < 8 ; j++) {
                if (uids[j] == false) {
                    break;
                }
            }
            // If they are all taken use the current call count
            if (j >= 8) {
                j = getCallCount();
            }

            // The new session receives whichever listener, sink, location provider and recorder
            // have been set so far. Ones still null are left unset.
            CallSession call = new CallSession(j, scheduler, timer, platform,
                    transport, packetProcessor, presence, listCache);
            call.historySink = new CallStateListener();
            if (listener != null) {
                call.uiCallbacks = listener;
            }
            if (eventSink != null) {
                call.callbackHandler = eventSink;
            }
            if (configuration != null) {
                call.callProcessor.locationProvider = configuration;
            }
            if (uiListener != null) {
                call.recorder = uiListener;
                call.dataProtocol.recorder = uiListener;
            }

            synchronized (activeCalls) {
                freeCalls.add(call);
                i++;
            }
        }
        // Logs the index of every free session after creation.
        synchronized (activeCalls) {
            for (CallSession cfl : freeCalls) {
                AppLog.debug1(8, "CMI: CFL index ", cfl.sessionId);
            }
        }
    }

    /**
     * Returns true only if an emergency group above 0 was set. For example, from the initial -1 it
     * returns false. It then clears the target and stops the restart timer, so no further
     * emergency retries happen.
     */
    public boolean cancelEmergencyCall() {
        int gid = emergencyGid;
        boolean ret = gid > 0;
        AppLog.debug2(8, "CMI: Emergency call to gid=", gid, " canceled");
        emergencyGid = 0;
        ((AlarmTimers) timer).cancelTimer(restartTimer);
        return ret;
    }

    /**
     * Selects the group whose state is reported, or clears it when group is null.
     * Listen-only groups are refused.
     */
    public boolean selectGroup(final GroupList.Entry group) {
        // A group is refused when it is listen-only, either in the current group list or in the
        // passed entry itself. A null group always passes, because it clears the selection.
        if (group != null) {
            if (groups != null) {
                GroupList.Entry listEntry = groups.getEntryByGid(group.id);
                if (listEntry != null && listEntry.listenOnly) {
                    return false;
                }
            }
            if (group.listenOnly) {
                return false;
            }
        }
        // The state change runs on the scheduler thread, so the return value only says the request
        // was accepted, not that a report was sent.
        scheduler.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                int newState;
                int newGroupId;
                CallSession call;
                if (group == null) {
                    newState = 0;
                    newGroupId = -1;
                    call = null;
                } else {
                    newGroupId = group.id;
                    // Looks up an active call for the group id held in emergencyState before it is
                    // overwritten below.
                    call = findActiveCallByGid(CallManager.this, emergencyState.groupId);
                    newState = 1;
                }
                // Nothing is reported unless active is true and the new state or group id actually
                // differs from the last one.
                if (active) {
                    if (emergencyState.state != newState || emergencyState.groupId != newGroupId) {
                        emergencyState.state = newState;
                        emergencyState.groupId = newGroupId;
                        // With a matching call, the report is sent now and any delayed report is
                        // dropped. Without one, the report is delayed 3000 ms, and a new selection
                        // within that time restarts the delay.
                        if (call != null) {
                            // Report the change right away
                            ((AlarmTimers) timer).cancelTimer(stateTimer);
                            stateTimer.expired();
                        } else {
                            ((AlarmTimers) timer).setTimer(stateTimer, 3000L);
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Handles a restart of the emergency call to emergencyGid. It re-arms itself after 1000 ms for
     * as long as done is false.
     */
    public final class EmergencyRestartTimer extends LocationClientOptions.BusyTimeout {
        public EmergencyRestartTimer() {
            name = "CmEmergencyCallRestartTimer";
        }

        @Override
        public void expired() {
            boolean done;

            AppLog.debug1(8, "CMI: Restart emergency call to gid=", emergencyGid);
            // While offline it keeps retrying each second, rather than giving up.
            if (state == STATE_BUSY) {
                AppLog.debug2(1, "CMI: Failed to restart emergency call to gid=",
                        emergencyGid, " because we are offline");
                done = false;
            } else if (emergencyGid <= 0) {
                AppLog.debug0(2, "CM: emergenyCall not set in restart emergency call");
                done = true;
            } else {
                // Check if the emergency group is already in a call. If it is then we immediately
                // escalate ourselves to it
                CallSession call = findActiveCallByGid(CallManager.this, emergencyGid);
                if (call != null &&
                        (call.callState == 1 ||
                        call.callState == 3)) {
                    AppLog.debug0(2, "CMI: Emergency group already in call. Escalate ourselves into emergency");
                    call.escalateToEmergency(true, true);
                    done = true;
                } else {
                    // The sequence is advanced before startGroupCall, which takes the current
                    // value for the invite and then advances it again.
                    sequence = (sequence + 1) % 256;
                    done = startGroupCall(CallManager.this, emergencyGid, true) != null;
                    if (!done) {
                        AppLog.debug1(1, "CMI: Failed to restart emergency call to gid=", emergencyGid);
                    }
                }
            }
            if (!done) {
                ((AlarmTimers) timer).setTimer(restartTimer, 1000L);
            }
        }
    }

    public final class CallEventHandler implements PacketProcessor.OptionalHandler {

        /**
         * Scans a snapshot of pendingInvites and returns the first invite whose sequence equals
         * seq, or null. Because sequences wrap at 256, a very old invite could share a value with
         * a new one.
         */
        public final CallData findCallBySeq(final int seq) {
            CallData localCall = null;
            CallData[] localArray;
            synchronized (pendingInvites) {
                // Get all the calls we have extra information for
                localArray = pendingInvites.toArray(new CallData[0]);
            }
            // See which call matches the sequence
            for (CallData call : localArray) {
                if (call.sequence == seq) {
                    localCall = call;
                    break;
                }
            }
            return localCall;
        }

        /**
         * Moves the first free session to activeCalls. With none free, it resets and reuses a
         * session still waiting to end; if several are waiting, the last one found in the list is
         * taken, and it stays in activeCalls. Returns null when neither kind exists.
         */
        public final CallSession takeFreeCall() {
            CallSession call = null;
            synchronized (activeCalls) {
                // See if any free calls are available.  Take them if they are
                if (freeCalls.size() > 0) {
                    call = freeCalls.firstElement();
                    freeCalls.remove(call);
                    activeCalls.add(call);
                } else {
                    /* See if there are any in pending-end state, and take one of those */
                    CallSession[] localActiveCalls = activeCalls.toArray(new CallSession[0]);
                    for (CallSession activeCall : localActiveCalls) {
                        if (activeCall.pendingCallEnd) {
                            AppLog.debug0(2, "CMI: No free calls but found one in " +
                                    "pending ended state. Taking it");
                            activeCall.reset();
                            call = activeCall;
                        }
                    }
                }
            }

            // The signalling ids of the reused session are reset to -1 and its supervision timer
            // is stopped. Replies meant for its old call then no longer match it.
            if (call != null) {
                // Reset the call state flags so that a later call at this index
                // does not reuse the values of an old call
                call.callEndNotified = false;
                CallController processor = call.callProcessor;
                processor.inviteId = -1;
                processor.tryingId = -1;
                processor.ringingAckId = -1;
                processor.okId = -1;
                processor.notifyId = -1;
                processor.supervisionTimer.stopTimer();
            }
            return call;
        }

        /**
         * Handles an incoming adhoc invite or its cancel. A new invite either gets a session and
         * is passed to that session's current call state, or is refused with an ack carrying the
         * reason. A cancel, or a refusal that counts as missed, borrows a session briefly to log a
         * missed call.
         */
        public void adhocInvite(final int seq, final int callId, final int peerCallId,
                              final boolean cancel, final boolean emergencyCall,
                              final int audioCaps, final SqmState sqmState,
                              CallTimers theCallTimers, final int fdn,
                              final int originatorUid, final int originatorGid,
                              final int callType, final int[] dgroups, final int[] adhocUids,
                              final byte[] tones)
        {
            boolean canceled = cancel;
            CallSession call = null;

            // If the call is not a cancel then check ...
            if (!cancel) {
                // If the call is a retry then reuse the previous call
                call = findCallByCallId(CallManager.this, callId);
                boolean duplicate = false;
                int reason;
                if (call == null) {
                    // Check to see if we can start the call
                    reason = eventSink.canStartCall(false);

                    // While offline the call is refused, whatever eventSink returned.
                    if (state == STATE_BUSY) {
                        reason = -1;
                    }
                    // The bridge is asked only when eventSink returned exactly 0.
                    if (reason == 0) {
                        reason = ((CallManagerBridge) listener).checkIncomingCallAllowed(false);
                    }

                    // A non-negative reason still fails if no session can be taken, and the reason
                    // then becomes -1.
                    if (reason >= 0) {
                        // Get an available call from the array
                        call = takeFreeCall();
                        // But can we?
                        if (call == null) {
                            AppLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            reason = -1;
                        }
                    } else {
                        AppLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    AppLog.debug0(8, "CMI: duplicate invite received");
                    reason = 0;
                    duplicate = true;
                }

                // Since we can't start the call we send a cancel and see if we
                // should put it in the log
                if (!duplicate && reason < 0) {
                    // The ack carries the reason with its sign flipped; for example, -1 is sent as
                    // 1.
                    final Packet p = packetProcessor.createAckPacket(seq,
                            callId, reason * -1);
                    transactionManager.sendTransactionResponse(null, p, -1);
                    // Emergency invites, and call ids already logged as missed, are answered but
                    // not logged again.
                    if (lastMissedCallId == callId || emergencyCall) {
                        return;
                    }
                    AppLog.debug1(8, "CMI: Missed Call ", callId);
                    canceled = true;
                }
            }
            // Reached both for a cancel from the server and for a refused invite.
            if (canceled) {
                // Logging happens at most once per call id, because lastMissedCallId is updated
                // here before anything else.
                if (lastMissedCallId != callId && !emergencyCall) {
                    AppLog.debug1(8, "CMI: Missed Call ", callId);

                    lastMissedCallId = callId;
                    call = findCallByCallId(CallManager.this, callId);
                    // A cancel for a call id that already has a session is ignored, because that
                    // call is in progress.
                    if (call != null && cancel) {
                        AppLog.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                        return;
                    }
                    // With no free session the missed call is not logged at all. Otherwise a free
                    // session is borrowed just to record it.
                    if (call == null) {
                        if (freeCalls.size() == 0) {
                            return;
                        }
                        synchronized (activeCalls) {
                            call = freeCalls.firstElement();
                            freeCalls.remove(call);
                            activeCalls.add(call);
                        }
                    }
                    // The final argument is true on this path, which differs from the normal
                    // invite path.
                    call.handleInvite(emergencyCall, audioCaps, originatorUid, originatorGid,
                            dgroups, adhocUids, null, true);
                }
                // The borrowed or matched session is reset and returned to the free list right
                // after the missed call is recorded.
                if (call != null) {
                    synchronized (activeCalls) {
                        activeCalls.remove(call);
                        call.reset();
                        freeCalls.add(call);
                    }
                }
            } else {
                // The first call to appear while idle moves the manager to CREATING, and both the
                // listener and eventSink are told.
                if (state == STATE_IDLE) {
                    state = STATE_CREATING;
                    if (listener != null) {
                        ((CallManagerBridge) listener).onCallManagerStateChanged(state);
                    }
                    eventSink.onCallStateChanged(state);
                }
                // Picks configured timers by network status code. For example, status 1 with a
                // three-entry callTimers array uses callTimers[1], while status 5 falls back to
                // the invite's timers.
                int ntValue = ((NetworkTransport) platform).getStatusCode();
                final CallTimers tmpCallTimers;
                if (callTimers != null && ntValue >= 0 && ntValue < callTimers.length) {
                    AppLog.debug1(8, "CMI: Set call timers from config for nt=", ntValue);
                    tmpCallTimers = callTimers[ntValue];
                } else {
                    tmpCallTimers = theCallTimers;
                }

                // While active, a callType 2 invite whose originator uid maps to a group of type 6
                // is started as a group call to that group's id, not as an adhoc call.
                if (callType == 2 && active) {
                    GroupList.Entry group = null;
                    if (groups != null) {
                        group = groups.getEntryByUid(originatorUid);
                    }
                    if (group != null && group.groupType == 6) {
                        AppLog.debug3(8, "CMI: SCOCLAPG conversion UID=",
                                originatorUid, " to GID=", group.id);
                        call.startCall(seq, callId, peerCallId, false, false,
                                emergencyCall, sqmState, tmpCallTimers, fdn, originatorUid, group.id);
                        return;
                    }
                }
                // Sessions taken from the free list may have no call data yet, so one is created
                // before the invite is passed on.
                if (call.callData == null) {
                    // Make sure the session has call data
                    call.callData = new CallData();
                }
                // Send invite to the session
                call.callProcessor.currentState.onAdhocInvite(seq, callId, peerCallId, emergencyCall, audioCaps,
                                sqmState, tmpCallTimers, fdn, originatorUid, originatorGid, callType,
                                dgroups, adhocUids, tones);
            }
        }

        /**
         * Handles an incoming group invite or its cancel. The flow matches adhocInvite, but missed
         * calls are logged through startGroupCall on the borrowed session. An invite we sent
         * ourselves to the same group is withdrawn in favour of this incoming one.
         */
        public void groupInvite(final int seq, final int callId, final int peerCallId,
                                   final boolean cancel, final boolean normalCancel,
                                   final boolean driverConfigAlreadyDone, final boolean emergencyCall,
                                   final boolean settingFlag, final SqmState sqmState,
                                   CallTimers theCallTimers, final int fdn,
                                   final int originatorUid, final int originatorGid,
                                   final int gid)
        {
            // Asks the list cache about the originator group before the invite is processed.
            listCache.ensureFresh(1, 1, originatorGid);
            boolean canceled = cancel;
            CallSession call = null;
            if (!cancel) {
                call = findCallByCallId(CallManager.this, callId);
                boolean duplicate = false;
                int reason;
                if (call == null) {
                    // canStartCall and the bridge check receive true when normalCancel or
                    // emergencyCall is set.
                    reason = eventSink.canStartCall(normalCancel || emergencyCall);
                    if (state == STATE_BUSY) {
                        reason = -1;
                    }
                    if (reason == 0) {
                        reason = ((CallManagerBridge) listener).checkIncomingCallAllowed(normalCancel || emergencyCall);
                    }
                    if (reason >= 0) {
                        call = takeFreeCall();
                        if (call == null) {
                            AppLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            reason = -1;
                        }
                    } else {
                        AppLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    AppLog.debug0(8, "CMI: duplicate invite received");
                    duplicate = true;
                    reason = 0;
                }
                if (!duplicate && reason < 0) {
                    final Packet p = packetProcessor.createAckPacket(seq,
                            callId, reason * -1);
                    transactionManager.sendTransactionResponse(null, p, -1);
                    // A refused invite counts as missed only when lastMissedCallId differs,
                    // driverConfigAlreadyDone is false and settingFlag is true.
                    if (lastMissedCallId == callId || driverConfigAlreadyDone || !settingFlag) {
                        return;
                    }
                    AppLog.debug1(8, "CMI: Missed Call ", Integer.toString(callId));
                    canceled = true;
                }
            }
            if (canceled) {
                // The same three conditions gate logging of a cancel received from the server.
                if (lastMissedCallId != callId && !driverConfigAlreadyDone && settingFlag) {
                    AppLog.debug1(8, "CMI: Missed Call ",
                            Integer.toString(callId));

                    lastMissedCallId = callId;
                    call = findCallByCallId(CallManager.this, callId);
                    if (call != null && cancel) {
                        AppLog.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                        return;
                    }
                    if (call == null) {
                        if (freeCalls.size() == 0) {
                            return;
                        }
                        synchronized (activeCalls) {
                            call = freeCalls.firstElement();
                            freeCalls.remove(call);
                            activeCalls.add(call);
                        }
                    }
                    // The borrowed session records the missed call and is then reset and returned
                    // to the free list straight away.
                    call.startGroupCall(normalCancel, driverConfigAlreadyDone,
                            originatorUid, gid, true);
                    synchronized (activeCalls) {
                        activeCalls.remove(call);
                        call.reset();
                        freeCalls.add(call);
                    }
                }
            } else {
                // Moves IDLE to CREATING, as in adhocInvite, before any matching pending invite is
                // withdrawn.
                if (state == STATE_IDLE) {
                    state = STATE_CREATING;
                    if (listener != null) {
                        ((CallManagerBridge) listener).onCallManagerStateChanged(state);
                    }
                    eventSink.onCallStateChanged(state);
                }
                CallData thisCall = null;
                final CallData[] localArray;
                synchronized (pendingInvites) {
                    // Get all the calls we have extra information for
                    localArray = pendingInvites.toArray(new CallData[0]);
                }
                // Finds our own pending group invite for the same gid, if one exists.
                for (CallData pendingInvite : localArray) {
                    if (pendingInvite.groupCall && pendingInvite.groupId == gid) {
                        thisCall = pendingInvite;
                        break;
                    }
                }
                // Cancel our own pending invite for the same group
                if (thisCall != null) {
                    AppLog.debug1(2, "CMI: Got an invite for the same group we sent one for, gid=", gid);
                    // Our invite is withdrawn and removed from pendingInvites, so a later trying
                    // or cancel for it finds nothing.
                    transactionManager.cancelTransaction(thisCall.transactionId);

                    synchronized (pendingInvites) {
                        pendingInvites.remove(thisCall);
                    }
                    // If our withdrawn invite was a local emergency, the group becomes the
                    // emergency target. The restart timer then escalates into the incoming call
                    // about a second later.
                    if (thisCall.localEmergency) {
                        AppLog.debug0(2, "CMI: The canceled invite was for an emergency. Escalate me.");
                        emergencyGid = gid;
                        ((AlarmTimers) timer).setTimer(restartTimer, 1000L);
                    }
                }
                int ntValue = ((NetworkTransport) platform).getStatusCode();
                final CallTimers tmpCallTimers;
                if (callTimers != null && ntValue >= 0 && ntValue < callTimers.length) {
                    AppLog.debug1(8, "CMI: Set call timers from config for nt=", ntValue);
                    tmpCallTimers = callTimers[ntValue];
                } else {
                    tmpCallTimers = theCallTimers;
                }
                // The incoming group call is started on the session taken above, with the timers
                // chosen by network status.
                call.startCall(seq, callId, peerCallId, normalCancel, driverConfigAlreadyDone,
                        emergencyCall, sqmState, tmpCallTimers, fdn, originatorUid, gid);
            }
        }

        /**
         * Searches for a pending invite identified by seq.  If one is found the
         * call is started on a free call session.
         */
        public void trying(final int seq, final int callId,
                                 final int audioCaps, final SqmState sqmState,
                                 CallTimers theCallTimers, final int fdn,
                                 final boolean tryingSeen, final int gid)
        {
            // Timers are chosen the same way as for incoming invites, from callTimers by network
            // status code when that index exists.
            int ntValue = ((NetworkTransport) platform).getStatusCode();
            final CallTimers tmpCallTimers;
            if (callTimers != null && ntValue >= 0 && ntValue < callTimers.length) {
                AppLog.debug1(8, "CMI: Set call timers from config for nt=", ntValue);
                tmpCallTimers = callTimers[ntValue];
            } else {
                tmpCallTimers = theCallTimers;
            }

            // A repeated trying for a call that already has a session resumes that session with
            // null call data.
            CallSession call = findCallByCallId(CallManager.this, callId);
            if (call != null) {
                AppLog.debug1(8, "CMI: Got dup trying for callid ", callId);
                // If the call is a retry then reuse the previous call
                call.resumeCall(null, seq, callId, audioCaps, sqmState,
                                tmpCallTimers, fdn, tryingSeen);
            } else {
                // Otherwise the trying is matched to our pending invite by sequence number.
                final CallData callData = findCallBySeq(seq);
                if (callData != null) {
                    call = takeFreeCall();
                    // If no session is free, the invite stays pending and the trying is dropped.
                    if (call != null) {
                        synchronized (pendingInvites) {
                            pendingInvites.remove(callData);
                        }
                        transactionManager.transactionComplete(callData.transactionId);
                        // If this trying answers the emergency invite, the chosen session is
                        // remembered as escalatedCall.
                        if (callData == emergencyRecord) {
                            escalatedCall = call;
                        }
                        // A negative originator id is filled in with the gid from the trying.
                        if (callData.originatorId < 0) {
                            callData.originatorId = gid;
                        }
                        call.resumeCall(callData, seq, callId, audioCaps, sqmState,
                                        tmpCallTimers, fdn, tryingSeen);
                     }
                } else {
                    AppLog.debug1(2, "CMI: cannot get call for seq ", seq);
                }
            }
        }

        /**
         * Handles a cancel from the server for one of our pending invites.  The
         * invite is removed and the cancel is answered.  Emergency invites are
         * restarted and a retry is sent when the server asks for it.
         */
        public void cancel(final SignalConnection from, final int seq,
                              final int remoteUid, final int retryAfter,
                              final int reason)
        {
            // Only cancels that match a pending invite by sequence are acted on. The invite is
            // removed before any reply is built, so a repeated cancel finds nothing.
            final CallData cd = findCallBySeq(seq);
            if (cd != null) {
                Packet p;

                synchronized (pendingInvites) {
                    pendingInvites.remove(cd);
                }

                // A positive retryAfter is answered with a type 62 packet that carries the retry
                // delay, but only when the protocol version is 13 or higher. Below 13 no reply is
                // sent, and eventSink gets a FATAL failure.
                if (retryAfter > 0) {
                    if (packetProcessor.protocolVersion < 13) {
                        p = null;
                    } else {
                        p = LogUtil.createPacket((NetworkTransport) packetProcessor.transport, 62, seq);
                        p.pack16(packetProcessor.localUid);
                        p.pack32(retryAfter);
                    }
                } else {
                    // Without retryAfter, the reply is packed field by field and sent under the
                    // invite's transaction id.
                    p = new Packet();
                    p.pack8(11);
                    p.pack8(seq);
                    p.pack16(remoteUid);
                    p.pack8(5);
                    p.pack8(57);
                    p.pack32(packetProcessor.localUid);
                }

                if (p != null) {
                    transactionManager.sendTransactionResponse(from, p, cd.transactionId);
                } else {
                    eventSink.onFailure(-1,
                            CallController.CallListener.FailureReason.FATAL, "null packet");
                }

                boolean isEmergencyCall = false;
                CallSession call = null;

                // For a group invite, checks whether this device is already in a call with that
                // group.
                if (cd.groupCall) {
                    call = findActiveCallByGid(CallManager.this, cd.groupId);
                }

                // If such a call exists, it is escalated when the group is the emergency target.
                // The method then returns without telling the listener and without changing the
                // manager state.
                if (call != null) {
                    AppLog.debug1(2, "CMI: Got a cancel for group we are already in call with, gid=", cd.groupId);
                    if (emergencyGid > 0 && cd.groupId == emergencyGid) {
                        AppLog.debug0(2, "CMI: And it's an emergency. Escalate it.");
                        call.escalateToEmergency(false, false);
                    }
                    return;
                }

                // A cancelled emergency invite is retried through the restart timer. If no session
                // is free, one active call is ended to make room.
                if (emergencyGid > 0 && cd.groupId == emergencyGid) {
                    AppLog.debug0(2, "CMI: Server canceled call. Restart emergency call timer");
                    ((AlarmTimers) timer).setTimer(restartTimer, 1000L);
                    if (freeCalls.isEmpty()) {
                        /*
                         * Pick the lowest priority call and end it
                         */
                        CallSession[] localActiveCalls;
                        synchronized (activeCalls) {
                            localActiveCalls = activeCalls.toArray(new CallSession[0]);
                        }
                        // Picks the active call with the smallest getPriority() value; on a tie
                        // the earlier call is kept. endCallDeferred(2) then ends it.
                        for (CallSession activeCall : localActiveCalls) {
                            if (call == null || call.getPriority() > activeCall.getPriority())
                                call = activeCall;
                        }
                        if (call != null) {
                            AppLog.debug0(8, "CMI: Try to end active call to make room for emergency call");
                            call.endCallDeferred(2);
                        }
                    }
                    isEmergencyCall = true;
                }

                // Sync the lists if needed
                if (reason == 7) {
                    // Reason 7 asks eventSink to sync the lists before the cancel is reported.
                    AppLog.debug0(2, "CMI: list sync issue. attempt to sync.");
                    eventSink.sync();
                } else if (reason == 24) {
                    // Reason 24 re-sends a group invite using the current sequence and the same
                    // CallData. If that fails to queue, the cancel is reported as usual.
                    if (cd.groupCall) {
                        AppLog.debug1(8, "CMI: Server told us to try again for gid=", cd.groupId);

                        // The retried invite takes the current sequence, so the next trying is
                        // matched by this new value.
                        cd.sequence = sequence;

                        Packet packet = packetProcessor.createCallPacket(cd.sequence,
                                cd.groupId, cd.localEmergency);
                        // A negative transaction id means queuing failed. The code then falls
                        // through to onCallCanceled.
                        cd.transactionId = transactionManager.queueTransaction(packet, false, null);
                        if (cd.transactionId >= 0) {
                            synchronized (pendingInvites) {
                                pendingInvites.add(cd);
                            }
                            // Update the sequence number
                            sequence = (sequence + 1) % 256;
                            return;
                        }
                    } else {
                        AppLog.debug0(2, "CMI: Server told us to try again on an adhoc call. Oh well");
                    }
                }
                ((CallManagerBridge) listener).onCallCanceled(cd.groupCall, reason, isEmergencyCall);
                // The manager returns to IDLE only when it was CREATING and there are no active
                // calls and no pending invites left.
                if (activeCalls.size() == 0 && pendingInvites.size() == 0 &&
                        state == STATE_CREATING) {
                    state = STATE_IDLE;
                    if (listener != null) {
                        ((CallManagerBridge) listener).onCallManagerStateChanged(state);
                    }
                    eventSink.onCallStateChanged(state);
                }

            } else {
                AppLog.debug1(2, "CMI: Cannot get call for seq ", seq);
            }
        }

        /**
         * Cancel acknowledgements are ignored.
         */
        public void cancelAck(final int seq, final int callId, final int ocid) {
        }
    }

    /**
     * Follows the transaction manager. Its connection state drives the manager's BUSY and IDLE
     * states, and failed transactions clear matching pending invites.
     */
    public final class PacketCallback implements TransactionManager.TransactionListener {

        /**
         * Calls can be set up only while call signalling is online; then the free call sessions
         * are started and wait for calls.
         */
        @Override
        public void onStateChanged(TransactionManager.TransactionState newState) {
            // OFFLINE or STOPPED always forces BUSY, even while calls are active, and active
            // sessions are not touched here.
            if (newState == TransactionManager.TransactionState.OFFLINE || newState == TransactionManager.TransactionState.STOPPED) {
                state = STATE_BUSY;
            } else if (state == STATE_BUSY) {
                // Going online only starts free sessions. A session whose controller is still
                // OFFLINE after start() is moved to IDLE.
                state = STATE_IDLE;
                synchronized (activeCalls) {
                    for (CallSession call : freeCalls) {
                        call.callProcessor.currentState.start();
                        if (call.callProcessor.getState() == CallController.CallStateType.OFFLINE) {
                            call.callProcessor.changeState(CallController.CallStateType.IDLE, 0);
                        }
                    }
                }
            }
        }

        @Override
        public void onTransactionFailed(final int transactionId) {
            CallData localData = null;
            // Finds the pending invite whose transaction failed. Once found, it is removed under a
            // second lock on pendingInvites.
            synchronized (pendingInvites) {
                for (CallData data : pendingInvites) {
                    if (data.transactionId == transactionId) {
                        localData = data;
                        // Stop since we found the one we're looking for
                        break;
                    }
                }
            }
            if (localData != null) {
                synchronized (pendingInvites) {
                    pendingInvites.remove(localData);
                }
                // A failed emergency invite re-arms the restart timer, which retries it in 1000
                // ms.
                if (emergencyGid > 0 && localData.groupId == emergencyGid) {
                    AppLog.debug0(2, "CMI: Failed to setup call. Restart emergency call timer");
                    ((AlarmTimers) timer).setTimer(restartTimer, 1000L);
                }
                // Group invites report error 16 and adhoc invites report error 15, both with the
                // text "Invite failure".
                if (localData.groupCall) {
                    ((CallManagerBridge) listener).onCallError(-1, 16, "Invite failure");
                } else {
                    ((CallManagerBridge) listener).onCallError(-1, 15, "Invite failure");
                }
            }
        }

        /**
         * Empty; nothing here asks to go online.
         */
        @Override
        public void requestOnline() {}
    }

    /**
     * Keeps the cached contact and group lists current, and attaches member lists to pending group
     * invites.
     */
    public final class ListListener implements ListCache.ListCacheListener {

        @Override
        public void onListReady(final List list) {
            // List type 0 replaces the contacts and type 1 replaces the groups. Any other type is
            // cast to GroupMemberList.
            if (list.type == 0) {
                contacts = (ContactList)list;
            } else if (list.type == 1) {
                groups = (GroupList)list;
            } else {
                // The member list is attached to every pending group invite for the same group id.
                final GroupMemberList memberList = (GroupMemberList)list;
                synchronized (pendingInvites) {
                    for (final CallData pendingInvite : pendingInvites) {
                        if (pendingInvite.groupCall
                                && pendingInvite.groupId == memberList.id) {
                            pendingInvite.groupMembers = memberList;
                        }
                    }
                }
            }
        }

        /**
         * List state changes and list errors are ignored.
         */
        @Override
        public void onStateChanged(final int state) {
        }

        @Override
        public void onListError(final int reason, final int listType, final int groupType) {
        }
    }

    /**
     * Creates the call data for an adhoc call between this user and the
     * user identified by uid.
     */
    public static CallData createAdhocCall(final CallManager callManager, final int calltype,
                                    final int uid, final String title,
                                    final String firstName, final String lastName,
                                    final boolean rxMessages)
    {
        // Only fills in call data; nothing is sent. sendInvite queues the invite separately.
        final CallData call = new CallData();

        call.callType = calltype;
        call.mobileOriginated = true;
        // The title is always "Adhoc". The title argument becomes the remote participant's name
        // instead.
        call.title = "Adhoc";
        call.originatorId = callManager.userId;
        call.originatorName = callManager.userName;
        call.rxMessages = rxMessages;

        // Participant 0 is this user with state 2, and participant 1 is the callee with state 1.
        // myIndex points at participant 0.
        call.participants = new Participant[2];
        call.participants[0] = new Participant();
        call.participants[0].index = 0;
        call.participants[0].name = callManager.userName;
        call.participants[0].userId = callManager.userId;
        call.participants[0].firstName = callManager.firstName;
        call.participants[0].lastName = callManager.lastName;
        call.participants[0].state = 2;
        call.myIndex = 0;
        call.participants[1] = new Participant();
        call.participants[1].index = 1;
        call.participants[1].name = title;
        call.participants[1].userId = uid;
        call.participants[1].firstName = firstName;
        call.participants[1].lastName = lastName;
        call.participants[1].state = 1;

        // History entry for the call
        call.history = new CallHistEntry();
        // The history timestamp is in whole seconds since the epoch.
        call.history.timestamp = System.currentTimeMillis() / 1000;
        call.history.callType = 0;
        call.history.mobileOriginated = true;
        call.history.missed = false;

        // Who initiated the call
        call.history.originator = new CallHistEntry.Participant(callManager.userId,
                callManager.userName, callManager.firstName, callManager.lastName);

        // Everyone who is on the call
        call.history.participants = new ArrayList<>(2);
        call.history.participants.add(new CallHistEntry.Participant(callManager.userId,
                callManager.userName, callManager.firstName, callManager.lastName));
        call.history.participants.add(new CallHistEntry.Participant(uid,
                title, firstName, lastName));

        return call;
    }

    /**
     * Creates the call data for a group call and queues the invite for it.
     *
     * @return the call data, or null if the invite could not be queued
     */
    public static CallData startGroupCall(final CallManager callManager, final int gid, final boolean isEmergency) {
        // Returns null on every failure path; each failure reports an error to the listener or to
        // eventSink.
        AppLog.debug3(32, "CMI: startGroupCall gid=", gid, ", isEmergency=", isEmergency);
        CallData result = null;
        // Make sure we are connected to send the call data
        if (callManager.state != STATE_BUSY
                && ((NetworkTransport) callManager.platform).setEnabled(false)
                && callManager.packetProcessor.localUid != 65535) {
            // An unknown gid is allowed. rxMessages and listenOnly are then false, and the
            // canInitiate check is skipped.
            GroupList.Entry rawGroup = (callManager.groups != null) ? callManager.groups.getEntryByGid(gid) : null;
            // A known group with canInitiate false is refused with error 33.
            if (rawGroup != null && !rawGroup.canInitiate) {
                AppLog.debug1(2, "CMI: Not allowed to initiate calls to gid=", gid);
                ((CallManagerBridge) callManager.listener).onCallError(-1, 33, "canInitiate=false");
            } else {
                CallData call = new CallData();
                call.callType = 0;
                call.mobileOriginated = true;
                call.groupCall = true;
                call.groupId = gid;
                call.emergency = isEmergency;
                call.localEmergency = isEmergency;
                call.originatorId = callManager.userId;
                call.originatorName = callManager.userName;
                call.rxMessages = rawGroup != null && rawGroup.rxMessages;
                call.listenOnly = rawGroup != null && rawGroup.listenOnly;
                // The packet is built with the current sequence before that sequence is stored in
                // the call. Both values are the same because the sequence is only advanced after
                // queuing.
                final Packet p = callManager.packetProcessor.createCallPacket(callManager.sequence, gid,
                        isEmergency);
                // If a delayed state report for this emergency group is pending, the timer is
                // cancelled and the report rides on the invite as a trailer.
                if (callManager.active && callManager.emergencyState.state == 1
                        && gid == callManager.emergencyState.groupId) {
                    // Send the pending state update with the invite
                    if (((AlarmTimers) callManager.timer).hasTimer(callManager.stateTimer)) {
                        ((AlarmTimers) callManager.timer).cancelTimer(callManager.stateTimer);
                        callManager.packetProcessor.appendTrailer(p);
                    }
                }

                // The member list for the group must be requested first. If loadList fails,
                // eventSink gets a FATAL failure and nothing is queued.
                if (!callManager.listCache.loadList(3, gid)) {
                    callManager.eventSink.onFailure(-1,
                            CallController.CallListener.FailureReason.FATAL, "null packet");
                } else {
                    call.sequence = callManager.sequence;

                    // Queue the packet so it is sent in the order created
                    call.transactionId = callManager.transactionManager.queueTransaction(p, false, null);
                    // A negative transaction id means the invite could not be queued; error 16
                    // "Offline" is reported.
                    if (call.transactionId < 0) {
                        ((CallManagerBridge) callManager.listener).onCallError(-1, 16, "Offline");
                    } else {
                        synchronized (callManager.pendingInvites) {
                            callManager.pendingInvites.add(call);
                        }
                        // Update the sequence number
                        callManager.sequence = (callManager.sequence + 1) % 256;
                        // Only after the invite is pending does the manager move from IDLE to
                        // CREATING.
                        if (callManager.state == STATE_IDLE) {
                            callManager.state = STATE_CREATING;
                            if (callManager.listener != null) {
                                ((CallManagerBridge) callManager.listener).onCallManagerStateChanged(callManager.state);
                            }
                            callManager.eventSink.onCallStateChanged(callManager.state);
                        }
                        result = call;
                    }
                }
            }
        } else {
            AppLog.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            ((CallManagerBridge) callManager.listener).onCallError(-1, 19, null);
        }
        return result;
    }

    /**
     * Builds and queues an adhoc invite for an existing CallData, for example one from
     * createAdhocCall. The call takes the current sequence, which is advanced only when queuing
     * succeeds.
     */
    public static void sendInvite(CallManager callManager, final CallData call, final int uid) {
        call.sequence = callManager.sequence;
        final PacketProcessor processor = callManager.packetProcessor;
        // The fields packed below follow the layout expected for message type 51 and must stay in
        // this order.
        final Packet p = LogUtil.createPacket((NetworkTransport) processor.transport, 51, call.sequence);
        p.pack16(processor.localUid);
        p.pack8(5);
        p.pack8(71);
        p.pack32(uid);
        p.pack8(2);
        p.pack8(38);
        p.pack8(call.callType);
        // Unlike startGroupCall, the trailer is appended whenever active is true, whatever the
        // timer state.
        if (callManager.active) {
            callManager.packetProcessor.appendTrailer(p);
        }

        // Queue the packet so it is sent in the order created
        call.transactionId = callManager.transactionManager.queueTransaction(p, false, null);
        // A negative transaction id reports error 15 "Offline", and nothing is added to
        // pendingInvites.
        if (call.transactionId < 0) {
            ((CallManagerBridge) callManager.listener).onCallError(-1, 15, "Offline");
        } else {
            synchronized (callManager.pendingInvites) {
                callManager.pendingInvites.add(call);
            }
            // Update the sequence number
            callManager.sequence = (callManager.sequence + 1) % 256;
            if (callManager.state == STATE_IDLE) {
                callManager.state = STATE_CREATING;
                if (callManager.listener != null) {
                    ((CallManagerBridge) callManager.listener).onCallManagerStateChanged(callManager.state);
                }
                callManager.eventSink.onCallStateChanged(callManager.state);
            }
        }
    }

    /**
     * Returns the active group call for the given group id, if any
     */
    public static CallSession findActiveCallByGid(CallManager callManager, int gid) {
        CallSession[] calls;
        // Scans a snapshot taken under the lock and returns the first group call with this gid, or
        // null.
        synchronized (callManager.activeCalls) {
            calls = callManager.activeCalls.toArray(new CallSession[0]);
        }
        for (CallSession call : calls) {
            if (call.isGroupCall() && call.getGroupId() == gid) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns the active call with the given call id, if any
     */
    public static CallSession findCallByCallId(CallManager callManager, int callId) {
        CallSession[] calls;
        synchronized (callManager.activeCalls) {
            calls = callManager.activeCalls.toArray(new CallSession[0]);
        }
        for (CallSession call : calls) {
            // Matches on the controller's call id. After takeFreeCall a session keeps its previous
            // call id until a new one is set, so lookups can still find it.
            if (call.callProcessor.callId == callId) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns the number of calls, free and active
     *
     * @return int
     */
    public int getCallCount() {
        // Both lists are read under the same lock, so the sum is consistent.
        synchronized (activeCalls) {
            return activeCalls.size() + freeCalls.size();
        }
    }

    /**
     * Returns true if any active call has its connected flag set.
     *
     * @return bool
     */
    public boolean hasFlaggedCall() {
        boolean result = false;
        CallSession[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallSession[0]);
        }
        for (CallSession call : calls) {
            // Returns true if at least one active call has connectedNotified set, and false when
            // no calls are active.
            result |= call.callProcessor.connectedNotified;
        }
        return result;
    }

    /**
     * Receives per-session events. It updates the reported emergency state, recycles sessions that
     * reach state 0, and writes call history.
     */
    public final class CallStateListener implements CallSession.CallHistorySink {
        public final CallManager callManager = CallManager.this;

        /**
         * Reports only while active and only when the state or group id differs from the last
         * report.
         */
        public void onCallStateUpdate(final int state, final int groupId) {
            if (active && (emergencyState.state != state || emergencyState.groupId != groupId)) {
                emergencyState.state = state;
                emergencyState.groupId = groupId;
                eventSink.onStateUpdate(state, groupId);
            }
        }

        public void onCallStateChange(final CallSession source, final int state) {
            AppLog.debug3(4, "CMI: Call[", source.sessionId, "].stateChange: ", CallState.getName(state));
            // Make sure the call belongs to the list...
            if (state == 0 &&
                    CallManager.this.activeCalls.contains(source)) {
                // State 0 sends the session back to the free list, reset. The contains check keeps
                // a session from being added to freeCalls twice.
                synchronized (activeCalls) {
                    activeCalls.remove(source);
                    source.reset();
                    freeCalls.add(source);
                }
                // Unlike the cancel path, pending invites are not checked here before returning to
                // IDLE.
                if (activeCalls.size() == 0 && CallManager.this.state == STATE_CREATING) {
                    CallManager.this.state = STATE_IDLE;
                    if (listener != null) {
                        ((CallManagerBridge) listener).onCallManagerStateChanged(CallManager.this.state);
                    }
                    eventSink.onCallStateChanged(CallManager.this.state);
                }
            }
        }

        /**
         * Copies the history entry into a recents entry and stores it in the database, trimming
         * the oldest rows. It then checks the auto call test conditions, notifies listeners, and
         * may start an endless alert and a missed call task. Always returns true.
         */
        public boolean addHistoryEntry(final CallHistEntry histEntry) {
            final CallManagerBridge bridge = (CallManagerBridge) listener;
            // Converts the history entry to a recents entry then at the end
            // performs the callbacks
            final TimedCallEntry entry;
            boolean recentsTruncated = false;

            // Create the call type specific entry
            if (histEntry.callType == 1) {
                // History call type 1 becomes a group entry; every other type becomes a private
                // entry.
                entry = new SingleTypeDevice();
            } else {
                entry = new NullCallHistEntry();
            }

            entry.duration = histEntry.duration;
            entry.endReason = histEntry.endReason;
            entry.missed = histEntry.missed;
            entry.mobileOriginated = histEntry.mobileOriginated;
            entry.timestamp = histEntry.timestamp;
            entry.callType = histEntry.callType;
            entry.callAnswerType = histEntry.callAnswerType;
            entry.groupId = histEntry.groupId;
            entry.groupName = histEntry.groupName;
            entry.originator = histEntry.originator;
            // The participant list is copied into a new list, so later changes to the history
            // entry's list do not affect the recents entry.
            if (histEntry.participants != null) {
                entry.participantCount = histEntry.participants.size();
                entry.participants = new ArrayList<>(histEntry.participants);
            }
            entry.voiceRecorderUuid = histEntry.voiceRecorderUuid;
            // Key and nonce are copied into new arrays only when they are non-empty; otherwise
            // they stay unset.
            if (histEntry.voiceRecorderKey != null && histEntry.voiceRecorderKey.length > 0) {
                entry.voiceRecorderKey = new byte[histEntry.voiceRecorderKey.length];
                System.arraycopy(histEntry.voiceRecorderKey, 0, entry.voiceRecorderKey, 0, histEntry.voiceRecorderKey.length);
            }
            if (histEntry.voiceRecorderNonce != null && histEntry.voiceRecorderNonce.length > 0) {
                entry.voiceRecorderNonce = new byte[histEntry.voiceRecorderNonce.length];
                System.arraycopy(histEntry.voiceRecorderNonce, 0, entry.voiceRecorderNonce, 0, histEntry.voiceRecorderNonce.length);
            }

            RecentCallCache recentsManager = bridge.callContext.recentsManager;
            if (recentsManager != null) {
                RecentsDatabase database = recentsManager.store;
                long start = System.currentTimeMillis();
                // Entry was built as one of these two types just above, so this branch runs
                // whenever a recents manager exists.
                if (entry instanceof NullCallHistEntry || entry instanceof SingleTypeDevice) {
                    // Collect up to 5 of the oldest rows to delete when the list is full
                    String oldIds = null;
                    // Rows come back in ascending _id order, so the first rows read are the
                    // oldest.
                    Cursor cursor = database.database.rawQuery("SELECT _id FROM recents ORDER BY _id", null);
                    if (cursor != null) {
                        if (cursor.getCount() >= database.tunables.recentsMax) {
                            // Makes room for the new row, removing at most 5 rows per call. For
                            // example, with recentsMax 100 and 100 rows, one row is deleted; with
                            // 108 rows, 9 would be needed but only 5 are deleted.
                            int deleteCount = cursor.getCount() + 1 - database.tunables.recentsMax;
                            if (deleteCount > 5) {
                                deleteCount = 5;
                            }
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < deleteCount; i++) {
                                // Each moveToNext advances one row, so the first call lands on the
                                // oldest row. The ids are joined with commas, for example "3,4,5".
                                cursor.moveToNext();
                                if (i > 0) {
                                    builder.append(',');
                                }
                                builder.append(cursor.getInt(0));
                            }
                            oldIds = builder.toString();
                        }
                        // Any error from closing the cursor is ignored.
                        try {
                            cursor.close();
                        } catch (Exception e) {}
                    }
                    // The deletes and inserts run in one database transaction, so old rows and
                    // their participants go together with the new row.
                    database.database.beginTransaction();
                    if (oldIds != null) {
                        LogUtil.logValue("Delete old call ids ", oldIds, "RDA");
                        // Participants are linked to recents rows by rid, so their rows are
                        // deleted for the same ids.
                        database.database.execSQL("DELETE FROM recents WHERE _id IN (" + oldIds + ");");
                        database.database.execSQL("DELETE FROM participants WHERE rid IN (" + oldIds + ");");
                    }
                    ContentValues values = new ContentValues();
                    // For group entries, callfrom holds the group name and entryId the group id,
                    // while the originator goes into separate columns.
                    if (entry instanceof SingleTypeDevice) {
                        SingleTypeDevice groupEntry = (SingleTypeDevice) entry;
                        values.put("callfrom", groupEntry.groupName);
                        values.put("type", 1);
                        values.put("duration", entry.duration);
                        values.put("endReason", entry.endReason);
                        values.put("missed", entry.missed ? "1" : "0");
                        values.put("mobileOriginated", entry.mobileOriginated ? "1" : "0");
                        values.put("timestamp", entry.timestamp);
                        values.put("entryId", groupEntry.groupId);
                        CallHistEntry.Participant originator = groupEntry.originator;
                        if (originator != null) {
                            values.put("originatorUid", originator.userId);
                            values.put("originator", groupEntry.originator.username);
                            values.put("firstname", groupEntry.originator.firstName);
                            values.put("lastname", groupEntry.originator.lastName);
                        }
                        UUID voiceRecorderUuid = groupEntry.voiceRecorderUuid;
                        if (voiceRecorderUuid != null) {
                            values.put("voiceRecorderUuid", voiceRecorderUuid.toString());
                            values.put("voiceRecorderKey", groupEntry.voiceRecorderKey);
                            values.put("voiceRecorderNonce", groupEntry.voiceRecorderNonce);
                        }
                        values.put("participantCount", groupEntry.participantCount);
                    } else {
                        // For private entries, entryId and callfrom come from the originator, so
                        // without an originator those columns are left unset.
                        NullCallHistEntry privateEntry = (NullCallHistEntry) entry;
                        values.put("type", 0);
                        values.put("duration", entry.duration);
                        values.put("endReason", entry.endReason);
                        values.put("missed", entry.missed ? "1" : "0");
                        values.put("mobileOriginated", entry.mobileOriginated ? "1" : "0");
                        values.put("timestamp", entry.timestamp);
                        CallHistEntry.Participant originator = privateEntry.originator;
                        if (originator != null) {
                            values.put("entryId", originator.userId);
                            values.put("callfrom", privateEntry.originator.username);
                            values.put("firstname", privateEntry.originator.firstName);
                            values.put("lastname", privateEntry.originator.lastName);
                        }
                        UUID voiceRecorderUuid = privateEntry.voiceRecorderUuid;
                        if (voiceRecorderUuid != null) {
                            values.put("voiceRecorderUuid", voiceRecorderUuid.toString());
                            values.put("voiceRecorderKey", privateEntry.voiceRecorderKey);
                            values.put("voiceRecorderNonce", privateEntry.voiceRecorderNonce);
                        }
                        values.put("participantCount", privateEntry.participantCount);
                    }
                    // The new row id is kept in entry.sequence and used as rid for each
                    // participant row.
                    entry.sequence = database.database.insert("recents", null, values);
                    if (entry.participants != null) {
                        ContentValues participantValues = new ContentValues();
                        for (int i = 0; i < entry.participants.size(); i++) {
                            CallHistEntry.Participant participant = entry.participants.get(i);
                            participantValues.clear();
                            participantValues.put("rid", entry.sequence);
                            participantValues.put("uid", participant.userId);
                            String username = participant.username;
                            // Null names are stored as empty strings, and phonenumber is always
                            // empty.
                            if (username == null) {
                                username = "";
                            }
                            participantValues.put("username", username);
                            String participantFirstName = participant.firstName;
                            if (participantFirstName == null) {
                                participantFirstName = "";
                            }
                            participantValues.put("firstname", participantFirstName);
                            String participantLastName = participant.lastName;
                            if (participantLastName == null) {
                                participantLastName = "";
                            }
                            participantValues.put("lastname", participantLastName);
                            participantValues.put("phonenumber", "");
                            database.database.insert("participants", null, participantValues);
                        }
                    }
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();
                    database.scheduleVacuum();
                    Debugger.w("RDA", "addRecentCall, took " + (System.currentTimeMillis() - start));
                    // Set only when old rows were chosen for deletion. It feeds the
                    // CALL_HISTORY_FULL condition below.
                    recentsTruncated = oldIds != null;
                }
                // The in-memory recents cache is cleared after the write, under the manager's
                // lock.
                synchronized (recentsManager) {
                    recentsManager.cache = null;
                }
            }

            /*
             * Start for call recorder
             */
            CallRecorder playbackManager = bridge.callContext.playbackManager;
            // With no playback manager, storage counts as not full.
            boolean recorderStorageFull = playbackManager != null ? playbackManager.recorder.checkStorage(true) : false;

            ESChatCallManager chatCallManager = bridge.chatCallManager;
            // Auto call test bookkeeping runs only while the tester is not DISABLED. Each stored
            // entry counts as one call.
            if (((CallManager) chatCallManager.core).autoCall.state != AutoCallState.DISABLED) {
                int callCount = ++chatCallManager.autoCallTesterCallCount;
                ESChatCallManager.AutoCallTesterEmailCondition cond = chatCallManager.autoCallTesterCondition;

                // Only the configured condition is checked. For example, with
                // SPECIFIED_CALL_NUMBER and a target of 10, the tenth entry triggers the report.
                boolean anyConditionMet =
                    (cond == ESChatCallManager.AutoCallTesterEmailCondition.CALL_HISTORY_FULL &&
                        recentsTruncated) ||

                    (cond == ESChatCallManager.AutoCallTesterEmailCondition.CALL_RECORDING_STORAGE_FULL &&
                        recorderStorageFull) ||

                    (cond == ESChatCallManager.AutoCallTesterEmailCondition.SPECIFIED_CALL_NUMBER &&
                        callCount >= chatCallManager.autoCallTesterCallNumber);

                if (anyConditionMet) {
                    DebugReport logWriter = bridge.callContext.logWriter;
                    String subject = logWriter.buildDebugSubject() + "Auto Call Test Results, condition="
                        + bridge.chatCallManager.autoCallTesterCondition + ", count=" + bridge.chatCallManager.autoCallTesterCallCount;

                    // The email is sent on its own thread, so the database and callback work here
                    // is not blocked.
                    Thread t = new Thread(new EmailSupportTask(
                        logWriter, subject, null, true), "EmailSupport");

                    t.start();

                    CallManager callManager = (CallManager) bridge.chatCallManager.core;
                    // The tester is stopped through the scheduler, and the call count starts again
                    // at 0.
                    callManager.scheduler.enqueue(new AutoCallStopper(callManager));
                    bridge.chatCallManager.autoCallTesterCallCount = 0;
                }
            }

            // Listeners get the original history entry, from an array copied under the lock.
            synchronized (bridge.listeners) {
                if (!bridge.listeners.isEmpty()) {
                    CallEventListener[] listenerArray = bridge.listeners.toArray(new CallEventListener[0]);
                    for (CallEventListener eventListener : listenerArray) {
                        eventListener.onCallHistoryEntry(histEntry);
                    }
                }
            }

            boolean playEndlessAlert = false;

            Configuration config = bridge.callContext.getConfiguration();
            if (config != null && config.missedCallEndlessAlert.use) {
                playEndlessAlert = true;
            }
            // Play sound alert if necessary
            LogUtil.logFlag("addEntry: playEndlessAlert setting=", playEndlessAlert, "CMO");
            // The endless alert is started only for incoming missed calls when the configuration
            // enables it.
            if (!histEntry.mobileOriginated && histEntry.missed && playEndlessAlert) {
                Debugger.i("CMO", "playEndlessAlert");
                bridge.callContext.serviceBridge.setEndlessAlert(true, false);
            }

            CoreServiceManager cmContext = bridge.callContext;
            // The missed call task runs 1000 ms later, and only when the service exists. The
            // notification is updated either way.
            if (cmContext.service != null) { // missed call task
                cmContext.scheduler.setTimer(new MissedCallTask(cmContext, histEntry), 1000L);
            }
            cmContext.updateNotification();

            return true;
        }
    }

    /**
     * Gives the auto call tester access to this manager.
     */
    public final class AdhocListener implements AutoCallTester.AutoCallHost {
        public CallManager getCallManager() {
            return CallManager.this;
        }
    }
}
