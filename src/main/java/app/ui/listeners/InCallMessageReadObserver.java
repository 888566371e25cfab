/*
 * Turns each message-read event into an InCallMessageStatus posted on the in-call view model's
 * state LiveData. The read flag is true only when the event is unopened and matches what the
 * screen shows: the active context when one is set, otherwise the set of pending contact ids.
 * postValue allows posting from any thread.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.jcommon.Debugger;
import app.messaging.model.InCallMessageStatus;
import app.messaging.model.InCallMessagingEvent;
import app.viewmodel.InCallViewModel;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class InCallMessageReadObserver<T> implements Observer<InCallMessagingEvent> {

    public final InCallScreenFragment fragment;

    @Override
    public final void onChanged(InCallMessagingEvent inCallMessagingEvent) {
        InCallScreenFragment inCallScreenFragment = fragment;
        InCallViewModel viewModel = InCallScreenFragment.getViewModel(inCallScreenFragment);
        // Both checks throw if the event is null.
        Intrinsics.checkNotNullExpressionValue(inCallMessagingEvent, "it");
        Intrinsics.checkNotNullParameter(inCallMessagingEvent, "event");
        boolean messageRead = true;
        Debugger.i("ICVM", "messageReadEvent : " + inCallMessagingEvent.contextInfo.stateCode + " value is " + inCallMessagingEvent.unopened + ' ');
        int activeContext = viewModel.activeContext;
        // An activeContext of -1 sends the match to the contact-ids branch instead.
        if (activeContext != -1) {
            // Example: activeContext 7 with stateCode 7 and unopened true keeps messageRead true;
            // stateCode 8 or unopened false makes it false.
            if (inCallMessagingEvent.contextInfo.stateCode != activeContext || !inCallMessagingEvent.unopened) {
                messageRead = false;
            }
            viewModel.inCallState.postValue(new InCallMessageStatus(false, messageRead, false, 5));
            Debugger.i("ICVM", "messageReadEvent : read event for current group " + inCallMessagingEvent.unopened);
        } else {
            int[] contactIds = inCallMessagingEvent.contextInfo.channels;
            boolean contactsRead = true;
            // Compared as sets, so order and duplicates are ignored: channels [3, 2, 3] match
            // pendingIds [2, 3]. Null channels never equal the pending set, so contactsRead is
            // false.
            if (!Intrinsics.areEqual(contactIds != null ? CollectionsKt.toSet(ArraysKt.toList(contactIds)) : null,
                    CollectionsKt.toSet(viewModel.pendingIds)) || !inCallMessagingEvent.unopened) {
                contactsRead = false;
            }
            viewModel.inCallState.postValue(new InCallMessageStatus(false, contactsRead, false, 5));
            Debugger.i("ICVM", "messageReadEvent :read event for current contacts " + inCallMessagingEvent.unopened);
        }
    }

    public InCallMessageReadObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }
}
