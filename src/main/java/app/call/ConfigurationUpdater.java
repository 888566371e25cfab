/*
 * Merges a newly applied configuration into the live configuration held by the bound service. It
 * reaches the service's ConfigManager through the static ESChatServiceConnection and locks that
 * manager for the whole update. It copies each user-changeable parameter only where the current
 * parameter is marked visible, and merges four sound profiles. It then saves the result, hands it
 * to the manager's callback and notifies listeners. When the service is unbound, or has no binder
 * or core, the incoming configuration is dropped and nothing is queued for later.
 */
package app.call;

import app.audio.routing.ConfigManager;
import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.config.ConfigurationManager;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Acts as an observer of the configuration manager. Its only work is done in
 * onConfigurationApplied, and its only state is the manager given to the constructor.
 */
public final class ConfigurationUpdater implements ConfigurationManager.ConfigurationObserver {
    /**
     * Holds the manager passed to the constructor. The update path does not use it; it reaches the
     * service's own ConfigManager through the static connection.
     */
    public ConfigurationManager configManager;

    public ConfigurationUpdater(ConfigurationManager configurationManager) {
        // The Kotlin intrinsic throws a NullPointerException that names the parameter, so a null
        // manager fails at construction rather than later.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(configurationManager, "configurationManager");
        this.configManager = configurationManager;
    }

