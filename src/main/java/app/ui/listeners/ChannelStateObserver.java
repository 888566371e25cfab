/*
 * Handles channel list view states. A ChannelFocused state is logged and scrolled into view, and a
 * SelectorAttachedState is only logged. Other states have no effect.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ChannelListFragment;
import com.milalia.eptt.android.viewmodel.ChannelListViewModel;
import com.milalia.eptt.jcommon.Debugger;

import app.ptt.util.LogUtil;

public final class ChannelStateObserver<T> implements Observer<ChannelListViewModel.ViewState> {
    public final ChannelListFragment fragment;

    public ChannelStateObserver(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(ChannelListViewModel.ViewState viewState) {
        if (viewState instanceof ChannelListViewModel.ViewState.ChannelFocused) {
            ChannelListViewModel.ViewState.ChannelFocused channelFocusedState =
                    (ChannelListViewModel.ViewState.ChannelFocused) viewState;
            Debugger.s("CHLF", LogUtil.newMessage("ChannelFocused ").append(channelFocusedState.getChannel()).toString());
            // scrollToChannel is static and takes the fragment as an explicit first argument along
            // with the focused channel.
            ChannelListFragment.scrollToChannel(fragment, channelFocusedState.getChannel());
        } else if (viewState instanceof ChannelListViewModel.ViewState.SelectorAttachedState) {
            boolean attached = ((ChannelListViewModel.ViewState.SelectorAttachedState) viewState).isAttached();
            // The attached flag is only written to the log under the CHLF tag; nothing in the UI
            // changes here.
            LogUtil.logWithValue(LogUtil.newMessage("SelectorAttachedState attached="), attached, "CHLF");
        }
    }
}
