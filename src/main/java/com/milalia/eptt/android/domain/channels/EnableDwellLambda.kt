package com.milalia.eptt.android.domain.channels

import com.milalia.eptt.android.model.DwellTimer
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.jcommon.Debugger

class EnableDwellLambda(
    val owner: ChannelListUseCase,
    val dwellChannel: ESChatChannel,
) : Function1<DwellTimer, Unit> {
    /**
     * Runs when the dwell timer expires: dwell is turned off first so that the selection below is
     * not made while still dwelling.
     */
    override fun invoke(receiver: DwellTimer) {
        // Set next channel after dwell time expires
        Debugger.i("CHLUC", "dwell timer expired")
        owner.disableDwellWithDefault()
        var nextChannel = owner.rxPriorityManager.getHighestPriorityCall()
        if (nextChannel == null) {
            // No calls in progress - return focus to default channel
            nextChannel = dwellChannel
        }
        Debugger.s(
            "CHLUC",
            "expired dwell next channel to select is ${nextChannel.name}",
        )
        // A higher-priority call holds the focus; the dwell channel is reselected for transmit and
        // dwell moves on to that call if allowed.
        if (nextChannel != dwellChannel) {
            // Another call has higher priority now
            if (dwellChannel.txState != ESChatChannel.TxState.SELECTED) {
                owner.selectTx(dwellChannel, reason = "enable dwell")
            }
            nextChannel.call?.let {
                if (owner.shouldDwell(it)) {
                    // Can dwell on next
                    owner.enableDwell(it)
                }
            }
        } else {
            // No calls in progress - return focus to default channel
            if (dwellChannel.txState != ESChatChannel.TxState.SELECTED) {
                owner.selectTxById(
                    dwellChannel.entry.id,
                    ChannelListUseCase.TxSelectionType.APP,
                    "enable dwell",
                )
            }
        }
        // Priority state is reset only after the next channel was chosen from it.
        owner.rxPriorityManager.reset()

        // The title listeners are told the manager index as it reads after the reset.
        owner.channelTitleListeners.forEach(EnableDwellTitleLambda(this))
    }
}
