/*
 * Wraps one call session for the call manager, exposing floor, participant, emergency and
 * selection state and queuing actions on the session's task queue. Every accessor casts callData
 * to CallSession, so only CallSession-backed items work here. Several getters read session fields
 * while holding the session's monitor. acknowledgeEmergency clears the item's own emergencyMode
 * and then consults the manager's overall mode before changing call audio.
 */
package app.audio.routing;

import com.milalia.eptt.android.common.EmergencyMode;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Comparator;

import app.callbacks.CallCallback;
import app.call.adhoc.AnswerCallAction;
import app.call.adhoc.CallSession;
import app.call.adhoc.EndCallAction;
import app.call.adhoc.FloorReleaseAction;
import app.call.adhoc.FloorRequestAction;
import app.core.api.AppLog;

public class CallItem implements Comparator<CallItem> {
	public ESChatCallManager callManager;
	public CallCallback callData;
	/**
	 * Per-item emergency state: acknowledgeEmergency and needsEmergencyAck act only on RECEIVER,
	 * while isEmergencyActive is true for any value other than NONE.
	 */
	public EmergencyMode emergencyMode = EmergencyMode.NONE;
	/**
	 * Not assigned in this class; hasListener and removeListener dereference it, so it must be set
	 * before they are called.
	 */
	public CallEventDispatcher session;

	public CallItem(ESChatCallManager callManager, CallCallback call) {
		this.callManager = callManager;
		this.callData = call;
	}

	public void acknowledgeEmergency() {
		// Only a receiver-side emergency that this side did not start can be acknowledged;
		// everything else is logged and ignored.
		if (!isLocalEmergency() && emergencyMode == EmergencyMode.RECEIVER) {
			emergencyMode = EmergencyMode.NONE;
			// The item's mode is cleared first, so the manager's overall check no longer sees this
			// call; audio leaves emergency mode only when the manager then reports NONE.
			if (callManager.getEmergencyMode() == EmergencyMode.NONE) {
				Debugger.i("ESCCallMan", "No other emergency calls. Out of emergency mode");
				// Passes the value just cleared, which is NONE.
				callManager.callAudio.setEmergencyMode(emergencyMode);
				if (PlatformTunablesHelper.tunables() instanceof Talkpod) {
					callManager.sendCallUpdates();
				}
			}
		} else {
			Debugger.w("ESCCall", "Can't ack emergency on this call");
		}
	}

	public void releaseCall() {
		callManager.callAudio.setEndlessAlert(false, false);

		CallSession call = (CallSession) callData;
		call.taskQueue.enqueue(new AnswerCallAction(call));
	}

	public void resumeCall() {
		CallSession call = (CallSession) callData;
		call.taskQueue.enqueue(new FloorReleaseAction(call));
	}

	public void selectForRx() {
		// Skips re-selection when this is already the RX call; the floor action below is queued
		// either way.
		if (callManager.selectedRxCall != this) {
			Debugger.i("ESCCall", "Auto selecting this call for RX");
			callManager.setSelectedRxCall(this, false);			
		}
		
		CallSession call = (CallSession) callData;
		call.taskQueue.enqueue(new FloorRequestAction(call, null, null));
	}

