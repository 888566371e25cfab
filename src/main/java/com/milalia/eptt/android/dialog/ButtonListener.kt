/*
 * Callback object that, when invoked, runs one of its two stored lambdas chosen by the index fixed
 * at construction.
 */
package com.milalia.eptt.android.dialog

// Index 0 runs the yes listener, index 1 the cancel listener.
internal class ButtonListener(
        private val index: Int,
        private val factory: DialogFactory,
        private val title: String?,
        private val message: String,
        private val yesText: String?,
        private val yesListener: () -> Unit,
        private val cancelListener: () -> Unit,
        private val tag: String,
        private val isCancelable: Boolean
) : () -> Unit {

    /**
     * Any index other than 0 or 1 throws NullPointerException, so only those two values are
     * usable.
     */
    override operator fun invoke() = when (index) {
        0 -> yesListener()
        1 -> {
            cancelListener()
        }
        else -> throw NullPointerException()
    }
}
