package com.milalia.eptt.android

import app.call.events.CallEndedEvent

/**
 * Send-message action for the contact-unavailable dialog. It writes to the ended call's group or participants.
 */
internal class ShowContactUnavailableDialogAction(
    private val event: CallEndedEvent, private val activity: PttActivity
) : () -> Unit {
    override fun invoke() {
        activity.onSendMessage(event)
    }
}
