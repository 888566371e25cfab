/*
 * When the in-call screen reports a newly swiped-to call, this makes it the fragment's current
 * call and registers a per-call state listener with the PTT view model. It then points the PTT
 * button use case at the call and, when the alternate feature is enabled, makes the call's channel
 * the transmit channel. The steps run in that order, so a missing pttButtonUseCase throws after
 * the call is already set and its listener registered.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import app.audio.routing.CallItem;
import app.viewmodel.InCallViewModel;
import app.viewmodel.InCallViewModel2;
import kotlin.jvm.internal.Intrinsics;

public final class SwipedCallObserver<T> implements Observer<CallItem> {

    public final InCallScreenFragment fragment;

    public SwipedCallObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }

    @Override
    public void onChanged(CallItem call) {

        // Builds a log line of call mode, originator name and participant count; a missing
        // originator or participant array appears as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(" observeSwipedCall : current swiped call is")
                .append(" on ").append(call.getCallMode())
                .append(' ');
        Participant originator = call.getOriginatorParticipant();
        sb.append(originator != null ? originator.name : null)
                .append(' ');
        Participant[] participants = call.getParticipants();
        sb.append(" no of call parts = ").append(participants != null ? Integer.valueOf(participants.length) : null);
        Debugger.s("ICSF", sb.toString());

        int initialState = InCallScreenFragment.INITIAL_STATE;
        fragment.setCurrentCall(call);

        InCallViewModel2 inCallViewModel2 = fragment.getPttViewModel();
        // A new CallStateListener is built for each emission, bound to both the view model and
        // this call.
        InCallViewModel2.CallStateListener callback = new InCallViewModel2.CallStateListener(inCallViewModel2, call);
        // Registers a state callback for this call.
        inCallViewModel2.listener.addCallListener(call, callback);

        PttButtonUseCase pttButtonUseCase = fragment.pttButtonUseCase;
        if (pttButtonUseCase == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pttButtonUseCase");
            throw null;
        }
        pttButtonUseCase.updateCurrentCall(call);

        // make the swiped call's channel the tx channel
        if (fragment.getCommonUseCase().isAlternateFeatureEnabled()) {
            InCallViewModel inCallViewModel = InCallScreenFragment.getViewModel(fragment);
            if (inCallViewModel.commonUseCase.isAlternateFeatureEnabled()) {
                Debugger.i("ICVM", " set swiped call as the tx");
                ESChatChannel channel = inCallViewModel.channelListUseCase.getChannelForCall(call);
                // Without a channel for the call, tx selection is skipped, but the log below still
                // records the current tx channel.
                if (channel != null) {
                    // The selection is tagged as a USER choice and carries a reason string.
                    inCallViewModel.channelListUseCase.selectTx(channel, ChannelListUseCase.TxSelectionType.USER,
                            "viewing in call screen for this channel");
                }
                StringBuilder txLog = new StringBuilder(" setActiveSwipedCallAsTx : swiped on call set ").append("swipedCall=")
                        .append(call.getCallName()).append(',').append("tx=");
                ESChatChannel txChannel = inCallViewModel.channelListUseCase.getTxChannel();
                txLog.append(txChannel != null ? txChannel.getName() : null);
                Debugger.i("ICVM", txLog.toString());
            }
        }

    }
}
