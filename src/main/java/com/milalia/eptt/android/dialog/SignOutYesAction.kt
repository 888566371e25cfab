package com.milalia.eptt.android.dialog

/**
 * Callback that runs the wrapped action; factory and signOutFlag are only constructor parameters,
 * not properties.
 */
class SignOutYesAction(
        factory: DialogFactory,
        signOutFlag: Boolean,
        private val action : () -> Unit
) : () -> Unit {
    override fun invoke() {
       action()
    }
}
