/*
 * Stateless callback object; invoking it has no effect at all.
 */
package com.milalia.eptt.android.util

object EmailSupportDialogNoOpAction : () -> Unit {
    override operator fun invoke() {}
}
