/*
 * Runs requestFloor(2) on the CallItem target for variant 0 or 1, and any other variant throws
 * NullPointerException.
 */
package unnamed

import app.audio.routing.CallItem

import kotlin.jvm.internal.Lambda

class ServiceCallLambda(val variant: Int, val target: Any?) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0, 1 -> if (variant != 0) (target as CallItem).requestFloor(2) else (target as CallItem).requestFloor(2)
            else -> throw NullPointerException()
        }
    }
}
