/*
 * Provider that constructs a new ChannelCallManagerObserver on every get(), passing it the channel
 * list use case and connection facade taken from their providers at call time, so whether those
 * two are shared depends on the providers supplied.
 */
package app.ptt.observers;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;

import javax.inject.Provider;

public final class ChannelCallManagerObserverFactory implements Provider {

    public final Provider<ChannelListUseCase> channelListUseCaseProvider;
    public final Provider<ConnectionFacade> commonProvider;

    public ChannelCallManagerObserverFactory(Provider<ChannelListUseCase> channelListUseCaseProvider,
            Provider<ConnectionFacade> commonProvider) {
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
