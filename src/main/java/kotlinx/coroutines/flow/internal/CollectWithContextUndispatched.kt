package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspending block that passes the collector it gets on to the operator.
 */
internal fun <T> ChannelFlowOperator<*, T>.collectWithContextUndispatched(): suspend (FlowCollector<T>) -> Unit =
    { collector -> e(collector) }
