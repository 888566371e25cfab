/*
 * Starts a contact call to the group member held in selectedMember. Without a member, it hands off
 * to a composed OriginateGroupCall or OriginateChannelCall. isAlternateFeatureEnabled on the
 * constructor's ConnectionFacade decides which of the two strategies counts in canStartCall2,
 * while origination always falls back to the group strategy. The selection is cleared after each
 * member call, so the next request goes to the group unless a member is chosen again.
 */
package app.call2;

import app.call.ConnectionFacade;
import app.call.events.CallEndedEvent;
import app.ui.status.PermissionMessages;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.jcommon.Debugger;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Handles originating calls to a selected group member, falling back to
 * group or channel calls.
 */
public final class OriginateGroupMemberCall extends CallInitiator {

    /**
     * The member a call goes to. It is cleared right after each member call is started.
     */
    public GroupMemberList.Entry selectedMember;
    /**
     * A field separate from selectedMember: createCallParams reads this one, not selectedMember.
     */
    public GroupMemberList.Entry member;

    /**
     * Held in addition to the base commonUseCase; the factory fills each of the two from its own
     * provider.
     */
    public final ConnectionFacade commonDeps;

    public final OriginateGroupCall groupCallStrategy;

    public final OriginateChannelCall channelCallStrategy;

    public OriginateGroupMemberCall(ConnectionFacade common,
                                    OriginateGroupCall orgCallGrpUsc,
                                    OriginateChannelCall orgCallChlUsc) {
        super();
        Intrinsics.checkNotNullParameter(common, "common");
        Intrinsics.checkNotNullParameter(orgCallGrpUsc, "orgCallGrpUsc");
        Intrinsics.checkNotNullParameter(orgCallChlUsc, "orgCallChlUsc");
        this.commonDeps = common;
        groupCallStrategy = orgCallGrpUsc;
        channelCallStrategy = orgCallChlUsc;
    }

    @Override
    public CallEndedEvent createCallParams(boolean isGroup, int activeCount, boolean wasChannelViewForActive, boolean sendMessage) {
        // Always builds a one-element contact list. With a null member, the entry keeps
        // ContactList.Entry's default id and username.
        ArrayList<ContactList.Entry> list = new ArrayList<>();
        ContactList.Entry entry = new ContactList.Entry();
        if (member != null) {
            entry.id = member.userId;
        }
        if (member != null && member.username != null)
            entry.username = member.username;
        list.add(entry);
        return new CallEndedEvent(activeCount, PermissionMessages.isInterruptingAction(null,activeCount), wasChannelViewForActive,isGroup, list, null,null,
                getContactListUseCase(), getGroupListUseCase(), null, sendMessage);
    }

    @Override
    public boolean canStartCall2() {
        // Starts when the selected member is a receiver, or when the strategy picked by the
        // alternate feature flag can start (group when off, channel when on), or when the base
        // class allows it.
        return (selectedMember != null && selectedMember != null && selectedMember.isReceiver) ||
                (!commonDeps.isAlternateFeatureEnabled() && groupCallStrategy.canStartCall2()) ||
                (commonDeps.isAlternateFeatureEnabled() && channelCallStrategy.canStartCall2()) ||
                super.canStartCall2();
    }

    @Override
    public boolean isPttPressable2() {
        // Only the group strategy's PTT check is consulted, whatever the feature flag says.
        return selectedMember != null || groupCallStrategy.isPttPressable2() || super.isPttPressable2();
    }

    @Override
    public boolean originateCallToSelectedEntries() {
        if (selectedMember != null) {
            Debugger.i("OCGM", " we are making calls to a group member");
            GroupMemberList.Entry entry = selectedMember;
            if (entry != null) {
                Debugger.s("OCGM", " start call to selected group members " + (this.selectedMember != null ? selectedMember.username : null));
                getCallManager().originateContactCall(entry);
                // Clearing the member here means a second press without a new selection becomes a
                // group call.
                clearSelectedMember(null);
            }
            return true;
        } else {
            Debugger.s("OCGM", " start call to selected group  " + groupCallStrategy.selectedGroup);
            return groupCallStrategy.originateCallToSelectedEntries();
        }
    }

    @Override
    public boolean startCall() {
        // If the first operand fails with no member selected, the group strategy is tried a second
        // time before the base startCall. For example, with no member and no selected group, both
        // group attempts return false and the base class decides.
        return (canStartMemberCall() && originateCallToSelectedEntries())
        || (canStartMemberCall()  && groupCallStrategy.originateCallToSelectedEntries())
        || super.startCall();
    }

    public final boolean canStartMemberCall() {
        // True whenever the alternate feature is on; with it off, true only while no call is
        // active.
        return commonDeps.isAlternateFeatureEnabled()
                || !commonDeps.isAlternateFeatureEnabled() && !getCallManager().isCallActive();
    }

    /**
     * The argument is ignored; only selectedMember is reset.
     */
    public final void clearSelectedMember(GroupMemberList.Entry entry) {
        selectedMember = null;
    }

    @Override
    public String toString() {
        return "OCGM";
    }
}
