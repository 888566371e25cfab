/*
 * Toggle listener that forwards the new on/off state to the activity's surveillance view.
 */
package com.milalia.eptt.android

private class SurveillanceToggleListener(private val activity: PttActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.showSurveillanceView(value)
    }
}
