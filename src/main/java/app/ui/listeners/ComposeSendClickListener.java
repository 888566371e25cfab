/*
 * On click, publishes a MessagingBackingOutEvent on the off-tab view model with the fragment's
 * messaging destination and true, then pops the compose fragment and navigates back.
 */
package app.ui.listeners;

import android.view.View;

import app.messaging.model.MessagingBackingOutEvent;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import androidx.appcompat.app.AppCompatActivity;

public final class ComposeSendClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final MessageComposeFragment fragment;

    public ComposeSendClickListener(AppCompatActivity activity, MessageComposeFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(final View view) {
        MessagingBackingOutEvent event = new MessagingBackingOutEvent(fragment.getMessagingDestination(), true);
        // The event is set before popping, so the LiveData already holds it when the fragment
        // leaves. setValue must run on the main thread, which is where click callbacks run.
        fragment.getOffTabViewModel().messagingBackingOutEvent.setValue(event);
        FragmentActivityExtKt.popFragmentAndNavBack(activity, false);
    }
}
