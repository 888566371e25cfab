/*
 * Re-resolves the widget mode, but only while the current mode shows the widget on active calls;
 * invoking does the same.
 */
package com.milalia.eptt.android

internal class ShowOnActiveCallsAction(
    private val activity: PttActivity
) : () -> Unit {

    override fun invoke() {
        updateMode()
    }

    fun updateMode() {
        if (activity.binding.chatWidget.mode.showOnActiveCalls == true) {
            activity.binding.chatWidget.mode = activity.widgetHelper.resolveMode()
        }
    }
}
