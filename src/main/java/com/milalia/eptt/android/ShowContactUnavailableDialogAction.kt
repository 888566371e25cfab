package com.milalia.eptt.android

import app.call.events.CallEndedEvent

/**
 * Retry action for the contact-unavailable dialog. It redials using the ended call's event.
 */
private class ShowContactUnavailableDialogAction(
    private val event: CallEndedEvent, private val activity: PttActivity
) : () -> Unit {
    override fun invoke() {
        activity.retryCall(event)
    }
}
