/*
 * Kind picks which of five AndroidFeatureManager.Listener callbacks receives the captured
 * feature's result, so one Function1 class serves all five feature notifications.
 */
package unnamed

import com.milalia.eptt.android.androidfeatures.AndroidFeatureManager

// Forwards the result of the captured feature to the listener callback chosen by kind.
class FeatureListenerLambda(val kind: Int,
                            val feature: Any) : Function1<AndroidFeatureManager.Listener, Unit> {
    /**
     * Kinds 0 to 4 each cast feature to FeatureEnum, so a feature of another type throws
     * ClassCastException. Any other kind throws NullPointerException.
     */
    override fun invoke(value: AndroidFeatureManager.Listener) {
        when(kind.toInt()) {
            0 -> value.onIgnoreBatteryOptimizationsChanged((feature as AndroidFeatureManager.Listener.FeatureEnum).result)
            1 -> value.onDataSaverChanged((feature as AndroidFeatureManager.Listener.FeatureEnum).result)
            2 -> value.onNotificationsChanged((feature as AndroidFeatureManager.Listener.FeatureEnum).result)
            3 -> value.onGpsStateChanged((feature as AndroidFeatureManager.Listener.FeatureEnum).result)
            4 -> value.onWindowOverlayChanged((feature as AndroidFeatureManager.Listener.FeatureEnum).result)
            else -> throw NullPointerException()
        }
    }
}
