/*
 * Supplies MapCallController instances for injection, constructing a new controller from both
 * providers on each get. Since each construction takes over the static owner slots of the
 * controller's nested listeners, every get call redirects their events to the newest controller.
 */
package app.map.context;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import app.call.ConnectionFacade;
import javax.inject.Provider;

public final class MapCallControllerProvider implements Provider {
    public final Provider<ChannelListUseCase> channelListUseCaseProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public MapCallControllerProvider(Provider<ChannelListUseCase> channelListUseCaseProvider, Provider<ConnectionFacade> commonUseCaseProvider) {
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new MapCallController(channelListUseCaseProvider.get(), commonUseCaseProvider.get());
    }
}
