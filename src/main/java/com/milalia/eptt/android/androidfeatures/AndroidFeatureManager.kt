/*
 * Tracks five Android settings (battery optimization exemption, Data Saver, notifications,
 * location services and drawing over other apps) and reports their state to registered listeners.
 * Each setting is an enum constant that carries its own mutable state and a process function
 * assigned at construction. System broadcasts, results from settings screens and configuration
 * changes all lead into checkFeature, which queues the constant and runs the queued process
 * functions in order. A process that fails leaves its feature pending and raises onFeatureError.
 * The is* and check* queries answer false until setActivity has supplied an activity, and
 * setActivity(null) must follow to unregister the broadcast receivers.
 */
package com.milalia.eptt.android.androidfeatures

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.Keep
import androidx.core.app.NotificationManagerCompat
import app.base.LocationTracker
import app.call.ConnectionFacade
import app.config.ConfigurationManager
import app.audio.routing.ShutdownTask
import app.util.events.SynchronizedList
import app.ptt.util.LogUtil
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import unnamed.FeatureCheckLambda

/**
 * Registers itself as a configuration listener on the given ConnectionFacade at construction. It
 * reads configuration, location and maps flags from that facade to decide whether the overlay and
 * location checks apply.
 */
@Suppress("unused")
class AndroidFeatureManager(private val commonUseCase: ConnectionFacade) : ConfigurationManager.ConfigListener {

    /**
     * Callbacks through which feature state reaches the UI. Each on...Changed method receives the
     * current state of one setting, and onFeatureError fires when a queued feature's process
     * function returns false.
     */
    interface Listener {
        @Keep
        enum class ErrorEnum(val uiName: Int) {
            PROCESSING_FAILURE(R.string.processing_failure);
        }

        /**
         * Enum constants are single instances, so process, supported, check and result are shared
         * by every AndroidFeatureManager in the process, and the manager constructed last owns the
         * process functions. check means the feature is still pending, supported turns the feature
         * off entirely, and process returns true once the feature has been handled.
         */
        @Keep
        enum class FeatureEnum constructor(
            val requestCode: Int,
            val uiName: Int,
            var process: () -> Boolean = { false },
            var supported: Boolean = true,
            var check: Boolean = true,
            var result: Boolean = false
        ) {
            IGNORE_BATTERY_OPTIMIZATIONS(REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS,
                R.string.ignore_battery_optimizations),
            DATA_SAVER(REQUEST_CODE_DATA_SAVER, R.string.data_saver),
            NOTIFICATIONS(REQUEST_CODE_NOTIFICATIONS, R.string.notifications),
            GPS_STATE(REQUEST_CODE_GPS_STATE, R.string.location_services),
            WINDOW_OVERLAY(REQUEST_CODE_WINDOW_OVERLAY, R.string.display_over_other_apps);

            // A feature is queued or processed only while it is both supported and pending.
            // DATA_SAVER below API 24 fails this test because init clears supported, and only
            // GPS_STATE's supported is ever set back to true here.
            fun checkable(): Boolean = supported && check

            fun init(process: () -> Boolean) {
                this.process = process
            }

        }

        // Kept outside FeatureEnum: its constants' arguments cannot read the enum's own companion
        companion object {
            private const val REQUEST_CODE_BASE = 6000

            /**
             * The codes run from 6000 to 6004, one per feature. They must stay distinct because
             * onActivityResult takes the first constant whose requestCode matches.
             */
            const val REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS = (REQUEST_CODE_BASE + 0)
            const val REQUEST_CODE_DATA_SAVER = (REQUEST_CODE_BASE + 1)
            const val REQUEST_CODE_NOTIFICATIONS = (REQUEST_CODE_BASE + 2)
            const val REQUEST_CODE_GPS_STATE = (REQUEST_CODE_BASE + 3)
            const val REQUEST_CODE_WINDOW_OVERLAY = (REQUEST_CODE_BASE + 4)
        }

        // request callbacks
        fun onIgnoreBatteryOptimizationsChanged(ignoring: Boolean)
        fun onDataSaverChanged(restricted: Boolean)
        fun onNotificationsChanged(enabled: Boolean)
        fun onWindowOverlayChanged(enabled: Boolean)
        fun onGpsStateChanged(enabled: Boolean)
        fun onFeatureError(feature: FeatureEnum, error: ErrorEnum)
    }

