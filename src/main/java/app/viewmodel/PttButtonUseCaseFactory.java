package app.viewmodel;

import app.audio.path.ConfigurationManager;
import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;
import app.call2.OriginateRecentCall;
import app.dispatch.DispatcherProvider;
import app.common.PttButtonStates;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewState.AppViewStateManager;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import w0.a.a_2;

/**
 * Provider that builds a new PttButtonUseCase on every get(); it holds one provider per
 * constructor argument and caches nothing.
 */
public final class PttButtonUseCaseFactory implements a_2 {
    public final a_2<DefaultCalleeController> pttUseCaseProvider;
    public final a_2<DefaultCalleeUseCase> calleeUseCaseProvider;
    public final a_2<ConnectionFacade> commonUseCaseProvider;
    public final a_2<ChannelListUseCase> channelListUseCaseProvider;
    public final a_2<ConfigurationManager> sessionUseCaseProvider;
    public final a_2<PttButtonStates> audioControllerProvider;
    public final a_2<DispatcherProvider> resourceManagerProvider;
    public final a_2<ListenerUseCase> messageUseCaseProvider;

    public final a_2<AppViewStateManager> appViewStateManagerProvider;

    public final a_2<OriginateRecentCall> pttStateUseCaseProvider;

    /**
     * Parameter order must match the argument order of the PttButtonUseCase constructor, since
     * several providers are passed through under names that differ from their types.
     */
    public PttButtonUseCaseFactory(a_2<DefaultCalleeController> pttUseCaseProvider, a_2<DefaultCalleeUseCase> calleeUseCaseProvider, a_2<ConnectionFacade> commonUseCaseProvider, a_2<ChannelListUseCase> channelListUseCaseProvider, a_2<ConfigurationManager> sessionUseCaseProvider, a_2<PttButtonStates> audioControllerProvider, a_2<DispatcherProvider> resourceManagerProvider, a_2<ListenerUseCase> messageUseCaseProvider,
                                   a_2<AppViewStateManager> appViewStateManagerProvider,
                                   a_2<OriginateRecentCall> pttStateUseCaseProvider) {this.pttUseCaseProvider = pttUseCaseProvider;
        this.calleeUseCaseProvider = calleeUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.sessionUseCaseProvider = sessionUseCaseProvider;
        this.audioControllerProvider = audioControllerProvider;
        this.resourceManagerProvider = resourceManagerProvider;
        this.messageUseCaseProvider = messageUseCaseProvider;

        this.appViewStateManagerProvider = appViewStateManagerProvider;

        this.pttStateUseCaseProvider = pttStateUseCaseProvider;
    }

    @Override
    public Object get() {
        // Each provider is asked once per get() call, in constructor-argument order, so any
        // provider side effects run in that order.
        DefaultCalleeController pttUseCase = this.pttUseCaseProvider.get();
        DefaultCalleeUseCase dcuc = this.calleeUseCaseProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        ChannelListUseCase cluc = this.channelListUseCaseProvider.get();
        ConfigurationManager sessionUseCase = this.sessionUseCaseProvider.get();
        PttButtonStates audioController = this.audioControllerProvider.get();
        DispatcherProvider resourceManager = this.resourceManagerProvider.get();
        ListenerUseCase messageUseCase = this.messageUseCaseProvider.get();

        AppViewStateManager manager = this.appViewStateManagerProvider.get();

        OriginateRecentCall pttStateUseCase = this.pttStateUseCaseProvider.get();
        // The ten dependencies are passed positionally; reordering the locals or fields here
        // silently swaps same-position arguments.
        return new PttButtonUseCase(pttUseCase, dcuc, commonUseCase, cluc, sessionUseCase, audioController, resourceManager, messageUseCase,
                                     manager,
             pttStateUseCase);
    }
}
