/*
 * Holds the state of the current call screen and tells it when new messages arrive for that call.
 * endCall calls requestFloor(2) on the session, hands end reason 2 to the navigator, drops the
 * session and clears pendingIds. InCallListener.onBatch looks up the message context through the
 * bound service's message manager and posts an InCallMessageStatus when the context's state code
 * equals activeContext or its channel ids equal pendingIds. The listener reaches the view model
 * through a static field the constructor sets, so the latest instance gets every batch.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.routing.CallItem;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.EventCallbacks;
import app.audio.routing.MessageManager;
import app.audio.routing.ServiceBinder;
import app.base.RecordState;
import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;
import app.call.MessageUseCase;
import app.call.ValueChannel;
import app.ui.status.SingleEvent;
import app.drawer.dsl.CallNavigator;
import app.messaging.model.InCallMessageStatus;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class InCallViewModel extends ViewModel {

    @NotNull
    public final MutableLiveData<InCallMessageStatus> inCallState;
    @NotNull
    public final ConnectionFacade commonUseCase;
    @NotNull
    public final DefaultCalleeController callMngUseCase;
    @NotNull
    public final ChannelListUseCase channelListUseCase;
    @NotNull
    public final ValueChannel convThreadUseCase;
    @NotNull
    public final MessageUseCase messageUseCase;
    /**
     * -1 means no active context; onBatch never matches a context by this value while it is -1.
     */
    public int activeContext;
    public CallItem callSession;
    public long contextId;
    /**
     * Matched against a context's channel ids in sorted order, so the order of ids here does not
     * matter.
     */
    public ArrayList<Integer> pendingIds;
    @NotNull
    public final SingleEvent<Boolean> widgetToggle;
    @NotNull
    public final CallNavigator inCallWidgetNav;

    public InCallViewModel(
            @NotNull ListenerUseCase listener,
            @NotNull ValueChannel convThreadUsc,
            @NotNull MessageUseCase messUsc,
            @NotNull ConnectionFacade commonUsc,
            @NotNull DefaultCalleeController callMngUsc,
            @NotNull ChannelListUseCase channelLstUsc,
            @NotNull CallNavigator inCallWidgetNav) {
        super();

        contextId = -1L;
        activeContext = -1;
        pendingIds = new ArrayList<>();
        inCallState = new MutableLiveData<>();
        widgetToggle = new SingleEvent<>();
        Debugger.i("ICVM", " inCallVM init ...");

        // Registered after inCallState and pendingIds exist, the two fields onBatch reads.
        InCallListener.viewModel = this;
        convThreadUseCase = convThreadUsc;
        messageUseCase = messUsc;
        commonUseCase = commonUsc;
        callMngUseCase = callMngUsc;
        channelListUseCase = channelLstUsc;
        this.inCallWidgetNav = inCallWidgetNav;
    }

    public final void endCall() {
        // With no session nothing happens; clearing the session below makes a second call a no-op.
        if (callSession != null) {
            Debugger.i("ICVM", "endCall : ending the call ");
            CallItem session = callSession;
            if (session != null) {
                session.requestFloor(2);
            }

            // End reason 2 with the call detail view state goes to the navigator even when
            // requestFloor had no session.
            inCallWidgetNav.processEndCallReason(2, ViewState.CallDetailViewState.INSTANCE);
            callSession = null;
            ArrayList<Integer> pending = pendingIds;
            pending.clear();
        }

    }

    public static final class InCallListener extends EventCallbacks {
        @Override
        public void onBatch(long contextId, @Nullable long[] msgIds) {
            Debugger.i("ICVM", " receive new message for context " + contextId);
            int[] channels;
            final InCallViewModel vm = viewModel;
            if (vm != null) {
                final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
                if (ESChatServiceConnection.bound) {
                    final ServiceBinder service = ESChatServiceConnection.service;
                    if (service != null) {
                        final CoreServiceManager coreManager = service.service.core;
                        if (coreManager != null) {
                            final MessageManager messageManager = coreManager.messageManager;
                            if (messageManager != null) {
                                final RecordState context = messageManager.cache.getContextInfo(contextId);
                                if (context != null) {
                                    final int activeContext = context.stateCode;
                                    if (activeContext != -1) {
                                        if (activeContext == vm.activeContext) {
                                            final MutableLiveData<InCallMessageStatus> inCallState = vm.inCallState;
                                            // True when the batch holds at least one message id; a
                                            // null or empty array gives false.
                                            final boolean hasMessages = (msgIds != null ? msgIds.length : 0) > 0;
                                            // Only the first flag varies; the other three
                                            // arguments are fixed.
                                            inCallState.postValue(new InCallMessageStatus(hasMessages, false, false, 6));
                                            return;
                                        }
                                    }
                                    // Otherwise the context matches when it holds the same ids as the pending call
                                    channels = context.channels;
                                    // Null channels give a null list, which never equals the
                                    // sorted pendingIds, so nothing is posted for that context.
                                    final java.util.List channelList = (channels != null ? kotlin.collections.CollectionsKt.sorted(kotlin.collections.ArraysKt.toList(channels)) : null);

                                    // Both id lists are sorted first, so the same ids in another
                                    // order still match.
                                    if (Intrinsics.areEqual(channelList, kotlin.collections.CollectionsKt.sorted(vm.pendingIds))) {
                                        final MutableLiveData<InCallMessageStatus> inCallState2 = vm.inCallState;
                                        final boolean hasMessages2 = (msgIds != null ? msgIds.length : 0) > 0;
                                        inCallState2.postValue(new InCallMessageStatus(hasMessages2, false, false, 6));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Set by the InCallViewModel constructor; null until one is built, and then onBatch does
         * nothing.
         */
        public static InCallViewModel viewModel;
        public static final InCallViewModel.InCallListener INSTANCE = new InCallViewModel.InCallListener();
    }
}
