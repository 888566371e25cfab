/*
 * Dispatches a no-argument call to one of three stored actions chosen by variant: 0 runs
 * firstAction, 1 secondAction, 2 thirdAction, and any other variant throws NullPointerException.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class ChainedInvokeLambda(
    val variant: Int,
    val firstCapture: Any?,
    val secondCapture: Any?,
    val thirdCapture: Any?,
    val fourthCapture: Any?,
    val firstAction: Any?,
    val fifthCapture: Any?,
    val secondAction: Any?,
    val thirdAction: Any?,
    val sixthCapture: Any?,
    val flag: Boolean,
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        when (variant) {
            // Each chosen action must be a Function0, or the cast throws ClassCastException.
            0 -> (firstAction as Function0<*>).invoke()
            1 -> (secondAction as Function0<*>).invoke()
            2 -> (thirdAction as Function0<*>).invoke()
            else -> throw NullPointerException()
        }
    }
}
