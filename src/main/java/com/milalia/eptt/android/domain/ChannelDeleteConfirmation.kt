/*
 * Wraps a callback; invoking this object runs it unchanged.
 */
package com.milalia.eptt.android.domain

class ChannelDeleteConfirmation(private val action: () -> Unit) : () -> Unit {

    override fun invoke() {
        action()
    }
}
