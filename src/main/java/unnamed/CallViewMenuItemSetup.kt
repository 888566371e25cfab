package unnamed

import app.options.menu.MenuItemBuilder
import com.bluebirdcorp.eptt.android.R
import app.audio.routing.CallItem
import app.call.ConnectionFacade

class CallViewMenuItemSetup(
    @JvmField val itemIndex: Int,
    @JvmField val callState: CallItem,
    @JvmField val forceEndCall: Boolean,
    @JvmField val cuc: ConnectionFacade
) : (MenuItemBuilder) -> Unit {

    // itemIndex selects which call view menu entry is configured
    override fun invoke(mib: MenuItemBuilder) {
        // Indices 0 to 2 are the only valid ones; any other value throws.
        when (itemIndex) {
            0 -> {
                mib.id = R.id.options_menu_end_call
                // Shown while the call is still live, or when forceEndCall asks for the entry even
                // after the call has ended.
                mib.show = callState.isActive() || forceEndCall
                mib.title = R.string.end_call
            }
            1 -> {
                mib.id = R.id.options_menu_ack_emergency
                // Offered only for an emergency call that has not yet been acknowledged, so the
                // entry disappears once acknowledged.
                mib.show = callState.isEmergencyActive() && callState.needsEmergencyAck()
                mib.title = R.string.emergency_call_acknowledge_menu
            }
            2 -> {
                mib.id = R.id.options_menu_block_calls
                mib.show = if (callState.getGroupEntry() == null) {
                    false
                } else {
                    // Only a group call can be blocked. It needs feature 22, no emergency on the
                    // call, a live call, and a group entry not already blocked.
                    cuc.isFeatureEnabled(22) && !callState.isEmergencyActive() && callState.isActive() && callState.getGroupEntry()?.blocked != true
                }
                mib.title = R.string.block_calls
            }
            else -> throw NullPointerException()
        }
    }
}
