package app.ptt.observers;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;

import w0.a.a_2;

/**
 * Builds a new ChannelCallManagerObserver on each get(), pulling fresh instances from both
 * providers at that moment.
 */
public final class ChannelCallManagerObserverFactory implements a_2 {

    public final a_2<ChannelListUseCase> channelListUseCaseProvider;
    public final a_2<ConnectionFacade> commonProvider;

    public ChannelCallManagerObserverFactory(a_2<ChannelListUseCase> channelListUseCaseProvider,
            a_2<ConnectionFacade> commonProvider) {
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.commonProvider = commonProvider;
    }

    @Override
    public Object get() {
        return new ChannelCallManagerObserver(
                channelListUseCaseProvider.get(),
                commonProvider.get()
        );
    }
}
