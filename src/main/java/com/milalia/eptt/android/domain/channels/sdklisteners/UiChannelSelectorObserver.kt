/*
 * Turns channel-selector events from the audio routing layer into channel-list actions and relays
 * each event to the registered ChannelSelectorListener objects. A selected group becomes the
 * transmit channel, an invalid index drops the current transmit channel, and attach changes are
 * only logged. In all three cases the listeners are notified last, after the channel list has been
 * updated.
 */
package com.milalia.eptt.android.domain.channels.sdklisteners

import androidx.lifecycle.LifecycleObserver
import app.audio.routing.GroupListener
import app.util.events.SynchronizedList
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger

class UiChannelSelectorObserver(val channels: ChannelListUseCase) : GroupListener, LifecycleObserver {

    interface ChannelSelectorListener {
        fun onAttachStateChanged(isAttached: Boolean)
        fun onInvalidChannelSelected(num: Int)
        fun onChannelSelected(channel: ESChatChannel)
    }

    val listeners = SynchronizedList<ChannelSelectorListener>()

    override fun onGroupSelected(group: GroupList.Entry) {
        Debugger.i("CHLSO", "channel selected ${group.name}")

        // If no channel matches the group id, no transmit channel is chosen and listeners are not
        // notified. The blocked check below still runs.
        channels.channelsById[group.id]?.also { chan ->
            channels.selectTx(chan, ChannelListUseCase.TxSelectionType.USER_CSM, "channel selected from a channel selector")
        }

        if (group.blocked) {
            channels.transitionRxState(group.id)
        }

        // The channel is looked up again after selectTx and transitionRxState, so listeners get
        // whatever the map holds at this point.
        val chan = channels.channelsById[group.id]
        chan?.also { channel -> listeners.forEach { it.onChannelSelected(channel) } }
    }

    /**
     * The index received here is passed unchanged to listeners as the invalid channel number.
     */
    override fun onIndexChanged(index: Int) {
        // Drop the current tx channel
        channels.txChannel?.also { chan ->
            channels.unselectTx(chan, ChannelListUseCase.TxSelectionType.APP, "invalid channel was selected from a channel selector")
        }

        listeners.forEach { it.onInvalidChannelSelected(index) }

    }


    override fun onStateChanged(isAttached: Boolean) {
        Debugger.i("CHLSO", "channelSelectorAttachStateChange isAttached=$isAttached")
        // chanNum is logged as -1 when the service is not bound or any link in the
        // service-to-headsetMonitor chain is null.
        Debugger.i("CHLSO", "channelSelectorAttachStateChange chanNum=${(if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core?.headsetMonitor?.currentChannelNumber else null) ?: -1} id=${channels.selectedGroup?.id} name=${channels.selectedGroup?.name}")
        listeners.forEach { it.onAttachStateChanged(isAttached) }
    }
}
