/*
 * Runs an action on a SnackBarUtil.CallController when invoked: actionType 0 calls endCall, 1
 * calls dropCall, and any other value throws NullPointerException.
 */
package unnamed

import app.ui.status.SnackBarUtil

class CallActionRunner(val actionType: Int, val target: SnackBarUtil.CallController) : Function0<Unit> {
    override fun invoke() {
        val type = this.actionType
        if (type != 0) {
            if (type == 1) {
                this.target.dropCall()
            } else {
                throw NullPointerException()
            }
        } else {
            this.target.endCall()
        }
    }
}
