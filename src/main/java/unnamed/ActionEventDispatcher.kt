/*
 * Zero-argument callback that passes UiStateNone for itemIndex 0, or UiStateEmpty for 1, to the
 * host's onItemClick; any other index throws NullPointerException.
 */
package unnamed

import app.chat.adapter.CallbackHost
import app.chat.adapter.UiState

class ActionEventDispatcher(
    @JvmField val itemIndex: Int,
    @JvmField val callbackHost: Any
) : () -> Unit {

    override fun invoke() {
        when (itemIndex) {
            0 -> (callbackHost as CallbackHost).onItemClick.invoke(UiState.UiStateNone)
            1 -> (callbackHost as CallbackHost).onItemClick.invoke(UiState.UiStateEmpty)
            else -> throw NullPointerException()
        }
    }
}
