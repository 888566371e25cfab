/*
 * Provider that returns a new UiChannelSelectorObserver on each get(), built around the channel
 * list use case fetched from its provider at that moment.
 */
package app.ptt.observers;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;

import javax.inject.Provider;

public final class UiChannelSelectorObserverFactory implements Provider {

    public final Provider<ChannelListUseCase> channelListUseCaseProvider;

    public UiChannelSelectorObserverFactory(Provider<ChannelListUseCase> channelListUseCaseProvider) {
        this.channelListUseCaseProvider = channelListUseCaseProvider;
    }

    @Override
    public Object get() {
        return new UiChannelSelectorObserver(channelListUseCaseProvider.get());
    }
}
