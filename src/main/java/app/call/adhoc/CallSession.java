/*
 * Holds the state of one call for a single session id and links a DataSession (voice data) with a
 * CallController (call signalling state machine) built around it. Controller events arrive through
 * the inner CallEventListener and list-cache events through CallListListener. Both update the
 * shared callData, talker fields and pending fields, then notify the UI dispatcher and
 * call-manager listeners. Events that arrive before the needed contact or member list, or before
 * the call has been reported as created, are parked in the pending fields. processPendingUpdates
 * replays them once list data is ready. reset and stop clear the per-call state so the session can
 * be reused.
 */
package app.call.adhoc;

import app.callbacks.CallCallback;
import app.callbacks.CallEventSink;
import app.voice.session.DataSession;
import app.listmanagement.ListManager;
import app.listmanagement.LookupContactsTask;
import app.list.cache.ListCache;
import app.protocol.eptt.PacketProcessor;
import app.protocol.eptt.SqmState;
import app.state.SessionStates;

import app.audio.routing.CallEventDispatcher;
import app.audio.routing.CallItem;
import app.audio.routing.CallListener;
import app.audio.routing.CallManagerBridge;
import app.audio.routing.PrioritizedList;
import app.audio.callroute.AudioPlayer;
import app.audio.callroute.CallAudioManager;
import app.call.event.AlarmTimers;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.PlatformContext;
import app.core.api.VoiceBackend;
import app.ptt.util.LogUtil;

import app.call.control.CallController;
import app.call.control.CallController.CallStateType;
import app.eventqueue.EventQueue;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.PttButtonStateMachine;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * The session to control a connection between two users (a call), whether this is group/adhoc call.
 */
public class CallSession implements CallCallback {
	// receives call errors and contact lookups
	public CallManager.CallEvents callbackHandler = null;
	// receives call creation, errors and cancels
	public CallEventSink.CallSignalSink uiCallbacks = null;
	// stores call history entries and call state changes
	public CallHistorySink historySink = null;
	// receives call updates for the UI
	public CallUiListener uiListener = null;
	// call state, starts at idle
	public int callState = 0;
	// last received contact list
	public ContactList contactList = null;
	// last received group list
	public GroupList groupList = null;
	// group member list used by this call
	public GroupMemberList groupMemberList = null;
	// container for the call data
	public CallData callData = null;
	// Low layer protocol for data
	public final DataSession dataProtocol;
	// call state machine protocol
	public final CallController callProcessor;
	// media parameters of the current call
	public SqmState mediaParams = null;
	/**
	 * Identity of the local user, used to spot "myself" when participant arrays are built from
	 * lists and invites; a userId of 0 never matches any list entry because those checks require a
	 * positive id.
	 */
	public int localUserId = 0;
	public String localUsername = null;
	public String localFirstName = null;
	public String localLastName = null;
	/**
	 * Copied into the data session's payloadType when media is accepted in onMediaAccept.
	 */
	public int sessionFlags = 0;

	/**
	 * Index into callData.participants of the current talker; -1 means nobody holds the floor. It
	 * can also hold an index that has no participant yet, and processPendingUpdates later resolves
	 * it.
	 */
	public int talkerIndex = -1;
	public Participant currentTalker = null;
	/**
	 * Set from the floor-taken flag so the UI can show whether the current talk burst is
	 * listen-only; cleared together with the talker on idle and revoke.
	 */
	public boolean talkerListenOnly = false;

	/**
	 * Registered with the list cache in the constructor, so list arrivals for any list type reach
	 * this session.
	 */
	public final CallListListener callListener = new CallListListener();
	/**
	 * True once onCallCreated has been sent, or once a start was aborted through endCallDeferred.
	 * While it is false, onCallEnded parks the end instead of running it.
	 */
	public boolean callStartCalled = false;
	/**
	 * Set by resumeCall and cleared by onCallEnded; onListReady uses it to hold back
	 * processPendingUpdates for a locally started call until the server has answered.
	 */
	public boolean callInProgress = false;
	/**
	 * Set when the UI dispatcher has been told the call ended; a supervision failure reports a
	 * cancel only while this is still false.
	 */
	public boolean callEndNotified = false;

	/**
	 * pendingCallEnd and its reason hold an end that arrived before the call start was reported;
	 * pendingIdleChange holds an idle state change that must wait until that end has been handled.
	 */
	public boolean pendingCallEnd;
	public int pendingCallEndReason;
	public boolean pendingIdleChange;

	/**
	 * Participant states and their list version parked until a member list of that exact version
	 * is present; -1 means none is pending.
	 */
	public int[] pendingNotifyStates = null;
	public int pendingNotifyVersion = -1;
	/**
	 * Latest location per user id, held while list data is out of sync; a second update for the
	 * same user replaces the first.
	 */
	public final HashMap<Integer, LocationInfo> pendingLocations = new HashMap<Integer, LocationInfo>();

	/**
	 * Arguments of a contact-index invite parked until the contact list of the right version
	 * arrives; onListReady replays them through handleInvite.
	 */
	public int[] pendingInviteIds = null;
	public int pendingInviteOriginator = -1;
	public boolean pendingInviteReinvite = false;
	public boolean pendingInviteFlag = false;
	public int pendingInviteMode;

	/**
	 * Emergency user indexes parked with the member-list version they refer to; applied only when
	 * groupMemberList.version equals that version.
	 */
	public int pendingEmergencyVersion = -1;
	public int[] pendingEmergencyStates = null;

	/**
	 * Optional recorder; recordingUuid is set only after media is accepted and identifies the
	 * recording for bursts, the end of the call and the history entry.
	 */
	public VoiceBurstRecorder recorder = null;
	public UUID recordingUuid = null;

	/**
	 * Collaborators fixed for the life of the session; the constructor wires dataProtocol and
	 * callProcessor from these and nothing replaces them afterwards.
	 */
	public final int sessionId;
	public final EventQueue taskQueue;
	public final LocationClientOptions scheduler;
	public final VoiceBackend floorControl;
	public final PacketProcessor callConfig;
	public final VoicePrivacyManager keyProvider;
	public final ListCache signaling;
	public final CallEventListener processorListener;

	/**
	 * The data session must exist before the controller because the controller is built on top of
	 * it. The listener is set last so controller callbacks go to processorListener, which reaches
	 * this session's fields through the outer instance.
	 */
	public CallSession(int sessionId, EventQueue taskQueue, LocationClientOptions timer, PlatformContext irqMgr, VoiceBackend player, PacketProcessor config, VoicePrivacyManager keyProvider, ListCache listManager) {
		this.sessionId = sessionId;
		this.taskQueue = taskQueue;
		this.scheduler = timer;
		this.floorControl = player;
		this.callConfig = config;
		this.keyProvider = keyProvider;
		this.signaling = listManager;
		// Adding the listener here means list data can arrive at any time after construction, even
		// before a call has started, so the list handlers guard against callData being null.
		listManager.listeners.add(callListener);

		dataProtocol = new DataSession(sessionId, taskQueue, irqMgr, floorControl, keyProvider);
		callProcessor = new CallController(sessionId, timer, irqMgr, dataProtocol);
		processorListener = new CallEventListener();
		callProcessor.listener = processorListener;
	}

	/**
	 * Linear scan of the current participants by user id. A uid of 0 or less never matches because
	 * of the positive-id guard, and a missing call or participant array gives false. The list
	 * handler uses it to carry emergency flags over into a freshly built array.
	 */
	public static boolean isUserInEmergency(CallSession caller, int uid) {
		final Participant[] participants = caller.callData != null ? caller.callData.participants : null;
		if (participants != null) {
			for (final Participant participant : participants) {
				if (participant.userId > 0 && participant.userId == uid) {
					return participant.isEmergency;
				}
			}
		}
		return false;
	}

	/**
	 * Get a call title
	 *
	 * @return The current {@link CallData} title or {@link String} <code>Unknown</code> when NULL
	 */
	public synchronized String getTitle() {
		// Falls back to the fixed text "Unknown" and logs when either the call data or its title
		// is missing, so callers never receive null.
		if (callData != null && callData.title != null)
			return callData.title;
		AppLog.debug2(2, "CI[", sessionId, "]: null call data or title");
		return "Unknown";
	}

	/**
	 * Get the state of emergency for the current call. Null returns false.
	 *
	 * @return Whether this call ({@link CallData}) state is emergency
	 */
	public synchronized boolean isEmergencyState() {
		// Like the other flag getters, this reads callData under the session lock and treats a
		// missing call as false.
		return callData != null && callData.emergency;
	}

	/**
	 * Returns whether it is in a group call.
	 *
	 * @return group ({@code true}) call or adhoc ({@code false}) call
	 */
	public synchronized boolean isGroupCall() {
		return callData != null && callData.groupCall;
	}

	/**
	 * Returns whether it is a local emergency.
	 *
	 * @return {@code true} local emergency or {@code false}
	 */
	public synchronized boolean isLocalEmergency() {
		return callData != null && callData.localEmergency;
	}

	/**
	 * Returns whether the call was started locally.
	 *
	 * @return Is the call started remotely ({@code false}), or locally ({@code true})
	 */
	public synchronized boolean isMobileOriginated() {
		return callData != null && callData.mobileOriginated;
	}

	/**
	 * Lower layer is up. Reopen the data protocol socket if it is running and needs one.
	 */
	public void lowerLayerUp() {
		// Reconnects only when the data session is marked running and has either no socket or
		// state 0. A stopped data session is left alone, so this never starts a new one.
		final DataSession data = callProcessor.dataProtocol;
		AppLog.debug7(8, "DP[", data.instanceId, "]: lowerLayerUp, running=", data.running, ", state=", SessionStates.name(data.state),
				", socket null?", data.socket == null ? "Yes" : "No");
		// Same reconnect rule as online() uses for active call states.
		if (data.running && (data.socket == null || data.state == 0)) {
			data.connectSocket();
		}
	}

	/**
	 * Called when network is off. Network (aka lower layer for this package) is down.
	 * The call state can be changed to OFFLINE.
	 */
	public void offline() {
		final CallController processor = callProcessor;
		CallStateType state = processor.currentState.stateType();
		AppLog.debug3(8, "CP[", processor.callNumber, "]: offline in state=", state);
		// In TRYING, RINGING or CONNECTED the call keeps its state and only a log entry is
		// written, so a network drop does not end an active call. Any other state except STOPPED
		// moves to OFFLINE with code 12.
		if (state != CallStateType.TRYING && state != CallStateType.RINGING && state != CallStateType.CONNECTED) {
			if (state != CallStateType.STOPPED) {
				processor.changeState(CallStateType.OFFLINE, 12);
			}
		} else {
			AppLog.debug2(8, "DP[", processor.dataProtocol.instanceId, "]: offline");
		}
	}

	/**
	 * Called when network is up. Network (aka lower layer for this package) is up.
	 * The call state is changed to IDLE if the call is offline, otherwise the data protocol socket
	 * is reopened if needed.
	 */
	public void online() {
		final CallController processor = callProcessor;
		CallStateType state = processor.currentState.stateType();
		AppLog.debug3(8, "CP[", processor.callNumber, "]: online in state=", state);
		// OFFLINE returns to IDLE with code 0; in the three active states the data socket is
		// reopened under the same rule as lowerLayerUp. Other states are left unchanged.
		if (state == CallStateType.OFFLINE) {
			processor.changeState(CallStateType.IDLE, 0);
		} else if (state == CallStateType.TRYING || state == CallStateType.RINGING || state == CallStateType.CONNECTED) {
			final DataSession data = processor.dataProtocol;
			AppLog.debug7(8, "DP[", data.instanceId, "]: online, running=", data.running, ", state=", SessionStates.name(data.state),
					", socket null?", data.socket == null ? "Yes" : "No");
			if (data.running && (data.socket == null || data.state == 0)) {
				data.connectSocket();
			}
		}
	}

