/*
 * Decides whether a call can start on the transmit channel selected in the channel list use case,
 * and starts it. Every method reads the transmit channel again from getChannelListUseCase() rather
 * than caching it, so each answer follows the latest selection. canStartCall2 and isPttPressable2
 * both depend on canInitiateTxChannel. originateCallToSelectedEntries uses the channel entry's id
 * to choose between a group call and a default call. createCallParams packs the channel's group
 * entry into a CallEndedEvent.
 */
package app.call2;

import app.call.events.CallEndedEvent;
import app.ui.status.PermissionMessages;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handles originating calls on the selected transmit channel.
 */
public final class OriginateChannelCall extends CallInitiator {

    /**
     * Passes the transmit channel's group entry as the group argument and null as the contact
     * list; with no transmit channel, the group argument is null as well.
     */
    @Override
    public CallEndedEvent createCallParams(boolean isGroup, int activeCount, boolean wasChannelViewForActive, boolean sendMessage) {
        ESChatChannel txChannel = getChannelListUseCase().getTxChannel();
        return new CallEndedEvent(activeCount,
                PermissionMessages.isInterruptingAction(null, activeCount),
                wasChannelViewForActive,
                isGroup,
                null,
                txChannel != null ? txChannel.entry : null,
                null,
                getContactListUseCase(),
                getGroupListUseCase(),
                null,
                sendMessage);
    }

    @Override
    public boolean canStartCall2() {
        boolean isTxSet = getChannelListUseCase().hasSelectedTx();
        boolean canStartCall;
        // The call count may equal RX_QUEUE_CAPACITY and still pass; one more active call blocks a
        // new start.
        if (isTxSet && getCallManager().getCallCount() <= ChannelListUseCase.RX_QUEUE_CAPACITY) {
            ESChatChannel txChannel = getChannelListUseCase().getTxChannel();
            // A null transmit channel counts as not active, but canInitiateTxChannel then returns
            // false, so the result is still false.
            boolean txChannelIsNotActive = txChannel == null || !txChannel.hasCall();
            canStartCall = txChannelIsNotActive && canInitiateTxChannel();
        } else {
            canStartCall = false;
        }
        // The log line reads each value again from the use case instead of reusing the locals
        // above.
        Debugger.s("OCCH","canStartCall " + canStartCall + " " +
                "isTxSet=" + getChannelListUseCase().hasSelectedTx() +  ',' +
                "numberOfActiveCalls=" + getCallManager().getCallCount() +  ',' +
                "MAX_CALLS=" + ChannelListUseCase.RX_QUEUE_CAPACITY +  ',' +
                "txChannel=" + getChannelListUseCase().getTxChannel() + ',' +
                "txChannelIsActive=" + (getChannelListUseCase().getTxChannel() != null ? getChannelListUseCase().getTxChannel().hasCall() : null) + ',' +
                "txChannelIsNotActive=" + (getChannelListUseCase().getTxChannel() == null || !getChannelListUseCase().getTxChannel().hasCall()) + ',' +
                "txChannelCanInitiate=" + canInitiateTxChannel()
        );
        return canStartCall;
    }

    @Override
    public boolean isPttPressable2() {
        // PTT is pressable when a transmit channel is selected and its entry allows initiating;
        // otherwise the base class decides.
        return (getChannelListUseCase().hasSelectedTx() && canInitiateTxChannel()) || super.isPttPressable2();
    }

    @Override
    public boolean isDefaultCalleeAvailable() {
        ESChatChannel txChannel = getChannelListUseCase().getTxChannel();
        // An ad hoc transmit channel with no call makes a default callee available when its entry
        // is null or has a nonzero networkType; networkType 0 falls through to the base check.
        if (txChannel != null && txChannel.isAdhoc() && !txChannel.hasCall()) {
            GroupList.Entry entry = txChannel.entry;
            if (entry == null || entry.networkType != 0) {
                return true;
            }
        }
        return super.isDefaultCalleeAvailable();
    }

    @Override
    public boolean originateCallToSelectedEntries() {
        ESChatChannel txChannel = getChannelListUseCase().getTxChannel();
        Debugger.s("OCCH", "originateCallToSelectedEntries " + (txChannel != null ? txChannel.getName() : null));
        ESChatChannel txChannel2 = getChannelListUseCase().getTxChannel();
        if (txChannel2 != null) {
            // Entry id -3 leads to originateDefaultCall, id -2 refuses the call, and any other id
            // starts a group call on the entry. In both call cases, a channel that already has a
            // call returns false. The channel's entry must be non-null here.
            int i = txChannel2.entry.id;
            if (i != -3) {
                if (i == -2 || txChannel2.hasCall()) {
                    return false;
                }
                getCallManager().originateGroupCall(txChannel2.entry);
                return true;
            }
            if (txChannel2.hasCall()) {
                return false;
            }
            getCallManager().originateDefaultCall();
            return true;
        }
        return false;
    }

    @Override
    public boolean startCall() {
        // Delegates to the base class's originateTxCall rather than to
        // originateCallToSelectedEntries.
        return originateTxCall();
    }

    /**
     * True only when a transmit channel exists, has an entry, and that entry's canInitiate flag is
     * set.
     */
    public final boolean canInitiateTxChannel() {
        ESChatChannel txChannel = getChannelListUseCase().getTxChannel();
        return txChannel != null && txChannel.entry != null && txChannel.entry.canInitiate;
    }

    @Override
    public String toString() {
        // Same short tag this class uses in its log lines.
        return "OCCH";
    }
}
