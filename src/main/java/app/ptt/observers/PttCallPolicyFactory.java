/*
 * Provider that builds a new PttCallPolicy on each get() from a connection facade, a channel list
 * use case and a channel-call originator, each fetched from its own provider.
 */
package app.ptt.observers;

import app.call.ConnectionFacade;
import app.call2.OriginateChannelCall;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import javax.inject.Provider;

public final class PttCallPolicyFactory implements Provider {

    public final Provider<ConnectionFacade> commonProvider;
    public final Provider<ChannelListUseCase> channelListUseCaseProvider;
    public final Provider<OriginateChannelCall> originateCallChannelsProvider;

    public PttCallPolicyFactory(Provider<ConnectionFacade> commonProvider,
            Provider<ChannelListUseCase> channelListUseCaseProvider,
            Provider<OriginateChannelCall> originateCallChannelsProvider) {
        this.commonProvider = commonProvider;
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.originateCallChannelsProvider = originateCallChannelsProvider;
    }

    @Override
    public Object get() {
        // The three providers are queried in this order on every get(), before the constructor
        // checks each value for null.
        ConnectionFacade common = commonProvider.get();
        ChannelListUseCase channels = channelListUseCaseProvider.get();
        OriginateChannelCall originateCall = originateCallChannelsProvider.get();

        return new PttCallPolicy(common, channels, originateCall);
    }
}