    /**
     * Filled by registerForListener and emptied by unregisterForListener; every callback goes to
     * each listener in the list.
     */
    val listeners = SynchronizedList<Listener>()

    /**
     * Exposed as a plain field for Java callers. Assigning it directly skips the receiver
     * registration that setActivity performs, and while it is null the is* and check* queries
     * report false.
     */
    @JvmField
    var activity: PttActivity? = null

    /**
     * Holds pending features in first-in, first-out order without duplicates. The capacity of 5
     * matches the number of feature constants, so the queue never holds more than one entry per
     * constant.
     */
    class FeatureQueue {
        val items = ArrayList<Listener.FeatureEnum>(5)

        fun enqueue(feature: Listener.FeatureEnum) {
            // Unsupported or no-longer-pending features are dropped here, and a feature that is
            // already waiting is not added twice. For example, two quick DATA_SAVER broadcasts
            // leave a single entry.
            if (feature.checkable() && !items.contains(feature)) {
                items += feature
            }
        }
    }
    private val featureQueue = FeatureQueue()

    /**
     * There is one receiver per broadcast-driven feature. WINDOW_OVERLAY has no receiver and is
     * queued only through onActivityResult or checkFeatures.
     */
    private val batteryOptimizationReceiver: BroadcastReceiver =
        BatteryOptimizationReceiver()
    private val dataSaverReceiver: BroadcastReceiver = DataSaverReceiver()
    private val notificationReceiver: BroadcastReceiver = NotificationReceiver()
    private val locationModeReceiver: BroadcastReceiver = LocationModeReceiver()

