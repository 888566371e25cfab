/*
 * Call-status listener that passes each event unchanged to the handler's onCallStatusChanged, with
 * the same effect as invoking the handler.
 */
package com.milalia.eptt.android

import app.call.events.CallStatusEvent

private class ESChatWidgetCallStatusForwarder(
    private val handler: ESChatWidgetCallStatusHandler
) : (CallStatusEvent) -> Unit {
    override fun invoke(callStatusEvent: CallStatusEvent) { handler.onCallStatusChanged(callStatusEvent) }
}
