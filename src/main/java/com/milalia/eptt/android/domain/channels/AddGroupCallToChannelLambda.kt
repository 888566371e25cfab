package com.milalia.eptt.android.domain.channels

import com.milalia.eptt.android.model.ESChatChannel

class AddGroupCallToChannelLambda(
    val channel: ESChatChannel,
) : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    /**
     * Tells the receiver that the captured channel's group has no name yet.
     */
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.onChannelNameUnknown(channel)
    }
}
