/*
 * Starts calls from the recent-call entry held in selectedRecent, and resolves group recents
 * through the GroupDndUseCase given at construction. canStartCall2 and isPttPressable2 accept ad
 * hoc recents that canOriginateAdhocCall allows and group recents whose group has canInitiate set;
 * otherwise they defer to the base class. When the alternate feature is on,
 * originateCallToSelectedEntries first moves the transmit selection to match the recent, then
 * passes the entry to the call manager. With nothing selected, it falls back to a transmit call or
 * a default-callee call.
 */
package app.call2;

import app.base.TimedCallEntry;
import app.call.GroupDndUseCase;
import app.call.events.CallEndedEvent;
import app.drawer.dsl.ViewUtils;
import app.ui.status.PermissionMessages;
import kotlin.jvm.internal.Intrinsics;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handles originating calls from a selected recent call entry.
 */
public final class OriginateRecentCall extends CallInitiator {

    /**
     * Null means no recent is selected; every method then takes its base or fallback path.
     */
    public TimedCallEntry selectedRecent;

    public final GroupDndUseCase groups;

    public OriginateRecentCall(GroupDndUseCase groups) {
        super();
        Intrinsics.checkNotNullParameter(groups, "groups");
        this.groups = groups;
    }

    @Override
    public CallEndedEvent createCallParams(boolean isGroup, int activeCount, boolean wasChannelViewForActive, boolean sendMessage) {
        // isGroup picks which argument carries data. When true and the recent is a group call, the
        // group is looked up by groupId after a cast to CallHistEntry, and participants are null.
        // When false, the group is null and the recent's participants are passed.
        return new CallEndedEvent(
                activeCount,
                PermissionMessages.isInterruptingAction(null,activeCount),
                wasChannelViewForActive,
                isGroup,
                null,
                (!isGroup || selectedRecent == null || !ViewUtils.INSTANCE.isGroupCall(selectedRecent)) ? null :
                        selectedRecent != null ? groups.getGroupByGid(((CallHistEntry) selectedRecent).groupId) : null,
                (isGroup || selectedRecent == null) ? null : selectedRecent.participants,
                getContactListUseCase(), getGroupListUseCase(), null, sendMessage);
    }

    @Override
    public boolean canStartCall2() {
        Debugger.i("CVM", "canStartCall() recents case");
        // The argument given to canOriginateAdhocCall is whether the recent is ad hoc, so a
        // non-ad-hoc recent still reaches that check, passing false.
        return (selectedRecent != null && canOriginateAdhocCall(selectedRecent != null && ViewUtils.INSTANCE.isAdhocCall(selectedRecent))) || super.canStartCall2();
    }

    @Override
    public boolean isPttPressable2() {
        boolean superPttPressable = super.isPttPressable2();
        boolean isCallableGroupEntry = false;
        if (selectedRecent != null && ViewUtils.INSTANCE.isGroupCall(selectedRecent)) {
            TimedCallEntry recent = selectedRecent;
            Boolean canInitiate = null;
            if (recent != null) {
                // Ad hoc group recents count as callable without a lookup. Other group recents use
                // the looked-up group's canInitiate, and an unknown groupId leaves canInitiate
                // null, which counts as false.
                if (ViewUtils.INSTANCE.isAdhocCall(recent)) {
                    canInitiate = Boolean.TRUE;
                } else {
                    GroupList.Entry entry = groups.getGroupByGid(recent.groupId);
                    if (entry != null) {
                        Debugger.s("OCR", "canInitiate=" + entry.canInitiate);
                        canInitiate = entry.canInitiate;
                    }
                }
            }
            isCallableGroupEntry = canInitiate != null && canInitiate;
        }
        boolean isCallableAdhocEntry = false;
        // This separate ad hoc check lets an ad hoc recent qualify even when isGroupCall is false
        // for it.
        if (selectedRecent != null && ViewUtils.INSTANCE.isAdhocCall(selectedRecent) && canOriginateAdhocCall(selectedRecent != null && ViewUtils.INSTANCE.isAdhocCall(selectedRecent)))
            isCallableAdhocEntry = true;

        Debugger.i("CVM", "isPttPressable() recents case" + " selectedRecent=" + selectedRecent + " isDefaultCalleeSet=" + superPttPressable + " isCallableGroupEntry=" + isCallableGroupEntry + " isCallableAdhocEntry=" + isCallableAdhocEntry);
        // The base result is computed first and logged under the label isDefaultCalleeSet.
        return superPttPressable || (selectedRecent != null && (isCallableGroupEntry || isCallableAdhocEntry));
    }

    @Override
    public boolean originateCallToSelectedEntries() {
        Debugger.i("OCR","originateCallToSelectedEntries");
        if (selectedRecent != null) {
            // With the alternate feature on, the transmit channel is moved to match the recent
            // before the call: ad hoc recents select the ad hoc channel, and others select the
            // channel keyed by groupId. An unknown groupId leaves the transmit selection
            // unchanged.
            if (getCommonUseCase().isAlternateFeatureEnabled()) {
                if (selectedRecent != null) {
                    if (ViewUtils.INSTANCE.isAdhocCall(selectedRecent)) {
                        getChannelListUseCase().selectAdhocChannelForTx();
                    } else {
                        ESChatChannel channel = getChannelListUseCase().channelsById.get(selectedRecent.groupId);
                        if (channel != null) {
                            getChannelListUseCase().selectTx(channel, ChannelListUseCase.TxSelectionType.USER, "recent group call selected");
                        }
                    }
                }
            }
            if (this.selectedRecent != null) {
                getCallManager().originateRecentCall(this.selectedRecent);
            }
            // Returns true whenever a recent is selected, regardless of what originateRecentCall
            // does.
            return true;
        } else {
            // With no selection, the alternate feature chooses originateTxCall; otherwise a
            // default-callee call is made if one applies.
            return getCommonUseCase().isAlternateFeatureEnabled() ? originateTxCall() : makeDefaultCalleeCallIfApplicable();
        }
    }

    @Override
    public String toString() {
        return "OCR";
    }
}
