/*
 * Zero-argument callbacks that do nothing for indexes 0 to 2, with the companion holding one
 * shared instance per index.
 */
package unnamed

// No-op callbacks
class EmptyAction : () -> Unit {
    @JvmField
    val itemIndex: Int

    override fun invoke() {
        // Any other index fails only when invoked, with NullPointerException, not at construction.
        when (itemIndex) {
            0,
            1,
            2 -> {
            }

            else -> throw NullPointerException()
        }
    }

    constructor(itemIndex: Int) {
        this.itemIndex = itemIndex
    }

    companion object {
        @JvmField
        val EMPTY_ACTION_ZERO = EmptyAction(0)
        @JvmField
        val EMPTY_ACTION_ONE = EmptyAction(1)
        @JvmField
        val EMPTY_ACTION_TWO = EmptyAction(2)
    }
}
