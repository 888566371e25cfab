/*
 * No-op dismiss callback: closing this dialog triggers no further work.
 */
package com.milalia.eptt.android

internal object ContactUnavailableDismissAction : () -> Unit {
    override fun invoke() = Unit
}
