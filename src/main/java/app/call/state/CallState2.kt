package app.call.state

import app.audio.routing.CallItem

/**
 * The call manager's latest event as PttActivityViewModel posts it: a call added (Idle), updated
 * (Active), removed (Incoming), selected (Connected), or the group list changed (Terminated).
 */
sealed class CallState2 {
    object Idle : CallState2()
    class Active(val call: CallItem?) : CallState2()
    class Incoming(val call: CallItem?) : CallState2()
    class Connected(val call: CallItem?) : CallState2()
    object Terminated : CallState2()
}
