/*
 * Handles a messaging event that names the message receivers for the compose screen. It first sets
 * the fragment's messaging destination. It then resolves the same receiver array twice: once
 * through the state view model to update the shown names, and once through the compose view model
 * to start an ad hoc message thread.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.MessageReceiver;

import app.messaging.model.MessagingEvent;
import app.viewmodel.ConversationUiViewModel;

import java.util.ArrayList;
import java.util.Objects;

public final class MessageReceiverObserver implements Observer {
        public final MessageComposeFragment fragment;

        public MessageReceiverObserver(MessageComposeFragment messageComposeFragment) {
            this.fragment = messageComposeFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            MessagingEvent messagingEvent = (MessagingEvent) obj;
            MessageComposeFragment messageComposeFragment = this.fragment;
            messageComposeFragment.setMessagingDestination(messagingEvent.destination);
            ConversationUiViewModel stateViewModel = messageComposeFragment.getStateViewModel();
            // A data value that is not a MessageReceiver array fails this cast; a null array fails
            // the check two lines below.
            MessageReceiver[] receivers = (MessageReceiver[]) messagingEvent.data;
            Objects.requireNonNull(stateViewModel);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(receivers, "messRx");
            ArrayList<ContactList.Entry> entries = stateViewModel.messContactUseCase.resolveReceivers(receivers);
            // A null result and an empty result are treated the same way: no names are updated.
            if (entries == null || entries.isEmpty()) {
                entries = null;
            }
            if (entries != null) {
                stateViewModel.updateMessagingNames(entries);
            }
            MessageComposeViewModel viewModel = this.fragment.getViewModel();
            MessageReceiver[] receivers2 = (MessageReceiver[]) messagingEvent.data;
            Objects.requireNonNull(viewModel);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(receivers2, "messRx");
            // This second resolution uses the compose view model's own contact use case, so one
            // resolution can succeed while the other finds nothing.
            ArrayList<ContactList.Entry> entries2 = viewModel.messageContactUsc.resolveReceivers(receivers2);
            ArrayList<ContactList.Entry> threadEntries = null;
            if (entries2 != null && !entries2.isEmpty()) {
                threadEntries = entries2;
            }
            // An ad hoc thread is started only when at least one receiver resolved to a contact
            // entry.
            if (threadEntries != null) {
                viewModel.initAdhocMessageThread(threadEntries);
            }
        }
    }
