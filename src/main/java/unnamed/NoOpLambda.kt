/*
 * Shared do-nothing callbacks. The three companion instances cover variants 0, 1 and 2, whose
 * invoke just returns Unit, while any other variant throws NullPointerException.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class NoOpLambda(val variant: Int) : Lambda<Unit>(0), Function0<Unit> {

    companion object {
        @JvmField
        val noOpZero = NoOpLambda(0)

        @JvmField
        val noOpOne = NoOpLambda(1)

        @JvmField
        val noOpTwo = NoOpLambda(2)
    }

    override fun invoke() {
        when (variant) {
            0, 1 -> Unit
            2 -> Unit
            else -> throw NullPointerException()
        }
    }
}
