/*
 * Title-listener callback that builds the title from the channel name and index joined by a colon,
 * for example "Ops:3", with the flag false.
 */
package com.milalia.eptt.android.domain.channels

class ResumePausedDwellTimerLambda(
    val observer: ChannelListUseCase.RxPriorityManager.CallObserver,
) : Function1<ChannelListUseCase.ChannelTitleListener, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelTitleListener) {
        receiver.updateTitle(
            "${observer.outer.channelName}:${observer.outer.index}",
            false,
        )
    }
}
