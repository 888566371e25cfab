package app.ptt.observers;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;

import w0.a.a_2;

/**
 * Creates a UiChannelSelectorObserver per get() from the current ChannelListUseCase.
 */
public final class UiChannelSelectorObserverFactory implements a_2 {

    public final a_2<ChannelListUseCase> channelListUseCaseProvider;

    public UiChannelSelectorObserverFactory(a_2<ChannelListUseCase> channelListUseCaseProvider) {
        this.channelListUseCaseProvider = channelListUseCaseProvider;
    }

    @Override
    public Object get() {
        return new UiChannelSelectorObserver(channelListUseCaseProvider.get());
    }
}
