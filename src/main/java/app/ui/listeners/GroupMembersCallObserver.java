/*
 * Reacts to in-call screen state on the group members screen, using the fragment's isSelectionMode
 * flag so a started call is handled once until the flag is cleared. With the alternate feature
 * enabled it navigates to the channel-mode in-call screen or the channel list; without it, it only
 * marks that the call began on the member screen.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.GroupMembersFragment;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Objects;

import app.call.events.InCallScreenState;
import app.drawer.dsl.CallNavigator;
import kotlin.jvm.internal.Intrinsics;

public final class GroupMembersCallObserver<T> implements Observer<InCallScreenState> {
    public final GroupMembersFragment fragment;

    public GroupMembersCallObserver(GroupMembersFragment groupMembersFragment) {
        this.fragment = groupMembersFragment;
    }

    @Override
    public void onChanged(InCallScreenState inCallScreenState) {
        InCallScreenState callState = inCallScreenState;
        if (this.fragment.getCommonUsc().isAlternateFeatureEnabled()) {
            GroupMembersFragment groupMembersFragment = this.fragment;
            // Entered only on the first active emission; the flag is set first, so later emissions
            // skip to the last block.
            if (!groupMembersFragment.isSelectionMode && callState.activeCallStatus) {
                groupMembersFragment.isSelectionMode = true;
                if (callState.call.isGroupCall()) {
                    List.Entry groupEntry = callState.call.getGroupEntry();
                    Integer num = groupEntry != null ? Integer.valueOf(groupEntry.id) : null;
                    List.Entry entry = this.fragment.currentGroupEntry;
                    // Intrinsics.areEqual treats two nulls as equal, so a group call without a
                    // group entry matches a fragment with no current group entry and still
                    // navigates.
                    if (Intrinsics.areEqual(num, entry != null ? Integer.valueOf(entry.id) : null)) {
                        this.fragment.getInCallScreenNav().navToChannelModeInCallScreen(true);
                        return;
                    }
                }
                // Call mode 0 navigates only while the call view model's view state is
                // GroupMembersViewState.
                if (callState.call.getCallMode() == 0 && callState.call.isActive()
                        && Intrinsics.areEqual((ViewState) this.fragment.getCallViewModel().getViewStateLive().getValue(),
                        ViewState.GroupMembersViewState.INSTANCE)) {
                    this.fragment.getInCallScreenNav().navToChannelModeInCallScreen(true);
                    return;
                }
                if (callState.call.getCallMode() == 1 && callState.call.isActive()) {
                    // Call mode 1 opens the channel list with fixed arguments; other modes, or an
                    // inactive call, navigate nowhere but keep the flag set.
                    CallNavigator.showChannelListDefaults(this.fragment.getInCallScreenNav(), false, 0, true, 3);
                }
                return;
            }
        }
        if (!this.fragment.getCommonUsc().isAlternateFeatureEnabled()) {
            GroupMembersFragment groupMembersFragment2 = this.fragment;
            if (!groupMembersFragment2.isSelectionMode && callState.activeCallStatus) {
                groupMembersFragment2.isSelectionMode = true;
                CallNavigator inCallScreenNav = groupMembersFragment2.getInCallScreenNav();
                Objects.requireNonNull(inCallScreenNav);
                Debugger.i("ICSN", "callAtGroupMembersScreen : callStarted from group member screen true");
                // The navigator records that the call started from the member screen;
                // requireNonNull only guards the getter's result.
                inCallScreenNav.endCallFromMemberScreen = true;
                return;
            }
        }
        if (this.fragment.getCommonUsc().isAlternateFeatureEnabled()) {
            // Reached when the flag was already set or the call is inactive, so with the alternate
            // feature the flag follows activeCallStatus and an ended call clears it; without the
            // feature nothing resets it here.
            this.fragment.isSelectionMode = callState.activeCallStatus;
        }
    }
}
