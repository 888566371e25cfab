/*
 * On any call-status event, closes the emergency progress dialog if the emergency reason says the
 * emergency has started; otherwise does nothing.
 */
package com.milalia.eptt.android

import app.call.events.CallStatusEvent
import com.milalia.eptt.android.viewmodel.CallViewModel

internal class ObserveEmergencyDialogStatus(private val activity: PttActivity) :
    (CallStatusEvent) -> Unit {
    override fun invoke(event: CallStatusEvent) {
        if (activity.callViewModel.emergencyReason.value == CallViewModel.EmergencyReason.STARTED.reason) {
            activity.dialogFactory.dismissDialog("TAG_EMERGENCY_PROGRESS")
        }
    }
}
