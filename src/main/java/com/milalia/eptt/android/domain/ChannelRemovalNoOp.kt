/*
 * Shared callback object that does nothing when it is invoked.
 */
package com.milalia.eptt.android.domain

object ChannelRemovalNoOp : () -> Unit {

    override fun invoke() {
    }
}
