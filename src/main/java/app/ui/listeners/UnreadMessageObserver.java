package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.chat.adapter.MessageThreadAdapter;
import app.messaging.model.UnOpenedMessage;
import b.d.a.a.LogUtil;
import com.milalia.eptt.android.fragment.MessageComposeFragment;

import x0.h.b.Intrinsics;

/**
 * Records unopened messages so the thread adapter and fragment can mark where unseen messages
 * start.
 */
public final class UnreadMessageObserver<T> implements Observer<UnOpenedMessage> {
    public final MessageComposeFragment fragment;

    public UnreadMessageObserver(final MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final UnOpenedMessage value) {
        // Every emission is logged, including a count of 0.
        LogUtil.appendNumberAndLog(LogUtil.concatBuilder(" checkForNewMessFlow : we have some new unOpened mess.", " count = "), value.newMessCount, "MCF");
        // A count of 0 or less changes nothing, so earlier unopened-message state stays in place.
        if (value.newMessCount >= 1) {
            MessageThreadAdapter messageThreadAdapter = fragment.getThreadAdapter();
            Intrinsics.c(value, "unOpenedMessEvent");
            LogUtil.appendNumberAndLog(LogUtil.newBuilder("setLastSeenMessage count="), value.newMessCount, "MESTHADR");
            messageThreadAdapter.lastSeenMessage = value;
            fragment.unOpenedMessEvent = value;
            // This flag is only set here and never reset.
            fragment.hasUnOpenedMess = true;
        }
    }
}
