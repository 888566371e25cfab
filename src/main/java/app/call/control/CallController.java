/*
 * Runs one push-to-talk call as a state machine: the controller holds one object per CallStateType
 * and passes most messages arriving from the DataSession, through DataProtocolListener, to
 * whichever object currentState points at. A state answers by sending acks through dataProtocol,
 * updating the shared sequence numbers and floor fields, and calling changeState. changeState
 * cancels the timers owned by the old state, resets call data when the call ends, and reports the
 * new state to the call session. Resend, supervision, ping and emergency timers run on
 * timerScheduler, and several of them re-check the call or floor state when they expire, because
 * an expiry can arrive after a transition. The listener must be set before messages or timers
 * arrive, since most paths cast it to CallEventListener.
 */
package app.call.control;

import app.audio.routing.CallEventDispatcher;
import app.call.adhoc.CallData;
import app.call.adhoc.CallSession;
import app.call.adhoc.CallSession.CallEventListener;
import app.protocol.eptt.SqmState;
import app.callbacks.CallCallback;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;
import app.ptt.util.LogUtil;
import app.voice.session.CallStats;
import app.voice.session.DataSession;
import app.voice.session.FloorMetrics;

import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;

public final class CallController {

	/**
	 * Carries only the failure reasons; the handlers cast listener to CallEventListener to report
	 * them through onCallError.
	 */
	public interface CallListener {
		/**
		 * PACKET_TIMEOUT follows exhausted resends, SUPERVISION_FAILURE follows the supervision
		 * timer or TRYING's own timeout, and DATA_SOCKET_FAILURE follows a refused media path or a
		 * stopped data session during cancel.
		 */
		enum FailureReason {
			FATAL, TRANSACTION_FAILURE, DATA_SOCKET_FAILURE, PACKET_TIMEOUT, SUPERVISION_FAILURE,
			EMERGENCY_NOT_SUPPORTED
		}
	}

	/**
	 * changeState treats IDLE, CANCEL, OFFLINE and STOPPED as ending the call; BYE and CANCEL are
	 * the only values not passed on to the call session.
	 */
	public enum CallStateType {
		STOPPED, IDLE, TRYING, RINGING, CONNECTED, BYE, CANCEL, OFFLINE
	}

	// Base call state: every event is only logged unless a state overrides it.
	public abstract class CallState2 {
		/**
		 * Exposes the enclosing controller so that code holding only a state object can reach the
		 * call's shared fields.
		 */
		public final CallController controller = CallController.this;

		/**
		 * Each state owns one of these; it remembers the state it was built for so that an expiry
		 * arriving after a transition is logged and dropped instead of running the wrong state's
		 * onTimeout.
		 */
		public final class StateResendTimer extends LocationClientOptions.BusyTimeout {
			public final CallStateType state;

			public StateResendTimer(CallStateType state) {
				this.state = state;
				// stateType() here resolves to the owning state's override, which works while the
				// state object is still being built because every override returns a constant.
				name = LogUtil.newBuilder("CP[").append(callNumber).append("]: ").append(stateType())
						.append(": ResendTimer").toString();
			}

			@Override
			public void expired() {
				AppLog.debug4(8, "CP[", callNumber, "]: ", currentState.stateType(), ": ResendTimer expired");
				// Comparing with the saved state keeps a stale expiry from acting, for example
				// from resending an OK after the call has already moved to BYE.
				if (currentState.stateType() != this.state) {
					AppLog.debug7(2, "CP[", callNumber, "]: State changed before timer processed: ",
							currentState.stateType(), " != ", this.state, ", ", stateType());
				} else {
					// CallState2.this is the owning state, which matches currentState at this
					// point, so its own override (resend or give up) runs.
					CallState2.this.onTimeout();
				}
			}
		}

		/**
		 * resendCount counts retransmissions of pendingPacket against timers.maxResends;
		 * ConnectedState, ByeState and CancelState use these, and changeState clears pendingPacket
		 * when leaving CONNECTED, BYE or CANCEL.
		 */
		public StateResendTimer resendTimer;
		public int resendCount;
		public Packet pendingPacket;

		/**
		 * Runs once per state object when the controller's fields are initialised, so each state
		 * keeps the same timer for the controller's whole life.
		 */
		public CallState2() {
			resendTimer = new StateResendTimer(stateType());
			resendCount = 0;
			pendingPacket = null;
		}

		/**
		 * Must return a constant: the base constructor calls it before subclass fields are set,
		 * and timers compare its result to decide whether they are stale.
		 */
		public abstract CallStateType stateType();

		public void onVoiceActivity() {
			AppLog.debug3(8, "CP[", callNumber, "]: voiceActivityInd in state ", stateType());
		}

		public void onFloorIdle(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorIdleMsgInd in state ", stateType());
		}

		public void onFloorRevoke(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorRevokeMsgInd in state ", stateType());
		}

		public void onOk(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: okMsgInd in state ", stateType());
		}

		public void onRingingAck(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: ringingAckMsgInd in state ", stateType());
		}

		public void onRinging(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: ringingMsgInd in state ", stateType());
		}

		public void onTalkerNameAck(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: talkerNameAckMsgInd in state ", stateType());
		}

		public void onAck(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: ackMsgInd in state ", stateType());
		}

		public void onCancel(int seq, int reason) {
			AppLog.debug3(8, "CP[", callNumber, "]: cancelMsgInd in state ", stateType());
		}

		public void onTrying(int seq, int callId, int peerCallId, SqmState remoteAddress,
				CallTimers callTimers, int mediaType, boolean isEmergency) {
			AppLog.debug3(8, "CP[", callNumber, "]: tryingMsgInd in state ", stateType());
		}

		public void onFloorTakenName(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			AppLog.debug3(8, "CP[", uid, "]: floorTakenNameMsgInd in state ", stateType());
		}

		public void onFloorTaken(int seq, int localId, int uid, boolean overridable) {
			AppLog.debug3(8, "CP[", localId, "]: floorTakenMsgInd in state ", stateType());
		}

		public void onAdhocInvite(int seq, int callId, int peerCallId, boolean saExist, int callType,
				SqmState remoteAddress, CallTimers callTimers, int mediaType, int presenceVersion, int parties,
				int participantCount, int[] participants, int[] states, byte[] saFields) {
			AppLog.debug3(8, "CP[", callNumber, "]: adhocInviteMsgInd in state ", stateType());
		}

		public void onGroupInvite(int seq, int callId, int peerCallId, boolean saExist, boolean gad,
				boolean emergency, SqmState remoteAddress, CallTimers callTimers, int mediaType,
				int presenceVersion, int participantCount) {
			AppLog.debug3(8, "CP[", callNumber, "]: groupInviteMsgInd in state ", stateType());
		}

		public void onNotify(int seq, int version, int[] states) {
			AppLog.debug3(8, "CP[", callNumber, "]: notifyMsgInd in state ", stateType());
		}

		public void onEmergencyState(int seq, EmergencyState emergencyState, int version, int[] states) {
			AppLog.debug3(8, "CP[", callNumber, "]: emergencyStateMsgInd in state ", stateType());
		}

		public void onEmergencyStateV13(int seq, EmergencyState emergencyState, int[] states) {
			AppLog.debug3(8, "CP[", callNumber, "]: emergencyStateV13MsgInd in state ", stateType());
		}

		public void onLocation(int seq, LocationInfo location) {
			AppLog.debug3(8, "CP[", seq, "]: locationMsgInd in state ", stateType());
		}

		public void onBye(int seq, boolean fromEmergency, int reason) {
			AppLog.debug3(8, "CP[", callNumber, "]: byeMsgInd in state ", stateType());
		}

		/**
		 * false tells the caller nothing was sent in this state; TRYING, RINGING and CONNECTED
		 * override it to send and return true.
		 */
		public boolean setEmergencyState(EmergencyState state) {
			AppLog.debug3(8, "CP[", callNumber, "]: BaseState: setEmergencyState in state: ", stateType());
			return false;
		}

		/**
		 * false means the request was not sent; only TRYING and CONNECTED send floor requests.
		 */
		public boolean requestFloor(String talkerName, int[] contributingIdList) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorRequest in state ", stateType());
			return false;
		}

		public void onByeAck(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: byeAckMsgInd in state ", stateType());
		}

