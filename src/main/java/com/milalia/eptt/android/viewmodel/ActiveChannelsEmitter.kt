/*
 * Emits only the channels that have a call or whose transmit state is SELECTED or
 * DWELL_TIMER_ACTIVE.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.LiveDataScope
import com.milalia.eptt.android.model.ESChatChannel

suspend fun LiveDataScope<Map<Int, ESChatChannel>>.emitActiveChannels(
    channelMap: Map<Int, ESChatChannel>
) {
    emit(channelMap.filter { (_, c) ->
        c.call != null || c.txState == ESChatChannel.TxState.SELECTED ||
            c.txState == ESChatChannel.TxState.DWELL_TIMER_ACTIVE
    })
}
