/*
 * Visitor over calls that keeps, in the shared ObjectRef, the channel of the highest-scoring call
 * seen so far, so the caller reads the winner once every call has been visited.
 */
package com.milalia.eptt.android.domain.channels

import app.audio.routing.CallItem
import com.milalia.eptt.android.model.ESChatChannel
import kotlin.jvm.internal.Ref

class GetHighestPriorityCallLambda(
    val manager: ChannelListUseCase.RxPriorityManager,
    val bestChannel: Ref.ObjectRef<ESChatChannel?>,
) : Function1<CallItem, Unit> {
    override fun invoke(call: CallItem) {
        // The strict less-than keeps the earlier call on ties. An empty ref, or a best channel
        // without a call, always takes the current call.
        if (bestChannel.element?.call != null) {
            // If the call priority is higher than bestChannel's priority, mark call as best
            if (manager.priorityScore(
                    bestChannel.element?.call!!,
                ) < manager.priorityScore(call)
            ) {
                bestChannel.element = manager.outer.getChannelForCall(call)
            }
        } else {
            bestChannel.element = manager.outer.getChannelForCall(call)
        }
    }
}
