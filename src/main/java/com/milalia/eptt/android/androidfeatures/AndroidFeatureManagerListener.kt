/*
 * Turns the state and error callbacks of AndroidFeatureManager into dialogs on the hosting
 * PttActivity. Each state callback logs the new value under "AFML". When a feature reports false,
 * it shows a dialog whose Settings action calls back into the activity's androidFeatureManager to
 * open the matching screen, while Cancel does nothing. Every dialog goes through
 * activity.dialogFactory with a fixed tag per feature, and its message has the app name inserted
 * into a string resource.
 */
package com.milalia.eptt.android.androidfeatures

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger
import app.ptt.util.LogUtil

/**
 * Keeps the activity for its whole lifetime, because every callback needs it for strings, dialogs
 * and the feature manager.
 */
class AndroidFeatureManagerListener(pttActivity: PttActivity) :
    AndroidFeatureManager.Listener {
    private val activity = pttActivity

    /**
     * Only false leads to a prompt; true is just logged.
     */
    override fun onIgnoreBatteryOptimizationsChanged(enabled: Boolean) {
        LogUtil.logState("onFeatureIgnoreBatteryOptimizations enabled=", enabled, "AFML")
        if (!enabled) {
            activity.dialogFactory.showYesNoCancelDialog(
                activity.getString(R.string.alert),
                activity.getString(R.string.battery_optimization_enabled, activity.getString(com.britetia.csmlib.R.string.app_name)),
                activity.getString(R.string.settings), {
                    // Runs only when the user picks Settings, and passes the activity itself to
                    // the request.
                    activity.androidFeatureManager.requestIgnoreBatteryOptimizations(activity)
                }, activity.getString(R.string.cancel), { }, "TAG_BATTERY_USAGE_SETTINGS")
        }
    }

    /**
     * Has no enabled check: every reported error shows a dialog with a single dismiss action. The
     * message fills R.string.android_feature_failure with the resolved uiName strings of both the
     * feature and the error.
     */
    override fun onFeatureError(feature: AndroidFeatureManager.Listener.FeatureEnum, error: AndroidFeatureManager.Listener.ErrorEnum) {
        Debugger.w("AFML", "onFeatureFailure feature=$feature error=$error")
        activity.dialogFactory.showNoOpDialog(
            activity.getString(R.string.alert),
            activity.getString(R.string.android_feature_failure, activity.getString(feature.uiName), activity.getString(error.uiName)),
            "TAG_ANDROID_FEATURE_FAILURE"
        )
    }

    override fun onGpsStateChanged(enabled: Boolean) {
        LogUtil.logState("onFeatureGpsState enabled=", enabled, "AFML")
        if (!enabled) {
            // Not shown over the PTT button view, nor twice at once
            if ((activity.viewStateManager.state != ViewState.PTTButtonViewState.INSTANCE)) {
                // This check works only while it uses the same tag string as the
                // showYesNoCancelDialog call below; changing one without the other lets a second
                // location dialog open.
                if (!activity.dialogFactory.isDialogShowing("TAG_LOCATION_SETTINGS")) {
                    activity.dialogFactory.showYesNoCancelDialog(
                        activity.getString(R.string.loc_settings),
                        activity.getString(R.string.loc_settings_msg, activity.getString(com.britetia.csmlib.R.string.app_name)),
                        activity.getString(R.string.settings), {
                            activity.androidFeatureManager.showGpsStateScreen(activity)
                        }, activity.getString(R.string.cancel), { }, "TAG_LOCATION_SETTINGS")
                }
            }
        }
    }

    /**
     * Unlike the GPS handler, this handler has no view-state check and no check for a dialog
     * already showing.
     */
    override fun onWindowOverlayChanged(enabled: Boolean) {
        LogUtil.logState("onFeatureWindowOverlayPermission enabled=", enabled, "AFML")
        if (!enabled) {
            activity.dialogFactory.showYesNoCancelDialog(
                activity.getString(R.string.alert),
                activity.getString(R.string.window_overlay_disabled, activity.getString(com.britetia.csmlib.R.string.app_name)),
                activity.getString(R.string.settings), {
                    activity.androidFeatureManager.showWindowOverlaySettingsScreenUi(activity)
                }, activity.getString(R.string.cancel), { }, "TAG_WINDOW_OVERLAY_SETTINGS")
        }
    }

    /**
     * Shows its prompt when enabled is false, with the same Settings and Cancel layout as the
     * other state handlers.
     */
    override fun onDataSaverChanged(enabled: Boolean) {
        LogUtil.logState("onFeatureDataSaverStatus enabled=", enabled, "AFML")
        if (!enabled) {
            activity.dialogFactory.showYesNoCancelDialog(
                activity.getString(R.string.alert),
                activity.getString(R.string.data_saver_disabled, activity.getString(com.britetia.csmlib.R.string.app_name)),
                activity.getString(R.string.settings), {
                    activity.androidFeatureManager.showDataSaverSettingsScreenUi(activity)
                }, activity.getString(R.string.cancel), { }, "TAG_DATA_SAVER_SETTINGS")
        }
    }

    override fun onNotificationsChanged(enabled: Boolean) {
        LogUtil.logState("onFeatureNotificationsStatus enabled=", enabled, "AFML")
        if (!enabled) {
            activity.dialogFactory.showYesNoCancelDialog(
                activity.getString(R.string.alert),
                activity.getString(R.string.notifications_disabled, activity.getString(com.britetia.csmlib.R.string.app_name)),
                activity.getString(R.string.settings), {
                    // Cancel's empty lambda only closes the dialog, so a later false report
                    // prompts again.
                    activity.androidFeatureManager.showNotificationsSettingsScreenUi(activity)
                }, activity.getString(R.string.cancel), { }, "TAG_NOTIFICATION_SETTINGS")
        }
    }
}