    /**
     * Each receiver ignores the contents of the intent and only re-queues its feature, leaving the
     * decision to that feature's process function.
     */
    inner class BatteryOptimizationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkFeature(Listener.FeatureEnum.IGNORE_BATTERY_OPTIMIZATIONS)
        }
    }

    inner class DataSaverReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkFeature(Listener.FeatureEnum.DATA_SAVER)
        }
    }

    inner class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkFeature(Listener.FeatureEnum.NOTIFICATIONS)
        }
    }

    inner class LocationModeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkFeature(Listener.FeatureEnum.GPS_STATE)
        }
    }

    /**
     * Returns true below API 24, on an unmetered network, or when background restriction is not
     * enabled for this app. For example, a metered network with Data Saver on and the app not
     * exempted gives RESTRICT_BACKGROUND_STATUS_ENABLED, and so false. Without an activity it
     * returns false.
     */
    fun isDataSaverOff(): Boolean {
        if (activity != null) {
            val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !cm.isActiveNetworkMetered ||
                cm.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        }
        return false
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimizations, and returns
     * false when no activity is set.
     */
    fun isIgnoringBatteryOptimizations2(): Boolean {
        var off = false
        if (activity != null) {
            val pm = activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
            off = pm.isIgnoringBatteryOptimizations(activity!!.packageName)
        }
        return off
    }

    /**
     * The run block returns from the function directly, so the trailing false is reached only when
     * activity is null.
     */
    fun isNotificationsEnabled(): Boolean {
        activity?.run {
            // NotificationManagerCompat is consulted on every API level.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
            } else {
                NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
            }
        }
        return false
    }

    /**
     * The overlay permission matters only when the configuration asks to bring the app to the
     * foreground on incoming calls. With no configuration, or with that option off, it returns
     * true; with no activity it returns false.
     */
    fun canDrawWindowOverlay(): Boolean {
        activity?.run {
            val configuration = commonUseCase.configuration
            return if (configuration != null && configuration.foregroundAppOnIncomingCall.use) {
                Settings.canDrawOverlays(applicationContext)
            } else {
                true
            }
        }
        return false
    }

    /**
     * Opens the system prompt for this package with request code 6000, so onActivityResult routes
     * the return to IGNORE_BATTERY_OPTIMIZATIONS.
     */
    fun requestIgnoreBatteryOptimizations(activity: PttActivity) {
        activity.startActivityForResult(Intent().setAction(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + activity.packageName)),
            Listener.REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS)
    }

    /**
     * Setting check first makes any supported feature pending again, so an unsupported feature is
     * the only case that returns without queueing. result is reset before the queue runs.
     */
    fun checkFeature(feature: Listener.FeatureEnum) {
        feature.check = true
        if (feature.checkable()) {
            feature.result = false
            featureQueue.enqueue(feature)
            processQueue()
        }
    }

    /**
     * Takes features off the front one at a time and recurses until the queue is empty, at most
     * five levels deep. A process returning true clears check; returning false keeps the feature
     * pending and reports PROCESSING_FAILURE. Example: with the queue [DATA_SAVER, GPS_STATE],
     * DATA_SAVER returns true and GPS_STATE returns false. DATA_SAVER stops being pending, and
     * each listener gets one onFeatureError for GPS_STATE. A feature that became unprocessable
     * while waiting is dropped without notice.
     */
    fun processQueue() {
        (if (featureQueue.items.isEmpty()) null else featureQueue.items.removeAt(0))?.also { feature ->
            if (feature.checkable()) {
                feature.check = !feature.process()
                if (feature.check) {
                    // failed to process
                    listeners.forEach { it.onFeatureError(feature, Listener.ErrorEnum.PROCESSING_FAILURE) }
                }
            }
            // run again
            processQueue()
        }
    }

    /**
     * Reports the notification setting to every listener even without an activity, in which case
     * enabled is false. The return value only tells whether an activity was present to read the
     * setting.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun checkNotificationsStatus(): Boolean {
        var processed = false
        var enabled = false
        if (activity != null) {
            enabled = isNotificationsEnabled()
            processed = true
        }
        Debugger.i(GROUP, "checkNotificationsStatus processed=$processed enabled=$enabled")
        listeners.forEach { it.onNotificationsChanged(enabled) }
        return processed
    }

    /**
     * As with checkNotificationsStatus, listeners are always told. An exception while reading the
     * overlay permission is logged and reported as disabled, and the call still counts as
     * processed.
     */
    fun checkWindowOverlayPermission(): Boolean {
        var processed = false
        var enabled = false
        if (activity != null) {
            enabled = try {
                canDrawWindowOverlay()
            } catch (ex: Exception) {
                LogUtil.logError("Fail checkWindowOverlayPermission: ", ex, GROUP)
                false
            }
            processed = true
        }
        Debugger.i(GROUP, "checkWindowOverlayPermission processed=$processed enabled=$enabled")
        listeners.forEach { it.onWindowOverlayChanged(enabled) }
        return processed
    }

    /**
     * forced reads the location setting even when neither location nor maps is enabled. Without
     * forced, location is not needed in that case and the answer is true. With no activity the
     * answer is false regardless.
     */
    fun isLocationReady(forced: Boolean): Boolean {
        var ready = false
        activity?.run {
            ready = if (forced || commonUseCase.isLocationFeatureEnabled() || commonUseCase.isMapsEnabled()) {
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.let { binder ->
                        binder.service.core?.let { host -> host.mainHandler.post(ShutdownTask(host)) }
                    }
                }
                val ctx = applicationContext
                val gpsAvailable = LocationTracker.isLocationEnabled(ctx)
                gpsAvailable
            } else {
                true
            }
        }
        return ready
    }

    /**
     * A non-null activity attaches all four receivers to its application context. null detaches
     * them through the activity set before and does nothing if there was none, so a null call
     * should follow a non-null one.
     */
    fun setActivity(activityIn: PttActivity?) {
        val previous = activity
        activity = activityIn
        if (activityIn != null) {
            activity?.run {
                applicationContext.registerReceiver(batteryOptimizationReceiver,
                    IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"))
                applicationContext.registerReceiver(dataSaverReceiver,
                    IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
                // all the intents we care about
                applicationContext.registerReceiver(notificationReceiver, IntentFilter().apply {
                    addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED)
                    addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
                        addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED)
                    }
                })
                applicationContext.registerReceiver(locationModeReceiver,
                        IntentFilter(LocationManager.MODE_CHANGED_ACTION))
            }
        } else {
            // The receivers are unregistered through the previously set activity.
            previous?.run {
                applicationContext.unregisterReceiver(batteryOptimizationReceiver)
                applicationContext.unregisterReceiver(dataSaverReceiver)
                applicationContext.unregisterReceiver(notificationReceiver)
                applicationContext.unregisterReceiver(locationModeReceiver)
            }
        }
    }

    fun registerForListener(listener: Listener) {
        listeners.add(listener)
    }

    fun unregisterForListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Examines every feature that is still to be checked.
     */
    fun checkFeatures() {
        // Because checkFeature sets check itself, every supported feature is queued here whatever
        // its previous state. Features go in enum order, and each is processed as soon as it is
        // queued.
        Listener.FeatureEnum.values().forEach { checkFeature(it) }
    }

    /**
     * Marks every supported feature to be examined again by the next checkFeatures, as a setting may
     * have changed while the activity was away.
     */
    fun refresh() {
        // Unsupported features, such as DATA_SAVER below API 24, become not pending.
        Listener.FeatureEnum.values().forEach { it.check = it.supported }
    }

    /**
     * A settings screen opened for a feature has returned: that feature is examined again.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are ignored, and a code that matches no feature does nothing. For
        // example, 6003 re-queues GPS_STATE whether the user changed the setting or backed out.
        Listener.FeatureEnum.values().firstOrNull { it.requestCode == requestCode }?.let { checkFeature(it) }
    }

    /**
     * Each show method opens a system settings screen with its feature's request code, so
     * returning from it re-checks that feature through onActivityResult.
     */
    fun showGpsStateScreen(activity: PttActivity) {
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            Listener.REQUEST_CODE_GPS_STATE)
    }

    fun showWindowOverlaySettingsScreenUi(activity: PttActivity) {
        activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.packageName)),
            Listener.REQUEST_CODE_WINDOW_OVERLAY)
    }

    fun showDataSaverSettingsScreenUi(activity: PttActivity) {
        activity.startActivityForResult(Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
            Uri.parse("package:" + activity.packageName)),
            Listener.REQUEST_CODE_DATA_SAVER)
    }

    fun showNotificationsSettingsScreenUi(activity: PttActivity) {
        activity.startActivityForResult(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
            Listener.REQUEST_CODE_NOTIFICATIONS)
    }

    companion object {
        /**
         * Log group tag used by the Debugger and LogUtil calls here.
         */
        const val GROUP: String = "AFM"
    }

    /**
     * Gives every feature constant its process function, built from an index (0 to 4 in
     * declaration order) and this manager. It then marks DATA_SAVER unsupported below API 24 and
     * subscribes to configuration changes. Because the constants are shared, constructing another
     * manager reassigns these functions.
     */
    init {
        with(Listener.FeatureEnum.IGNORE_BATTERY_OPTIMIZATIONS) {
            init(FeatureCheckLambda(0, this@AndroidFeatureManager))
        }
        with(Listener.FeatureEnum.DATA_SAVER) {
            init(FeatureCheckLambda(1, this@AndroidFeatureManager))
        }
        with(Listener.FeatureEnum.NOTIFICATIONS) {
            init(FeatureCheckLambda(2, this@AndroidFeatureManager))
        }
        with(Listener.FeatureEnum.GPS_STATE) {
            init(FeatureCheckLambda(3, this@AndroidFeatureManager))
        }
        with(Listener.FeatureEnum.WINDOW_OVERLAY) {
            init(FeatureCheckLambda(4, this@AndroidFeatureManager))
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // not supported, skip
            Listener.FeatureEnum.DATA_SAVER.supported = false
            Listener.FeatureEnum.DATA_SAVER.check = false
        }

        commonUseCase.addConfigurationListener(this)
    }

    /**
     * Re-enables GPS_STATE on every configuration change, and queues it at once only if it had
     * been unsupported and location applies. Location applies when the service is not bound or
     * when location or maps is enabled. Example: wasSupported false, bound true, and location and
     * maps both off give checkLocation false, so GPS_STATE is left pending for the next
     * checkFeatures. The overlay status is always re-sent afterwards, since
     * foregroundAppOnIncomingCall may have changed.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        val featureEnum = Listener.FeatureEnum.GPS_STATE
        val wasSupported = featureEnum.supported
        val checkLocation = !ESChatServiceConnection.bound ||
                                commonUseCase.isLocationFeatureEnabled() ||
                                commonUseCase.isMapsEnabled()

        Debugger.i(GROUP, "onConfigurationChanged " +
                        "wasSupported=$wasSupported " +
                        "checkLocation=$checkLocation " +
                        "bound=${ESChatServiceConnection.bound} " +
                        "loc=${commonUseCase.isLocationFeatureEnabled()} " +
                        "map=${commonUseCase.isMapsEnabled()}")

        featureEnum.supported = true
        featureEnum.check = true
        if (!wasSupported && checkLocation) {
            // trigger location check
            checkFeature(Listener.FeatureEnum.GPS_STATE)
        }
        checkWindowOverlayPermission()
    }
}
