package com.milalia.eptt.android

import app.call.events.CallEndedEvent

/**
 * Retry action for the rejected-call dialog. It redials using the ended call's event.
 */
private class ShowContactRejectedCallDialogAction(
    private val event: CallEndedEvent, private val activity: PttActivity
) : () -> Unit {
    override fun invoke() {
        activity.retryCall(event)
    }
}
