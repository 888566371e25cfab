/*
 * Stateless callback that makes a channel title listener update its title, with the flag true.
 */
package com.milalia.eptt.android.domain.channels

object DisableDwellLambda : Function1<ChannelListUseCase.ChannelTitleListener, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelTitleListener) {
        receiver.updateTitle("", true)
    }
}