	/**
	 * Reset and remove the current call session data (associated {@link CallData}), end the current call if its state is not
	 * STOPPED, IDLE or OFFLINE.
	 * <p>
	 * Will set the {@link CallData} to null.
	 */
	public synchronized void reset() {
		AppLog.debug2(8, "CI[", sessionId, "]: reset");

		// The call is ended through the controller first, while it still has its state, and only
		// then is the supervision timer stopped and the local data dropped.
		CallStateType currentState = callProcessor.getState();
		if (currentState != CallStateType.STOPPED && currentState != CallStateType.IDLE && currentState != CallStateType.OFFLINE) {
			callProcessor.endCall(0);
		}
		callProcessor.supervisionTimer.stopTimer();

		// Clearing callData makes every event handler below drop later events, because each one
		// starts by checking callData for null.
		callData = null;
		mediaParams = null;

		pendingNotifyStates = null;
		pendingNotifyVersion = -1;
		pendingLocations.clear();

		// Dropping uiListener detaches the UI dispatcher, so later updates from this session are
		// not delivered until a new listener is set.
		uiListener = null;
		groupMemberList = null;
		currentTalker = null;
		talkerIndex = -1;
		talkerListenOnly = false;
		pendingInviteIds = null;
		pendingInviteOriginator = -1;
		pendingInviteFlag = false;
		pendingInviteReinvite = false;
		callStartCalled = false;
		callInProgress = false;
		callEndNotified = false;
		pendingCallEnd = false;
		pendingIdleChange = false;

		pendingEmergencyVersion = -1;
		pendingEmergencyStates = null;

		// Stops the current voice burst and closes the recording only when both the recorder and a
		// recording id exist; the id is cleared afterwards in every case.
		if (recorder != null && recordingUuid != null) {
			((VoiceBurstRecorder) recorder).stopVoiceBurst(recordingUuid);
			((VoiceBurstRecorder) recorder).endCall(recordingUuid);
		}
		recordingUuid = null;
	}

	/**
	 * Stop the current call in a final state STOPPED.
	 */
	public void stop() {
		// If the controller is already STOPPED, only reset runs. Otherwise the listener is told
		// the call is no longer ready (if it had been), the controller's message ids are set to -1
		// and its resend timers are cancelled before the state changes.
		CallController.CallState2 cs = callProcessor.currentState;
		CallStateType stateType = cs.stateType();
		if (stateType != CallStateType.STOPPED) {
			AppLog.debug2(8, "CP[", cs.controller.callNumber, "]: stop");
			final CallController cc = cs.controller;
			// The flag is cleared before the callback so the not-ready notice is sent once per
			// connected period.
			if (cc.connectedNotified) {
				cc.connectedNotified = false;
				((CallEventListener) cc.listener).onCallReady(false);
			}
			cc.inviteId = -1;
			cc.tryingId = -1;
			cc.ringingAckId = -1;
			cc.okId = -1;
			cc.notifyId = -1;
			// Each of the four resend timers is cancelled only if it is still scheduled, so no
			// retransmission fires after the state has moved to STOPPED.
			if (cc.timerScheduler.hasTimer(cc.ringingState.resendTimer)) {
				cc.timerScheduler.cancelTimer(cs.controller.ringingState.resendTimer);
			}
			if (cc.timerScheduler.hasTimer(cc.connectedState.resendTimer)) {
				cc.timerScheduler.cancelTimer(cs.controller.connectedState.resendTimer);
			}
			if (cc.timerScheduler.hasTimer(cc.byeState.resendTimer)) {
				cc.timerScheduler.cancelTimer(cs.controller.byeState.resendTimer);
			}
			if (cc.timerScheduler.hasTimer(cc.cancelState.resendTimer)) {
				cc.timerScheduler.cancelTimer(cs.controller.cancelState.resendTimer);
			}
			// The move to STOPPED happens before reset, so the endCall inside reset is skipped
			// because the state is already STOPPED.
			cs.controller.changeState(CallStateType.STOPPED, 0);
		}
		reset();
	}

	/**
	 * Queue a task that ends the call with the given reason.
	 *
	 * @param reason the end reason
	 */
	public void endCallDeferred(final int reason) {
		// Ending through the task queue runs the end later on the queue instead of inside the
		// current handler. Callers set callStartCalled to true first, so the resulting end is not
		// parked as pending.
		taskQueue.enqueue(new EndCallAction(this, reason));
	}

	/**
	 * Create the call data if needed and start the call.
	 */
	public void startCall(int number, int inviteId, int groupId, boolean reInvite, boolean enableCapture, boolean secureMode, SqmState sqmParams, CallTimers timers, int remoteHeight, int localWidth, int inviteRetries) {
		// A call data object is created only if none exists, so data already filled in by a list
		// or invite handler is kept when the invite reaches the controller.
		if (callData == null) {
			callData = new CallData();
		}
		callProcessor.currentState.onGroupInvite(number, inviteId, groupId, reInvite, enableCapture, secureMode, sqmParams, timers, remoteHeight, localWidth, inviteRetries);
	}

	/**
	 * The uid argument is compared with groupMemberList.version, and nothing happens unless they
	 * are equal and participants exist. All flags are cleared, then each index in range is
	 * flagged. For example, with 3 participants and indexes {0, 3}, participant 0 is flagged and 3
	 * is skipped. callData must be non-null here.
	 */
	public final void applyEmergencyStates(int uid, int[] state) {
		final GroupMemberList listRef = groupMemberList;
		if (listRef != null && listRef.version == uid && callData.participants != null) {
			for (int i = 0; i < callData.participants.length; i++) {
				callData.participants[i].isEmergency = false;
			}
			for (int index : state) {
				if (index >= 0 && index < callData.participants.length) {
					AppLog.debug6(32, "CI[", sessionId, "]: Participant[", index, "] = ", callData.participants[index].name, " is under emergency");
					callData.participants[index].isEmergency = true;
					// A server report that flags the local user while the local emergency flag is
					// off is only logged; the local flag is not changed.
					if (index == callData.myIndex && !callData.localEmergency) {
						AppLog.debug2(2, "CI[", sessionId, "]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");
					}
				}
			}
			// The UI gets a single update after all flags are set, not one per index.
			if (this.uiListener != null) {
				((CallEventDispatcher) this.uiListener).callUpdate();
			}
		}
	}

	/**
	 * Copies per-participant states from a notify message. For a group call, a notify newer than
	 * the member list asks for a fresh list and is parked. With no participant array it is also
	 * parked. handleUi is false when processPendingUpdates calls this, because that method sends
	 * its own UI update afterwards.
	 */
	public final void processParticipantStates(int notifyVersion, int[] state, boolean handleUi) {
		AppLog.debug5(8, "CI[", sessionId, "]: processNotify version=", notifyVersion, ", count=", state.length);
		// copy participant states
		if (callData != null) {
			if (callData.groupCall && groupMemberList != null && notifyVersion > groupMemberList.version) {
				AppLog.debug5(2, "CI[", sessionId, "]: list version out of date. ", notifyVersion, " > ", groupMemberList.version);
				// need new member list before we can process this, set pending
				signaling.ensureFresh(3, groupMemberList.id, notifyVersion);
				pendingNotifyVersion = notifyVersion;
				pendingNotifyStates = state;
				return;
			}
			if (callData.participants == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: processNotify null participants. set pending");
				pendingNotifyVersion = notifyVersion;
				pendingNotifyStates = state;
				return;
			}

			// The state count may carry one extra entry when the participant count is odd. With 3
			// participants and 4 states the limit is 3 and they match; with 3 participants and 3
			// states the limit is 2, which does not match, so the message is logged and not
			// applied.
			int limit = state.length;
			if (callData.participants.length % 2 != 0) {
				--limit;
			}
			if (callData.participants.length != limit) {
				AppLog.debug5(2, "CI[", sessionId, "]: participants/entries length mismatch: ",
						callData.participants.length, " != ", state.length);
				return;
			}

			// Only the first limit states are copied. State 2 also records the participant in the
			// call history, and addCallHistoryParticipant skips user ids already present.
			for (int i = 0; i < limit; i++) {
				callData.participants[i].state = state[i];
				if (callData.participants[i].state != 0) {
					AppLog.debug5(8, "CI[", sessionId, "]: participant[", i, "]: state=", Participant.State.getName(callData.participants[i].state));
				}
				if (state[i] == 2) {
					addCallHistoryParticipant(callData.participants[i]);
				}
			}
			// also need to tell the UI of the change
			if (uiListener != null && handleUi) {
				((CallEventDispatcher) uiListener).callUpdate();
			}
		}
	}

	/**
	 * Resume a call with the given call data.
	 */
	public void resumeCall(CallData call, int inviteId, int retryCount, int mediaFlags, SqmState sqmParams, CallTimers timers, int remoteHeight, boolean secureMode) {
		// A null call argument keeps the existing callData, which must then be non-null because
		// its fields are read below.
		if (call != null) {
			callData = call;
		}
		callProcessor.currentState.onTrying(inviteId, retryCount, mediaFlags, sqmParams, timers, remoteHeight, secureMode);
		callInProgress = true;
		// Follow-up work runs only if onTrying moved the controller into TRYING. A group call
		// rebuilds its participants from the stored member list through the list handler; an adhoc
		// call that has participants but has not yet been reported created replays pending updates
		// instead.
		if (callProcessor.getState() == CallStateType.TRYING) {
			if (callData.groupCall) {
				if (callData.groupMembers != null) {
					callListener.onListReady(callData.groupMembers);
				}
			} else if (!callStartCalled && callData.participants != null) {
				processPendingUpdates();
			} else {
				AppLog.debug7(8, "CI[", sessionId, "]: don't call doPendingUpdates, callStartCalled=", callStartCalled, ", groupCall=", callData.groupCall, ", participants=", callData.participants == null ? false : true);
			}
		}

	}

	/**
	 * callData.history must be non-null when this is called. The list is created on first use, and
	 * a participant whose positive user id is already listed is skipped, while a user id of 0 or
	 * less is always appended.
	 */
	public final void addCallHistoryParticipant(Participant p) {
		if (callData.history.participants == null) {
			callData.history.participants = new ArrayList<>(2);
		}
		for (final CallHistEntry.Participant participant : callData.history.participants) {
			if (participant.userId > 0 && participant.userId == p.userId) {
				return;
			}
		}
		AppLog.debug3(32, "CI[", sessionId, "]: add call hist participant entry for ", p.name);
		callData.history.participants.add(new CallHistEntry.Participant(p.userId, p.name, p.firstName, p.lastName));
	}

	/**
	 * Receives CallController callbacks and applies them to the outer session's fields. Most
	 * handlers drop the event when callData is null, which is the case after reset.
	 */
	public final class CallEventListener implements CallController.CallListener {
		public final CallSession callSession = CallSession.this;

		public void onCallReady(boolean ready) {
			// Not-ready is forwarded only when the call manager reports no flagged call, so one
			// call ending does not clear readiness that another call still holds.
			CallManager.CallStateListener cha = (CallManager.CallStateListener) historySink;
			if (ready) {
				cha.callManager.eventSink.setCallReady(true);
			} else if (!cha.callManager.hasFlaggedCall()) {
				cha.callManager.eventSink.setCallReady(false);
			}
		}

