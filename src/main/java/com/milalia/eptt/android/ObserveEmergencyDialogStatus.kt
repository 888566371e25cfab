package com.milalia.eptt.android

import app.call.events.CallStatusEvent

/**
 * Dismisses the emergency progress dialog on a call status event, but only while an emergency is
 * active.
 */
private class ObserveEmergencyDialogStatus(private val activity: PttActivity) :
    (CallStatusEvent) -> Unit {
    override fun invoke(event: CallStatusEvent) {
        if (activity.mainViewModel.emergencyState.isActive()) {
            activity.dialogHelper.dismissDialog("TAG_EMERGENCY_PROGRESS")
        }
    }
}
