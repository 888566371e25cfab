/*
 * Does nothing for indices 0 and 1, which are shared as the two static instances; any other index
 * throws NullPointerException.
 */
package unnamed

class NoOpLambda2(val caseIndex: Int) : () -> Unit {
    override fun invoke() {
        if (this.caseIndex != 0 && this.caseIndex != 1) {
            throw NullPointerException()
        }
    }
    companion object {
        @JvmField
        val zeroInstance = NoOpLambda2(0)
        @JvmField
        val oneInstance = NoOpLambda2(1)
    }
}
