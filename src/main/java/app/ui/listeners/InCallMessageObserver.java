/*
 * On each in-call message event, chooses the messaging destination: the group channel list when
 * the connection facade reports the alternate feature enabled, and the recent list otherwise.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.ConnectionFacade;
import app.messaging.model.Holder;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.util.messaging.MessagingDestination;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class InCallMessageObserver implements Observer<Holder> {
    public final MessageComposeFragment fragment;

    public InCallMessageObserver(final MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final Holder type) {
        Debugger.i("MCF", "observeInCallMessEvent : value passed for inCallMess");
        // The Holder value is never read, so only the arrival of an event matters. An unset
        // commUsc throws UninitializedPropertyAccessException before any destination is set.
        ConnectionFacade commUsc = fragment.commUsc;
        if (commUsc == null) {
            Intrinsics.throwUninitializedPropertyAccessException("commUsc");
            throw null;
        }
        fragment.setMessagingDestination((commUsc.isAlternateFeatureEnabled())
                ? MessagingDestination.GROUP_CHANNEL_LIST
                : MessagingDestination.RECENT_LIST);
    }
}
