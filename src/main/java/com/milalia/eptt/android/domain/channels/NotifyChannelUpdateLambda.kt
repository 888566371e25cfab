/*
 * Callback that sends a channel-event receiver a ChannelUpdated event whose id is the captured
 * index.
 */
package com.milalia.eptt.android.domain.channels

class NotifyChannelUpdateLambda(
    val index: Int,
) : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.onChannelUpdate(
            ChannelListUseCase.ChannelUpdated(
                id = index,
            ),
        )
    }
}
