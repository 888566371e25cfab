/*
 * Forwards each emitted channel to ChannelListFragment.scrollToChannel so the list scrolls to that
 * entry.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ChannelListFragment;
import com.milalia.eptt.android.model.ESChatChannel;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelEntryObserver<T> implements Observer<ESChatChannel> {
    public final ChannelListFragment fragment;

    public ChannelEntryObserver(ChannelListFragment channelListFragment) {
        this.fragment = channelListFragment;
    }

    @Override
    public void onChanged(ESChatChannel eSChatChannel) {
        ChannelListFragment channelListFragment = this.fragment;
        // A null emission throws NullPointerException here, before any scrolling is attempted.
        Intrinsics.checkNotNullExpressionValue(eSChatChannel, "entry");
        ChannelListFragment.scrollToChannel(channelListFragment, eSChatChannel);
    }
}