	public boolean isLocalHeld() {
		CallSession call = (CallSession) callData;
		synchronized (call) {
			// True only when this side has a valid participant index (myIndex >= 0) and is the
			// current talker; with no call data it is false.
			return call.callData != null && call.callData.myIndex >= 0 && call.talkerIndex == call.callData.myIndex;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CallItem)) {
			return false;
		}
		return compare(this, (CallItem)obj) == 0;
	}

	@Override
	public int compare(CallItem o1, CallItem o2) {
		// Null items map to id -1, so two nulls compare equal and a null sorts before any item
		// with a non-negative id.
		int id1 = (o1 != null) ? o1.getCallId() : -1;
		int id2 = (o2 != null) ? o2.getCallId() : -1;
		if (id1 == id2) {
			// Equal non-negative ids fall back to the call title, so two items with id 5 and
			// titles "A" and "B" differ; equal negative ids count as equal.
			return (id1 >= 0) ? o1.getCallName().compareTo(o2.getCallName()) : 0;
		} else if (id1 > id2) {
			return 1;
		} else {
			return -1;
		}
	}

	public void requestFloor(int prio) {
		CallSession call = (CallSession) callData;
		// In call mode 1 the endless alert is stopped before the action is queued.
		if (call.getCallMode() == 1) {
			callManager.callAudio.setEndlessAlert(false, false);
		}

		call.taskQueue.enqueue(new EndCallAction(call, prio));
	}
	public int getFloorState() {
		return ((CallSession) callData).callProcessor.floorState;
	}

	public int getGroupId() {
		return ((CallSession) callData).getGroupId();
	}

	public int getCallMode() {
		return ((CallSession) callData).getCallMode();
	}

	public GroupList.Entry getGroupEntry() {
		return ((CallSession) callData).getGroupEntry();
	}

	public int getCallId() {
		return ((CallSession) callData).sessionId;
	}
	
	public boolean hasListener(CallListener l) {
		return session.hasListener(l);
	}
	
	public boolean removeListener(CallListener l) {
		return session.removeListener(l);
	}
	
	public Participant getActiveParticipant() {
		CallSession call = (CallSession) callData;
		synchronized (call) {
			return call.currentTalker;
		}
	}

	public Participant getOriginatorParticipant() {
		CallSession call = (CallSession) callData;
		synchronized (call) {
			if (call.callData != null && call.callData.participants != null) {
				// Try real participant list
				Participant origin = null;
				for (Participant p : call.callData.participants) {
					// An originatorId of zero or less never matches, so the loop then falls
					// through to the placeholder below.
					if (call.callData.originatorId > 0 && p.userId == call.callData.originatorId) {
						origin = p;
						break;
					}
				}
				if (origin != null) {
					return origin;
				}
			}

			// When the list lacks the originator, a placeholder with index -1 and state 2 is built
			// from the stored id and name; with neither known, null is returned.
			if (call.callData != null && (call.callData.originatorName != null || call.callData.originatorId > 0)) {
				AppLog.debug2(2, "CI[", call.sessionId, "]: Return fake participant for originator");

				Participant origin = new Participant();
				origin.index = -1;
				origin.userId = call.callData.originatorId;
				origin.name = call.callData.originatorName;
				origin.state = 2;
				return origin;
			}
		}
		return null;
	}

	public Participant[] getParticipants() {
		return ((CallSession) callData).getParticipants();
	}

	public int getCallState() {
		return ((CallSession) callData).callState;
	}

	public String getCallName() {
		return ((CallSession) callData).getTitle();
	}

	public boolean isEmergencyState() {
		return ((CallSession) callData).isEmergencyState();
	}

	public boolean isEmergencyActive() {
		Debugger.i("ESCCall", "isEmergencyCallActive: " + emergencyMode);
		return emergencyMode != EmergencyMode.NONE;
	}

	public boolean isGroupCall() {
		return ((CallSession) callData).isGroupCall();
	}

	public boolean isLocalEmergency() {
		return ((CallSession) callData).isLocalEmergency();
	}

	public boolean hasPendingRequest() {
		CallSession call = (CallSession) callData;
		synchronized (call) {
			// Floor states 1 and 5 are CallController's REQUESTED and REQUEST_OVERRIDE.
			return call.callData != null && (call.callProcessor.floorState == 1 || call.callProcessor.floorState == 5);
		}
	}

	public boolean isMobileOriginated() {
		return ((CallSession) callData).isMobileOriginated();
	}

	public boolean isActive() {
		CallSession call = (CallSession) callData;
		synchronized (call) {
			return call.callInProgress;
		}
	}

	public boolean isSelected() {
		// Identity check against the manager's selected RX call, not equals.
		return callManager.selectedRxCall == this;
	}

	/**
	 * True while this call has a receiver-side emergency that acknowledgeEmergency would clear.
	 */
	public boolean needsEmergencyAck() {
		return !isLocalEmergency() && emergencyMode == EmergencyMode.RECEIVER;
	}
}
