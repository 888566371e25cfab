/*
 * Title-listener callback that passes the index read through the dwell callback's owner's outer
 * object, with the flag true.
 */
package com.milalia.eptt.android.domain.channels

class ImplicitDwellTimerLambda(
    val outer: ChannelListUseCase.ImplicitDwellCallback,
) : Function1<ChannelListUseCase.ChannelTitleListener, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelTitleListener) {
        receiver.updateTitle(outer.owner.outer.index, true)
    }
}