		public void onFloorGrant(int seq, int uid) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorGrantMsgInd in state ", stateType());
		}

		public void onFloorTakenV13(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorTakenV13MsgInd in state ", stateType());
		}

		public void onLocationV13(int userId, LocationInfo location) {
			AppLog.debug3(8, "CP[", callNumber, "]: locationV13MsgInd in state ", stateType());
		}

		/**
		 * Only StoppedState overrides this, so false here means the controller has already been
		 * started.
		 */
		public boolean start() {
			return false;
		}

		/**
		 * false means no release was queued in this state.
		 */
		public boolean releaseFloor() {
			AppLog.debug3(8, "CP[", callNumber, "]: BaseState: floorRelease in state: ", stateType());
			return false;
		}

		/**
		 * States with no call to end ignore this; TRYING and RINGING send a CANCEL and CONNECTED a
		 * BYE.
		 */
		public void sendBye(int reason) {
		}

		public void onCancelAck(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: cancelAckMsgInd in state ", stateType());
		}

		/**
		 * Reached only from StateResendTimer.expired after its state check has passed.
		 */
		public void onTimeout() {
			AppLog.debug3(8, "CP[", callNumber, "]: timeout in state ", stateType());
		}

		public void onFloorDeny(int seq) {
			AppLog.debug3(8, "CP[", callNumber, "]: floorDenyMsgInd in state ", stateType());
		}

		/**
		 * Only RingingState can answer; false means no invite is waiting for a local answer.
		 */
		public boolean canAnswer() {
			return false;
		}
	}

	/**
	 * Waits for the first signalling of a call: an outgoing call's TRYING, or an incoming ad hoc
	 * or group invite.
	 */
	public final class IdleState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.IDLE;
		}

		@Override
		public void onTrying(int seq, int callId, int peerCallId, SqmState remoteAddress,
				CallTimers callTimers, int mediaType, boolean isEmergency) {
			// The ids are stored before the media check so that later states can compare the
			// callId of every repeated message with this one.
			CallController.this.callId = callId;
			CallController.this.peerCallId = peerCallId;
			// A null CallTimers keeps the current set, which starts as the constructor defaults
			// (500 ms resend, two resends).
			if (callTimers != null) {
				timers = callTimers;
				callTimers.dump();
			}

			// The media path must be accepted before anything is acknowledged; on refusal the
			// change to IDLE stops the data session and resets the call ids.
			if (!((CallEventListener) listener).onMediaAccept(remoteAddress, mediaType)) {
				changeState(CallController.CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(
						CallController.CallListener.FailureReason.DATA_SOCKET_FAILURE, "could not start data protocol");
				return;
			}

			// The TRYING is acked even when it repeats, so a peer whose first ack was lost can
			// stop retransmitting.
			dataProtocol.sendTryingAck(seq);

			// A repeat of the last handled TRYING seq returns here, after the ack, without
			// entering TRYING again or raising emergency a second time.
			if (seq == tryingId) {
				AppLog.debug3(8, "CP[", callNumber, "]: tryingMsgInd dup: ", seq);
				return;
			}
			tryingId = seq;
			changeState(CallStateType.TRYING, 0);
			// Emergency is raised only after entering TRYING, with version 0 and no participant
			// states.
			if (isEmergency) {
				((CallEventListener) listener).onEmergencyState(EmergencyState.EMERGENCY, 0, null);
			}
		}

		/**
		 * callType 1 rings locally and waits for canAnswer; any other type is accepted at once
		 * with an OK and goes straight to CONNECTED.
		 */
		@Override
		public void onAdhocInvite(int seq, int callId, int peerCallId, boolean saExist, int callType,
				SqmState remoteAddress, CallTimers callTimers, int mediaType, int presenceVersion, int parties,
				int participantCount, int[] participants, int[] states, byte[] saFields) {
			CallController.this.callId = callId;
			CallController.this.peerCallId = peerCallId;
			if (callTimers != null) {
				timers = callTimers;
				callTimers.dump();
			}

			// Unlike onTrying, a refused media path here reports the error without a state change,
			// so the controller stays IDLE.
			if (!((CallEventListener) listener).onMediaAccept(remoteAddress, mediaType)) {
				((CallEventListener) listener).onCallError(
						CallController.CallListener.FailureReason.DATA_SOCKET_FAILURE, "Could not start data protocol");
				return;
			}

			// Kept so that RingingState.canAnswer can send the OK for this same invite later.
			inviteId = seq;
			// Floor state is unknown until the first floor message arrives.
			CallController.this.floorState = -1;

			if (callType == 1) {
				// ringingSeq restarts at 0 for each invite; nextRingingSeq returns the current
				// value and then adds one, so the first RINGING carries 0 and the 1000 ms resends
				// carry 1, 2 and so on.
				ringingSeq = 0;
				dataProtocol.sendRinging(nextRingingSeq(CallController.this));
				timerScheduler.setTimer(ringingResendTimer, 1000L);
				changeState(CallController.CallStateType.RINGING, 0);
			} else {
				// The OK becomes ConnectedState's pending packet so its resend timer can
				// retransmit it until ConnectedState.onAck cancels that timer.
				connectedState.pendingPacket = dataProtocol.sendOk(seq);
				// A null packet means sendOk produced nothing to resend; the fatal error is
				// reported and the state stays IDLE.
				if (connectedState.pendingPacket == null) {
					((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
							"null packet");
					return;
				}
				connectedState.resendCount = 0;
				timerScheduler.setTimer(connectedState.resendTimer, timers.resendTimer);
				changeState(CallController.CallStateType.CONNECTED, 0);
			}
			((CallEventListener) listener).callSession.handleInvite(saExist, callType, presenceVersion, parties,
					participants, states, saFields, false);
		}

		/**
		 * Group invites are never rung locally: the OK goes out at once and the call is CONNECTED
		 * before the session starts the group call.
		 */
		@Override
		public void onGroupInvite(int seq, int callId, int peerCallId, boolean saExist, boolean gad,
				boolean emergency, SqmState remoteAddress, CallTimers callTimers, int mediaType,
				int presenceVersion, int participantCount) {
			CallController.this.callId = callId;
			CallController.this.peerCallId = peerCallId;
			if (callTimers != null) {
				timers = callTimers;
				callTimers.dump();
			}

			if (!((CallEventListener) listener).onMediaAccept(remoteAddress, mediaType)) {
				((CallEventListener) listener).onCallError(
						CallController.CallListener.FailureReason.DATA_SOCKET_FAILURE, "Could not start data protocol");
				return;
			}

			inviteId = seq;
			CallController.this.floorState = -1;

			connectedState.pendingPacket = dataProtocol.sendOk(seq);
			if (connectedState.pendingPacket == null) {
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"null packet");
				return;
			}
			connectedState.resendCount = 0;
			timerScheduler.setTimer(connectedState.resendTimer, timers.resendTimer);

			// Entering CONNECTED first means onCallReady(true) has fired and the session already
			// holds state 3 when startGroupCall runs.
			changeState(CallController.CallStateType.CONNECTED, 0);
			((CallEventListener) listener).callSession.startGroupCall(saExist, gad, presenceVersion,
					participantCount, false);

			// As with TRYING, emergency is raised only after the transition, with version 0 and no
			// participant states.
			if (emergency) {
				((CallEventListener) listener).onEmergencyState(EmergencyState.EMERGENCY, 0, null);
			}
		}
	}

	/**
	 * Outgoing call waiting for the peer's OK or RINGING; the floor can already be requested and
	 * used here, and the supervision timer started on entry ends the attempt if the peer goes
	 * silent.
	 */
	public final class TryingState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.TRYING;
		}

		@Override
		public void onFloorIdle(int seq) {
			// While our own request is outstanding the floor resend timer keeps running, because
			// an idle notice does not answer that request.
			if ((floorState != Floor.REQUESTED) && (floorState != Floor.REQUEST_OVERRIDE)) {
				floorMsgResendTimer.stopTimer();
			}

			supervisionTimer.kick();

			// The current location, when a provider is set, travels in the idle ack.
			LocationInfo currentLoc = null;
			LocationProvider lp = locationProvider;
			if (lp != null) {
				currentLoc = lp.getCurrentLocation(false);
			}

			// Stats are filled only while someone else holds the floor; in other floor states the
			// ack carries callStats as last reset by setFloorState.
			if (floorState == Floor.TAKEN) {
				fillCallStats(CallController.this);
			}

			dataProtocol.sendFloorIdleAck(seq, currentLoc, callStats);

			// A release queued while we held the floor is settled here: the floor is treated as
			// GRANTED so the block below resets it to IDLE and notifies the listener.
			if (floorReleasePending) {
				floorMsgResendTimer.stopTimer();
				floorReleasePending = false;
				floorState = Floor.GRANTED;
			}

			// Only floor states that an idle notice ends (GRANTED, TAKEN, RELEASED, or the unknown
			// -1) are reset to IDLE; IDLE and a pending request are left as they are.
			if ((floorState != Floor.IDLE) && (floorState != Floor.REQUESTED)
					&& (floorState != Floor.REQUEST_OVERRIDE)) {
				if (floorState == Floor.RELEASED) {
					// A confirmed release advances the release number modulo 256, for example 255
					// becomes 0, so the next release carries a new number.
					floorReleaseSeq = (floorReleaseSeq + 1) % 256;
				}

				floorTakenPingTimer.stopTimer();
				setFloorState(Floor.IDLE, -1, -1);

				((CallEventListener) listener).onFloorIdle();
			}
		}

		@Override
		public void onOk(int seq) {
			// Every OK is acked; only a seq different from okId moves the call to CONNECTED, so a
			// retransmitted OK is re-acked without entering the state again.
			dataProtocol.sendAck(seq);

			if (seq != okId) {
				okId = seq;
				changeState(CallStateType.CONNECTED, 0);
			} else {
				AppLog.debug3(8, "CP[", callNumber, "]: okMsgInd dup: ", Integer.toString(seq));
			}
		}

		@Override
		public void onRinging(int seq) {
			// Every RINGING is acked; only a new seq moves the call to RINGING, which restarts
			// supervision there.
			dataProtocol.sendRingingAck(seq);

			if (seq != ringingAckId) {
				ringingAckId = seq;
				changeState(CallStateType.RINGING, 0);
			} else {
				AppLog.debug3(8, "CP[", callNumber, "]: ringingMsgInd dup: ", Integer.toString(seq));
			}
		}

		@Override
		public void onTalkerNameAck(int seq) {
			// Stops talker-name resends once the peer confirms the name.
			talkerNameResendTimer.stopTimer();
		}

		@Override
		public void onCancel(int seq, int reason) {
			// The ack goes out before the change to IDLE, because that change stops the data
			// session.
			dataProtocol.sendCancelAck(seq);
			changeState(CallStateType.IDLE, reason);
		}

		@Override
		public void onTrying(int seq, int callId, int peerCallId, SqmState remoteAddress,
				CallTimers callTimers, int mediaType, boolean isEmergency) {
			// Messages carrying another callId are dropped without an ack; a matching repeat keeps
			// the supervision timer alive.
			if (callId != CallController.this.callId) {
				AppLog.debug5(8, "CP[", callNumber, "]: CallId mismatch in tryingMsgInd: ", callId,
						" != ", CallController.this.callId);
				return;
			}

			supervisionTimer.kick();

			dataProtocol.sendTryingAck(seq);

			if (seq != tryingId) {
				tryingId = seq;
			} else {
				AppLog.debug3(8, "CP[", callNumber, "]: tryingMsgInd dup: ", seq);
			}
		}

		@Override
		public void onFloorTakenName(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			// Every taken notice is acked, repeats included, so the peer stops resending it.
			dataProtocol.sendFloorTakenAck(seq);

			// Only the first taken notice starts the ping timer and informs the listener; a repeat
			// from the uid now held as requestUid only updates the shown talker name.
			if (floorState != Floor.TAKEN) {
				setFloorState(Floor.TAKEN, uid, -1);
				floorTakenPingTimer.startTimer();
				((CallEventListener) listener).onFloorTakenByName(localId, uid, talkerName, overridable, priority);
			} else if (requestUid == uid) {
				((CallEventListener) listener).onFloorTalkerNameUpdate(talkerName);
			}
		}

		@Override
		public void onFloorTaken(int seq, int localId, int uid, boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			dataProtocol.sendFloorTakenAck(seq);

			if (floorState != Floor.TAKEN) {
				// This older message form records localId, not uid, as requestUid.
				setFloorState(Floor.TAKEN, localId, -1);
				floorTakenPingTimer.startTimer();
				((CallEventListener) listener).onFloorTaken(localId, overridable, uid);
			}
		}

		@Override
		public void onNotify(int seq, int version, int[] states) {
			// handleNotify is static and shared with RINGING and CONNECTED, so all three treat
			// presence the same way.
			handleNotify(CallController.this, seq, version, states);
		}

		@Override
		public void onEmergencyState(int seq, EmergencyState emergencyState, int version, int[] states) {
			// Emergency state from the peer is acked first and then handed to the listener with
			// its version and participant states.
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyState(emergencyState, version, states);
		}

		@Override
		public void onEmergencyStateV13(int seq, EmergencyState emergencyState, int[] states) {
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyStateV13(emergencyState, states);
		}

		@Override
		public boolean setEmergencyState(EmergencyState state) {
			// Sends with the next emergency sequence number and starts the 500 ms resend timer,
			// which emergencyStateAckMsgInd cancels.
			dataProtocol.sendEmergencyState(nextEmergencySeq(CallController.this), emergencyState);
			emergencyStateResendTimer.startTimer();
			return true;
		}

		@Override
		public boolean requestFloor(String talkerName, int[] contributingIdList) {
			// Before connection a request is allowed only from an idle floor; a TAKEN floor is
			// refused here even when overridable, unlike in ConnectedState.
			if (floorState != Floor.IDLE) {
				AppLog.debug3(8, "CP[", callNumber, "]: Floor not IDLE in trying.floorRequest: ",
						FloorState.getName(CallController.this.floorState));
				return false;
			}

			AppLog.debug2(8, "CP[", callNumber, "]: FloorRequest in Trying state");
			// The request time is the base for grantLatencyMillis, and a fresh FloorMetrics
			// collects this request's resends and latency.
			floorRequestTime = timerScheduler.currentTimeMillis();
			floorMetrics = new FloorMetrics();

			CallController.this.talkerName = talkerName;
			floorRequestIds = contributingIdList;
			// The request carries the current requestSeq, which only advances once a grant
			// arrives, so resends from floorMsgResendTimer reuse the same number.
			dataProtocol.sendFloorRequest(requestSeq, talkerName, contributingIdList);

			// Passing the current requestUid and floorTakenUid keeps them; startTimer then stores
			// REQUESTED as the kind of message to resend.
			setFloorState(Floor.REQUESTED, requestUid, floorTakenUid);
			floorMsgResendTimer.startTimer(floorState);

			return true;
		}

		@Override
		public void onFloorGrant(int seq, int uid) {
			// A grant for a floor that is being released is ignored without an ack; the release
			// resends carry on.
			if (floorState == Floor.RELEASED) {
				AppLog.debug3(2, "CP[", callNumber,
						"]: Unwanted FloorGrant in State/FloorState: Trying/", FloorState.getName(floorState));
				return;
			}

			AppLog.debug3(8, "CP[", callNumber, "]: FloorGrant in State/FloorState: Trying/",
					FloorState.getName(floorState));
			LocationInfo grantLoc = null;
			supervisionTimer.kick();

			floorMsgResendTimer.stopTimer();

			LocationProvider lp = locationProvider;
			if (lp != null) {
				grantLoc = lp.getCurrentLocation(false);
			}

			// Latency is taken only on the first grant: a request at 10000 ms and a grant at 10180
			// ms give 180, and a repeated grant while GRANTED keeps that value.
			if (floorState != Floor.GRANTED) {
				floorMetrics.grantLatencyMillis = (int) (timerScheduler.currentTimeMillis() - floorRequestTime);
			}

			floorMetrics.statusCode = CallController.this.platform.getStatusCode();
			floorMetrics.statusDetail = CallController.this.platform.getStatusDetail();

			// Every grant is acked, repeats included, with the location and the platform status
			// collected above.
			dataProtocol.sendFloorGrantAck(seq, grantLoc, floorMetrics);

			if (floorState != Floor.GRANTED) {
				if (floorState == Floor.REQUESTED) {
					// requestSeq advances modulo 256 once the request is answered, so the next
					// request uses a new number.
					requestSeq = (requestSeq + 1) % 256;
				}

				// A queued release, or a floor that is IDLE or the unknown -1, means the grant is
				// taken only to be released: sending starts, the release is resent until
				// confirmed, and processPendingFloorRelease finds the flag already cleared.
				if (floorReleasePending || floorState <= Floor.IDLE) {
					AppLog.debug2(8, "CP[", callNumber, "]: Process pending floor release");
					floorReleasePending = false;
					dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
					setFloorState(Floor.RELEASED, requestUid, floorTakenUid);
					floorMsgResendTimer.startTimer(Floor.RELEASED);
					dataProtocol.startSending(uid);
					dataProtocol.listener.processPendingFloorRelease();
					dataProtocol.sendVoiceData();
				} else {
					// Otherwise the floor is ours: the listener hears of the grant and the data
					// session starts sending as uid.
					setFloorState(Floor.GRANTED, -1, -1);
					((CallEventListener) listener).onFloorGrant(uid);
					dataProtocol.startSending(uid);
				}
			}
		}

		@Override
		public void onFloorTakenV13(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			dataProtocol.sendFloorTakenAck(seq);

			AppLog.debug5(8, "CP[", callNumber, "]: floorTakenV13MsgInd floorTakenUid=", floorTakenUid,
					", uid=", uid);

			// The V13 form tracks the talker in floorTakenUid instead of requestUid; a repeat from
			// that talker only updates the shown name.
			if (floorState != Floor.TAKEN) {
				setFloorState(Floor.TAKEN, -1, uid);
				floorTakenPingTimer.startTimer();
				((CallEventListener) listener).onFloorTakenV13(localId, uid, talkerName, overridable, priority);
			} else if (floorTakenUid == uid) {
				((CallEventListener) listener).onFloorTalkerNameUpdate(talkerName);
			}
		}

		@Override
		public boolean releaseFloor() {
			AppLog.debug3(2, "CP[", callNumber, "]: floorRelease: ", FloorState.getName(floorState));

			// A release cannot be sent while a request or grant is in flight, so it is only
			// queued; the next grant or idle notice acts on it.
			if ((floorState == Floor.REQUESTED) || (floorState == Floor.REQUEST_OVERRIDE)
					|| (floorState == Floor.GRANTED)) {
				AppLog.debug2(8, "CP[", callNumber, "]: floor release pending");
				floorReleasePending = true;
				return true;
			}
			return false;
		}

		@Override
		public void sendBye(int reason) {
			// Ending a call that is not yet connected sends CANCEL with cancelSeq; the packet is
			// stored so CancelState can resend it, and a null packet ends the call at once.
			cancelState.pendingPacket = dataProtocol.sendCancel(cancelSeq, reason);
			if (cancelState.pendingPacket == null) {
				changeState(CallStateType.IDLE, reason);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"null packet");
			} else {
				changeState(CallStateType.CANCEL, reason);
			}
		}

		@Override
		public void onTimeout() {
			// This state does not retransmit: an expiry of its own timer ends the attempt as a
			// supervision failure.
			AppLog.debug2(2, "CP[", callNumber, "]: Timeout waiting for OK");
			changeState(CallStateType.IDLE, 0);
			((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.SUPERVISION_FAILURE,
					null);
		}
	}

	/**
	 * Call in the alerting phase, entered from an incoming ad hoc invite of callType 1 or from
	 * TRYING when the peer rings; canAnswer turns the stored invite into an OK.
	 */
	public final class RingingState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.RINGING;
		}

		@Override
		public void onOk(int seq) {
			// As in TRYING, every OK is acked and only a new seq moves the call to CONNECTED.
			dataProtocol.sendAck(seq);

			if (seq != okId) {
				okId = seq;
				changeState(CallStateType.CONNECTED, 0);
			} else {
				AppLog.debug3(8, "CP[", callNumber, "]: okMsgInd dup: ", Integer.toString(seq));
			}
		}

		@Override
		public void onRingingAck(int seq) {
			// A ringing ack only proves the peer is alive; it does not stop the 1000 ms RINGING
			// resends.
			supervisionTimer.kick();
		}

		@Override
		public void onRinging(int seq) {
			// The peer is still alerting, so supervision is kicked and each RINGING is acked
			// without a state change.
			supervisionTimer.kick();
			dataProtocol.sendRingingAck(seq);
		}

		@Override
		public void onCancel(int seq, int reason) {
			// The ack goes out before the change to IDLE, because that change stops the data
			// session.
			dataProtocol.sendCancelAck(seq);
			changeState(CallStateType.IDLE, reason);
		}

		@Override
		public void onAdhocInvite(int seq, int callId, int peerCallId, boolean saExist, int callType,
				SqmState remoteAddress, CallTimers callTimers, int mediaType, int presenceVersion, int parties,
				int participantCount, int[] participants, int[] states, byte[] saFields) {
			// A repeated invite for this call is answered with another RINGING instead of a second
			// setup.
			if (callId != CallController.this.callId) {
				AppLog.debug5(2, "CP[", callNumber, "]: CallId mismatch in inviteMsgInd: ", callId, " != ",
						CallController.this.callId);
				return;
			}

			dataProtocol.sendRinging(nextRingingSeq(CallController.this));
		}

		@Override
		public void onGroupInvite(int seq, int callId, int peerCallId, boolean saExist, boolean gad,
				boolean emergency, SqmState remoteAddress, CallTimers callTimers, int mediaType,
				int presenceVersion, int participantCount) {
			if (callId != CallController.this.callId) {
				AppLog.debug5(2, "CP[", callNumber, "]: CallId mismatch in inviteMsgInd: ", callId, " != ",
						CallController.this.callId);
				return;
			}

			dataProtocol.sendRinging(nextRingingSeq(CallController.this));
		}

		@Override
		public void onNotify(int seq, int version, int[] states) {
			handleNotify(CallController.this, seq, version, states);
		}

		@Override
		public void onEmergencyState(int seq, EmergencyState emergencyState, int version, int[] states) {
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyState(emergencyState, version, states);
		}

		@Override
		public void onEmergencyStateV13(int seq, EmergencyState emergencyState, int[] states) {
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyStateV13(emergencyState, states);
		}

		// Sends the OK for the pending invite and enters the connected state.
		@Override
		public boolean canAnswer() {
			// Answers the invite seq saved by IdleState.onAdhocInvite; the change to CONNECTED
			// also cancels ringingResendTimer.
			connectedState.pendingPacket = dataProtocol.sendOk(inviteId);
			if (connectedState.pendingPacket == null) {
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"null packet");
				return false;
			}
			connectedState.resendCount = 0;
			// The OK is resent by ConnectedState's timer until its ACK arrives, with the same
			// back-off as after an immediate answer.
			timerScheduler.setTimer(connectedState.resendTimer, timers.resendTimer);
			changeState(CallStateType.CONNECTED, 0);
			return true;
		}

		@Override
		public boolean setEmergencyState(EmergencyState state) {
			// Same as in TRYING: the next emergency sequence number is used and the 500 ms resend
			// timer starts.
			dataProtocol.sendEmergencyState(nextEmergencySeq(CallController.this), emergencyState);
			emergencyStateResendTimer.startTimer();
			return true;
		}

		@Override
		public void onFloorGrant(int seq, int uid) {
			// While ringing, every grant except one for a floor being released is acked and then
			// released again: a repeat while GRANTED is reported as a revoke, a queued release
			// sends first, and any other grant is reported as a denial.
			if (floorState == Floor.RELEASED) {
				AppLog.debug3(2, "CP[", callNumber,
						"]: Unwanted FloorGrant in State/FloorState: Ringing/", FloorState.getName(floorState));
				return;
			}

			AppLog.debug3(8, "CP[", callNumber, "]: FloorGrant in State/FloorState: Ringing/",
					FloorState.getName(floorState));

			LocationInfo grantLoc = null;
			supervisionTimer.kick();

			floorMsgResendTimer.stopTimer();

			LocationProvider lp = locationProvider;
			if (lp != null) {
				grantLoc = lp.getCurrentLocation(false);
			}

			if (floorState != Floor.GRANTED) {
				floorMetrics.grantLatencyMillis = (int) (timerScheduler.currentTimeMillis() - floorRequestTime);
			}

			floorMetrics.statusCode = CallController.this.platform.getStatusCode();
			floorMetrics.statusDetail = CallController.this.platform.getStatusDetail();

			dataProtocol.sendFloorGrantAck(seq, grantLoc, floorMetrics);

			// A grant while already GRANTED revokes our floor: the release is sent at once and the
			// listener is told the floor was revoked.
			if (floorState == Floor.GRANTED) {
				AppLog.debug2(8, "CP[", callNumber, "]: Revoke floor and release it");
				floorMsgResendTimer.stopTimer();
				supervisionTimer.kick();
				floorReleasePending = false;
				dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
				setFloorState(Floor.RELEASED, -1, -1);
				((CallEventListener) listener).onFloorRevoke();
			} else if (floorReleasePending) {
				AppLog.debug2(8, "CP[", callNumber, "]: Process pending floor release");
				floorReleasePending = false;
				dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
				setFloorState(Floor.RELEASED, requestUid, floorTakenUid);
				floorMsgResendTimer.startTimer(Floor.RELEASED);
				dataProtocol.startSending(uid);
				dataProtocol.listener.processPendingFloorRelease();
				dataProtocol.sendVoiceData();
			} else {
				AppLog.debug2(8, "CP[", callNumber, "]: Deny floor and release it");
				// Even though the grant is turned into a denial, the request number advances so
				// the next request is fresh.
				requestSeq = (requestSeq + 1) % 256;
				floorReleasePending = false;
				dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
				setFloorState(Floor.RELEASED, -1, -1);
				((CallEventListener) listener).onFloorDeny();
			}
		}

		@Override
		public void sendBye(int reason) {
			cancelState.pendingPacket = dataProtocol.sendCancel(cancelSeq, reason);
			if (cancelState.pendingPacket == null) {
				changeState(CallStateType.IDLE, reason);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"null packet");
			} else {
				changeState(CallStateType.CANCEL, reason);
			}
		}
	}

	/**
	 * Established call: handles floor control, presence, emergency and location, and retransmits
	 * the pending OK until its ACK arrives.
	 */
	public final class ConnectedState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.CONNECTED;
		}

		// Voice activity kicks the supervision timer at most once every two seconds.
		@Override
		public void onVoiceActivity() {
			long now = timerScheduler.currentTimeMillis();
			if (now - lastActivityMillis > 2000L) {
				lastActivityMillis = now;
				supervisionTimer.kick();
			}
		}

		/**
		 * Time of the last kick caused by voice, in timerScheduler milliseconds; activity at 5000
		 * ms kicks, 6500 ms does not (1500 apart), 7100 ms does (2100 apart).
		 */
		public long lastActivityMillis = 0L;

		@Override
		public void onFloorIdle(int seq) {
			// While our own request is outstanding the floor resend timer keeps running, because
			// an idle notice does not answer that request.
			if ((floorState != Floor.REQUESTED) && (floorState != Floor.REQUEST_OVERRIDE)) {
				floorMsgResendTimer.stopTimer();
			}

			supervisionTimer.kick();

			LocationInfo currentLoc = null;
			LocationProvider lp = locationProvider;
			if (lp != null) {
				currentLoc = lp.getCurrentLocation(false);
			}

			// Stats are filled only while someone else holds the floor; otherwise the ack carries
			// callStats as last reset by setFloorState.
			if (floorState == Floor.TAKEN) {
				fillCallStats(CallController.this);
			}

			dataProtocol.sendFloorIdleAck(seq, currentLoc, callStats);

			// A queued release is settled here by treating the floor as GRANTED, so the block
			// below resets it to IDLE and tells the listener.
			if (floorReleasePending) {
				floorMsgResendTimer.stopTimer();
				floorReleasePending = false;
				floorState = Floor.GRANTED;
			}

			// Only floor states that an idle notice ends are reset; IDLE and a pending request
			// stay as they are.
			if ((floorState != Floor.IDLE) && (floorState != Floor.REQUESTED)
					&& (floorState != Floor.REQUEST_OVERRIDE)) {
				if (floorState == Floor.RELEASED) {
					// A confirmed release advances the release number modulo 256, so the next
					// release carries a new number.
					floorReleaseSeq = (floorReleaseSeq + 1) % 256;
				}

				floorTakenPingTimer.stopTimer();
				setFloorState(Floor.IDLE, -1, -1);

				((CallEventListener) listener).onFloorIdle();
			}
		}

		@Override
		public void onFloorRevoke(int seq) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			// A revoke is acked every time; only a floor that is not already IDLE is reset and
			// reported, so a repeated revoke is silent.
			dataProtocol.sendFloorRevokeAck(seq);

			if (floorState != Floor.IDLE) {
				setFloorState(Floor.IDLE, -1, -1);

				((CallEventListener) listener).onFloorRevoke();
			}
		}

		@Override
		public void onOk(int seq) {
			// An OK arriving after connection is only acked; the state stays CONNECTED.
			dataProtocol.sendAck(seq);
		}

		@Override
		public void onTalkerNameAck(int seq) {
			talkerNameResendTimer.stopTimer();
		}

		@Override
		public void onAck(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: ackMsgInd in connected state");
			// The ACK confirms our OK; cancelling this state's resend timer ends retransmission of
			// pendingPacket.
			timerScheduler.cancelTimer(resendTimer);
		}

		@Override
		public void onCancel(int seq, int reason) {
			supervisionTimer.kick();
			// The ack goes out before the change to IDLE, because that change stops the data
			// session.
			dataProtocol.sendCancelAck(seq);
			changeState(CallStateType.IDLE, reason);
		}

		@Override
		public void onFloorTakenName(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			dataProtocol.sendFloorTakenAck(seq);

			// A repeat from the holder already recorded, while TAKEN or waiting to override,
			// changes nothing except a name update when TAKEN.
			if (((floorState == Floor.TAKEN) || (floorState == Floor.REQUEST_OVERRIDE)) && (uid == requestUid)) {
				if ((floorState == Floor.TAKEN) && (requestUid == uid)) {
					((CallEventListener) listener).onFloorTalkerNameUpdate(talkerName);
				}
				return;
			}

			// The latest holder's overridable flag decides whether a later requestFloor may
			// pre-empt it.
			CallController.this.overridable = overridable;

			// Losing the floor to a new holder is reported first: GRANTED means ours was revoked,
			// TAKEN or RELEASED that the previous talk ended.
			if (floorState == Floor.GRANTED) {
				((CallEventListener) listener).onFloorRevoke();
			} else if ((floorState == Floor.TAKEN) || (floorState == Floor.RELEASED)) {
				((CallEventListener) listener).onFloorIdle();
			}

			// An overridable holder during our request turns the floor into REQUEST_OVERRIDE, an
			// existing REQUEST_OVERRIDE is kept, and any other state becomes TAKEN with uid as
			// holder.
			if ((floorState == Floor.REQUESTED) && (overridable)) {
				AppLog.debug2(8, "CP[", uid, "]: setting request override from floor taken");
				setFloorState(Floor.TAKEN, uid, -1);
				setFloorState(Floor.REQUEST_OVERRIDE, uid, -1);
			} else if (floorState != Floor.REQUEST_OVERRIDE) {
				setFloorState(Floor.TAKEN, uid, -1);
			}

			// The ping timer starts for the new holder and sends location pings while the floor
			// stays TAKEN.
			floorTakenPingTimer.startTimer();

			((CallEventListener) listener).onFloorTakenByName(localId, uid, talkerName, overridable, priority);
		}

		@Override
		public void onFloorTaken(int seq, int localId, int uid, boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			dataProtocol.sendFloorTakenAck(seq);

			// The older form identifies the holder by localId, which is also what setFloorState
			// stores as requestUid below.
			if (((floorState == Floor.TAKEN) || (floorState == Floor.REQUEST_OVERRIDE)) && (localId == requestUid)) {
				return;
			}

			CallController.this.overridable = overridable;

			if (floorState == Floor.GRANTED) {
				((CallEventListener) listener).onFloorRevoke();
			} else if ((floorState == Floor.TAKEN) || (floorState == Floor.RELEASED)) {
				((CallEventListener) listener).onFloorIdle();
			}

			if ((floorState == Floor.REQUESTED) && (overridable)) {
				AppLog.debug2(8, "CP[", localId, "]: setting request override from floor taken");
				setFloorState(Floor.TAKEN, localId, -1);
				setFloorState(Floor.REQUEST_OVERRIDE, localId, -1);
			} else if (floorState != Floor.REQUEST_OVERRIDE) {
				setFloorState(Floor.TAKEN, localId, -1);
			}

			floorTakenPingTimer.startTimer();

			((CallEventListener) listener).onFloorTaken(localId, overridable, uid);
		}

		@Override
		public void onAdhocInvite(int seq, int callId, int peerCallId, boolean saExist, int callType,
				SqmState remoteAddress, CallTimers callTimers, int mediaType, int presenceVersion, int parties,
				int participantCount, int[] participants, int[] states, byte[] saFields) {
			if (callId != CallController.this.callId) {
				AppLog.debug5(2, "CP[", callNumber, "]: CallId mismatch in inviteMsgInd: ", callId, " != ",
						CallController.this.callId);
				return;
			}

			// A re-invite for the current call may carry a new media address; the data session is
			// pointed there and the invite is OKed without a state change or storing the OK for
			// resends.
			dataProtocol.updateRemoteAddress(remoteAddress);
			dataProtocol.sendOk(seq);
		}

		@Override
		public void onGroupInvite(int seq, int callId, int peerCallId, boolean saExist, boolean gad,
				boolean emergency, SqmState remoteAddress, CallTimers callTimers, int mediaType,
				int presenceVersion, int participantCount) {
			if (callId != CallController.this.callId) {
				AppLog.debug5(2, "CP[", callNumber, "]: CallId mismatch in inviteMsgInd: ", callId, " != ",
						CallController.this.callId);
				return;
			}

			// Group re-invites are handled exactly as ad hoc ones: update the media address and
			// OK.
			dataProtocol.updateRemoteAddress(remoteAddress);
			dataProtocol.sendOk(seq);
		}

		@Override
		public void onNotify(int seq, int version, int[] states) {
			handleNotify(CallController.this, seq, version, states);
		}

		@Override
		public void onEmergencyState(int seq, EmergencyState emergencyState, int version, int[] states) {
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyState(emergencyState, version, states);
		}

		@Override
		public void onEmergencyStateV13(int seq, EmergencyState emergencyState, int[] states) {
			dataProtocol.sendEmergencyStateAck(seq);
			((CallEventListener) listener).onEmergencyStateV13(emergencyState, states);
		}

		/**
		 * Only a connected call forwards location messages; seq is passed in the argument that
		 * onLocationV13 fills with a participant index.
		 */
		@Override
		public void onLocation(int seq, LocationInfo location) {
			((CallEventListener) listener).onLocation(seq, location);
		}

		@Override
		public void onBye(int seq, boolean fromEmergency, int reason) {
			AppLog.debug3(8, "CP[", callNumber, "]: byeMsgInd: reason=", Integer.toString(reason));
			// The bye is acked before the change to IDLE, because that change stops the data
			// session.
			supervisionTimer.kick();
			dataProtocol.sendByeAck(seq);
			changeState(CallStateType.IDLE, reason);
		}

		@Override
		public boolean setEmergencyState(EmergencyState state) {
			dataProtocol.sendEmergencyState(nextEmergencySeq(CallController.this), emergencyState);
			emergencyStateResendTimer.startTimer();
			return true;
		}

		@Override
		public boolean requestFloor(String talkerName, int[] contributingIdList) {
			// true means the request was handled, including an immediate denial or an ignored
			// repeat; false means only that a holder who may not be overridden has the floor.
			if (floorState == Floor.RELEASED) {
				AppLog.debug2(2, "CP[", callNumber, "]: Floor is being released. Deny this one");
				((CallEventListener) listener).onFloorDeny();
				return true;
			}

			if ((floorState == Floor.REQUESTED) || (floorState == Floor.REQUEST_OVERRIDE)
					|| (floorState == Floor.GRANTED)) {
				AppLog.debug4(8, "CP[", callNumber, "]: FloorState is ",
						FloorState.getName(CallController.this.floorState), " in FloorRequest. Ignoring.");
				return true;
			}

			if ((floorState == Floor.TAKEN) && (!overridable)) {
				AppLog.debug2(8, "CP[", callNumber, "]: Floor not IDLE or overridable in FloorRequest");
				return false;
			}

			// The request time is the base for grantLatencyMillis, and a fresh FloorMetrics
			// collects this request's resends and latency.
			floorRequestTime = timerScheduler.currentTimeMillis();
			floorMetrics = new FloorMetrics();

			CallController.this.talkerName = talkerName;
			floorRequestIds = contributingIdList;
			dataProtocol.sendFloorRequest(requestSeq, talkerName, contributingIdList);

			// From IDLE the request is plain; from an overridable TAKEN it becomes
			// REQUEST_OVERRIDE, and the resend timer stores that state as the message kind.
			if (floorState == Floor.IDLE) {
				setFloorState(Floor.REQUESTED, requestUid, floorTakenUid);
			} else {
				setFloorState(Floor.REQUEST_OVERRIDE, requestUid, floorTakenUid);
			}
			floorMsgResendTimer.startTimer(floorState);

			return true;
		}

		@Override
		public void onFloorGrant(int seq, int uid) {
			if (floorState == Floor.RELEASED) {
				AppLog.debug2(2, "CP[", callNumber,
						"]: Unwanted FloorGrant in State/FloorState: Connected/Release");
				return;
			}

			AppLog.debug3(8, "CP[", callNumber, "]: FloorGrant in State/FloorState: Connected/",
					FloorState.getName(floorState));

			floorMsgResendTimer.stopTimer();

			supervisionTimer.kick();

			LocationInfo grantLoc = null;
			LocationProvider lp = locationProvider;
			if (lp != null) {
				grantLoc = lp.getCurrentLocation(false);
			}

			// Latency is taken only on the first grant; a repeated grant keeps the first value.
			if (floorState != Floor.GRANTED) {
				floorMetrics.grantLatencyMillis = (int) (timerScheduler.currentTimeMillis() - floorRequestTime);
			}

			floorMetrics.statusCode = CallController.this.platform.getStatusCode();
			floorMetrics.statusDetail = CallController.this.platform.getStatusDetail();

			dataProtocol.sendFloorGrantAck(seq, grantLoc, floorMetrics);

			// A repeated grant is only acked.
			if (floorState == Floor.GRANTED) {
				return;
			}

			if ((floorState == Floor.REQUESTED) || (floorState == Floor.REQUEST_OVERRIDE)) {
				// requestSeq advances modulo 256 once the request is answered.
				requestSeq = (requestSeq + 1) % 256;
			}

			// The grant is used only when no release is queued and the floor state is known; from
			// REQUEST_OVERRIDE the previous talker is first closed with an idle notice, so the
			// listener sees idle and then grant.
			if ((!floorReleasePending) && (floorState > Floor.IDLE)) {
				if (floorState == Floor.REQUEST_OVERRIDE) {
					floorTakenPingTimer.stopTimer();
					setFloorState(Floor.IDLE, -1, -1);
					((CallEventListener) listener).onFloorIdle();
				}
				setFloorState(Floor.GRANTED, -1, -1);

				((CallEventListener) listener).onFloorGrant(uid);

				dataProtocol.startSending(uid);
			} else {
				// Otherwise the grant is taken just long enough to start sending and release it,
				// and the release is resent until an idle notice confirms it.
				AppLog.debug2(8, "CP[", callNumber, "]: Process pending floor release");
				floorReleasePending = false;
				dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
				setFloorState(Floor.RELEASED, requestUid, floorTakenUid);
				floorMsgResendTimer.startTimer(Floor.RELEASED);
				dataProtocol.startSending(uid);
				dataProtocol.listener.processPendingFloorRelease();
				dataProtocol.sendVoiceData();
			}
		}

		@Override
		public void onFloorTakenV13(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			floorMsgResendTimer.stopTimer();
			supervisionTimer.kick();

			dataProtocol.sendFloorTakenAck(seq);

			AppLog.debug5(8, "CP[", callNumber, "]: floorTakenV13MsgInd floorTakenUid=", floorTakenUid,
					", uid=", uid);

			// The V13 form identifies the holder by floorTakenUid; a repeat from that holder only
			// updates the shown name while TAKEN.
			if (((floorState == Floor.TAKEN) || (floorState == Floor.REQUEST_OVERRIDE))
					&& (uid == floorTakenUid)) {
				if ((floorState == Floor.TAKEN) && (floorTakenUid == uid)) {
					((CallEventListener) listener).onFloorTalkerNameUpdate(talkerName);
				}
				return;
			}

			CallController.this.overridable = overridable;

			if (floorState == Floor.GRANTED) {
				((CallEventListener) listener).onFloorRevoke();
			} else if ((floorState == Floor.TAKEN) || (floorState == Floor.RELEASED)) {
				((CallEventListener) listener).onFloorIdle();
			}

			// An overridable holder during our request turns it into REQUEST_OVERRIDE,
			// REQUEST_OVERRIDE is kept, and any other state becomes TAKEN with uid held as
			// floorTakenUid.
			if ((floorState == Floor.REQUESTED) && (overridable)) {
				AppLog.debug2(8, "CP[", callNumber, "]: setting request override from floor taken");
				setFloorState(Floor.TAKEN, -1, uid);
				setFloorState(Floor.REQUEST_OVERRIDE, -1, uid);
			} else if (floorState != Floor.REQUEST_OVERRIDE) {
				setFloorState(Floor.TAKEN, -1, uid);
			}
			floorTakenPingTimer.startTimer();

			((CallEventListener) listener).onFloorTakenV13(localId, uid, talkerName, overridable, priority);
		}

		@Override
		public void onLocationV13(int userId, LocationInfo location) {
			// Maps the sender's userId to that participant's index in callData; an unknown userId
			// is dropped without a log, and a call without callData is logged and dropped.
			CallEventListener eventListener = (CallEventListener) listener;
			CallSession session = eventListener.callSession;
			CallData callData = session.callData;
			if (callData != null) {
				for (Participant participant : callData.participants) {
					if (participant.userId == userId) {
						eventListener.onLocation(participant.index, location);
						return;
					}
				}
				return;
			}
			AppLog.debug2(2, "CI[", session.sessionId, "]: Drop locationV13Ind on invalid call");
		}

		@Override
		public boolean releaseFloor() {
			// Same queueing as TryingState.releaseFloor; the flag is acted on by a grant, an idle
			// notice or processPendingFloorRelease.
			if ((floorState == Floor.REQUESTED) || (floorState == Floor.REQUEST_OVERRIDE)
					|| (floorState == Floor.GRANTED)) {
				AppLog.debug2(8, "CP[", callNumber, "]: floor release pending");
				floorReleasePending = true;
				return true;
			}
			return false;
		}

		@Override
		public void sendBye(int reason) {
			// The state changes to BYE first, which arms ByeState's resend timer and, on leaving
			// CONNECTED, stops the OK resend and floor timers and reports onCallEnded; the BYE
			// packet is then stored for resending.
			changeState(CallStateType.BYE, reason);
			byeState.pendingPacket = dataProtocol.sendBye(byeSeq, reason);
			if (byeState.pendingPacket == null) {
				// With no packet to resend the call drops straight from BYE to IDLE.
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"null packet");
			}
		}

		@Override
		public void onTimeout() {
			AppLog.debug2(2, "CP[", callNumber, "]: Timeout waiting for Ack");
			// Back-off with the defaults (500 ms, maxResends 2): the OK is resent at 500 ms, again
			// 1000 ms later, and the expiry 2000 ms after that ends the call with PACKET_TIMEOUT.
			resendCount += 1;
			if (resendCount <= timers.maxResends) {
				dataProtocol.resendPacket(pendingPacket);
				timerScheduler.setTimer(resendTimer, timers.resendTimer * (1 << resendCount));
			} else {
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.PACKET_TIMEOUT,
						null);
			}
		}

		@Override
		public void onFloorDeny(int seq) {
			floorMsgResendTimer.stopTimer();

			supervisionTimer.kick();

			dataProtocol.sendFloorDenyAck(seq);

			// A deny only matters while our request is open; if received voice is playing the
			// floor returns to TAKEN, otherwise the floor state is left unchanged, and the
			// listener is told in both cases.
			if ((floorState == Floor.REQUESTED) || (floorState == Floor.REQUEST_OVERRIDE)) {
				// Data protocol state 5: playing received voice.
				if (dataProtocol.state == 5) {
					AppLog.debug2(8, "CP[", callNumber,
							"]: Got floor deny while playing. Re-enter taken state");
					setFloorState(Floor.TAKEN, -1, -1);
				}
				((CallEventListener) listener).onFloorDeny();
			}
		}
	}

	/**
	 * Waits for the BYE ack while resending the BYE with the same back-off as the OK; a crossing
	 * BYE from the peer is acked and also ends the call.
	 */
	public final class ByeState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.BYE;
		}

		@Override
		public void onBye(int seq, boolean fromEmergency, int reason) {
			AppLog.debug3(8, "CP[", callNumber, "]: byeMsgInd: reason=", Integer.toString(reason));

			// The ack goes out before the change to IDLE, because that change stops the data
			// session.
			dataProtocol.sendByeAck(seq);

			changeState(CallStateType.IDLE, reason);
		}

		@Override
		public void onByeAck(int seq) {
			// byeSeq advances modulo 256 only when the bye is acknowledged; a bye that times out
			// leaves the number for the next one.
			byeSeq = (byeSeq + 1) % 256;
			changeState(CallStateType.IDLE, 0);
		}

		@Override
		public void onTimeout() {
			AppLog.debug2(2, "CP[", callNumber, "]: Timeout waiting for ByeAck");
			resendCount += 1;
			if (resendCount <= timers.maxResends) {
				dataProtocol.resendPacket(pendingPacket);
				timerScheduler.setTimer(resendTimer, timers.resendTimer * (1 << resendCount));
			} else {
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.PACKET_TIMEOUT,
						null);
			}
		}
	}

	/**
	 * Waits for the cancel ack of a call that never connected, resending the CANCEL stored by
	 * sendBye.
	 */
	public final class CancelState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.CANCEL;
		}

		@Override
		public void onCancelAck(int seq) {
			// cancelSeq advances modulo 256 only on acknowledgement, as byeSeq does.
			cancelSeq = (cancelSeq + 1) % 256;
			changeState(CallStateType.IDLE, 0);
		}

		@Override
		public void onTimeout() {
			AppLog.debug2(2, "CP[", callNumber, "]: Timeout waiting for CancelAck");
			resendCount += 1;
			// Resending also needs a running data session; once it has stopped the call ends at
			// the next expiry and is reported as DATA_SOCKET_FAILURE instead of PACKET_TIMEOUT.
			if ((resendCount <= timers.maxResends) && (dataProtocol.isRunning())) {
				dataProtocol.resendPacket(pendingPacket);
				timerScheduler.setTimer(resendTimer, timers.resendTimer * (1 << resendCount));
			} else {
				changeState(CallStateType.IDLE, 0);
				if (dataProtocol.isRunning()) {
					((CallEventListener) listener).onCallError(
							CallController.CallListener.FailureReason.PACKET_TIMEOUT, null);
				} else {
					((CallEventListener) listener).onCallError(
							CallController.CallListener.FailureReason.DATA_SOCKET_FAILURE, null);
				}
			}
		}
	}

	/**
	 * Started but without a call: every event falls through to the base logging defaults.
	 */
	public final class OfflineState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.OFFLINE;
		}
	}

	public final class StoppedState extends CallState2 {
		@Override
		public CallStateType stateType() {
			return CallStateType.STOPPED;
		}

		/**
		 * Moving to OFFLINE also runs the end-of-call reset in changeState, which stops the data
		 * session and resets ids and the floor.
		 */
		@Override
		public boolean start() {
			AppLog.debug2(8, "CP[", callNumber, "]: start");
			changeState(CallStateType.OFFLINE, 0);
			return true;
		}
	}

	/**
	 * One object per state, created with the controller; currentState refers to one of them and is
	 * reassigned only by the constructor and changeState.
	 */
	public final StoppedState stoppedState = new StoppedState();
	public final IdleState idleState = new IdleState();
	public final TryingState tryingState = new TryingState();
	public final RingingState ringingState = new RingingState();
	public final ConnectedState connectedState = new ConnectedState();
	public final ByeState byeState = new ByeState();
	public final CancelState cancelState = new CancelState();
	public final OfflineState offlineState = new OfflineState();
	public CallState2 currentState;
	/**
	 * Holds a Floor constant, or -1 after an invite until the first floor message.
	 */
	public int floorState;
	public LocationProvider locationProvider;
	public CallListener listener;
	/**
	 * Set by releaseFloor while a request or grant is in flight; cleared when a grant, an idle
	 * notice or processPendingFloorRelease acts on it, and by the end-of-call reset.
	 */
	public boolean floorReleasePending;
	/**
	 * Both wrap modulo 256 and are kept across calls; requestSeq moves on when a request is
	 * answered, floorReleaseSeq when an idle notice confirms a release.
	 */
	public int requestSeq;
	public int floorReleaseSeq;
	/**
	 * Changed only through setFloorState, with -1 meaning none; requestUid keeps the holder from
	 * the older taken messages, floorTakenUid the one from V13 messages.
	 */
	public int requestUid;
	public int floorTakenUid;
	public final LocationClientOptions timerScheduler;
	public final PlatformContext platform;
	public final DataSession dataProtocol;
	/**
	 * 65535 is also the value the end-of-call reset restores; TRYING or an invite in IDLE
	 * overwrites it.
	 */
	public int callId;
	public int peerCallId;
	public final int callNumber;
	public String talkerName;
	public int[] floorRequestIds;
	public int cancelSeq;
	public int byeSeq;
	public boolean overridable;

	public final SupervisionTimer supervisionTimer = new SupervisionTimer();

	public final RingingResendTimer ringingResendTimer = new RingingResendTimer();

	/**
	 * Resends RINGING every second while the call is RINGING; an expiry in another state only logs
	 * and is not rescheduled, and leaving RINGING cancels it.
	 */
	public final class RingingResendTimer extends LocationClientOptions.BusyTimeout {
		public RingingResendTimer() {
			name = "CP: RingingResendTimer";
		}

		@Override
		public void expired() {
			if (getState() == CallStateType.RINGING) {
				dataProtocol.sendRinging(nextRingingSeq(CallController.this));
				timerScheduler.setTimer(this, 1000L);
			} else {
				AppLog.debug3(2, "CP[", callNumber, "]: RingingResendTimer expired in state ", getState());
			}
		}
	}

	public final FloorMsgResendTimer floorMsgResendTimer = new FloorMsgResendTimer();

	/**
	 * Resends the last floor request or release until a floor message stops it; pendingType
	 * chooses which message is resent.
	 */
	public final class FloorMsgResendTimer extends LocationClientOptions.BusyTimeout {
		public int resendCount = 0;
		public int pendingType = 0;

		public FloorMsgResendTimer() {
			name = LogUtil.buildName(LogUtil.newBuilder("CP["), callNumber, "]: FloorMsgResendTimer");
		}

		public void stopTimer() {
			timerScheduler.cancelTimer(this);
		}

		/**
		 * Resets the count for each new message: with the defaults (300 ms, maxFloorResends 2)
		 * resends go out at 300 ms and 900 ms, and the expiry at 2100 ms ends the call.
		 */
		public void startTimer(int type) {
			resendCount = 0;
			pendingType = type;
			timerScheduler.setTimer(this, timers.floorResendTimer);
		}

		@Override
		public void expired() {
			AppLog.debug1(2, "CP: FloorMsgResendTimer expired in CpState ", currentState.stateType());
			resendCount += 1;
			if (resendCount <= timers.maxFloorResends) {
				// Request resends reuse requestSeq and the stored talker name and ids, and are
				// counted in this request's FloorMetrics.
				if ((pendingType == Floor.REQUESTED) || (pendingType == Floor.REQUEST_OVERRIDE)) {
					dataProtocol.sendFloorRequest(requestSeq, talkerName, floorRequestIds);
					floorMetrics.resendCount += 1;
					timerScheduler.setTimer(this, timers.floorResendTimer * (1 << resendCount));
				} else if (pendingType == Floor.RELEASED) {
					dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
					timerScheduler.setTimer(this, timers.floorResendTimer * (1 << resendCount));
				}
			} else {
				// Running out of floor resends ends the whole call, not only the floor exchange.
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.PACKET_TIMEOUT,
						null);
			}
		}
	}

	public final FloorTakenPingTimer floorTakenPingTimer = new FloorTakenPingTimer();

	/**
	 * While someone else holds the floor, sends a location ping with fresh call stats every
	 * floorTakenPingTimer ms (1000 by default); pingSeq wraps modulo 256.
	 */
	public final class FloorTakenPingTimer extends LocationClientOptions.BusyTimeout {
		public FloorTakenPingTimer() {
			name = LogUtil.buildName(LogUtil.newBuilder("CP["), callNumber, "]: FloorTakenPingTimer");
		}

		public void stopTimer() {
			timerScheduler.cancelTimer(this);
		}

		public void startTimer() {
			timerScheduler.setTimer(this, timers.floorTakenPingTimer);
		}

		@Override
		public void expired() {
			// Outside TAKEN an expiry only logs and the ping is not rescheduled.
			if (floorState == Floor.TAKEN) {
				fillCallStats(CallController.this);

				LocationInfo currentLoc = null;
				LocationProvider lp = locationProvider;
				if (lp != null) {
					currentLoc = lp.getCurrentLocation(false);
				}

				dataProtocol.sendLocationPing(pingSeq, currentLoc, callStats);
				pingSeq = ((pingSeq + 1) % 256);
				timerScheduler.setTimer(this, timers.floorTakenPingTimer);
			} else {
				AppLog.debug3(2, "CP[", callNumber, "]: FloorTakenPing expired in floor state ",
						FloorState.getName(floorState));
			}
		}
	}

	public int pingSeq;

	/**
	 * Replaced for each floor request; grant acks and floor releases send it with the platform
	 * status.
	 */
	public FloorMetrics floorMetrics;

	public CallStats callStats;
	/**
	 * fillCallStats reports statsSum / statsCount as the average only once statsCount is positive;
	 * setFloorState resets these on every floor change except one made while TAKEN, so values
	 * gathered while TAKEN stay readable in the next floor state.
	 */
	public long statsStartTime;
	public int statsCount;
	public int statsSum;
	public int statsMax;
	public final EmergencyStateResendTimer emergencyStateResendTimer = new EmergencyStateResendTimer();

	/**
	 * Each resend uses a new emergency sequence number; with the default maxResends of 2 the
	 * message goes out at 0, 500 and 1000 ms, and the expiry at 1500 ms ends the call.
	 */
	public final class EmergencyStateResendTimer extends LocationClientOptions.BusyTimeout {
		public int resendCount = 0;

		public EmergencyStateResendTimer() {
			name = LogUtil.buildName(LogUtil.newBuilder("CP["), callNumber, "]: EmergencyStateResendTimer");
		}

		public void startTimer() {
			resendCount = 0;
			timerScheduler.setTimer(this, 500L);
		}

		@Override
		public void expired() {
			AppLog.debug1(2, "CP: EmergencyStateResendTimer expired in CpState ", currentState.stateType());
			resendCount += 1;
			if (resendCount <= timers.maxResends) {
				// The timer is set directly so that resendCount keeps counting towards
				// maxResends.
				dataProtocol.sendEmergencyState(nextEmergencySeq(CallController.this), emergencyState);
				timerScheduler.setTimer(this, 500L);
			} else {
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.PACKET_TIMEOUT,
						null);
			}
		}
	}

	/**
	 * Sequence numbers of the last handled invite and TRYING, -1 when none; they let a repeat be
	 * acked without being acted on again.
	 */
	public int inviteId;
	public int tryingId;

	/**
	 * ringingSeq is the next RINGING number to send; ringingAckId, okId and notifyId hold the last
	 * seq received, and changeState clears okId and notifyId whenever the call leaves IDLE.
	 */
	public int ringingSeq;
	public int ringingAckId;
	public int okId;

	public int notifyId;

	public EmergencyState emergencyState;

	public final TalkerNameResendTimer talkerNameResendTimer = new TalkerNameResendTimer();

	/**
	 * Resends the talker name only while the floor is GRANTED; setFloorState cancels it on any
	 * move to another floor state, and exhausting maxResends ends the call.
	 */
	public final class TalkerNameResendTimer extends LocationClientOptions.BusyTimeout {
		public int resendCount = 0;

		public TalkerNameResendTimer() {
			name = LogUtil.buildName(LogUtil.newBuilder("CP["), callNumber, "]: TalkerNameResendTimer");
		}

		public void stopTimer() {
			timerScheduler.cancelTimer(this);
		}

		@Override
		public void expired() {
			AppLog.debug3(2, "CP[", callNumber, "]: TalkerNameResendTimer expired in CpState ",
					currentState.stateType());
			resendCount += 1;
			if (resendCount <= timers.maxResends) {
				if (floorState == Floor.GRANTED) {
					dataProtocol.sendTalkerName(CallController.this, talkerName, peerCallId);
				} else {
					AppLog.debug2(2, "CP[", callNumber, "]: floor not granted. Skip talker name resend");
				}
			} else {
				changeState(CallStateType.IDLE, 0);
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.PACKET_TIMEOUT,
						null);
			}
		}
	}

	/**
	 * Cleared by every setFloorState call, so playTones acts at most once per floor change.
	 */
	public boolean playedTones;

	/**
	 * Makes onCallReady(true) and onCallReady(false) alternate: true on first entry to CONNECTED,
	 * false when the call then reaches IDLE, OFFLINE or STOPPED.
	 */
	public boolean connectedNotified;

	public CallController(int callNumber, LocationClientOptions timerScheduler, PlatformContext platform,
						  DataSession dataProtocol) {
		// The controller starts STOPPED; start() must move it to OFFLINE, and the listener must be
		// set before any path that casts it runs.
		currentState = stoppedState;
		floorState = Floor.IDLE;
		locationProvider = null;
		listener = null;
		floorReleasePending = false;
		requestUid = -1;
		floorTakenUid = -1;
		overridable = false;
		this.callNumber = callNumber;
		this.timerScheduler = timerScheduler;
		this.platform = platform;

		callId = 65535;
		peerCallId = -1;
		requestSeq = 0;
		floorReleaseSeq = 0;
		notifyId = -1;

		inviteId = -1;
		tryingId = -1;
		ringingAckId = -1;
		okId = -1;

		ringingSeq = 0;

		cancelSeq = 0;
		byeSeq = 0;

		pingSeq = 0;

		emergencySeq = 0;

		floorMetrics = new FloorMetrics();
		floorRequestTime = 0L;

		callStats = new CallStats();
		statsStartTime = 0L;
		statsCount = 0;
		statsSum = 0;
		statsMax = 0;

		playedTones = false;
		connectedNotified = false;

		this.dataProtocol = dataProtocol;
		// Binds the data session's callbacks to this controller, so messages reach whatever
		// currentState is at arrival.
		this.dataProtocol.listener = new DataProtocolListener();
		// Defaults in milliseconds and counts until a TRYING or invite supplies its own
		// CallTimers.
		timers = new CallTimers();
		timers.resendTimer = 500;
		timers.floorResendTimer = 300;
		timers.supervisionTimer = (10 * 1000);
		timers.floorTakenPingTimer = 1000;
		timers.helloResendTimer = 500;
		timers.maxResends = 2;
		timers.maxHelloResends = 4;
		timers.maxFloorResends = 2;
	}

	/**
	 * Delegates to the current state: TRYING and RINGING cancel, CONNECTED sends a bye, and other
	 * states ignore the request.
	 */
	public void endCall(int reason) {
		AppLog.debug5(8, "CP[", callNumber, "]: endCall in state: ", currentState.stateType(), ", reason: ",
				Integer.toString(reason));
		currentState.sendBye(reason);
	}

	/**
	 * Every floor change except the direct GRANTED assignment in onFloorIdle passes through here,
	 * so talker-name resends stop outside GRANTED and tones may play again.
	 */
	public final void setFloorState(int state, int uid, int talkerUid) {
		if (state != Floor.GRANTED) {
			talkerNameResendTimer.stopTimer();
		}
		requestUid = uid;
		floorTakenUid = talkerUid;
		playedTones = false;
		// For example, TAKEN to IDLE keeps the talker's stats for the idle ack, while IDLE to
		// TAKEN starts fresh ones.
		if (floorState != Floor.TAKEN) {
			callStats = new CallStats();
			statsStartTime = 0L;
			statsCount = 0;
			statsSum = 0;
			statsMax = 0;
		}
		floorState = state;
	}

	/**
	 * Post-increment: returns the value before adding one, so successive calls give 0, 1, 2.
	 */
	public static int nextRingingSeq(CallController controller) {
		controller.ringingSeq = controller.ringingSeq + 1;
		return controller.ringingSeq - 1;
	}

	public int emergencySeq;

	/**
	 * Works in three steps: tear down what the old state owned, enter the new state, then report
	 * it to the call session.
	 */
	public final void changeState(CallStateType newState, int reason) {
		boolean endCall = false;
		CallStateType oldState = currentState.stateType();

		// IDLE, CANCEL, OFFLINE and STOPPED count as ending; only leaving TRYING or RINGING
		// consults this, while leaving CONNECTED reports onCallEnded for any target.
		if ((newState == CallController.CallStateType.IDLE) || (newState == CallController.CallStateType.CANCEL)
				|| (newState == CallController.CallStateType.OFFLINE)
				|| (newState == CallController.CallStateType.STOPPED)) {
			endCall = true;
		}

		AppLog.debug7(4, "CP[", callNumber, "]: State Change: ", oldState, "->", newState, ", Reason=",
				Integer.toString(reason));

		// Leaving IDLE begins a new call, so the OK and notify duplicate filters start over.
		if (oldState == CallController.CallStateType.IDLE) {
			okId = -1;
			notifyId = -1;
		} else if (oldState == CallController.CallStateType.TRYING) {
			timerScheduler.cancelTimer(tryingState.resendTimer);
			if (endCall) {
				((CallEventListener) listener).onCallEnded(reason);
			}
		} else if (oldState == CallController.CallStateType.RINGING) {
			timerScheduler.cancelTimer(ringingResendTimer);
			timerScheduler.cancelTimer(ringingState.resendTimer);
			if (endCall) {
				((CallEventListener) listener).onCallEnded(reason);
			}
		} else if (oldState == CallController.CallStateType.CONNECTED) {
			// Leaving CONNECTED drops the unacknowledged OK and stops every floor and supervision
			// timer before reporting the end.
			timerScheduler.cancelTimer(connectedState.resendTimer);
			if (connectedState.pendingPacket != null) {
				connectedState.pendingPacket = null;
			}
			floorTakenPingTimer.stopTimer();
			supervisionTimer.stopTimer();
			floorMsgResendTimer.stopTimer();
			((CallEventListener) listener).onCallEnded(reason);
		} else if (oldState == CallController.CallStateType.BYE) {
			timerScheduler.cancelTimer(byeState.resendTimer);
			if (byeState.pendingPacket != null) {
				byeState.pendingPacket = null;
			}
		} else if (oldState == CallController.CallStateType.CANCEL) {
			timerScheduler.cancelTimer(cancelState.resendTimer);
			if (cancelState.pendingPacket != null) {
				cancelState.pendingPacket = null;
			}
		}

		// End-of-call reset: call timers and the data session stop, and ids, floor and emergency
		// return to their initial values; the wrapping sequence counters are kept.
		if ((newState == CallController.CallStateType.IDLE) || (newState == CallController.CallStateType.OFFLINE)
				|| (newState == CallController.CallStateType.STOPPED)) {
			if (connectedNotified) {
				connectedNotified = false;
				((CallEventListener) listener).onCallReady(false);
			}

			timerScheduler.cancelTimer(emergencyStateResendTimer);

			floorTakenPingTimer.stopTimer();
			supervisionTimer.stopTimer();
			floorMsgResendTimer.stopTimer();
			talkerNameResendTimer.stopTimer();

			// Because the data session stops here, handlers send their acks before changing to
			// IDLE.
			dataProtocol.stop();

			callId = 65535;
			peerCallId = -1;
			setFloorState(Floor.IDLE, -1, -1);
			emergencyState = EmergencyState.NO_EMERGENCY;
			floorReleasePending = false;

			if (newState == CallController.CallStateType.STOPPED) {
				currentState = stoppedState;
			} else if (newState == CallController.CallStateType.OFFLINE) {
				currentState = offlineState;
			} else {
				currentState = idleState;
			}
		} else if (newState == CallController.CallStateType.TRYING) {
			// Entering TRYING, RINGING or CONNECTED restarts supervision; kick would refuse here
			// because currentState still names the old state.
			supervisionTimer.restartTimer();
			currentState = tryingState;
		} else if (newState == CallController.CallStateType.RINGING) {
			supervisionTimer.restartTimer();
			currentState = ringingState;
		} else if (newState == CallController.CallStateType.CONNECTED) {
			if (!connectedNotified) {
				connectedNotified = true;
				((CallEventListener) listener).onCallReady(true);
			}
			supervisionTimer.restartTimer();
			currentState = connectedState;
		} else if (newState == CallController.CallStateType.BYE) {
			// BYE and CANCEL arm their own resend timer with a fresh count; the caller stores the
			// packet to resend.
			byeState.resendCount = 0;
			timerScheduler.setTimer(byeState.resendTimer, timers.resendTimer);
			currentState = byeState;
		} else if (newState == CallController.CallStateType.CANCEL) {
			cancelState.resendCount = 0;
			timerScheduler.setTimer(cancelState.resendTimer, timers.resendTimer);
			currentState = cancelState;
		}

		// Reports the new state to the call session; BYE and CANCEL are not reported.
		CallEventListener eventListener = (CallEventListener) listener;
		// OFFLINE and STOPPED report the same code as IDLE.
		if (newState == CallController.CallStateType.STOPPED) {
			eventListener.callSession.setCallState(0);
		} else if (newState == CallController.CallStateType.IDLE) {
			eventListener.callSession.setCallState(0);
		} else if (newState == CallController.CallStateType.TRYING) {
			eventListener.callSession.setCallState(1);
		} else if (newState == CallController.CallStateType.RINGING) {
			eventListener.callSession.setCallState(2);
		} else if (newState == CallController.CallStateType.CONNECTED) {
			eventListener.callSession.setCallState(3);
		} else if (newState == CallController.CallStateType.OFFLINE) {
			eventListener.callSession.setCallState(0);
		}
	}

	public CallStateType getState() {
		return currentState.stateType();
	}

	/**
	 * Shared by TRYING, RINGING and CONNECTED: each notify keeps supervision alive and is acked,
	 * but participant states reach the session only for a new seq; states must not be null, since
	 * its length is logged first.
	 */
	public static void handleNotify(CallController controller, int seq, int version, int[] states) {
		AppLog.debug5(8, "CP[", controller.callNumber, "]: notify version=", version, ", count=",
				Integer.toString(states.length));

		controller.supervisionTimer.kick();

		controller.dataProtocol.sendNotifyAck(seq);

		if (seq != controller.notifyId) {
			controller.notifyId = seq;
			((CallEventListener) controller.listener).callSession.processParticipantStates(version, states, true);
		} else {
			AppLog.debug3(8, "CP[", controller.callNumber, "]: notifyMsgInd dup: ", Integer.toString(seq));
		}
	}

	public static void fillCallStats(CallController controller) {
		controller.callStats.statusCode = controller.platform.getStatusCode();
		controller.callStats.statusDetail = controller.platform.getStatusDetail();

		// Integer average: statsSum 250 over statsCount 3 gives 83; with no samples only the
		// status fields are updated.
		if (controller.statsCount > 0) {
			controller.callStats.statsKind = 1;
			controller.callStats.statsAverage = (controller.statsSum / controller.statsCount);
			controller.callStats.statsMax = controller.statsMax;
		}
	}

	/**
	 * Post-increment like nextRingingSeq, but never reset by a new call.
	 */
	public static int nextEmergencySeq(CallController controller) {
		controller.emergencySeq = controller.emergencySeq + 1;
		return controller.emergencySeq - 1;
	}

	/**
	 * Replaced by CallTimers from the peer; the values are read each time a timer is armed, so a
	 * new set applies from the next arm.
	 */
	public CallTimers timers;

	/**
	 * Set when a floor request is sent and read when its first grant arrives.
	 */
	public long floorRequestTime;

	/**
	 * Bridges the data session to the state machine: most message callbacks forward to
	 * currentState, so the reaction depends on the state at arrival, while a few act on controller
	 * fields directly.
	 */
	public final class DataProtocolListener implements DataSession.SessionCallback {
		public final CallController callController = CallController.this;

		public DataProtocolListener() {
		}

		@Override
		public void ackMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD ackMsgInd");
			currentState.onAck(seq);
		}

		@Override
		public void onBlobsLost(int count) {
			// Adds to the current callStats object, which setFloorState may replace, so the count
			// covers the current floor period.
			callStats.packetsLost += count;
		}

		@Override
		public void cancelMsgInd(int seq, int reason) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD cancelMsgInd");
			currentState.onCancel(seq, reason);
		}

		@Override
		public void floorTakenNameMsgInd(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			AppLog.debug7(32, "CP[", callNumber, "]: SoD floorTakenNameMsgInd: ", talkerName,
					", floorState=", FloorState.getName(floorState),
					", op=", overridable);
			currentState.onFloorTakenName(seq, localId, uid, talkerName, priority, overridable);
		}

		@Override
		public void floorTakenMsgInd(int seq, int localId, int uid, boolean overridable) {
			AppLog.debug3(8, "CP[", callNumber, "]: SoD floorTakenMsgInd: ", Integer.toString(callNumber));
			currentState.onFloorTaken(seq, localId, uid, overridable);
		}

		@Override
		public void presenceMsgInd(int seq, int version, int[] states) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD presenceMsgInd");
			currentState.onNotify(seq, version, states);
		}

		@Override
		public void emergencyStateMsgInd(int seq, EmergencyState emergencyState, int version, int[] states) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD emergencyStateMsgInd");
			currentState.onEmergencyState(seq, emergencyState, version, states);
		}

		@Override
		public void emergencyStateV13MsgInd(int seq, EmergencyState emergencyState, int[] states) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD emergencyStateV13MsgInd");
			currentState.onEmergencyStateV13(seq, emergencyState, states);
		}

		@Override
		public void locationMsgInd(int seq, LocationInfo location) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD locationMsgInd");
			currentState.onLocation(seq, location);
		}

		@Override
		public void byeMsgInd(int seq, boolean fromEmergency, int reason) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD byeMsgInd");
			currentState.onBye(seq, fromEmergency, reason);
		}

		// Tones are played at most once per floor; the UI listener must be a CallEventDispatcher.
		@Override
		public void playTones(int seq, int[] activeParticipants) {
			AppLog.debug5(8, "CP[", callNumber, "]: SoD playTones, floorState=",
					FloorState.getName(floorState), " playedTones", playedTones);
			CallState2 cs = currentState;
			if ((cs.stateType() != CallController.CallStateType.STOPPED) && (!playedTones)) {
				playedTones = true;
				CallSession cs2 = ((CallEventListener) listener).callSession;
				if (cs2.callData == null) {
					AppLog.debug2(2, "CI[", cs2.sessionId, "]: Drop playToneCommands on invalid call");
				} else {
					CallCallback.CallUiListener receiver = cs2.uiListener;
					if (receiver != null) {
						CallEventDispatcher dispatcher = (CallEventDispatcher) receiver;
					}
				}
			}
		}

		@Override
		public void byeAckMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD byeAckMsgInd");
			currentState.onByeAck(seq);
		}

		@Override
		public void floorGrantMsgInd(int seq, int uid) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD floorGrantMsgInd");
			currentState.onFloorGrant(seq, uid);
		}

		@Override
		public void floorTakenV13MsgInd(int seq, int localId, int uid, String talkerName, int priority,
				boolean overridable) {
			AppLog.debug7(32, "CP[", callNumber, "]: SoD floorTakenV13MsgInd: ", talkerName,
					", floorState=", FloorState.getName(floorState),
					", op=", overridable);
			currentState.onFloorTakenV13(seq, localId, uid, talkerName, priority, overridable);
		}

		@Override
		public void locationV13MsgInd(int userId, LocationInfo location) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD locationV13MsgInd");
			currentState.onLocationV13(userId, location);
		}

		@Override
		public void processPendingFloorRelease() {
			// Sends the queued release with fresh status and starts release resends; it does
			// nothing when the flag is clear, as after the grant paths that clear it first.
			if (floorReleasePending) {
				AppLog.debug2(8, "CP[", callNumber, "]: Process pending floor release");
				floorReleasePending = false;
				floorMetrics.statusCode = platform.getStatusCode();
				floorMetrics.statusDetail = platform.getStatusDetail();
				dataProtocol.sendFloorRelease(floorReleaseSeq, floorMetrics);
				setFloorState(Floor.RELEASED, requestUid, floorTakenUid);

				floorMsgResendTimer.startTimer(Floor.RELEASED);
			}
		}

		@Override
		public void cancelAckMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD cancelAckMsgInd");
			currentState.onCancelAck(seq);
		}

		@Override
		public void emergencyStateNackMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD emergencyStateNackMsgInd");
			// A nack is reported as EMERGENCY_NOT_SUPPORTED in any started state; the call state
			// is left alone.
			if (currentState.stateType() != CallController.CallStateType.STOPPED) {
				((CallEventListener) listener).onCallError(
						CallController.CallListener.FailureReason.EMERGENCY_NOT_SUPPORTED, null);
			}
		}

		@Override
		public void ringingMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD ringingMsgInd");
			currentState.onRinging(seq);
		}

		@Override
		public void emergencyStateAckMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD emergencyStateAckMsgInd");
			CallState2 cs = currentState;
			AppLog.debug3(8, "CP[", callNumber, "]: emergencyStateAckMsgInd in state ", cs.stateType());
			// An ack in any state stops emergency resends; its seq is not compared with the one
			// sent.
			timerScheduler.cancelTimer(emergencyStateResendTimer);
		}

		@Override
		public void floorDenyMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD floorDenyMsgInd");
			currentState.onFloorDeny(seq);
		}

		@Override
		public void talkerNameAck(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD talkerNameAck");
			currentState.onTalkerNameAck(seq);
		}

		@Override
		public void okMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD okMsgInd");
			currentState.onOk(seq);
		}

		@Override
		public void floorRevokeMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD floorRevokeMsgInd");
			currentState.onFloorRevoke(seq);
		}

		@Override
		public void floorIdleMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD floorIdleMsgInd");
			currentState.onFloorIdle(seq);
		}

		@Override
		public void onDataPathStatus(int errorCode) {
			// Code 2 ends the call through the current state's sendBye with reason 13, code 3
			// reports a fatal error without a state change, and other codes are ignored.
			if (errorCode == 2) {
				currentState.sendBye(13);
			} else if (errorCode == 3) {
				((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.FATAL,
						"data protocol error");
			}
		}

		@Override
		public void ringingAckMsgInd(int seq) {
			AppLog.debug2(8, "CP[", callNumber, "]: SoD ringingAckMsgInd");
			currentState.onRingingAck(seq);
		}
	}

	// Floor state values as used by FloorState.getName.
	private static final class Floor {
		static final int IDLE = 0;
		static final int REQUESTED = 1;
		static final int GRANTED = 2;
		static final int TAKEN = 3;
		static final int RELEASED = 4;
		/**
		 * REQUEST_OVERRIDE is the largest value, so a check such as floorState > IDLE covers every
		 * real floor state and excludes -1.
		 */
		static final int REQUEST_OVERRIDE = 5;
	}

	/**
	 * Liveness timer for TRYING, RINGING and CONNECTED: entering those states restarts it and
	 * received messages kick it; on expiry the call goes to IDLE and a supervision failure is
	 * reported.
	 */
	public final class SupervisionTimer extends LocationClientOptions.BusyTimeout {
		public SupervisionTimer() {
			name = LogUtil.buildName(LogUtil.newBuilder("CP["), callNumber, "]: SupervisionTimer");
		}

		/**
		 * Kicks in any other state are ignored, so a late message cannot re-arm supervision after
		 * the call has ended.
		 */
		public void kick() {
			if ((getState() == CallController.CallStateType.CONNECTED)
					|| (getState() == CallController.CallStateType.TRYING)
					|| (getState() == CallController.CallStateType.RINGING)) {
				timerScheduler.setTimer(this, timers.supervisionTimer);
			} else {
				AppLog.debug3(8, "CP[", callNumber, "]: kick supervision timer in state ", getState());
			}
		}

		public void stopTimer() {
			timerScheduler.cancelTimer(this);
		}

		/**
		 * Arms without the state check, because changeState calls it while currentState still
		 * names the previous state.
		 */
		public void restartTimer() {
			timerScheduler.setTimer(this, timers.supervisionTimer);
		}

		@Override
		public void expired() {
			CallStateType callState = currentState.stateType();
			AppLog.debug3(2, "CP[", callNumber, "]: Supervision timer expired in state ", callState);
			// The end reason depends on the phase: 5 while setting up, 12 once connected, 0
			// otherwise.
			if ((callState == CallController.CallStateType.TRYING) || (callState == CallController.CallStateType.RINGING)) {
				changeState(CallStateType.IDLE, 5);
			} else if (callState == CallController.CallStateType.CONNECTED) {
				changeState(CallStateType.IDLE, 12);
			} else {
				changeState(CallStateType.IDLE, 0);
			}
			((CallEventListener) listener).onCallError(CallController.CallListener.FailureReason.SUPERVISION_FAILURE,
					null);
		}
	}
}
