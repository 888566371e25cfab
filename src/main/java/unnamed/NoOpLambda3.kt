/*
 * Two no-op Function0 callbacks are shared as zeroInstance and oneInstance. Invoking with any kind
 * other than 0 or 1 throws NullPointerException.
 */
package unnamed

class NoOpLambda3(val kind: Int) : Function0<Unit> {
    override fun invoke() {
        when(kind.toInt()) {
            0 -> {
            }
            1 -> {
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        val zeroInstance: NoOpLambda3 = NoOpLambda3(0)

        val oneInstance: NoOpLambda3 = NoOpLambda3(1)
    }
}
