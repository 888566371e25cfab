/*
 * Sealed, so a when over these events can be exhaustive. The three steps that carry data hold the
 * related call, which may be null.
 */
package com.milalia.eptt.android.util.emergency

import app.audio.routing.CallItem

/**
 * Steps of an emergency voice burst (the recorded emergency message sent to the dispatcher), as
 * the emergency snackbar shows them.
 */
sealed class AmrEmergencyEvent {
    /**
     * The steps that carry no data are singletons.
     */
    object BurstCanceled : AmrEmergencyEvent()
    object RecordStarted : AmrEmergencyEvent()
    class RecordComplete(val call: CallItem?) : AmrEmergencyEvent()
    class BurstDeliveryStarted(val call: CallItem?) : AmrEmergencyEvent()
    class BurstDeliveryComplete(val call: CallItem?) : AmrEmergencyEvent()
}
