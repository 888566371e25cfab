/*
 * Stateless singleton callback that makes a channel-event receiver call refreshCalls.
 */
package com.milalia.eptt.android.domain.channels

object AddCallToChannelLambda : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.refreshCalls()
    }
}
