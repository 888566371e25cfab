package com.milalia.eptt.android

private class ShowOnActiveCallsAction(
    private val activity: PttActivity
) : () -> Unit {

    override fun invoke() {
        updateMode()
    }

    /**
     * The mode is recomputed only while the widget is in show-on-active-calls mode. Other modes
     * are left as they are.
     */
    fun updateMode() {
        if (activity.binding.eschatWidget.mode.showOnActiveCalls == true) {
            activity.binding.eschatWidget.mode = activity.widgetHelper.resolveMode()
        }
    }
}
