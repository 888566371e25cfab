/*
 * No-op dismiss callback: closing this dialog triggers no further work.
 */
package com.milalia.eptt.android

internal object ContactRejectedCallDismissAction : () -> Unit {
    override fun invoke() = Unit
}
