/*
 * Starts group calls to the group held in the public selectedGroup field, which is set from
 * outside this class. No call state is kept here beyond that field; active-call checks and call
 * origination go through getCallManager(). When no callable group is selected, each check falls
 * back to the base class.
 */
package app.call2;

import app.drawer.dsl.ViewUtils;
import app.call.events.CallEndedEvent;
import app.ui.status.PermissionMessages;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handles originating calls to the selected group.
 */
public final class OriginateGroupCall extends CallInitiator {

    /**
     * Null means no group is selected; the checks then fall back to the base class, and
     * originating returns false.
     */
    public GroupList.Entry selectedGroup;

    @Override
    public CallEndedEvent createCallParams(boolean isGroup, int activeCount, boolean wasChannelViewForActive, boolean sendMessage) {
        return new CallEndedEvent(activeCount,
                PermissionMessages.isInterruptingAction(null, activeCount),
                wasChannelViewForActive,
                isGroup,
                null,
                selectedGroup,
                null,
                getContactListUseCase(), getGroupListUseCase(), null, sendMessage);
    }

    @Override
    public boolean canStartCall2() {
        // Allows a start only when no call is active and the selected group's canInitiate flag is
        // set; otherwise the base class decides.
        return (!getCallManager().isCallActive() && selectedGroup != null && selectedGroup.canInitiate) || super.canStartCall2();
    }

    @Override
    public boolean isPttPressable2() {
        // Unlike canStartCall2, an active call alone makes PTT pressable, and the fallback is the
        // base canStartCall2, not isPttPressable2.
        return (getCallManager().isCallActive() || (selectedGroup != null && selectedGroup.canInitiate) || super.canStartCall2());
    }

    @Override
    public boolean originateCallToSelectedEntries() {
        // Groups that ViewUtils.isNonCallableGroup flags are refused, even when canStartCall2
        // allowed the start.
        if (selectedGroup != null && !ViewUtils.isNonCallableGroup(selectedGroup)) {
            Debugger.s("OCG","originateCallToSelectedEntries " + selectedGroup.name);
            getCallManager().originateGroupCall(selectedGroup);
            return true;
        }
        return false;
    }

    @Override
    public boolean startCall() {
        return originateCallToSelectedEntries();
    }

    @Override
    public String toString() {
        return "OCG";
    }
}
