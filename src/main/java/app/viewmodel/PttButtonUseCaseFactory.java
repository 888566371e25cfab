/*
 * Assembles a PttButtonUseCase from ten injected providers. The constructor only stores the
 * providers. get resolves each one, in the order the fields are declared, and passes the results
 * by position to the PttButtonUseCase constructor. Many field names describe a different thing
 * than their type: audioControllerProvider supplies PttButtonStates, and resourceManagerProvider a
 * DispatcherProvider. Parameter order, not naming, must line up with the target constructor. Each
 * get call yields a separate PttButtonUseCase.
 */
package app.viewmodel;

import app.config.ConfigurationManager;
import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;
import app.call2.OriginateRecentCall;
import app.dispatch.DispatcherProvider;
import app.ui.status.PttButtonStates;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewState.AppViewStateManager;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import javax.inject.Provider;

/**
 * Raw Provider; get returns Object, so callers must cast it to PttButtonUseCase.
 */
public final class PttButtonUseCaseFactory implements Provider {
    /**
     * Supplies a DefaultCalleeController, which becomes the first constructor argument.
     */
    public final Provider<DefaultCalleeController> pttUseCaseProvider;
    public final Provider<DefaultCalleeUseCase> calleeUseCaseProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<ChannelListUseCase> channelListUseCaseProvider;
    /**
     * Supplies the ConfigurationManager passed fifth; messageUseCaseProvider below supplies a
     * ListenerUseCase.
     */
    public final Provider<ConfigurationManager> sessionUseCaseProvider;
    public final Provider<PttButtonStates> audioControllerProvider;
    public final Provider<DispatcherProvider> resourceManagerProvider;
    public final Provider<ListenerUseCase> messageUseCaseProvider;

    public final Provider<AppViewStateManager> appViewStateManagerProvider;

    public final Provider<OriginateRecentCall> pttStateUseCaseProvider;

    /**
     * The last two parameters, the view state manager and the recent-call originator, are stored
     * like the first eight. A new dependency needs a new parameter here, a new field and a new
     * argument in get, all three together.
     */
    public PttButtonUseCaseFactory(Provider<DefaultCalleeController> pttUseCaseProvider, Provider<DefaultCalleeUseCase> calleeUseCaseProvider, Provider<ConnectionFacade> commonUseCaseProvider, Provider<ChannelListUseCase> channelListUseCaseProvider, Provider<ConfigurationManager> sessionUseCaseProvider, Provider<PttButtonStates> audioControllerProvider, Provider<DispatcherProvider> resourceManagerProvider, Provider<ListenerUseCase> messageUseCaseProvider,
                                   Provider<AppViewStateManager> appViewStateManagerProvider,
                                   Provider<OriginateRecentCall> pttStateUseCaseProvider) {this.pttUseCaseProvider = pttUseCaseProvider;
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
        // Every provider is resolved before construction, so if one throws, the later ones are not
        // called.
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
        // The view state manager goes ninth and the recent-call originator last, matching
        // PttButtonUseCase's parameter list.
        return new PttButtonUseCase(pttUseCase, dcuc, commonUseCase, cluc, sessionUseCase, audioController, resourceManager, messageUseCase,
                                     manager,
             pttStateUseCase);
    }
}