    /**
     * Runs the whole merge, save and notify sequence synchronously on the caller's thread while
     * holding the manager's lock.
     */
    @Override
    public void onConfigurationApplied(Configuration configuration) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(configuration, "configuration");
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        // Each missing link (not bound, no binder, no core) falls through to the end of the method
        // with no log and no change.
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    ConfigManager manager = host.configManager;
                    // Locking the service's ConfigManager keeps the read, modify, save and notify
                    // steps together against any other code that also synchronizes on this
                    // manager.
                    synchronized (manager) {
                        Configuration current = manager.config;
                        // With no live configuration there is nothing to merge into, so the
                        // incoming values are discarded and no save or notification happens.
                        if (current == null) {
                            Debugger.e("CH", "No config to update");
                        } else {
                            // Only settings the user may change are copied over
                            Configuration.BooleanParameter showAppOnPtt = current.showAppOnPtt;
                            // The rule for every parameter below: the current configuration's show
                            // flag decides whether the incoming use value is taken, and the
                            // incoming show flag is never read. For example, if
                            // current.showAppOnPtt.show is false, the incoming value is ignored
                            // and the old use value stays.
                            if (showAppOnPtt.show) {
                                showAppOnPtt.use = configuration.showAppOnPtt.use;
                            }
                            Configuration.BooleanParameter startOnPowerUp = current.startOnPowerUp;
                            if (startOnPowerUp.show) {
                                startOnPowerUp.use = configuration.startOnPowerUp.use;
                            }
                            Configuration.BooleanParameter foregroundAppOnFlip = current.foregroundAppOnFlip;
                            if (foregroundAppOnFlip.show) {
                                foregroundAppOnFlip.use = configuration.foregroundAppOnFlip.use;
                            }
                            Configuration.BooleanParameter closeOnFlip = current.closeOnFlip;
                            if (closeOnFlip.show) {
                                closeOnFlip.use = configuration.closeOnFlip.use;
                            }
                            Configuration.BooleanParameter startCallWithSpeaker = current.startCallWithSpeaker;
                            if (startCallWithSpeaker.show) {
                                startCallWithSpeaker.use = configuration.startCallWithSpeaker.use;
                            }
                            Configuration.BooleanParameter allowBluetooth = current.allowBluetooth;
                            if (allowBluetooth.show) {
                                allowBluetooth.use = configuration.allowBluetooth.use;
                            }
                            Configuration.BooleanParameter activateDndInSilentMode = current.activateDndInSilentMode;
                            if (activateDndInSilentMode.show) {
                                activateDndInSilentMode.use = configuration.activateDndInSilentMode.use;
                            }
                            Configuration.BooleanParameter activateDndInVibrateMode = current.activateDndInVibrateMode;
                            if (activateDndInVibrateMode.show) {
                                activateDndInVibrateMode.use = configuration.activateDndInVibrateMode.use;
                            }
                            // Integer parameters follow the same show-gated rule, so a hidden ring
                            // time keeps its current value whatever the incoming configuration
                            // holds.
                            Configuration.IntParameter alertCallRingTime = current.alertCallRingTime;
                            if (alertCallRingTime.show) {
                                alertCallRingTime.use = configuration.alertCallRingTime.use;
                            }
                            Configuration.BooleanParameter missedCallEndlessAlert = current.missedCallEndlessAlert;
                            if (missedCallEndlessAlert.show) {
                                missedCallEndlessAlert.use = configuration.missedCallEndlessAlert.use;
                            }
                            Configuration.IntParameter callPriority = current.callPriority;
                            if (callPriority.show) {
                                callPriority.use = configuration.callPriority.use;
                            }
                            Configuration.BooleanParameter foregroundAppOnIncomingCall = current.foregroundAppOnIncomingCall;
                            if (foregroundAppOnIncomingCall.show) {
                                foregroundAppOnIncomingCall.use = configuration.foregroundAppOnIncomingCall.use;
                            }
                            Configuration.BooleanParameter enableSurveillanceCall = current.enableSurveillanceCall;
                            if (enableSurveillanceCall.show) {
                                enableSurveillanceCall.use = configuration.enableSurveillanceCall.use;
                            }
                            Configuration.IntParameter surveillanceCallBrightness = current.surveillanceCallBrightness;
                            if (surveillanceCallBrightness.show) {
                                surveillanceCallBrightness.use = configuration.surveillanceCallBrightness.use;
                            }
                            Configuration.BooleanParameter disableSoftPtt = current.disableSoftPtt;
                            if (disableSoftPtt.show) {
                                disableSoftPtt.use = configuration.disableSoftPtt.use;
                            }
                            Configuration.IntParameter displayName = current.displayName;
                            if (displayName.show) {
                                displayName.use = configuration.displayName.use;
                            }
                            Configuration.IntParameter defaultCalleeId = current.defaultCalleeId;
                            if (defaultCalleeId.show) {
                                defaultCalleeId.use = configuration.defaultCalleeId.use;
                                // The callee type is gated by the callee id's show flag, not its
                                // own, so the id and type are always copied together or not at
                                // all.
                                current.defaultCalleeType.use = configuration.defaultCalleeType.use;
                            }
                            // String parameters are copied under the same rule; a hidden app
                            // switcher keeps its current value.
                            Configuration.StringParameter appSwitcher = current.appSwitcher;
                            if (appSwitcher.show) {
                                appSwitcher.use = configuration.appSwitcher.use;
                            }
                            Configuration.StringParameter requestToTalkTarget = current.requestToTalkTarget;
                            if (requestToTalkTarget.show) {
                                requestToTalkTarget.use = configuration.requestToTalkTarget.use;
                            }
                            Configuration.BooleanParameter bluetoothAlwaysOn = current.bluetoothAlwaysOn;
                            if (bluetoothAlwaysOn.show) {
                                bluetoothAlwaysOn.use = configuration.bluetoothAlwaysOn.use;
                            }
                            Configuration.IntParameter allowedScreenOrientations = current.allowedScreenOrientations;
                            if (allowedScreenOrientations.show) {
                                allowedScreenOrientations.use = configuration.allowedScreenOrientations.use;
                            }
                            Configuration.BooleanParameter lockSplitScreenSlider = current.lockSplitScreenSlider;
                            if (lockSplitScreenSlider.show) {
                                lockSplitScreenSlider.use = configuration.lockSplitScreenSlider.use;
                            }
                            Configuration.IntParameter dwellTimer = current.dwellTimer;
                            if (dwellTimer.show) {
                                dwellTimer.use = configuration.dwellTimer.use;
                            }
                            // The sound profiles are merged through the manager rather than copied
                            // field by field. The first call passes the local current reference,
                            // and the other three read manager.config again.
                            manager.mergeSoundProfile(current.defaultSoundProfile, configuration.defaultSoundProfile);
                            manager.mergeSoundProfile(manager.config.headsetSoundProfile, configuration.headsetSoundProfile);
                            manager.mergeSoundProfile(manager.config.emergencyInitiatorSoundProfile, configuration.emergencyInitiatorSoundProfile);
                            manager.mergeSoundProfile(manager.config.emergencyReceiverSoundProfile, configuration.emergencyReceiverSoundProfile);
                            // Saving comes before the callback and the listeners, so anything they
                            // trigger sees the merged values already persisted.
                            manager.saveConfig();
                            // The configuration is read back from the manager after saving, so the
                            // callback receives whatever object the manager now holds.
                            Configuration updated = manager.config;
                            manager.callback.onConfigurationReady(updated);
                            // Listeners are notified only after the callback has run with the
                            // updated configuration.
                            manager.notifyChanged();
                        }
                    }
                }
            }
        }
    }
}