		public void onCallError(final CallController.CallListener.FailureReason reason, final String infoMessage) {
			// When the server rejects an emergency, the local emergency flags on the call and on
			// the local participant are rolled back before the call manager and every listener are
			// told. uiListener must be non-null on this path because it is cast and dereferenced
			// directly.
			if (reason == CallController.CallListener.FailureReason.EMERGENCY_NOT_SUPPORTED) {
				if (callData != null && callData.localEmergency) {
					callData.localEmergency = false;
					if (callData.myIndex >= 0) {
						Participant participant = callData.participants[callData.myIndex];
						participant.isEmergency = false;
					}
				}
				// tell the call manager and every call listener about the emergency error
				final CallEventDispatcher dispatcher = (CallEventDispatcher) uiListener;
				Debugger.i("CallO", "emergencyError");
				dispatcher.callManager.emergencyError(dispatcher.call);
				final PrioritizedList<CallListener> listeners = dispatcher.listeners;
				final Object[] items;
				// The listener set is copied to an array under its lock and the callbacks are
				// posted to the main handler afterwards, so no listener code runs while the lock
				// is held.
				synchronized (listeners) {
					items = listeners.values().toArray(new CallListener[0]);
				}
				final CallListener[] targets = (CallListener[]) items;
				LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), targets.length, " listeners", "CallO");
				for (final CallListener listener : targets) {
					dispatcher.mainHandler.post(listener::onEmergencyError);
				}
			} else {
				// For any other failure, audio for the session is cleaned up and the failure is
				// passed to callbackHandler. A supervision failure before the UI has seen a call
				// end is also reported as a cancel with code 12.
				floorControl.cleanupCall(sessionId);
				callbackHandler.onFailure(sessionId, reason, infoMessage);
				if (reason == CallController.CallListener.FailureReason.SUPERVISION_FAILURE && !callEndNotified) {
					AppLog.debug2(2, "CI[", sessionId, "]: supervision timeout before call start");
					CallEventSink.CallSignalSink signalSink = ((CallManager.CallStateListener) historySink).callManager.listener;
					boolean groupCall = isGroupCall();
					((CallManagerBridge) signalSink).onCallCanceled(groupCall, 12, false);
				}
			}
		}

		public void onCallEnded(int reason) {
			// An end is ignored without call data. If the call start has not yet been reported,
			// the end is parked and processPendingUpdates replays it after onCallCreated, so the
			// UI never sees an end before a start.
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop call ended on invalid call");
				return;
			}
			if (!callStartCalled) {
				AppLog.debug2(2, "CI[", sessionId, "]: got callEnded when callStart has not been called yet. Wait.");
				pendingCallEnd = true;
				pendingCallEndReason = reason;
				return;
			}

			AppLog.debug2(8, "CI[", sessionId, "]: callEndedInd, reason: " + reason);
			// Per-call state is cleared, but callData itself is kept so the history entry and the
			// local emergency flags below can still be read.
			callData.myIndex = -1;
			pendingNotifyStates = null;
			pendingNotifyVersion = -1;
			pendingLocations.clear();
			callData.dispatchCallerId = -1;
			callStartCalled = false;
			pendingEmergencyVersion = -1;
			pendingEmergencyStates = null;
			callInProgress = false;
			if (recorder != null && recordingUuid != null) {
				((VoiceBurstRecorder) recorder).stopVoiceBurst(recordingUuid);
				((VoiceBurstRecorder) recorder).endCall(recordingUuid);
			}
			boolean addHistoryEntry = true;
			// For a locally raised emergency, reasons 3, 4 and 9 clear both emergency flags. Any
			// other reason keeps them set and suppresses the history entry, which lets
			// setCallState restart the emergency call when the state returns to idle.
			if (callData.localEmergency) {
				if (reason == 3 || reason == 4 || reason == 9) {
					AppLog.debug2(2, "CI[", sessionId, "]: no one to tell about our emergency");
					callData.emergency = false;
					callData.localEmergency = false;
				} else {
					addHistoryEntry = false;
					AppLog.debug3(1, "CI[", sessionId, "]: mobile originated emergency call ended. Will restart call to ", callData.title);
				}
			}
			// Reason 7 asks the call manager to resynchronise lists in addition to the normal end
			// handling.
			if (reason == 7) {
				AppLog.debug2(2, "CI[", sessionId, "]: list sync issue. attempt to sync.");
				((CallManager.CallStateListener) historySink).callManager.eventSink.sync();
			}

			// The UI is told of the end once, and the listener is then detached so later events
			// from this call are not delivered to it.
			if (uiListener != null) {
				callEndNotified = true;
				((CallEventDispatcher) uiListener).callEnded(reason);
				uiListener = null;
			}

			if (addHistoryEntry && callData.history != null) {
				final boolean mobileOriginated = callData.history.mobileOriginated;
				// Missed is set for a locally started call that ended with one of the listed
				// reasons, or for an incoming call that ended with reason 16; any other
				// combination keeps the value set when the entry was created.
				if (mobileOriginated && (reason == 3 || reason == 4 || reason == 5 || reason == 6 || reason == 11
						|| reason == 10 || reason == 14 || reason == 1 || reason == 7 || reason == 8 || reason == 9
						|| reason == 22) || !mobileOriginated && reason == 16) {
					callData.history.missed = true;
				}
				// Recording details are stored only when a recorder, a recording id and accepted
				// media parameters all exist.
				if (recorder != null && recordingUuid != null && mediaParams != null) {
					callData.history.voiceRecorderUuid = recordingUuid;
					// The recording key is stored re-wrapped from mediaParams.keyId, and the nonce
					// from mediaParams.key.
					callData.history.voiceRecorderKey = ((VoicePrivacyManager) keyProvider).reWrapRecordedCallKey(mediaParams.keyId);
					callData.history.voiceRecorderNonce = mediaParams.key;
				} else {
					AppLog.debug5(8, "CI: no recorder: ", recorder != null ? "true" : "false", ",", recordingUuid, ",", mediaParams != null ? "true" : "false");
				}
				callData.history.endReason = reason;
				// Duration is whole seconds since the entry was created; for example, a timestamp
				// of 1000 and a current time of 1075 give 75.
				long now = System.currentTimeMillis() / 1000L;
				callData.history.duration = (int) (now - callData.history.timestamp);
				((CallManager.CallStateListener) historySink).addHistoryEntry(callData.history);
				// The entry is cleared after it is handed to the sink, so a repeated end cannot
				// store it twice.
				callData.history = null;
			}
		}

		/**
		 * A data session that is already running returns true without changing anything. The media
		 * parameters are stored before validation, so they stay set even when the call is refused.
		 * Only flags 0 and 2 are accepted.
		 */
		public boolean onMediaAccept(SqmState state, int protocolVersion) {
			if (dataProtocol.running) { // data protocol is already running
				return true;
			}
			mediaParams = state;
			if (state.flags != 0 && state.flags != 2) {
				AppLog.debug3(2, "CI[", sessionId, "]: Unsupported media type received: ", state.flags);
				return false;
			}
			// A session key is installed when the call is marked secure (flags 2) or when the
			// privacy layer reports version 3 or higher. A secure call without a privacy layer
			// fails.
			if ((state.flags == 2) || (keyProvider != null && ((VoicePrivacyManager) keyProvider).getVoicePrivacyVersion() >= 3)) {
				if (keyProvider == null) {
					AppLog.debug2(1, "CI[", sessionId, "]: Tried to start secure call with no VP layer");
					return false;
				}
				((VoicePrivacyManager) keyProvider).setSodKey(sessionId, state.keyId, state.key, protocolVersion);
			}
			if (state.flags == 2) {
				AppLog.debug2(4, "CI[", sessionId, "]: This is a secure call");
				dataProtocol.encrypted = true;
			} else {
				AppLog.debug2(1, "CI[", sessionId, "]: This is an insecure call");
				dataProtocol.encrypted = false;
			}
			// A new recording starts once media is accepted, and its id is later passed to the
			// data session and used by every voice burst.
			if (recorder != null) {
				recordingUuid = ((VoiceBurstRecorder) recorder).beginCall();
			}
			// start the data protocol for this call
			final DataSession data = dataProtocol;
			final int configVersion = callConfig.protocolVersion;
			boolean dataStarted = true;
			if (data.running) {
				AppLog.debug2(8, "DP[", data.instanceId, "]: Already started");
			} else {
				// The data session starts with zeroed sequence counters and the controller's call
				// id. Extended mode follows the configured protocol version, so version 13 turns
				// it on and version 11 leaves it off.
				data.version = configVersion;
				data.txSeq = 0;
				data.rxSeq = 0;
				data.callId = callProcessor.callId;
				// A secure call stays encrypted; on an encrypted session every call is.
				data.encrypted = data.encrypted || callConfig.encrypted;
				data.extendedMode = configVersion >= 12;
				data.locationSeq = 0;
				data.seqInitialized = false;
				data.remoteAddress = state;
				data.payloadType = sessionFlags;
				data.running = true;
				data.recordingId = recordingUuid;
				// The return value is whatever running holds after connectSocket, so the
				// controller only sees success if the data session is still marked running.
				data.connectSocket();
				dataStarted = data.running;
			}
			return dataStarted;
		}

		/**
		 * Grants the floor to the local user. The UI hears of the grant first; the talker fields
		 * are set only when myIndex is a valid participant index, and otherwise the voice burst is
		 * recorded with user id 0.
		 */
		public void onFloorGrant(int seqNum) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor grant on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorGrantInd");
			if (uiListener != null) {
				final CallData call = callData;
				((CallEventDispatcher) uiListener).floorGrant(call.myIndex);
			}
			int uid = 0;
			if (callData.participants != null && callData.myIndex >= 0 && callData.myIndex < callData.participants.length) {
				talkerIndex = callData.myIndex;
				talkerListenOnly = false;
				currentTalker = callData.participants[talkerIndex];
				uid = currentTalker.userId;
			}
			if (recorder != null && recordingUuid != null) {
				long now = System.currentTimeMillis() / 1000L;
				((VoiceBurstRecorder) recorder).startNewVoiceBurst(recordingUuid, now, uid, seqNum);
			}
			floorControl.startRecording(sessionId);
			final DataSession data = dataProtocol;
			// Under the data session lock, a session in state 0 gets its cipher sequence start set
			// and then moves to state 1. Any other state is only logged and the state is not
			// changed.
			synchronized (data) {
				if (data.state == 0) {
					final VoicePrivacyManager provider = data.crypto;
					if (provider != null) {
						((VoicePrivacyManager) provider).setGlobalSequenceStart(data.instanceId, seqNum);
					}
					data.setState(1);
				} else {
					AppLog.debug4(2, "DP[", data.instanceId, "]: Bad state(", SessionStates.name(data.state), ") in startRecording");
				}
			}
		}

		/**
		 * Someone else now holds the floor. Local recording stops if the audio mode is 1, and a
		 * data session in states 1 to 4 is aborted and its pending data cancelled before playback
		 * of the new burst starts.
		 */
		public void onFloorTaken(int participantIndex, boolean tbitSet, int clockNum) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor taken on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorTakenInd");
			if (floorControl.getMode(sessionId) == 1) {
				AppLog.debug2(8, "CI[", sessionId, "]: stopping record in floor taken");
				floorControl.stopRecording(sessionId);
			}
			int dataState = dataProtocol.state;
			if (dataState == 1 || dataState == 3 || dataState == 4 || dataState == 2) {
				AppLog.debug2(8, "CI[", sessionId, "]: stop data protocol record mode");
				dataProtocol.abort();
				dataProtocol.cancelPending();
			}
			int uid = 0;
			boolean fakeTalker;
			talkerIndex = participantIndex;
			talkerListenOnly = tbitSet;
			// A known talker is marked joined (state 2). An index with no participant gets a
			// placeholder named "Unknown" with a default user id, and that placeholder is what the
			// UI receives.
			if (callData.participants != null && participantIndex >= 0 && participantIndex < callData.participants.length &&
					callData.participants[participantIndex] != null) {
				if (callData.participants[participantIndex].state != 2) {
					AppLog.debug4(32, "CI[", sessionId, "]: marking participant ",
							callData.participants[participantIndex].name, " as joined");
					callData.participants[participantIndex].state = 2;
				}
				currentTalker = callData.participants[participantIndex];
				uid = currentTalker.userId;
				fakeTalker = false;
			} else {
				AppLog.debug5(1, "CI[", sessionId, "]: floorTakenInd null participants",
						callData.participants, ", ", sessionId);
				currentTalker = new Participant();
				currentTalker.index = participantIndex;
				currentTalker.name = "Unknown";
				currentTalker.firstName = null;
				currentTalker.lastName = null;
				currentTalker.state = 2;
				fakeTalker = true;
			}
			// A burst is recorded only for a remote talker or a placeholder, so the local user's
			// own bursts are not recorded again here.
			if (recorder != null && recordingUuid != null && (fakeTalker || participantIndex != callData.myIndex)) {
				long now = System.currentTimeMillis() / 1000L;
				((VoiceBurstRecorder) recorder).startNewVoiceBurst(recordingUuid, now, uid, clockNum);
			}
			dataProtocol.resetSequence();
			boolean broadcast = false;
			// A talk burst is treated as a broadcast only in a group call where both the talker
			// and the local user are index 0 and the group entry has type 3; then even the local
			// user's own burst is played.
			if (callData.groupCall && participantIndex == 0 && callData.myIndex == 0) {
				final GroupList.Entry entry = groupList != null ? groupList.getEntryByGid(callData.groupId) : null;
				final boolean broadcastGroup = entry != null && entry.groupType == 3;
				if (broadcastGroup) {
					AppLog.debug2(8, "CI[", sessionId, "]: broadcast talk burst");
				}
				broadcast = broadcastGroup;
			}
			// When the talker is the local user and it is not a broadcast, nothing is played. In
			// every other case the data session starts playing at clockNum and audio playback
			// starts.
			if (participantIndex == callData.myIndex && !broadcast) {
				AppLog.debug2(8, "CI[", sessionId, "]: early media taken");
			} else {
				dataProtocol.startPlaying(clockNum);
				floorControl.startPlayback(sessionId);
			}
			if (uiListener != null) {
				((CallEventDispatcher) uiListener).floorTaken(currentTalker, tbitSet);
			}
		}

		/**
		 * Variant of floor taken that names the talker. The participant at tindex counts as the
		 * talker only if its name matches exactly, otherwise a placeholder with the given name is
		 * used. Playback always starts here, even for the local user.
		 */
		public void onFloorTakenByName(int listVersion, int tindex, String tname, boolean privacy, int clockNum) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor taken named on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorTakenNameInd");
			if (floorControl.getMode(sessionId) == 1) {
				AppLog.debug2(8, "CI[", sessionId, "]: stopping record in floor taken");
				floorControl.stopRecording(sessionId);
			}
			int dataState = dataProtocol.state;
			if (dataState == 1 || dataState == 3 || dataState == 4 || dataState == 2) {
				AppLog.debug2(2, "CI[", sessionId, "]: stop data protocol record mode");
				dataProtocol.abort();
				dataProtocol.cancelPending();
			}
			// A newer list version requests a fresh member list and records the version, but no
			// states are parked, so processPendingUpdates has no notify to replay for it.
			if (callData.groupCall && groupMemberList != null && listVersion > groupMemberList.version) {
				AppLog.debug2(2, "CI[", sessionId, "]: list version out of date. Get new copy");
				signaling.ensureFresh(3, groupMemberList.id, listVersion);
				pendingNotifyVersion = listVersion;
			}

			int uid = 0;
			boolean fakeTalker;
			talkerIndex = tindex;
			talkerListenOnly = privacy;
			if (callData.participants != null && tindex >= 0 && tindex < callData.participants.length &&
					callData.participants[tindex] != null && callData.participants[tindex].name.equals(tname)) {
				// Participant may already exists, make sure they are marked as active
				if (callData.participants[tindex].state != 2) {
					AppLog.debug4(32, "CI[", sessionId, "]: marking participant ",
							callData.participants[tindex].name, " as joined");
					callData.participants[tindex].state = 2;
				}
				currentTalker = callData.participants[tindex];
				uid = currentTalker.userId;
				fakeTalker = false;
			} else {
				// If the talker is not yet in the active participant list make a fake one
				AppLog.debug3(32, "CI[", sessionId, "]: no list. make fake talker for ", tname);
				currentTalker = new Participant();
				currentTalker.index = tindex;
				currentTalker.name = tname;
				currentTalker.firstName = null;
				currentTalker.lastName = null;
				currentTalker.state = 2;
				fakeTalker = true;
			}
			if (recorder != null && recordingUuid != null && (fakeTalker || tindex != callData.myIndex)) {
				long now = System.currentTimeMillis() / 1000L;
				((VoiceBurstRecorder) recorder).startNewVoiceBurst(recordingUuid, now, uid, clockNum);
			}
			dataProtocol.resetSequence();
			dataProtocol.startPlaying(clockNum);
			floorControl.startPlayback(sessionId);
			if (uiListener != null) {
				((CallEventDispatcher) uiListener).floorTaken(currentTalker, privacy);
			}
		}

		/**
		 * Renames the current talker and, if talkerIndex is a valid slot, the matching
		 * participant, then resends floor taken with the stored listen-only flag. A null name is
		 * dropped so names are never cleared.
		 */
		public void onFloorTalkerNameUpdate(String name) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floorTakenNameUpdateInd on invalid call");
				return;
			}
			if (name == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floorTakenNameUpdateInd on null talker");
				return;
			}
			if (currentTalker != null) {
				currentTalker.name = name;
			}
			if (callData.participants != null && talkerIndex >= 0 && talkerIndex < callData.participants.length &&
					callData.participants[talkerIndex] != null) {
				callData.participants[talkerIndex].name = name;
			}
			if (uiListener != null) {
				((CallEventDispatcher) uiListener).floorTaken(currentTalker, talkerListenOnly);
			}
		}

		/**
		 * Variant of floor taken that identifies the talker by user id. A talker that is not found
		 * gets index -1 and a placeholder that keeps the user id, and the name is changed only
		 * when one is given.
		 */
		public void onFloorTakenV13(int listVersion, int userId, String name, boolean privacy, int clockNum) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor taken named on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorTakenV13Ind");
			if (floorControl.getMode(sessionId) == 1) {
				AppLog.debug2(8, "CI[", sessionId, "]: stopping record in floor taken");
				floorControl.stopRecording(sessionId);
			}
			final int currentState = dataProtocol.state;
			if (currentState == 1 ||
					currentState == 3 ||
					currentState == 4 ||
					currentState == 2) {
				AppLog.debug2(2, "CI[", sessionId, "]: stop data protocol record mode");
				dataProtocol.abort();
				dataProtocol.cancelPending();
			}
			if (callData.groupCall && groupMemberList != null && listVersion > groupMemberList.version) {
				AppLog.debug2(2, "CI[", sessionId, "]: list version out of date. Get new copy");
				signaling.ensureFresh(3, groupMemberList.id, listVersion);
				pendingNotifyVersion = listVersion;
			}
			int tindex = -1;

			// Searches callData.participants only when it exists; the slot index comes from the
			// participant's own index field.
			for (Participant p : callData.participants != null ? callData.participants : new Participant[0]) {
				if (p.userId == userId) {
					tindex = p.index;
					AppLog.debug5(8, "CI[", sessionId, "]: Found uid=", userId, " at index ", tindex);
					break;
				}
			}
			if (tindex < 0) {
				AppLog.debug4(2, "CI[", sessionId, "]: Don't have uid=", userId, " yet.");
			}

			// fakeTalker starts true and is cleared only when a real participant is found, so the
			// recording check below treats an unknown talker as remote.
			boolean fakeTalker = true;
			talkerIndex = tindex;
			talkerListenOnly = privacy;
			if (callData.participants != null && tindex >= 0 && tindex < callData.participants.length &&
					callData.participants[tindex] != null) {
				AppLog.debug3(8, "CI[", sessionId, "]: Update participant ", tindex);
				// Participant may already exists, make sure they are marked as active
				if (callData.participants[tindex].state != 2) {
					AppLog.debug4(32, "CI[", sessionId, "]: marking participant ",
							callData.participants[tindex].name, " as joined");
					callData.participants[tindex].state = 2;
				}
				if (name != null) {
					AppLog.debug3(32, "CI[", sessionId, "]: set talker name ", name);
					callData.participants[tindex].name = name;
				}
				currentTalker = callData.participants[tindex];
				fakeTalker = false;
			} else {
				// If the talker is not yet in the active participant list make a fake one
				AppLog.debug3(32, "CI[", sessionId, "]: no list or this talker is not in it. make fake talker for ", name);
				currentTalker = new Participant();
				currentTalker.index = tindex;
				currentTalker.userId = userId;
				currentTalker.name = name;
				currentTalker.firstName = null;
				currentTalker.lastName = null;
				currentTalker.state = 2;
			}
			// Unlike the other floor-taken handlers, the recorder gets the user id from the
			// message, so a placeholder talker still carries its real id.
			if (recorder != null && recordingUuid != null && (fakeTalker || tindex != callData.myIndex)) {
				long now = System.currentTimeMillis() / 1000L;
				((VoiceBurstRecorder) recorder).startNewVoiceBurst(recordingUuid, now, userId, clockNum);
			}
			dataProtocol.resetSequence();
			dataProtocol.startPlaying(clockNum);
			floorControl.startPlayback(sessionId);
			if (uiListener != null) {
				((CallEventDispatcher) uiListener).floorTaken(currentTalker, privacy);
			}
		}

		/**
		 * Locations are held back while a group call has pending notify states or an adhoc call
		 * has a pending invite, because indexes and names may not match yet. Otherwise they go
		 * straight to the UI.
		 */
		public void onLocation(int userId, LocationInfo location) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop locationInd on invalid call");
				return;
			}
			if (callData.groupCall && pendingNotifyStates != null ||
					!callData.groupCall && pendingInviteIds != null) {
				// list data out of sync
				AppLog.debug2(2, "CI[", sessionId, "]: list version out of date. " +
						"Waiting for new list to process locations");
				pendingLocations.put(userId, location);
			} else if (uiListener != null) {
				((CallEventDispatcher) uiListener).onLocationUpdate(userId, location);
			}
		}

		/**
		 * Clears the floor. In audio mode 1 only recording stops. In mode 2 a queued voice packet
		 * is handled before the data session moves from state 5 to 0, and then playback stops; any
		 * IllegalStateException from stopping playback is logged and does not stop the rest of the
		 * handler.
		 */
		public void onFloorIdle() {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor idle on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorIdleInd");
			if (floorControl.getMode(sessionId) == 1) {
				floorControl.stopRecording(sessionId);
			} else if (floorControl.getMode(sessionId) == 2) {
				final DataSession data = dataProtocol;
				synchronized (data) {
					if (data.state == 5) {
						final Packet packet = data.queuedPacket;
						if (packet != null) {
							data.queuedPacket = null;
							data.handleVoicePacket(packet);
						}
						data.setState(0);
					} else {
						AppLog.debug4(2, "DP[", data.instanceId, "]: Bad state(", SessionStates.name(data.state), ") in stopPlaying");
					}
				}
				try {
					floorControl.stopPlayback(sessionId);
				} catch (IllegalStateException e) {
					AppLog.debug2(2, "CI[", sessionId, "]: floorIdleInd: stopVoicePlayback: ISE");
					AppLog.exception(e);
				}
			}
			dataProtocol.resetSequence();
			// The talker fields are cleared together under one lock so they are never seen half
			// cleared within that lock.
			synchronized (this) {
				talkerIndex = -1;
				currentTalker = null;
				talkerListenOnly = false;
			}
			if (uiListener != null) {
				final CallEventDispatcher dispatcher = (CallEventDispatcher) uiListener;
				Debugger.i("CallO", "floorIdle");
				final ESChatCallManager callManager = dispatcher.callManager;
				final CallItem call = dispatcher.call;
				Debugger.i("ESCCallMan", "FloorIdle");
				// The idle tone plays only when this call is both the call manager's selected
				// transmit call and the call selected in the push-to-talk state machine, and the
				// sound profile enables it. The alternate tone set is picked when the player uses
				// alternate tones.
				if (call == callManager.selectedTxCall) {
					final PttButtonStateMachine stateMachine = callManager.pttStateMachine;
					final CallItem selectedCall = stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
					final boolean isSelectedCall = call != null && call == selectedCall;
					LogUtil.logWithFlag("floorIdle, isSelectedCall=", isSelectedCall, "PTTBSM");
					if (isSelectedCall) {
						stateMachine.hasFloor = false;
						final CallAudioManager audio = stateMachine.settings;
						final Configuration.SoundProfile profile = audio.getSoundProfile();
						final AudioPlayer player = audio.voicePlayer;
						if (player != null && profile.playIdleTone.use) {
							final byte[] tone = player.useAltTones ? audio.spareTone16 : audio.spareTone4;
							if (tone != null) {
								Debugger.i("Audio", "playing floorIdle");
								audio.startPlayer(audio.voicePlayer);
								audio.voicePlayer.playPcm(tone, profile.toneGain.use, false);
							}
						}
					}
				}
				// The service status update assumes call is non-null once a service exists,
				// because call is dereferenced without a check.
				final ESChatService service = callManager.serviceContext.service;
				if (service != null) {
					service.updateCallStatus(call.getCallId(), 0, null, call.isEmergencyState(), call.isLocalEmergency());
				}
				// After the call manager sends its updates, every listener gets onFloorIdle posted
				// to the main handler, using the same copy-under-lock step as the emergency error
				// path.
				callManager.sendCallUpdates();
				final PrioritizedList<CallListener> listeners = dispatcher.listeners;
				final Object[] items;
				synchronized (listeners) {
					items = listeners.values().toArray(new CallListener[0]);
				}
				final CallListener[] targets = (CallListener[]) items;
				LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), targets.length, " listeners", "CallO");
				for (final CallListener listener : targets) {
					dispatcher.mainHandler.post(listener::onFloorIdle);
				}
			}
		}

		/**
		 * The request to talk was refused. Local recording stops if the audio mode is 1; the
		 * talker fields are not changed and the UI is told of the denial.
		 */
		public void onFloorDeny() {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor deny on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorDenyInd");
			if (floorControl.getMode(sessionId) == 1) {
				floorControl.stopRecording(sessionId);
			}
			if (uiListener != null) {
				((CallEventDispatcher) uiListener).floorDeny();
			}
		}

		/**
		 * The local user's floor is taken away. Unlike idle, the data session is aborted in every
		 * case. The push-to-talk state machine has both resetFlag and hasFloor cleared, and the
		 * call manager releases the floor for this call before listeners are told.
		 */
		public void onFloorRevoke() {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop floor taken named on invalid call");
				return;
			}
			AppLog.debug2(8, "CI[", sessionId, "]: floorRevokeInd");
			if (floorControl.getMode(sessionId) == 1) {
				floorControl.stopRecording(sessionId);
			}
			dataProtocol.abort();
			dataProtocol.resetSequence();
			synchronized (this) {
				talkerIndex = -1;
				talkerListenOnly = false;
				currentTalker = null;
			}

			if (uiListener != null) {
				final CallEventDispatcher dispatcher = (CallEventDispatcher) uiListener;
				Debugger.i("CallO", "floorRevoke");
				final ESChatCallManager callManager = dispatcher.callManager;
				final CallItem call = dispatcher.call;
				Debugger.i("ESCCallMan", "floorRevoke");
				if (call == callManager.selectedTxCall) {
					final PttButtonStateMachine stateMachine = callManager.pttStateMachine;
					final CallItem selectedCall = stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
					final boolean isSelectedCall = call != null && call == selectedCall;
					LogUtil.logWithFlag("floorRevoke, isSelectedCall=", isSelectedCall, "PTTBSM");
					if (isSelectedCall) {
						stateMachine.resetFlag = false;
						stateMachine.hasFloor = false;
						final CallAudioManager audio = stateMachine.settings;
						final Configuration.SoundProfile profile = audio.getSoundProfile();
						final AudioPlayer player = audio.voicePlayer;
						if (player != null && profile.playRevokeTone.use) {
							final byte[] tone = player.useAltTones ? audio.spareTone15 : audio.spareTone3;
							if (tone != null) {
								Debugger.i("Audio", "playing floorRevoke");
								audio.startPlayer(audio.voicePlayer);
								audio.voicePlayer.playPcm(tone, profile.toneGain.use, false);
							}
						}
					}
				}
				final ESChatService service = callManager.serviceContext.service;
				if (service != null) {
					service.updateCallStatus(call.getCallId(), 0, null, call.isEmergencyState(), call.isLocalEmergency());
				}
				callManager.releaseFloor(true, call);
				final PrioritizedList<CallListener> listeners = dispatcher.listeners;
				final Object[] items;
				synchronized (listeners) {
					items = listeners.values().toArray(new CallListener[0]);
				}
				final CallListener[] targets = (CallListener[]) items;
				LogUtil.logWithCount(LogUtil.newBuilder("deliver to "), targets.length, " listeners", "CallO");
				for (final CallListener listener : targets) {
					dispatcher.mainHandler.post(listener::onFloorRevoke);
				}
			}
		}

		/**
		 * Sets the call's emergency flag from the message and notes whether it changed, so UI
		 * change notices fire only on a real change. Involved users are given as indexes into the
		 * member list of version msgRefVer.
		 */
		public void onEmergencyState(EmergencyState state, int msgRefVer, int[] involvedUidArr) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop emergencyStateInd on invalid call");
				return;
			}
			boolean change = false;
			if ((state == EmergencyState.EMERGENCY) != callData.emergency) {
				change = true;
			}
			callData.emergency = (state == EmergencyState.EMERGENCY);
			AppLog.debug5(8, "CI[", sessionId, "]: EmergencyStateInd: emergency=", callData.emergency, ", change=", change);
			if (callData.emergency) {
				AppLog.debug4(8, "CI[", sessionId, "]: Emergency active: ", involvedUidArr != null ? involvedUidArr.length : 0, " users in emergency state");
				if (change && uiListener != null) {
					((CallEventDispatcher) uiListener).onEmergencyStateChanged();
				}
				if (involvedUidArr != null) {
					// When the member list is missing or older, a fresh list is requested and the
					// indexes are parked. Otherwise they are applied at once, but
					// applyEmergencyStates acts only when the versions are equal, so a list newer
					// than msgRefVer leaves the flags as they are.
					if (groupMemberList == null || groupMemberList.version < msgRefVer) {
						AppLog.debug6(2, "CI[", sessionId, "]: Group member list out of date. ",
								groupMemberList != null ? groupMemberList.version : -1, " < ", msgRefVer, ". Re-fetch");
						signaling.ensureFresh(3, callData.groupId, msgRefVer);
						pendingEmergencyVersion = msgRefVer;
						pendingEmergencyStates = involvedUidArr;
					} else {
						applyEmergencyStates(msgRefVer, involvedUidArr);
					}
				}
			} else {
				// On cancel, every participant flag is cleared. The UI gets a cancel notice only
				// if the call flag changed, and a participant update only if some flag had been
				// set.
				AppLog.debug2(2, "CI[", sessionId, "]: Emergency canceled");
				boolean updateParticipants = false;
				if (callData.participants != null) {
					for (int i = 0; i < callData.participants.length; i++) {
						if (callData.participants[i].isEmergency) {
							updateParticipants = true;
						}
						callData.participants[i].isEmergency = false;
					}
				}
				if (change && uiListener != null) {
					((CallEventDispatcher) uiListener).onEmergencyCancelled();
				}
				if (updateParticipants && uiListener != null) {
					((CallEventDispatcher) uiListener).callUpdate();
				}
			}
		}

		/**
		 * Same as onEmergencyState, but involved holds user ids that are matched directly against
		 * participants, so no list version check or pending step is needed.
		 */
		public void onEmergencyStateV13(EmergencyState state, int[] involved) {
			if (callData == null) {
				AppLog.debug2(2, "CI[", sessionId, "]: Drop emergencyStateV13Ind on invalid call");
				return;
			}
			boolean change = false;
			if ((state == EmergencyState.EMERGENCY) != callData.emergency) {
				change = true;
			}
			callData.emergency = (state == EmergencyState.EMERGENCY);
			AppLog.debug5(8, "CI[", sessionId, "]: EmergencyStateInd: emergency=", callData.emergency, ", change=", change);
			if (callData.emergency) {
				AppLog.debug4(8, "CI[", sessionId, "]: Emergency active: ", (involved != null) ? involved.length : 0, " users in emergency state");
				if (change && uiListener != null) {
					((CallEventDispatcher) uiListener).onEmergencyStateChanged();
				}
				if (involved != null && callData.participants != null) {
					// clear old flags
					for (int i = 0; i < callData.participants.length; i++) {
						callData.participants[i].isEmergency = false;
					}
					// look for involved participants
					for (int uid : involved) {
						int tidx = -1;
						// Stops at the first participant with that user id; an id that is not
						// found is only logged and its flag stays cleared.
						for (int i = 0; i < callData.participants.length && tidx < 0; i++) {
							if (callData.participants[i].userId == uid) {
								tidx = i;
							}
						}
						if (tidx >= 0) {
							AppLog.debug6(32, "CI[", sessionId, "]: Participant[", tidx, "] = ", callData.participants[tidx].name, " is under emergency");
							callData.participants[tidx].isEmergency = true;
							if (tidx == callData.myIndex && !callData.localEmergency) {
								AppLog.debug2(2, "CI[", sessionId, "]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");
							}
						} else {
							AppLog.debug4(1, "CI[", sessionId, "]: Cannot find UID ", uid,
									" in call data");
						}
					}
					// The UI gets one update whenever involved users and participants were both
					// present, even if no flag changed.
					if (uiListener != null) {
						((CallEventDispatcher) uiListener).callUpdate();
					}
				}
			} else {
				AppLog.debug2(2, "CI[", sessionId, "]: Emergency canceled");
				boolean updateParticipants = false;
				if (callData.participants != null) {
					for (int i = 0; i < callData.participants.length; i++) {
						if (callData.participants[i].isEmergency) {
							updateParticipants = true;
						}
						callData.participants[i].isEmergency = false;
					}
				}
				if (change && uiListener != null) {
					((CallEventDispatcher) uiListener).onEmergencyCancelled();
				}
				if (updateParticipants && uiListener != null) {
					((CallEventDispatcher) uiListener).callUpdate();
				}
			}
		}
	}

	/**
	 * Set up a group call from a group invite.
	 */
	public void startGroupCall(boolean emergency, boolean dispatchCall, int dispatchCaller, int gid, boolean returnHist) {
		// Sets up group fields on a new or existing call data object. With returnHist only a
		// history entry is produced; otherwise the participant list is cleared and the group's
		// member list is requested, and its arrival builds the participants in onListReady.
		if (callData == null) {
			callData = new CallData();
		}
		callData.groupCall = true;
		callData.groupId = gid;
		callData.reInvite = dispatchCall;
		callData.callMode = 0;
		callData.mobileOriginated = false;
		callData.localEmergency = false;
		callData.originatorId = dispatchCaller;

		String title = "Group";
		// Without a group list entry, the title and full name stay "Group" and a group list one
		// version newer is requested; for example, a cached version 7 asks for 8.
		GroupList.Entry gl = groupList != null ? groupList.getEntryByGid(gid) : null;
		String fqgn = "Group";
		if (gl != null) {
			title = gl.name;
			fqgn = gl.getFullyQualifiedName();
			callData.rxMessages = gl.rxMessages;
			callData.listenOnly = gl.listenOnly;
		} else {
			AppLog.debug4(2, "CI[", sessionId, "]: Could not find group ", gid, " in group list. Re-fetch group list.");
			if (groupList != null) {
				signaling.ensureFresh(1, 1, groupList.version + 1);
			}
		}

		if (returnHist) {
			// only add a call history entry
			boolean mobileOriginated = false;
			// A re-invite whose dispatch caller is the local user is recorded as a call started on
			// this device.
			if (dispatchCall && dispatchCaller > 0 && dispatchCaller == localUserId) {
				AppLog.debug2(8, "CI[", sessionId, "]: This is a re-invite for a call I started.");
				mobileOriginated = true;
			}
			callData.history = new CallHistEntry();
			callData.history.timestamp = System.currentTimeMillis() / 1000;
			callData.history.callType = 1;
			callData.history.mobileOriginated = mobileOriginated;
			callData.history.missed = false;
			callData.history.groupId = gid;
			callData.history.groupName = fqgn;
			callData.history.endReason = 0;
			callData.history.duration = 0;
			((CallManager.CallStateListener) historySink).addHistoryEntry(callData.history);
			// The entry goes to the history sink straight away and is cleared, so this call data
			// has no history entry afterwards.
			callData.history = null;
		} else {
			callData.title = title;
			callData.participants = null;
			this.groupMemberList = null;
			AppLog.debug3(8, "CI[", sessionId, "]: Call to group gid=", gid);
			// If the member list cannot be loaded, callStartCalled is set before the deferred end
			// so onCallEnded handles the end instead of parking it.
			if (!signaling.loadList(3, gid)) {
				AppLog.debug5(2, "CI[", sessionId, "]: Fail groupInvite gid=", gid, " lcState=", signaling.state.stateId());
				callStartCalled = true;
				endCallDeferred(0);
			}
		}
	}

	/**
	 * Returns the current call mode.
	 *
	 * @return The current {@link CallData} mode integer value, otherwise {@code 0} when NULL
	 */
	public synchronized int getCallMode() {
		return callData != null ? callData.callMode : 0;
	}

	/**
	 * Get a reference to the current group entry if available
	 *
	 * @return The current {@link GroupList.Entry} reference or {@code null}
	 */
	public synchronized GroupList.Entry getGroupEntry() {
		// Returns an entry only for a group call with a positive group id and a loaded group list;
		// the lookup can still return null.
		if (callData != null && groupList != null && callData.groupCall &&
				callData.groupId > 0)
			return groupList.getEntryByGid(callData.groupId);
		return null;
	}

	/**
	 * Get the current group ID
	 *
	 * @return The group ID if this is a group call, otherwise {@code -1}
	 */
	public synchronized int getGroupId() {
		if (callData != null && callData.groupCall && callData.groupId > 0)
			return callData.groupId;
		return -1;
	}

	/**
	 * Get the current group participants
	 *
	 * @return The current {@link CallData} participants array or {@code null}
	 */
	public synchronized Participant[] getParticipants() {
		return (callData != null) ? callData.participants : null;
	}

	/**
	 * Get the current priority of the call or group (if available)
	 */
	public synchronized int getPriority() {
		// With no call, or for a group call, the priority is the group entry's priority, or 0 if
		// the entry cannot be found. An adhoc call gets 5 if it was started locally or has call
		// mode 1, and 0 otherwise.
		if (callData == null || callData.groupCall) {
			GroupList.Entry gl = ((callData != null) && (groupList != null) && (callData.groupId > 0)) ?
					groupList.getEntryByGid(callData.groupId) : null;
			return ((gl != null) ? gl.priority : 0);
		}
		return (callData.mobileOriginated || (callData.callMode == 1)) ?
				5 : 0;
	}

	/**
	 * Change call state
	 */
	public final void setCallState(int newState) {
		// A move to idle while an end is parked is deferred. processPendingUpdates runs the end
		// first and then calls this again with pendingCallEnd already cleared, so the idle change
		// goes through.
		if (newState == 0 && pendingCallEnd) {
			AppLog.debug2(2, "CI[", sessionId, "]: Don't change to idle state until pendingCallEnded called");
			pendingIdleChange = true;
			return;
		}

		AppLog.debug5(4, "CI[", sessionId, "]: State Change: ", CallState.getName(callState), "->", CallState.getName(newState));

		// The state is stored and the UI is told before the history sink; the sink receives the
		// stored state, which equals newState.
		callState = newState;
		if (uiListener != null) {
			((CallEventDispatcher) uiListener).callStateChange(newState);
		}
		if (historySink != null) {
			// Going idle while the local emergency flag is still set schedules a restart of the
			// emergency call to the same group after 1000 ms through the call manager's restart
			// timer.
			if (newState == 0 && callData != null && callData.localEmergency) {
				AppLog.debug3(1, "CI[", sessionId, "]: Restart emergency call to gid=", callData.groupId);
				AppLog.debug3(32, "CI[", sessionId, "]: Restart emergency call to title=", callData.title);
				final CallManager manager = ((CallManager.CallStateListener) historySink).callManager;
				manager.emergencyGid = callData.groupId;
				((AlarmTimers) manager.timer).setTimer(manager.restartTimer, 1000L);
			}
			((CallManager.CallStateListener) historySink).onCallStateChange(this, callState);
		}
	}

	/**
	 * Process pending update.
	 */
	public final void processPendingUpdates() {
		// Replays deferred work in a fixed order: talker and emergency flags, parked notify
		// states, the created or update notice to the UI, parked locations, then a parked call end
		// and idle change. callData must be non-null. onListReady and resumeCall call it once the
		// needed lists and call data are present.
		AppLog.debug2(8, "CI[", sessionId, "]: doPendingUpdates");
		final int floorState = callProcessor.floorState;
		// Floor state 3 with a valid stored talker index marks that participant joined and makes
		// it the current talker, so a burst that began before the list arrived can be shown.
		if (floorState == 3 && callData.participants != null &&
				talkerIndex >= 0 && talkerIndex < callData.participants.length &&
				callData.participants[talkerIndex] != null) {
			callData.participants[talkerIndex].state = 2;
			currentTalker = callData.participants[talkerIndex];
		}
		// A pending emergency waits while the member list is still missing.
		if (pendingEmergencyVersion > 0 && groupMemberList != null && pendingEmergencyVersion == groupMemberList.version) {
			final int uidVersion = pendingEmergencyVersion;
			final int[] uids = pendingEmergencyStates;
			pendingEmergencyVersion = -1;
			pendingEmergencyStates = null;
			AppLog.debug2(2, "CI[", sessionId, "]: process pending emergency states");
			applyEmergencyStates(uidVersion, uids);
		}
		// If the local emergency flag is set but the local participant is not flagged, an
		// escalation is queued with mypFlag true so the emergency is applied again even though the
		// local flag is already set.
		if (callData.localEmergency && callData.participants != null && callData.myIndex >= 0 &&
				!callData.participants[callData.myIndex].isEmergency) {
			// I think I am under emergency, but server doesn't. Make it so
			AppLog.debug2(2, "CI[", sessionId, "]: I think I am under emergency but server doesn't. Make it so.");
			escalateToEmergency(false, true);
		}
		boolean processedNotify = false;
		if (pendingNotifyStates != null) {
			int listVersion = -1;
			if (groupMemberList != null) {
				listVersion = groupMemberList.version;
			}

			// Adhoc notifies are always replayed. Group notifies are replayed only when their
			// version equals the member list version; an older notify is discarded and a newer one
			// requests that list version again.
			if (!callData.groupCall || pendingNotifyVersion == listVersion) {
				AppLog.debug2(2, "CI[", sessionId, "]: process pending notify");
				int[] notifyStates = pendingNotifyStates;
				final int version = pendingNotifyVersion;
				pendingNotifyStates = null;
				pendingNotifyVersion = -1;
				// now process notify state
				processParticipantStates(version, notifyStates, false);
				processedNotify = true;
			} else {
				AppLog.debug2(8, "CI[", sessionId, "]: can't process pending notify yet");
				if (listVersion > pendingNotifyVersion) {
					// out of date notify message. dump it
					AppLog.debug4(2, "CI[", sessionId, "]: list version new than notify version. dump notify. ", listVersion, pendingNotifyVersion);
					pendingNotifyStates = null;
					pendingNotifyVersion = -1;
				} else {
					AppLog.debug5(2, "CI[", sessionId, "]: list version out of date. Get new copy. ", listVersion, " != ", pendingNotifyVersion);
					signaling.ensureFresh(3, groupMemberList != null ? groupMemberList.id : callData.groupId, pendingNotifyVersion);
				}
			}
		}
		// The first pass reports the call as created; later passes send a participant update and,
		// while the floor is in state 3, a floor-taken notice.
		if (!callStartCalled) {
			callStartCalled = true;
			((CallManagerBridge) uiCallbacks).onCallCreated(this);
		} else if (uiListener != null) {
			((CallEventDispatcher) uiListener).callUpdate();
			if (floorState == 3) {
				boolean st = true;
				if (currentTalker == null) {
					// without a known talker only a dispatch group talk burst is reported
					GroupList.Entry gl;
					// Without a known talker only a dispatch group talk burst on an incoming call
					// is reported; a placeholder talker is used while currentTalker is null.
					st = callData != null && !isMobileOriginated() && callData.groupCall &&
							(gl = getGroupEntry()) != null && gl.groupType == 3;
				}
				// With no known talker, a placeholder named "Unknown" at talkerIndex is reported,
				// and in both cases the reported participant is marked joined.
				if (st) {
					Participant participant = currentTalker;
					if (participant == null) {
						participant = new Participant();
						participant.index = talkerIndex;
						participant.name = "Unknown";
					}
					participant.state = 2;
					((CallEventDispatcher) uiListener).floorTaken(participant, talkerListenOnly);
				}
			}
		}
		// Parked locations are handled only in a pass that replayed a notify. With no UI listener
		// they are thrown away; otherwise each one is delivered and the map is cleared.
		if (processedNotify && groupMemberList != null) {
			int version = groupMemberList.version;
			if (uiListener == null) {
				pendingLocations.clear(); // no listeners, throw away all pending locations
			} else {
				boolean groupCallLoc = callData != null && callData.groupCall;
				boolean userLoc = groupCallLoc || (contactList != null && contactList.version == version);
				if (groupCallLoc && version != version || !groupCallLoc && !userLoc) {
					// these pending locations are out of date, keep them until the lists update
				} else {
					// process all pending locations
					for (final Iterator<Integer> i = pendingLocations.keySet().iterator(); i.hasNext(); ) {
						Integer userId = i.next();
						LocationInfo location = pendingLocations.get(userId);
						if (location != null) {
							((CallEventDispatcher) uiListener).onLocationUpdate(userId, location);
						}
					}
					pendingLocations.clear();
				}
			}
		}
		// The parked end runs after onCallCreated has set callStartCalled, so onCallEnded now
		// handles it instead of parking it again.
		if (pendingCallEnd) {
			AppLog.debug2(8, "CI[", sessionId, "]: process pending call end");
			pendingCallEnd = false;
			processorListener.onCallEnded(pendingCallEndReason);
		}
		if (pendingIdleChange) {
			AppLog.debug2(8, "CI[", sessionId, "]: process pending idle state change");
			pendingIdleChange = false;
			setCallState(0);
		}
	}

	/**
	 * Receives list-cache updates for every list type: type 0 contact lists, type 1 group lists,
	 * and any other type treated as a member list for the current group.
	 */
	public final class CallListListener implements ListCache.ListCacheListener {
		/**
		 * Process the list data recently imported for reuse in the call state
		 *
		 * @param list The list that has updated
		 */
		@Override
		public void onListReady(List list) {
			int selectedGroupId = -1;
			if (callData != null) {
				selectedGroupId = callData.groupId;
			}
			final int version = list.version;
			AppLog.debug5(32, "CI[", sessionId, "]: ListData: ", list.name,
					", callWaitList=", selectedGroupId);
			// A new contact list replays a parked invite. The pending fields are cleared before
			// handleInvite runs, so the invite can park itself again if the version still does not
			// match. Pending updates are replayed only when the invite did more than record
			// history.
			if (list.type == 0) {
				contactList = (ContactList) list;
				if (pendingInviteIds != null) {
					AppLog.debug2(8, "CI[", sessionId, "]: reprocess invite");
					int mode = pendingInviteMode;
					int[] uids = pendingInviteIds;
					int originator = pendingInviteOriginator;
					boolean returnHistory = pendingInviteFlag;
					boolean reInvite = pendingInviteReinvite;
					pendingInviteMode = 0;
					pendingInviteIds = null;
					pendingInviteOriginator = -1;
					pendingInviteFlag = false;
					pendingInviteReinvite = false;
					handleInvite(reInvite, mode, originator, list.version, uids, null, null, returnHistory);
					if (!returnHistory) {
						processPendingUpdates();
					}
				}
			} else if (list.type == 1) {
				// Group lists are only stored; they are read later for titles, group types,
				// priorities and names.
				groupList = (GroupList) list;
			} else if (selectedGroupId > 0) {
				final GroupMemberList groupMembers = (GroupMemberList) list;
				// Only the member list of the current group is used, and it is ignored once the
				// controller is STOPPED, BYE or CANCEL.
				if (groupMembers.id == selectedGroupId) {
					final CallStateType currentState = callProcessor.getState();
					if (currentState == CallStateType.STOPPED || currentState == CallStateType.BYE ||
							currentState == CallStateType.CANCEL) {
						AppLog.debug3(32, "CI[", sessionId,
								"]: CallProc state invalid for listData, drop it. state=", currentState);
						return;
					}
					// The same list id and version is ignored only if participants are already
					// built; otherwise it is processed again to build them.
					if (groupMemberList != null && groupMemberList.id == selectedGroupId && groupMemberList.version == version) {
						AppLog.debug7(2, "CI[", sessionId,
								"]: ListData. Got same list ", selectedGroupId, " and version ", version, ". Drop this one? ", callData.participants != null);
						if (callData.participants != null) {
							return;
						}
					}
					groupMemberList = groupMembers;
					// Lists of type 2 are stored as the member list, but no participants are built
					// from them.
					if (list.type == 2) {
						return;
					}

					callData.title = list.name;
					callData.myIndex = -1;
					// One extra slot is reserved for a dispatch caller. For example, 5 members
					// with a dispatch caller give 6 slots, and the last slot (index 5) is filled
					// from the other member list.
					int limit = groupMembers.getEntryCount();
					if (callData.dispatchCallerId > 0) {
						AppLog.debug0(8, "CM: Make room for dispatch caller");
						limit = limit + 1;
					}
					boolean mobileOriginated = false;
					if (callData.reInvite && callData.originatorId > 0 &&
							callData.originatorId == localUserId) {
						AppLog.debug2(8, "CI[", sessionId, "]: This is a re-invite for a call I started.");
						mobileOriginated = true;
					}

					// Setup call history entry
					callData.history = new CallHistEntry();
					callData.history.timestamp = System.currentTimeMillis() / 1000;
					callData.history.callType = 1;
					callData.history.mobileOriginated = mobileOriginated || callData.mobileOriginated;
					callData.history.missed = false;
					callData.history.groupId = selectedGroupId;
					callData.history.groupName = callData.title;

					Participant groupMembers2[] = new Participant[limit];
					GroupMemberList.GroupMemberListIterator onListState = groupMemberList.iterator();
					int i = 0;
					while (onListState.hasNext()) {
						// Each member becomes a ringing participant (state 1) at its list
						// position. The local user also sets myIndex and the call's listen-only
						// flag.
						GroupMemberList.Entry e = onListState.next();
						groupMembers2[i] = new Participant();
						groupMembers2[i].index = i;
						groupMembers2[i].name = e.username;
						groupMembers2[i].userId = e.userId;
						groupMembers2[i].firstName = e.firstName;
						groupMembers2[i].lastName = e.lastName;
						boolean emergency = false;
						if (e.userId > 0 && e.userId == localUserId) {
							if (callData.localEmergency) {
								AppLog.debug2(8, "CI[", sessionId, "]: Setting myself in emergency state");
								groupMembers2[i].isEmergency = true;
								emergency = true;
							}
							callData.myIndex = i;
							callData.listenOnly = e.listenOnly;
						}
						// Set participant state as ringing
						groupMembers2[i].state = 1;
						groupMembers2[i].listenOnly = e.listenOnly;
						if (!emergency) {
							// Emergency flags are copied from the previous participant array,
							// which is still in callData at this point because the new array is
							// assigned only at the end.
							groupMembers2[i].isEmergency = isUserInEmergency(CallSession.this, e.userId);
						}
						// Set originator name
						if (callData.originatorId > 0 && groupMembers2[i].userId == callData.originatorId) {
							AppLog.debug3(32, "CI[", sessionId, "]: setting originator to be ", groupMembers2[i].name);
							callData.originatorName = groupMembers2[i].name;
							callData.history.originator = new CallHistEntry.Participant(groupMembers2[i].userId, groupMembers2[i].name, groupMembers2[i].firstName, groupMembers2[i].lastName);
						}
						i++;
					}

					// Add in originator from list if in dispatch mode
					if (callData.dispatchCallerId > 0) {
						AppLog.debug3(8, "CI[", sessionId, "]: Adding originator ", callData.dispatchCallerId);
						// A dispatch caller id at or above 895 indexes the session's current
						// member list at the id minus 895; for example, 900 looks up entry 5. If
						// the list or the entry is missing, the call is ended through the deferred
						// path.
						GroupMemberList other = signaling.currentMembers;
						if (other == null) {
							AppLog.debug2(8, "CI[", sessionId, "]: adhoc list is null");
							callData.myIndex = -1;
							callData.dispatchCallerId = -1;
							callStartCalled = true;
							endCallDeferred(0);
							return;
						}
						GroupMemberList.Entry e = other.getEntry(callData.dispatchCallerId - 895);
						if (e == null) {
							AppLog.debug4(8, "CI[", sessionId, "]: Contact ", callData.dispatchCallerId, " not found in other list");
							callData.myIndex = -1;
							callData.dispatchCallerId = -1;
							callStartCalled = true;
							endCallDeferred(0);
							return;
						} else {
							AppLog.debug3(32, "CI[", sessionId, "]: Dispatch caller is ", e.username);
							int idx = limit - 1;
							groupMembers2[idx] = new Participant();
							groupMembers2[idx].index = idx;
							groupMembers2[idx].name = e.username;
							groupMembers2[idx].userId = e.userId;
							groupMembers2[idx].firstName = e.firstName;
							groupMembers2[idx].lastName = e.lastName;
							// Set participant state as ringing
							groupMembers2[idx].state = 1;
							groupMembers2[idx].listenOnly = e.listenOnly;
							groupMembers2[idx].isEmergency = isUserInEmergency(CallSession.this, e.userId);
							// Set originator name
							if (callData.originatorId > 0 && groupMembers2[i].userId == callData.originatorId) {
								AppLog.debug3(32, "CI[", sessionId, "]: setting originator to be ", groupMembers2[idx].name);
								callData.originatorName = groupMembers2[idx].name;
								callData.history.originator = new CallHistEntry.Participant(groupMembers2[idx].userId, groupMembers2[idx].name,
										groupMembers2[idx].firstName,
										groupMembers2[idx].lastName);
							}
						}
					}

					// If we couldn't find ourself in the list add ourself
					if (callData.myIndex == -1) {
						AppLog.debug2(8, "CI[", sessionId, "]: Add myself to group list");
						Participant groupMembers3[] = new Participant[limit + 1];
						for (i = 0; i < limit; i++) {
							groupMembers3[i] = groupMembers2[i];
						}
						groupMembers3[i] = new Participant();
						groupMembers3[i].index = i;
						groupMembers3[i].name = localUsername;
						groupMembers3[i].userId = localUserId;
						groupMembers3[i].firstName = localFirstName;
						groupMembers3[i].lastName = localLastName;
						groupMembers3[i].state = 2;
						if (callData.localEmergency) {
							AppLog.debug2(8, "CI[", sessionId, "]: Setting myself in emergency state");
							groupMembers3[i].isEmergency = true;
						}

						callData.myIndex = i;
						groupMembers2 = groupMembers3;
					}
					// And set the participant list in the call data
					callData.participants = groupMembers2;
					// For a locally started call, pending updates wait until the server has
					// answered through resumeCall; any other call replays them now.
					if (callData.mobileOriginated && !callInProgress) {
						AppLog.debug2(2, "CI[", sessionId, "]: waiting for server, don't call doPendingUpdates");
					} else {
						processPendingUpdates();
					}
				}
			}
		}

		@Override
		public void onStateChanged(int state) {

		}

		@Override
		public void onListError(int reasonCode, int listType, int sourceId) {
			// A failed fetch of the current group's member list with code 0, 1 or 3 is replaced by
			// an empty member list named after the group (or "Unknown") and passed through
			// onListReady like a fetched list.
			if (listType == 3) {
				// list error
				if (callData != null && callData.groupId > 0 && sourceId == callData.groupId &&
						(reasonCode == 0 || reasonCode == 1 || reasonCode == 3)) {
					AppLog.debug5(2, "CI[", sessionId, "]: LCO: asyncStatusInd: Fail to fetch call list: ", sourceId, ", status=", reasonCode);
					GroupMemberList groupMemberList = new GroupMemberList();
					groupMemberList.id = sourceId;
					if (groupList != null) {
						GroupList.Entry entry = groupList.getEntryByGid(sourceId);
						if (entry != null) {
							groupMemberList.name = entry.name;
						} else {
							groupMemberList.name = "Unknown";
						}
					} else {
						groupMemberList.name = "Unknown";
					}
					groupMemberList.dirtyState = 0;
					onListReady(groupMemberList);
				}
			}
		}
	}

	/**
	 * Set up an adhoc call from an invite that carries either contact indexes or user ids.
	 */
	public void handleInvite(boolean reInvite, int mode, int originator, int version, int[] contactIds, int[] uids, byte[] lookupData, boolean returnHistory) {
		// Builds an adhoc call from contact indexes or, when those are null, from user ids. With
		// returnHistory set, only a history entry is produced and lookup failures do not end the
		// call. Otherwise the call is reported created and callStartCalled is set.
		if (contactIds != null) {
			boolean mobileOriginated = false;
			if (reInvite && originator > 0 && originator == localUserId) {
				AppLog.debug2(8, "CI[", sessionId, "]: This is a re-invite for a call I started.");
				mobileOriginated = true;
			}
			// Contact indexes are only meaningful against the matching contact list version, so a
			// mismatch requests that version and parks the invite for onListReady to replay.
			if (contactList == null || contactList.version != version) {
				AppLog.debug6(2, "CI[", sessionId, "]: Contact list out of date. ", contactList == null ? -1 : contactList.version,
						" != ", version, ". Re-fetch");
				signaling.ensureFresh(0, 0, version);
				pendingInviteMode = mode;
				pendingInviteIds = contactIds;
				pendingInviteOriginator = originator;
				pendingInviteFlag = returnHistory;
				pendingInviteReinvite = reInvite;
				return;
			}
			if (callData == null) {
				callData = new CallData();
			}
			callData.originatorId = originator;
			groupMemberList = signaling.currentMembers;
			callData.history = new CallHistEntry();
			callData.history.timestamp = System.currentTimeMillis() / 1000;
			callData.history.callType = 0;
			callData.history.mobileOriginated = mobileOriginated || callData.mobileOriginated;
			callData.history.missed = contactIds.length == 2;
			callData.myIndex = 0;
			callData.participants = new Participant[contactIds.length];
			// set the participants from the given list of contact indexes
			for (int i = 0; i < contactIds.length; i++) {
				AppLog.debug3(32, "CI[", sessionId, "]: Lookup contact ", contactIds[i]);
				// Index 1023 stands for the local user, who joins at once (state 2) and sets
				// myIndex. Indexes below 895 look up the contact list, and higher ones look up the
				// member list at the index minus 895; for example, 897 looks up entry 2.
				if (contactIds[i] == 1023) {
					AppLog.debug2(8, "CI[", sessionId, "]: Adding myself");
					callData.participants[i] = new Participant();
					callData.participants[i].index = i;
					callData.participants[i].userId = localUserId;
					callData.participants[i].name = localUsername;
					callData.participants[i].firstName = localFirstName;
					callData.participants[i].lastName = localLastName;
					callData.participants[i].state = 2;
					callData.myIndex = i;
				} else {
					int id;
					String firstName;
					String lastName;
					String username;
					// Any index that cannot be resolved stops building the participants. A full
					// invite is then ended through the deferred path with callStartCalled set, so
					// no partial call is reported.
					if (contactIds[i] < 895) {
						if (contactList == null) {
							AppLog.debug2(2, "CI[", sessionId, "]: contact list null");
							if (!returnHistory) {
								callStartCalled = true;
								endCallDeferred(0);
							}
							return;
						}
						ContactList.Entry ce = contactList.getEntry(contactIds[i]);
						if (ce == null) {
							AppLog.debug4(32, "CI[", sessionId, "]: Contact ", contactIds[i], " not found in contact list");
							if (!returnHistory) {
								callStartCalled = true;
								endCallDeferred(0);
							}
							return;
						}
						username = ce.username;
						id = ce.id;
						firstName = ce.firstName;
						lastName = ce.lastName;
						if (ce.rxMessages) {
							callData.rxMessages = true;
						}
					} else {
						if (groupMemberList == null) {
							AppLog.debug2(2, "CI[", sessionId, "]: other list is null");
							if (!returnHistory) {
								callStartCalled = true;
								endCallDeferred(0);
							}
							return;
						}
						GroupMemberList.Entry gcl = groupMemberList.getEntry(contactIds[i] - 895);
						if (gcl == null) {
							AppLog.debug4(2, "CI[", sessionId, "]: Contact ", contactIds[i], " not found in other list");
							if (!returnHistory) {
								callStartCalled = true;
								endCallDeferred(0);
							}
							return;
						}
						username = gcl.username;
						id = gcl.userId;
						firstName = gcl.firstName;
						lastName = gcl.lastName;
					}
					callData.participants[i] = new Participant();
					callData.participants[i].index = i;
					callData.participants[i].name = username;
					callData.participants[i].userId = id;
					callData.participants[i].firstName = firstName;
					callData.participants[i].lastName = lastName;
					callData.participants[i].state = 1;
					// Set originator user ID
					if (originator > 0 && id == originator) {
						AppLog.debug3(32, "CI[", sessionId, "]: setting originator to be ", username);
						callData.originatorId = id;
						callData.originatorName = username;
						callData.history.originator = new CallHistEntry.Participant(id, username, firstName, lastName);
					}
				}
			}
			if (returnHistory) {
				callData.history.endReason = 0;
				callData.history.duration = 0;
				if (historySink != null) {
					((CallManager.CallStateListener) historySink).addHistoryEntry(callData.history);
				}
				callData.history = null;
			} else {
				// The adhoc fields are written only after every participant has been resolved, and
				// onCallCreated runs before callStartCalled is set.
				callData.groupCall = false;
				callData.groupId = -1;
				callData.reInvite = reInvite;
				callData.emergency = false;
				callData.mobileOriginated = false;
				callData.localEmergency = false;
				callData.callMode = mode;
				callData.title = "Adhoc";
				((CallManagerBridge) uiCallbacks).onCallCreated(this);
				callStartCalled = true;
			}
			return;
		}
		if (uids == null) {
			AppLog.debug2(2, "CI[", sessionId, "]: Failed adhocInvite null contacts/uids");
			if (!returnHistory) {
				callStartCalled = true;
				endCallDeferred(0);
			}
			return;
		}
		ArrayList<Integer> unknownUids = new ArrayList<Integer>();
		boolean mobileOriginated = false;
		if (reInvite && originator > 0 && originator == localUserId) {
			AppLog.debug2(8, "CI[", sessionId, "]: This is a re-invite for a call I started.");
			mobileOriginated = true;
		}

		// For user ids the contact list is refreshed when a version is given, but the invite does
		// not wait for it; names are taken from whatever lists are present now.
		if (version > 0) {
			signaling.ensureFresh(0, 0, version);
		}
		if (callData == null) {
			callData = new CallData();
		}
		callData.originatorId = originator;
		groupMemberList = signaling.currentMembers;
		callData.history = new CallHistEntry();
		callData.history.timestamp = System.currentTimeMillis() / 1000;
		callData.history.callType = 0;
		callData.history.mobileOriginated = mobileOriginated || callData.mobileOriginated;
		callData.history.missed = uids.length == 2;
		callData.myIndex = 0;
		callData.participants = new Participant[uids.length];
		// set the participants from the given list of user ids.
		for (int i = 0; i < uids.length; i++) {
			AppLog.debug3(32, "CI[", sessionId, "]: Lookup UID ", uids[i]);
			callData.participants[i] = new Participant();
			callData.participants[i].index = i;
			callData.participants[i].userId = uids[i];
			callData.participants[i].state = 1;
			// The local user's id joins at once and sets myIndex. Every other id stays ringing and
			// is named from the contact list, then the member list, and finally a placeholder such
			// as "UID:42" for id 42, which is queued for a server lookup.
			if (uids[i] == localUserId) {
				AppLog.debug2(8, "CI[", sessionId, "]: Adding myself");
				callData.participants[i].name = localUsername;
				callData.participants[i].firstName = localFirstName;
				callData.participants[i].lastName = localLastName;
				callData.participants[i].state = 2;
				callData.myIndex = i;
			} else {
				ContactList.Entry ce = null;
				if (contactList != null) {
					ce = contactList.getEntryByUid(uids[i]);
				}
				if (ce != null) {
					callData.participants[i].name = ce.username;
					callData.participants[i].firstName = ce.firstName;
					callData.participants[i].lastName = ce.lastName;
					if (ce.rxMessages) {
						callData.rxMessages = true;
					}
				} else {
					AppLog.debug4(8, "CI[", sessionId, "]: UID ", uids[i], " not found in contact list");
					GroupMemberList.Entry gcl = (groupMemberList != null) ? groupMemberList.getEntryByUserId(uids[i]) : null;
					if (gcl != null) {
						callData.participants[i].name = gcl.username;
						callData.participants[i].firstName = gcl.firstName;
						callData.participants[i].lastName = gcl.lastName;
					} else {
						AppLog.debug4(8, "CI[", sessionId, "]: UID ", uids[i], " not found in adhoc list. Add to lookup");
						callData.participants[i].name = ("UID:") + uids[i];
						callData.participants[i].firstName = "";
						callData.participants[i].lastName = "";
						unknownUids.add(uids[i]);
					}
				}
				// Set originator user ID
				if (callData.participants[i].userId == originator) {
					callData.originatorId = originator;
					callData.originatorName = callData.participants[i].name;
					AppLog.debug3(32, "CI[", sessionId, "]: setting originator to be ", callData.originatorName);
					callData.history.originator = new CallHistEntry.Participant(
							originator, callData.originatorName,
							callData.participants[i].firstName,
							callData.participants[i].lastName);
				}

			}
		}
		// only add a call history entry
		if (returnHistory) {
			callData.history.endReason = 0;
			callData.history.duration = 0;
			if (historySink != null) {
				((CallManager.CallStateListener) historySink).addHistoryEntry(callData.history);
			}
			callData.history = null;
			return;
		}

		// All unknown ids are sent in one lookup task on the list manager's web-service queue,
		// together with the invite's lookup data.
		if (unknownUids.size() > 0) {
			AppLog.debug4(8, "CI[", sessionId, "]: Need to query server for ", unknownUids.size(), " contacts");
			// add task to query for all unknown users.
			ListManager listManager = ((app.callmanager.CallManager.CallStateListener) callbackHandler).core.listManager;
			listManager.webservice.enqueue(new LookupContactsTask(listManager, unknownUids, lookupData));
		}
		callData.groupCall = false;
		callData.groupId = -1;
		callData.reInvite = reInvite;
		callData.emergency = false;
		callData.mobileOriginated = false;
		callData.localEmergency = false;
		callData.callMode = mode;
		callData.title = "Adhoc";
		((CallManagerBridge) uiCallbacks).onCallCreated(this);
		callStartCalled = true;
	}

	/**
	 * Escalate call to emergency. Will convert normal call to emergency call if it is group call.
	 */
	public void escalateToEmergency(final boolean sendMsg, final boolean mypFlag) {
		// Escalation runs on the task queue. A missing call reports error 36 and an adhoc call
		// reports error 33 to the UI callbacks. Otherwise the call, the local participant and the
		// controller are set to emergency, unless the call is already a local emergency and
		// mypFlag is false.
		taskQueue.enqueue(new EventQueue.Event() {

			@Override
			public void process() {
				if (callData == null) {
					((CallManagerBridge) uiCallbacks).onCallError(sessionId, 36, "EscalateToEmergency");
					return;
				}
				if (!callData.groupCall) {
					((CallManagerBridge) uiCallbacks).onCallError(sessionId, 33, "EscalateToEmergency");
					return;
				}
				// don't bother if we're already under emergency
				if (mypFlag || !callData.localEmergency) {
					callData.emergency = true;
					callData.localEmergency = true;
					// Make sure local participant data matches this state
					if (callData.participants != null) {
						if (callData.myIndex >= 0 && callData.myIndex < callData.participants.length) {
							final Participant participant = callData.participants[callData.myIndex];
							participant.isEmergency = true;
						}
					}
					callProcessor.emergencyState = EmergencyState.EMERGENCY;
					callProcessor.currentState.setEmergencyState(EmergencyState.EMERGENCY);
					// With sendMsg set, the UI dispatcher is told of the change, so uiListener
					// must be set whenever sendMsg is true.
					if (sendMsg) {
						((CallEventDispatcher) uiListener).onEmergencyStateChanged();
					}
				}
			}
		});
	}

	/**
	 * Declares no methods; the code in this class always casts historySink to
	 * CallManager.CallStateListener before using it.
	 */
	public interface CallHistorySink {}

}
