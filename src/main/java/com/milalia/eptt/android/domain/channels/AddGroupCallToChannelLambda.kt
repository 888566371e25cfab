package com.milalia.eptt.android.domain.channels

import com.milalia.eptt.android.model.ESChatChannel

class AddGroupCallToChannelLambda(
    val channel: ESChatChannel,
) : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    /**
     * Hands the captured channel to the receiver to add.
     */
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.addChannel(channel)
    }
}
