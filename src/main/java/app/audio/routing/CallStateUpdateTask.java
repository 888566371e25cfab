/*
 * Runnable that tells a call listener the floor was taken by a participant. When it runs, it works
 * out whether the dispatcher's call is the call manager's selected receive call and its selected
 * transmit call.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.Participant;

public final class CallStateUpdateTask implements Runnable {

    public final CallEventDispatcher callContext;
    public final CallListener listener;
    public final Participant participant;
    public final boolean active;

    public CallStateUpdateTask(final CallEventDispatcher callItem, final CallListener listener, final Participant callItemState, final boolean active) {
        this.callContext = callItem;
        this.listener = listener;
        this.participant = callItemState;
        this.active = active;
    }

    @Override
    public final void run() {
        final CallEventDispatcher callContext = this.callContext;
        final CallListener listener = this.listener;
        final Participant participant = this.participant;
        final boolean active = this.active;

        final ESChatCallManager callManager = callContext.callManager;
        final CallItem selectedRxCall = callManager.selectedRxCall;
        final CallItem call = callContext.call;
        // Both checks compare references, not equals, and read the selection only when run
        // executes, so a selection change between posting and running is reflected; e.g. if
        // selectedRxCall is this call object but selectedTxCall is another, the listener gets
        // rxSelected true and txSelected false.
        final boolean rxSelected = selectedRxCall == call;
        final boolean txSelected = callManager.selectedTxCall == call;

        listener.onFloorTaken(participant, active, rxSelected, txSelected);
    }
}
