/*
 * When invoked, calls stopMissedCallAlert(true) on the given RecentsListViewModel. actionType 0
 * and 1 make the same call, and any other actionType throws NullPointerException.
 */
package unnamed

import com.milalia.eptt.android.viewmodel.RecentsListViewModel

class RecentsRefreshAction(val actionType: Int, val viewModel: RecentsListViewModel) : Function0<Unit> {
    override fun invoke() {
        val type = this.actionType
        if (type != 0) {
            if (type == 1) {
                this.viewModel.stopMissedCallAlert(true)
            } else {
                throw NullPointerException()
            }
        } else {
            this.viewModel.stopMissedCallAlert(true)
        }
    }
}
