/*
 * Handles unopened message events for the compose screen. When at least one new message is
 * reported, it hands the event to the thread adapter, sets the fragment's scroll state from it and
 * sets the unopened flag.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.chat.adapter.MessageThreadAdapter;
import app.messaging.model.UnOpenedMessage;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.android.fragment.MessageComposeFragment;

import kotlin.jvm.internal.Intrinsics;

public final class UnreadMessageObserver implements Observer<UnOpenedMessage> {
    public final MessageComposeFragment fragment;

    public UnreadMessageObserver(final MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final UnOpenedMessage value) {
        // A null event throws here, when its count is read for the log.
        Debugger.i("MCF", " checkForNewMessFlow : we have some new unOpened mess." + " count = " + value.newMessCount);
        // A count of 0 or less only logs, while a count of 1 or more runs all three updates.
        if (value.newMessCount >= 1) {
            MessageThreadAdapter messageThreadAdapter = fragment.getThreadAdapter();
            Intrinsics.checkNotNullExpressionValue(value, "unOpenedMessEvent");
            Debugger.i("MESTHADR", "setLastSeenMessage count=" + value.newMessCount);
            messageThreadAdapter.pendingNewMessage = value;
            fragment.setScrollState(value);
            fragment.setHasUnOpenedMess(true);
        }
    }
}
