/*
 * Turns events about classic calls into LiveData that the in-call screen observes. The static
 * IncomingCallListener.viewModel field points at the view model most recently constructed or
 * init-ed. When shouldAutoSelect is asked about a call, it stores the call as currentCall, posts
 * the call and an InCallScreenState, and attaches a CallStateListener to the call through the
 * ListenerUseCase. From then on, each CallStateListener callback rebuilds an InCallScreenState
 * from the call's participants, emergency state and a floor-based InCallUiState, and posts it to
 * callStateLiveData. toInCallUiState and createCallUiState map the numeric floor state to screen
 * values and are shared by both listeners.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;
import app.error.text.ContactNameFormatter;
import app.call.events.FloorTaken;
import app.call.events.InCallScreenState;
import app.ui.status.SingleEvent;
import app.audio.routing.CallEventListener;
import app.audio.routing.CallItem;
import app.audio.routing.CallListener;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.model.InCallUiState;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class InCallViewModel2 extends ViewModel {
    public final ListenerUseCase listener;
    public final ConnectionFacade commonUseCase;
    public final ContactListUseCase contactListUseCase;
    public final PttButtonUseCase pttButtonUseCase;
    public final MutableLiveData<CallItem> callLiveData;
    public final SingleEvent<InComingClassicCall> incomingCalls;
    public final MutableLiveData<InCallScreenState> callStateLiveData;
    public final MutableLiveData<Boolean> emergencyAck = new MutableLiveData<>();
    /**
     * Set by shouldAutoSelect to the last call it accepted; calls filtered out in emergency mode
     * leave it unchanged.
     */
    public CallItem currentCall;
    /**
     * When true, shouldAutoSelect skips calls that are in emergency state but were not started
     * locally.
     */
    public boolean emergencyMode;

    public InCallViewModel2(ListenerUseCase listener, ConnectionFacade commonUseCase,
                            ContactListUseCase contactListUseCase, DefaultCalleeController callManager,
                            PttButtonUseCase pttBtnUseCase) {
        super();
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(commonUseCase, "commonUseCase");
        Intrinsics.checkNotNullParameter(contactListUseCase, "contactListUseCase");
        Intrinsics.checkNotNullParameter(callManager, "callManager");
        Intrinsics.checkNotNullParameter(pttBtnUseCase, "pttBtnUseCase");
        this.listener = listener;
        this.commonUseCase = commonUseCase;
        this.contactListUseCase = contactListUseCase;
        this.pttButtonUseCase = pttBtnUseCase;
        callLiveData = new MutableLiveData<>();
        incomingCalls = new SingleEvent<>();
        callStateLiveData = new MutableLiveData<>();
        Debugger.i("CDVM", " setting up the classic call vm");
        // Because the reference is static, the listener reports to whichever view model was
        // created last; init points it back at this instance.
        IncomingCallListener.viewModel = this;
    }

    /** Makes this the view model the incoming-call listener reports to (the activity's own). */
    public final void init() {
        IncomingCallListener.viewModel = this;
    }

    public final InCallUiState toInCallUiState(CallItem call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Floor state 0 and 4 map to IDLE, 2 to GRANTED, 3 to TAKEN and 1 to WaitingForFloor. Any
        // other code gives EMERGENCY if the call's emergency is active, otherwise WaitingForFloor.
        // So a call in state 2 with an active emergency still maps to GRANTED.
        return call.getFloorState() == 0 ? InCallUiState.IDLE : (call.getFloorState() == 2 ? InCallUiState.GRANTED : (call.getFloorState() == 3 ? InCallUiState.TAKEN : (call.getFloorState() == 1 ? InCallUiState.WaitingForFloor : (call.getFloorState() == 4 ? InCallUiState.IDLE : (call.isEmergencyActive() ? InCallUiState.EMERGENCY : InCallUiState.WaitingForFloor)))));
    }

    public final FloorTaken createCallUiState(CallItem call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // The talker is filled in only for floor state 3, the TAKEN state, and only when an active
        // participant exists.
        FloorTaken uiState = new FloorTaken(null, 0, false, false, 15);
        if (call.getFloorState() == 3) {
            Participant participant = call.getActiveParticipant();
            if (participant != null) {
                uiState.talker = ContactNameFormatter.getParticipantName(participant);
                uiState.talkerUserId = participant.userId;
            }
        }
        return uiState;
    }

    /**
     * Singleton callback that forwards newly offered calls to the view model held in the static
     * viewModel field. When no view model is set, it only answers the auto-select question.
     */
    public static final class IncomingCallListener extends CallEventListener {
        /**
         * Written by every InCallViewModel2 constructor and by init. shouldAutoSelect reads it
         * three separate times, so the instance used for posting can differ from the one checked
         * first if it is replaced in between.
         */
        public static InCallViewModel2 viewModel;
        public static final IncomingCallListener INSTANCE = new IncomingCallListener();

        @Override
        public void onFloorChanged(boolean forGroup, int reason, boolean flag) {
            // Only logs; floor changes reported here reach no LiveData.
            Debugger.i("CDVM", "callCanceled reason = " + reason + ", forGroup = " + forGroup);
        }

        @Override
        public void onStatusChanged(int errorCode, int detailCode, String message) {
            Debugger.e("CDVM", "call error " + errorCode + " " + ErrorCode.getName(detailCode) + " " + message);
        }

        @Override
        public boolean shouldAutoSelect(CallItem call) {

            Intrinsics.checkNotNullParameter(call, "call");
            Participant originator = call.getOriginatorParticipant();
            Debugger.i("CDVM", " call originator user id is  " + (originator != null ? Integer.valueOf(originator.userId) : null) + " emg MO Call" + ' ' + call.isLocalEmergency());
            InCallViewModel2 connect = viewModel;
            // auto is never changed, so the method returns false only when a view model exists and
            // its connection is ready. With no view model, or when the connection is not ready, it
            // returns true.
            boolean auto = false;
            if (connect != null) {
                Debugger.i("CDVM", " emitting the call to the view");
                // In emergency mode a call in emergency state that we did not start is not shown
                // here; it is auto-selected only while the connection is not ready.
                if (connect.emergencyMode && call.isEmergencyState() && !call.isLocalEmergency()) {
                    return !connect.commonUseCase.ready;
                }
                connect.currentCall = call;
                InCallViewModel2 vm = viewModel;
                if (vm != null) {
                    // The call and the incoming event are posted only when the call has a
                    // participants array; the screen state below is posted either way, with a null
                    // participant list when there is no array.
                    if (call.getParticipants() != null) {
                        vm.callLiveData.postValue(call);
                        vm.incomingCalls.postValue(new InComingClassicCall(call));
                    }
                    MutableLiveData<InCallScreenState> stateLiveData = vm.callStateLiveData;
                    Participant[] participants = call.getParticipants();
                    ArrayList participantList = null;
                    if (participants != null) {
                        participantList = new ArrayList<>();
                        // Copies the array into a new ArrayList, so the posted state does not
                        // share the call's array.
                        kotlin.collections.ArraysKt.toCollection(participants, participantList);
                    }
                    // The call's local hold flag and its emergency state go into the screen state
                    // as isMutated and isOnline.
                    boolean isMutated = call.isLocalHeld();

                    boolean isOnline = call.isEmergencyState();
                    InCallUiState uiState = vm.toInCallUiState(call);
                    // Initial screen state for the call: the floor-based uiState and no FloorTaken
                    // details.
                    stateLiveData.postValue(new InCallScreenState(call, 0, participantList, true, isMutated, isOnline, uiState, null, 130));
                }
                // A new CallStateListener is added for each accepted call. It keeps the view model
                // captured here as connect, so later events for this call go there even if the
                // static field changes.
                CallStateListener stateListener = new CallStateListener(connect, call);
                connect.listener.addCallListener(call, stateListener);
            }

            InCallViewModel2 vmm = viewModel;
            if (vmm != null) {
                ConnectionFacade commonUseCase = vmm.commonUseCase;
                if (commonUseCase != null && commonUseCase.ready) {
                    return auto;
                }
            }
            return true;
        }
    }

    /**
     * Per-call listener that rebuilds an InCallScreenState for its own call on each event and
     * posts it to the captured view model's callStateLiveData.
     */
    public static final class CallStateListener extends CallListener {
        public final InCallViewModel2 viewModel;
        public final CallItem call;

        @Override
        public void onEmergency() {
            Debugger.i("CDVM", "emergencyCall : we are now in an emergency call");
            // onEmergency and onEmergencyEscalated both post EMERGENCY through postState, which
            // carries no FloorTaken details.
            this.postState(InCallUiState.EMERGENCY);
        }

        @Override
        public void onEmergencyCancel() {
            Debugger.i("CDVM", "emergencyCancel : emergency call cancelled");
            // A cancelled emergency leaves the emergency state and posts IDLE, as an emergency
            // error does.
            this.postState(InCallUiState.IDLE);
        }

        @Override
        public void onEmergencyError() {
            Debugger.i("CDVM", "emergencyError");
            this.postState(InCallUiState.IDLE);
        }

        @Override
        public void onEmergencyEscalated() {
            Debugger.i("CDVM", "emergencyEscalate : emergency call has escalated");
            this.postState(InCallUiState.EMERGENCY);
        }

        @Override
        public void onCallEnded(int reason) {
            Debugger.i("CDVM", "ended: reason=" + reason);
            // Posts a state that carries the end reason, with no participants, false flags and no
            // uiState, unlike the other callbacks, which pass true and a participant list.
            this.viewModel.callStateLiveData.postValue(new InCallScreenState(this.call, reason, null, false, false, false, null, null, 244));
        }

        @Override
        public void onFloorDeny() {
            Debugger.i("CDVM", "floorDeny : user has been denied the floor");
            // DENY and REVOKE are posted only by these callbacks; toInCallUiState never yields
            // them.
            this.postState(InCallUiState.DENY);
        }

        @Override
        public void onFloorGrant(int participantIndex) {
            Debugger.i("CDVM", "floorGrant : granted to user at index " + participantIndex);
            // participantIndex is only logged; the posted state is GRANTED with no talker details.
            this.postState(InCallUiState.GRANTED);
        }

        @Override
        public void onFloorIdle() {
            Debugger.i("CDVM", "floorIdle : the floor is up for grab");
            this.postState(InCallUiState.IDLE);
        }

        @Override
        public void onFloorRevoke() {
            Debugger.i("CDVM", "floorRevoke : floor has been revoked for user");
            this.postState(InCallUiState.REVOKE);
        }

        @Override
        public void onFloorTaken(Participant participant, boolean overridePossible, boolean isPrivate, boolean callOperatorPreemption) {
            Intrinsics.checkNotNullParameter(participant, "participant");
            Debugger.s("CDVM", "floorTaken " + ContactNameFormatter.getParticipantName(participant));
            Debugger.i("CDVM", "floorTaken overridePossible=" + overridePossible);
            MutableLiveData<InCallScreenState> stateLiveData = this.viewModel.callStateLiveData;
            CallItem currentCall = this.call;
            Participant[] participants = currentCall.getParticipants();
            ArrayList participantList = null;
            if (participants != null) {
                participantList = new ArrayList<>();
                kotlin.collections.ArraysKt.toCollection(participants, participantList);
            }
            // Unlike onCallStateChange, the uiState is fixed to TAKEN whatever floor state code
            // the call reports.
            InCallUiState uiState = InCallUiState.TAKEN;
            String talkerName = ContactNameFormatter.getParticipantName(participant);
            // The screen state here uses the talker from the callback rather than the call's
            // active participant, and reports the call's emergency state as the other paths do.
            FloorTaken floorTaken = new FloorTaken(talkerName, participant.userId, false, false, 12);
            InCallScreenState screenState = new InCallScreenState(currentCall, 0, participantList, true, false, this.call.isEmergencyState(), uiState, floorTaken, 18);
            stateLiveData.postValue(screenState);
        }

        @Override
        public void onCallStateChange(int state) {
            Debugger.i("CDVM", " call state changed " + state);
            MutableLiveData<InCallScreenState> stateLiveData = this.viewModel.callStateLiveData;
            CallItem currentCall = this.call;
            Participant[] participants = currentCall.getParticipants();
            ArrayList participantList = null;
            if (participants != null) {
                participantList = new ArrayList<>();
                kotlin.collections.ArraysKt.toCollection(participants, participantList);
            }
            boolean isOnline = this.call.isEmergencyState();
            // The new state code is only logged; uiState and FloorTaken are derived from the call
            // itself through toInCallUiState and createCallUiState.
            InCallUiState uiState = this.viewModel.toInCallUiState(this.call);
            FloorTaken floorTaken = this.viewModel.createCallUiState(this.call);
            InCallScreenState screenState = new InCallScreenState(currentCall, 0, participantList, true, false, isOnline, uiState, floorTaken, 18);
            stateLiveData.postValue(screenState);
        }

        @Override
        public void onCallUpdate() {
            StringBuilder builder = new StringBuilder("update : call part state change ");
            Participant[] currentParticipants = this.call.getParticipants();
            Integer count = null;
            if (currentParticipants != null) {
                // count stays null when the call has no participants array, so the log ends in
                // "null".
                count = Integer.valueOf(currentParticipants.length);
            }
            Debugger.i("CDVM", builder.append(count).toString());
            MutableLiveData<InCallScreenState> stateLiveData = this.viewModel.callStateLiveData;
            CallItem currentCall = this.call;
            Participant[] participants = currentCall.getParticipants();
            ArrayList participantList = null;
            if (participants != null) {
                participantList = new ArrayList<>();
                kotlin.collections.ArraysKt.toCollection(participants, participantList);
            }
            boolean isOnline = this.call.isEmergencyState();
            // Builds the same state as onCallStateChange, so a participant change refreshes the
            // floor values too.
            InCallUiState uiState = this.viewModel.toInCallUiState(this.call);
            FloorTaken floorTaken = this.viewModel.createCallUiState(this.call);
            InCallScreenState screenState = new InCallScreenState(currentCall, 0, participantList, true, false, isOnline, uiState, floorTaken, 18);
            stateLiveData.postValue(screenState);
        }

        /**
         * Posts the given uiState together with a copy of the participants, the call's emergency
         * state, the hold flag false and no FloorTaken.
         */
        public final void postState(InCallUiState uiState) {
            MutableLiveData<InCallScreenState> stateLiveData = this.viewModel.callStateLiveData;
            CallItem currentCall = this.call;
            Participant[] participants = currentCall.getParticipants();
            ArrayList participantList = null;
            if (participants != null) {
                participantList = new ArrayList<>();
                kotlin.collections.ArraysKt.toCollection(participants, participantList);
            }
            boolean isOnline = this.call.isEmergencyState();
            InCallScreenState screenState = new InCallScreenState(currentCall, 0, participantList, true, false, isOnline, uiState, null, 146);
            stateLiveData.postValue(screenState);
        }

        public CallStateListener(InCallViewModel2 detailViewModel, CallItem call) {

            super();
            Intrinsics.checkNotNullParameter(detailViewModel, "detailViewModel");
            Intrinsics.checkNotNullParameter(call, "call");
            this.viewModel = detailViewModel;
            this.call = call;
        }
    }

    /**
     * Event wrapper posted to incomingCalls; equality and hash follow the wrapped call, so two
     * wrappers of the same call compare equal.
     */
    public static final class InComingClassicCall {
        public final CallItem call;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof InComingClassicCall) {
                    InComingClassicCall otherCall = (InComingClassicCall) other;
                    if (Intrinsics.areEqual(this.call, otherCall.call)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            CallItem currentCall = this.call;
            return currentCall != null ? currentCall.hashCode() : 0;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("InComingClassicCall(call=").append((Object) this.call).append(")");
            return builder.toString();
        }

        public InComingClassicCall(CallItem call) {
            super();
            Intrinsics.checkNotNullParameter(call, "call");
            this.call = call;
        }
    }
}
