/*
 * Invoking releases the call whatever actionType holds, so either dialog action can serve as a
 * plain no-argument function.
 */
package unnamed

import app.audio.routing.CallItem

/**
 * The actions of the outgoing alert dialog: 0 for its cancel button, 1 for the dialog being
 * canceled. Either one ends the alert by releasing the call.
 */
class AlertCallAction(val actionType: Int, val call: CallItem) : Function0<Unit> {
    override fun invoke() {
        call.releaseCall()
    }
}
