/*
 * Shared callback object that does nothing when it is invoked.
 */
package com.milalia.eptt.android.domain

object GroupRemovalNoOp : () -> Unit {

    override fun invoke() {
    }
}
