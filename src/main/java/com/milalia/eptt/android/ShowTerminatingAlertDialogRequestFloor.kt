/*
 * Clears the pending view listener, then requests the floor on the call, passing 15.
 */
package com.milalia.eptt.android

import app.audio.routing.CallItem
import app.drawer.dsl.ViewUtils

internal class ShowTerminatingAlertDialogRequestFloor(private val call: CallItem) :
    () -> Unit {
    override fun invoke() {
        ViewUtils.removePendingListener()
        call.requestFloor(15)
    }
}
