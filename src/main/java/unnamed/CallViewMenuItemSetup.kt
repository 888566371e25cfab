package unnamed

import app.options.menu.MenuItemBuilder
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.optionmenus.CallViewState

class CallViewMenuItemSetup(
    @JvmField val itemIndex: Int,
    @JvmField val callViewState: Any
) : (MenuItemBuilder) -> Unit {

    // itemIndex selects which call view menu entry is configured
    override fun invoke(mib: MenuItemBuilder) {
        // Indices 0 to 2 are the only valid ones; any other value throws.
        when (itemIndex) {
            0 -> {
                mib.id = R.id.options_menu_end_call
                // Shown while the call is still live, or when forceEndCall asks for the entry even
                // after the call has ended.
                mib.show = !(callViewState as CallViewState).callState.isEnded() || callViewState.forceEndCall
                mib.title = R.string.end_call
            }
            1 -> {
                mib.id = R.id.options_menu_ack_emergency
                // Offered only for an emergency call that has not yet been acknowledged, so the
                // entry disappears once acknowledged.
                mib.show = (callViewState as CallViewState).callState.isEmergency() && !callViewState.callState.isEmergencyAcknowledged()
                mib.title = R.string.emergency_call_acknowledge_menu
            }
            2 -> {
                mib.id = R.id.options_menu_block_calls
                mib.show = if (!(callViewState as CallViewState).callState.isBlockable()) {
                    false
                } else {
                    // Needs permission 22, no block restriction, a live call, and a group entry
                    // not already blocked; a null group entry counts as not blocked.
                    callViewState.permissions.has(22) && !callViewState.callState.isBlockRestricted() && !callViewState.callState.isEnded() && callViewState.callState.groupEntry()?.blocked != true
                }
                mib.title = R.string.block_calls
            }
            else -> throw NullPointerException()
        }
    }
}
