/*
 * Stateless singleton callback that makes a channel-event receiver call refresh.
 */
package com.milalia.eptt.android.domain.channels

object DeleteAdhocChannelLambda : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.refresh()
    }
}
