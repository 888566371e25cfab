/*
 * Deferred callback that starts reactivation on the activity with the value captured at
 * construction.
 */
package com.milalia.eptt.android

private class CheckForReactivationLet1(
    private val value: String, private val activity: PttActivity
) : () -> Unit {
    override fun invoke() {
        activity.doReactivation(value)
    }
}
