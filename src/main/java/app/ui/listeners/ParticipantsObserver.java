/*
 * Resolves the participants of an ad hoc conversation into contact entries and passes them to two
 * view models of the compose screen. The conversation UI state gets updated messaging names, and
 * the compose view model starts an ad hoc message thread. Each view model resolves the same array
 * through its own use case, so resolution runs twice.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.ptt.util.LogUtil;
import app.viewmodel.ConversationUiViewModel;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ParticipantsObserver implements Observer<Participant[]> {
    public final MessageComposeFragment fragment;

    public ParticipantsObserver(MessageComposeFragment messageComposeFragment) {
        this.fragment = messageComposeFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Participant[] participantArr) {
        Participant[] participantArr2 = participantArr;
        // The array is read here for the log before any null check, so a null value throws at this
        // line.
        LogUtil.appendIntAndLog(LogUtil.newBuilder("adhocContacts size="), participantArr2.length, "MCF");
        ConversationUiViewModel stateViewModel = this.fragment.getStateViewModel();
        Intrinsics.checkNotNullExpressionValue(participantArr2, "adhocInCallPart");
        ArrayList<ContactList.Entry> arrayList = null;
        Objects.requireNonNull(stateViewModel);
        Intrinsics.checkNotNullParameter(participantArr2, "messRx");
        ArrayList<ContactList.Entry> b2 = stateViewModel.messContactUseCase.resolveParticipants(participantArr2);
        // A null or empty resolution leaves arrayList null, so updateMessagingNames is skipped
        // rather than called with no entries.
        if (!(b2 == null || b2.isEmpty())) {
            arrayList = b2;
        }
        if (arrayList != null) {
            stateViewModel.updateMessagingNames(arrayList);
        }
        // This second step runs whether or not the first resolution produced any entries.
        MessageComposeViewModel viewModel = this.fragment.getViewModel();
        Objects.requireNonNull(viewModel);
        Intrinsics.checkNotNullParameter(participantArr2, "messRx");
        ArrayList<ContactList.Entry> arrayList2 = null;
        ArrayList<ContactList.Entry> b3 = viewModel.messageContactUsc.resolveParticipants(participantArr2);
        // Same rule as above: the ad hoc thread is initialised only when at least one participant
        // resolved to a contact entry.
        if (!(b3 == null || b3.isEmpty())) {
            arrayList2 = b3;
        }
        if (arrayList2 != null) {
            viewModel.initAdhocMessageThread(arrayList2);
        }
    }
}
