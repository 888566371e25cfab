/*
 * Callback that abandons a pending reactivation: it drops the pending intent code and resets both
 * activation flags to false.
 */
package com.milalia.eptt.android

private class CheckForReactivationLet2(private val activity: PttActivity) : () -> Unit {
    override fun invoke() {
        activity.initViewModel.pendingIntentCode = null
        activity.activationViewModel.activationPending = false
        activity.activationViewModel.reactivate = false
    }
}
