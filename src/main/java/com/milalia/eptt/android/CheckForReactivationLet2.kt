package com.milalia.eptt.android

/**
 * Cancels a pending reactivation by dropping the temporary config, clearing the pending flag and
 * leaving reactivation mode.
 */
private class CheckForReactivationLet2(private val activity: PttActivity) : () -> Unit {
    override fun invoke() {
        activity.configViewModel.setTemporaryConfig(null)
        activity.activationState.reactivationPending = false
        activity.setReactivationMode(false)
    }
}
