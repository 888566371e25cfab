/*
 * Stateless callback that reports ChannelBusyError to a channel-event receiver through emitError.
 */
package com.milalia.eptt.android.domain.channels

object RemoveFromChannelListLambda : Function1<ChannelListUseCase.ChannelEvents, Unit> {
    override fun invoke(receiver: ChannelListUseCase.ChannelEvents) {
        receiver.emitError(ChannelListUseCase.Error.ChannelBusyError)
    }
}
