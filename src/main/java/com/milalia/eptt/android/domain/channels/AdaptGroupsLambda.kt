package com.milalia.eptt.android.domain.channels

import app.audio.routing.CallItem
import com.milalia.eptt.android.model.ESChatChannel

class AdaptGroupsLambda(
    val owner: ChannelListUseCase,
    val adhocChannel: ESChatChannel?,
) : Function1<CallItem, Unit> {
    /**
     * Entry -2 in channelsById is reserved for the adhoc channel.
     */
    override fun invoke(call: CallItem) {
        if (adhocChannel?.call == call) {
            // The call belongs to the adhoc channel: drop the stored adhoc entry
            owner.channelsById[-2]?.let { channel ->
                channel.call?.releaseCall()
                owner.channelsById.remove(-2)
            }
        } else {
            // Keep the adhoc channel under its reserved id
            adhocChannel?.let {
                owner.channelsById[-2] = it
            }
        }
    }
}
