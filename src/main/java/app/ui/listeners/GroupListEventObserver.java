/*
 * Handles channel selector events for the group list, logging every event first. An attach-state
 * event sets the adapter's attached flag. A channel-selected event selects that group in the call
 * view model and then marks it selected in the adapter. An invalid-selection event shows a message
 * naming the channel, and any other event type is only logged.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.GroupListFragment;
import com.milalia.eptt.android.viewmodel.CallViewModel;
import com.milalia.eptt.android.viewmodel.GroupListViewModel;
import com.milalia.eptt.jcommon.Debugger;

public final class GroupListEventObserver<T> implements Observer {

    public final GroupListFragment fragment;

    @Override
    public void onChanged(Object o) {
        GroupListViewModel.ChannelSelectorState channelSelectorState2 = (GroupListViewModel.ChannelSelectorState) o;
        Debugger.i("GLF", "observeClassicGroupChannelSelectorEvents event=" + channelSelectorState2);
        if (channelSelectorState2 instanceof GroupListViewModel.ChannelSelectorState.SelectorAttachedState) {
            this.fragment.getViewAdapter().setCsmAttached(((GroupListViewModel.ChannelSelectorState.SelectorAttachedState) channelSelectorState2).isAttached());
        } else if (channelSelectorState2 instanceof GroupListViewModel.ChannelSelectorState.ChannelSelected) {
            // The call view model selects the group first, with false as the second argument, and
            // the list highlight follows.
            this.fragment.getCallViewModel().selectGroup(((GroupListViewModel.ChannelSelectorState.ChannelSelected) channelSelectorState2).getGroup(), false);
            this.fragment.getViewAdapter().setSelectedGroup(((GroupListViewModel.ChannelSelectorState.ChannelSelected) channelSelectorState2).getGroup());
        } else if (channelSelectorState2 instanceof GroupListViewModel.ChannelSelectorState.InvalidSelection) {
            GroupListFragment groupListFragment = this.fragment;
            // The channel value fills the placeholder of invalid_channel_selection. A null result
            // throws before showMessage is reached.
            String message = groupListFragment.getString(R.string.invalid_channel_selection, ((GroupListViewModel.ChannelSelectorState.InvalidSelection) channelSelectorState2).getChannel());
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.inval\u2026selection, event.channel)");
            groupListFragment.showMessage(message);
        }
    }

    public GroupListEventObserver(GroupListFragment fragment) {
        this.fragment = fragment;
    }
}
