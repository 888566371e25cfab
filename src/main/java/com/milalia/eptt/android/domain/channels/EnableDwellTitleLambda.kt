/*
 * Title-listener callback that reads the priority manager's index when it is invoked, not when it
 * is built, so each listener gets the value after the reset.
 */
package com.milalia.eptt.android.domain.channels

class EnableDwellTitleLambda(
    val outer: EnableDwellLambda,
) : Function1<ChannelListUseCase.ChannelTitleListener, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelTitleListener) {
        receiver.updateTitle(
            outer.owner.rxPriorityManager.index,
            true,
        )
    }
}
