/*
 * Shared singleton callback that does nothing when invoked.
 */
package com.milalia.eptt.android.dialog

object SignOutNoAction : () -> Unit {
    override fun invoke() {

    }

}
