package com.milalia.eptt.android.domain.channels

import app.audio.routing.CallItem
import com.milalia.eptt.android.model.ESChatChannel

/**
 * The channel list: the channels by group id and the selected transmit channel. It holds only
 * the members that the built code calls so far; the list's other members come with their callers.
 */
class ChannelListUseCase {

    /** Told when the selected transmit channel changes; the channel is null when none is selected. */
    interface TxChangeListener {
        fun onTxChannelChanged(channel: ESChatChannel?)
    }

    @JvmField
    val txChangeListeners = ArrayList<TxChangeListener>()

    @JvmField
    val mChannelsById = HashMap<Int, ESChatChannel>()

    /** The selected transmit channel, or null. */
    var txChannel: ESChatChannel? = null

    /** The listed channel that holds the call, or null when no channel does. */
    fun getChannelForCall(call: CallItem?): ESChatChannel? =
        call?.let { mChannelsById.values.firstOrNull { channel -> channel.call == it } }
}
