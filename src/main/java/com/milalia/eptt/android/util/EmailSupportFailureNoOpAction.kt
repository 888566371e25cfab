/*
 * Callback object that takes no arguments and does nothing when invoked.
 */
package com.milalia.eptt.android.util

object EmailSupportFailureNoOpAction : () -> Unit {
    override operator fun invoke() {}
}
