/*
 * Runs one Android feature check on an AndroidFeatureManager, chosen by caseIndex 0–4: battery
 * optimization exemption, data saver, notifications, GPS, or window overlay permission. The
 * returned Boolean reports whether the check was processed. For the battery, data saver and GPS
 * cases, that requires a non-null activity, while the notifications and overlay cases delegate
 * entirely to the manager. Results reach the manager's listeners through action objects built
 * around Ref.BooleanRef holders, so each ref is set before its forEach runs.
 */
package unnamed

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.milalia.eptt.android.androidfeatures.AndroidFeatureManager
import com.milalia.eptt.android.androidfeatures.DataSaverStatusInlinedAction
import com.milalia.eptt.android.androidfeatures.DataSaverStatusAction
import com.milalia.eptt.android.androidfeatures.GpsStateAction
import com.milalia.eptt.android.androidfeatures.IgnoreBatteryOptimizationsAction
import com.milalia.eptt.jcommon.Debugger
import kotlin.jvm.internal.Ref

/**
 * manager must be an AndroidFeatureManager, or the cast in invoke fails; indices outside 0..4
 * throw NullPointerException.
 */
class FeatureCheckLambda(
    val caseIndex: Int,
    val manager: Any
) : () -> Boolean {
    override fun invoke(): Boolean {
        return when (caseIndex) {
            0 -> checkIgnoreBatteryOptimizations(this.manager as AndroidFeatureManager)
            1 -> checkDataSaverStatus(this.manager as AndroidFeatureManager)
            2 -> checkNotificationsStatus(this.manager as AndroidFeatureManager)
            3 -> checkGpsState(this.manager as AndroidFeatureManager)
            4 -> checkWindowOverlayPermission(this.manager as AndroidFeatureManager)
            else -> throw NullPointerException()
        }
    }

    private fun checkIgnoreBatteryOptimizations(androidFeatureManager: AndroidFeatureManager): Boolean {
        val ref = Ref.BooleanRef()
        ref.element = false
        val processed = androidFeatureManager.activity?.let { activity ->
            try {
                // If the app is not yet exempt, a request is launched and processed is true even
                // though enabled stays false. Listeners are told only when the exemption is
                // already in place.
                ref.element = androidFeatureManager.isIgnoringBatteryOptimizations2()
                if (!ref.element) {
                    androidFeatureManager.requestIgnoreBatteryOptimizations(activity)
                    true
                } else true
            } catch (s: Exception) {
                Debugger.w("AFM", "Fail ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS $s")
                // fall back to the general battery optimization settings screen
                try {
                    activity.startActivityForResult(
                        Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                        6000
                    )
                    true
                } catch (t: Exception) {
                    Debugger.w(
                        "AFM",
                        "Fail ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS $t"
                    )
                    // Any exception reaching the catch leaves ref false, so listeners are not
                    // notified whatever the fallback does.
                    false
                }
            }
        } ?: false
        Debugger.i("AFM", "checkIgnoreBatteryOptimizations processed=$processed enabled=${ref.element}")
        if (ref.element) {
            androidFeatureManager.listeners.forEach(IgnoreBatteryOptimizationsAction(ref))
        }
        return processed
    }

    private fun checkDataSaverStatus(androidFeatureManager: AndroidFeatureManager): Boolean {
        val ref = Ref.BooleanRef()
        ref.element = false
        val ref2 = Ref.BooleanRef()
        // The data saver state is read before the activity check, so it is logged, and dispatched
        // to listeners when true, even with no activity.
        ref2.element = androidFeatureManager.isDataSaverOff()
        ref.element = androidFeatureManager.activity?.let { activity ->
            if (!ref2.element && Build.VERSION.SDK_INT >= 24) {
                androidFeatureManager.listeners.forEach(DataSaverStatusInlinedAction(androidFeatureManager, ref2, ref))
            }
            true
        } ?: false
        Debugger.i("AFM", "checkDataSaverStatus processed=${ref.element} enabled=${ref2.element}")
        if (ref2.element) {
            androidFeatureManager.listeners.forEach(DataSaverStatusAction(ref2))
        }
        return ref.element
    }

    private fun checkNotificationsStatus(androidFeatureManager: AndroidFeatureManager): Boolean {
        return androidFeatureManager.checkNotificationsStatus()
    }

    /**
     * Unlike the other checks, GpsStateAction is dispatched every time, carrying false when
     * there is no activity.
     */
    private fun checkGpsState(androidFeatureManager: AndroidFeatureManager): Boolean {
        val ref = Ref.BooleanRef()
        ref.element = false
        val ref2 = Ref.BooleanRef()
        ref2.element = androidFeatureManager.activity?.let { activity ->
            ref.element = androidFeatureManager.isLocationReady(false)
            true
        } ?: false
        Debugger.i("AFM", "checkGpsState processed=${ref2.element} enabled=${ref.element}")
        androidFeatureManager.listeners.forEach(GpsStateAction(ref))
        return ref2.element
    }

    private fun checkWindowOverlayPermission(androidFeatureManager: AndroidFeatureManager): Boolean {
        return androidFeatureManager.checkWindowOverlayPermission()
    }
}
