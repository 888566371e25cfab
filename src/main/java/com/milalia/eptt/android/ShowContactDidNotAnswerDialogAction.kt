package com.milalia.eptt.android

import app.call.events.CallEndedEvent

/**
 * Send-message action for the did-not-answer dialog. It writes to the ended call's group or participants.
 */
internal class ShowContactDidNotAnswerDialogAction(
    private val event: CallEndedEvent, private val activity: PttActivity
) : () -> Unit {
    override fun invoke() {
        activity.onSendMessage(event)
    }
}
