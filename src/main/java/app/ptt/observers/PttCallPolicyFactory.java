package app.ptt.observers;

import app.call.ConnectionFacade;
import app.call2.OriginateChannelCall;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import w0.a.a_2;

/**
 * Resolves all three providers on every get(), so each PttCallPolicy gets whatever instances the
 * providers hand out then.
 */
public final class PttCallPolicyFactory implements a_2 {

    public final a_2<ConnectionFacade> commonProvider;
    public final a_2<ChannelListUseCase> channelListUseCaseProvider;
    public final a_2<OriginateChannelCall> originateCallChannelsProvider;

    public PttCallPolicyFactory(a_2<ConnectionFacade> commonProvider,
            a_2<ChannelListUseCase> channelListUseCaseProvider,
            a_2<OriginateChannelCall> originateCallChannelsProvider) {
        this.commonProvider = commonProvider;
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.originateCallChannelsProvider = originateCallChannelsProvider;
    }

    @Override
    public Object get() {
        // Order of these calls matches the constructor arguments of PttCallPolicy.
        ConnectionFacade common = commonProvider.get();
        ChannelListUseCase channels = channelListUseCaseProvider.get();
        OriginateChannelCall originateCall = originateCallChannelsProvider.get();

        return new PttCallPolicy(common, channels, originateCall);
    }
}
