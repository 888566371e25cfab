/*
 * Confirm action for the terminating alert: it clears the pending view listener, releases the call
 * and, with the alternate feature enabled, then selects the adhoc channel for transmit.
 */
package com.milalia.eptt.android

import app.audio.routing.CallItem
import app.drawer.dsl.ViewUtils

internal class ShowTerminatingAlertDialogConfirm(
    private val activity: PttActivity, private val call: CallItem
) : () -> Unit {
    override fun invoke() {
        ViewUtils.removePendingListener()
        ViewUtils.pendingListener = null
        call.releaseCall()
        if (activity.commonUseCase.isAlternateFeatureEnabled()) {
            activity.channelListUseCase.selectAdhocChannelForTx()
        }
    }
}
