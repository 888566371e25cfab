/*
 * Gives callers one place to reach the bound push-to-talk service. Most methods read
 * ESChatServiceConnection's static bound flag and binder, walk to binder.service.core, and then
 * read a value, start an action, or queue a task. When any link is missing they return a fallback:
 * false, -1, an empty string, or null. getConfiguration, getEnterpriseName and the listener
 * methods use the injected ConfigurationManager instead, so they work while the service is
 * unbound. Besides that static connection, the facade's only state is what the constructor derives
 * once from the configuration.
 */
package app.call;

import app.audio.routing.FeatureChecker;
import app.audio.routing.ListManager;
import app.audio.routing.MessageManager;
import app.audio.routing.RecentCallCache;
import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.StateManagerHolder;
import app.base.Availability;
import app.ui.observers.BleErrorCallback;
import app.config.ConfigurationManager;
import app.launcher.LaunchSetting;
import app.tunables.TunableConfig;

import app.core.api.AppLog;
import app.util.ActivityResolver;
import app.callmanager.CallManager;
import app.listmanagement.SetEntryDndTask;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.platforms.Telo580P;
import com.milalia.eptt.android.common.tunable.platforms.TeloM5;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

public final class ConnectionFacade {
    public ConfigurationManager configManager;
    public final TunableConfig uiTunables;
    /**
     * Built once in the constructor from the configuration's appSwitcher value. Nothing here
     * rebuilds it when the configuration changes later.
     */
    public Availability appSwitcher;
    /**
     * Becomes true when the constructor finishes, and nothing in this class sets it back.
     */
    public boolean ready;

    public ConnectionFacade(ConfigurationManager configurationManager, TunableConfig uiTunables) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(configurationManager, "configurationManager");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uiTunables, "uiTunables");
        this.configManager = configurationManager;
        this.uiTunables = uiTunables;

        // The manager may have no configuration yet, for example before provisioning, so every
        // step of the lookup below is null-checked.
        Configuration configuration = configurationManager.getConfiguration();
        Configuration.StringParameter appSwitcherParameter;
        String value;
        // A missing configuration, a missing appSwitcher parameter, or a null use value all give
        // an empty string. LaunchSetting therefore always receives a non-null value.
        if (configuration == null || (appSwitcherParameter = configuration.appSwitcher) == null
                || (value = appSwitcherParameter.use) == null) {
            value = "";
        }
        appSwitcher = new LaunchSetting(value);
        this.ready = true;
    }

    /**
     * Reads feature key 0 as an integer. It returns -1 when the service is unreachable and also
     * when the key lookup itself gives null.
     */
    public final int getPrimaryFeatureValue() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Integer value = null;
        // This walk (bound flag, then binder, then core) recurs in most methods below. A false or
        // null at any step leaves the result null, and the method's fallback is used.
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    value = host.recordingHelper.getFeatureKeyInt(0);
                }
            }
        }
        return value != null ? value.intValue() : -1;
    }

    /**
     * Falls back to false, so callers cannot tell an unreachable service from a disabled key.
     */
    public final boolean isFeatureEnabled(int keyNumber) {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Boolean value = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    value = host.recordingHelper.isFeatureKeyEnabled(keyNumber);
                }
            }
        }
        return value != null ? value.booleanValue() : false;
    }

    /**
     * Unlike getPrimaryFeatureValue, this returns null instead of -1, so callers can tell an
     * unknown value from a real one.
     */
    public final Integer getFeatureValue(int keyNumber) {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Integer value = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    value = host.recordingHelper.getFeatureKeyInt(keyNumber);
                }
            }
        }
        return value;
    }

    /**
     * Read from the injected manager, not the service core, so it can return a configuration while
     * the service is unbound.
     */
    public final Configuration getConfiguration() {
        return configManager.getConfiguration();
    }

    /**
     * True only when the service's duty mode equals 1. Any other value, such as 0 or 2, and an
     * unreachable service both give false.
     */
    public final boolean isDutyMode() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        boolean fallback = false;
        Boolean result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    StateManagerHolder stateManager = host.preferenceStore;
                    // Unlike the other links in the chain, a null preference store is not treated
                    // as unreachable: the intrinsic throws a NullPointerException.
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(stateManager, "serviceStates");
                    result = stateManager.manager.states.dutyMode == 1;
                }
            }
        }
        return result != null ? result.booleanValue() : fallback;
    }

    /**
     * Takes the user id from the core's own configuration, not the injected manager. It returns -1
     * when the service or that configuration is unavailable.
     */
    public final int getUserId() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Integer userId = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    Configuration configuration = host.getConfiguration();
                    if (configuration != null) {
                        userId = configuration.userId;
                    }
                }
            }
        }
        return userId != null ? userId.intValue() : -1;
    }

    /**
     * Never returns null: an unreachable service, a missing configuration or a null username all
     * give an empty string.
     */
    public final String getUsername() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        String username = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    Configuration configuration = host.getConfiguration();
                    if (configuration != null) {
                        username = configuration.username;
                    }
                }
            }
        }
        return username == null ? "" : username;
    }

    /**
     * The return type is Integer, but the -1 fallback means it never actually returns null.
     */
    public final Integer getSessionState() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Integer state = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    state = host.getSessionState();
                }
            }
        }
        return state != null ? state.intValue() : -1;
    }

    public final boolean isAlternateFeatureEnabled() {
        // Feature key 23, checked with isFeatureEnabled, so an unreachable service reads as
        // disabled.
        return isFeatureEnabled(23);
    }

    /**
     * Only an explicit 0 gives false. For example, when the service is unbound, getFeatureValue(6)
     * returns null, so this returns true; a value of 5 also returns true.
     */
    public final boolean isSixFeatureSet() {
        Integer rawValue = getFeatureValue(6);
        return rawValue == null || rawValue.intValue() != 0;
    }

    /**
     * Returns the configuration's background PTT block flag. A missing service, configuration or
     * parameter all give false.
     */
    public final boolean isBlockPttStartInBackground() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Boolean result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    Configuration configuration = host.getConfiguration();
                    if (configuration != null) {
                        Configuration.BooleanParameter blockPttStartWhenInBackground = configuration.blockPttStartWhenInBackground;
                        if (blockPttStartWhenInBackground != null) {
                            result = blockPttStartWhenInBackground.use;
                        }
                    }
                }
            }
        }
        return result != null ? result.booleanValue() : false;
    }

    public final boolean isAdditionalFeatureEnabled() {
        // Feature key 13, with the same false fallback as isFeatureEnabled.
        return isFeatureEnabled(13);
    }

    /**
     * Returns the core's contacts cache itself, or null while the service is unreachable, so
     * callers must check for null.
     */
    public final ListManager getStateStore() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        ListManager store = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    store = host.contactsCache;
                }
            }
        }
        return store;
    }

    public final boolean isLocationFeatureEnabled() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        boolean fallback = false;
        Boolean result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    FeatureChecker features = host.recordingHelper;
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(features, "features");
                    // This debug line is logged on every call, including calls that end up false.
                    Debugger.i("ESCFeat", "getFeatureLocation");
                    Configuration configuration = features.phoneState.getConfiguration();
                    // The && order guards the array access: the connection and the null
                    // configuration are checked before featureKeys[0] is read.
                    result = features.phoneState.isCoreConnected() && configuration != null && configuration.featureKeys[0];
                }
            }
        }
        return result != null ? result.booleanValue() : fallback;
    }

    public final boolean isMapsEnabled() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Boolean result = null;
        boolean fallback = false;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    FeatureChecker features = host.recordingHelper;
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(features, "features");
                    Configuration configuration = features.phoneState.getConfiguration();
                    CoreServiceManager featureHost = features.phoneState;
                    boolean coreConnected = featureHost.isCoreConnected();
                    // Starts true and is cleared when any requirement fails.
                    boolean enabled = true;
                    // Maps need the feature key and a maps API key, and stay off on Telo devices
                    if (coreConnected && configuration != null && configuration.featureKeys[1]
                            && ActivityResolver.getMetaData(featureHost.context, "com.google.android.geo.API_KEY") != null) {
                        PlatformTunables platform = uiTunables.tunables;
                        if (platform instanceof Telo580P || platform instanceof TeloM5) {
                            enabled = false;
                        }
                    } else {
                        enabled = false;
                    }
                    result = enabled;
                }
            }
        }
        return result != null ? result.booleanValue() : fallback;
    }

    /**
     * Delegates to the feature checker's messaging flag; an unreachable service gives false.
     */
    public final boolean isFeatureAvailable() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        Boolean result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    FeatureChecker features = host.recordingHelper;
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(features, "features");
                    result = features.isFeatureMessagingEnabled();
                }
            }
        }
        return result != null ? result.booleanValue() : false;
    }

    /**
     * Queues a refresh on the core's event queue and returns without waiting for it. The
     * return is Unit.INSTANCE when the task was queued and null when the service was unreachable.
     */
    public final kotlin.Unit requestRefresh() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        kotlin.Unit result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    // The core is cast to CallManager, so a core of any other type throws
                    // ClassCastException here. UpdateTask is an inner class bound to this client.
                    CallManager client = (CallManager) host.core;
                    client.eventQueue.enqueue(client.new UpdateTask(null));
                    result = kotlin.Unit.INSTANCE;
                }
            }
        }
        return result;
    }

    /**
     * Goes straight to the injected manager, so listeners can be added whether or not the service
     * is bound.
     */
    public final void addConfigurationListener(ConfigurationManager.ConfigListener listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        configManager.addListener(listener);
    }

    /**
     * Like add, this goes to the injected manager and does not depend on the service binding.
     */
    public final void removeConfigurationListener(ConfigurationManager.ConfigListener listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        configManager.removeListener(listener);
    }

    /**
     * Wraps the entry and flag in a DndState and queues a SetEntryDndTask on the list manager's
     * web service queue. It returns before the task runs: Unit.INSTANCE when queued, null when
     * unreachable.
     */
    public final kotlin.Unit setDndState(List.Entry entry, boolean enabled) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "entry");
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        kotlin.Unit result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    DndState dndState = new DndState(entry, enabled);
                    app.listmanagement.ListManager listManager = ((CallManager) host.core).listManager;
                    listManager.webservice.enqueue(new SetEntryDndTask(listManager, dndState));
                    result = kotlin.Unit.INSTANCE;
                }
            }
        }
        return result;
    }

    /**
     * Runs sign-out in a fixed order: end calls, clear caches, stop file logging, delete the
     * config, then destroy the core. Each step works on the core resolved from the static
     * connection. It returns null when no core is reachable.
     */
    public final kotlin.Unit signOut(boolean stopCore) {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        kotlin.Unit result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            // After this first check, the core is resolved a second time from the static
            // connection, and only that second result is used below.
            if (binder != null && binder.service.core != null && ESChatServiceConnection.bound) {
                ServiceBinder service2 = ESChatServiceConnection.service;
                if (service2 != null) {
                    CoreServiceManager service = service2.service.core;
                    if (service != null) {
                        Debugger.s("CUC", "signOut config=" + service.getConfiguration());
                        // A valid OAuth configuration decides two things: whether the database
                        // cache reset is told to delete data, which the log labels deleteDbs, and
                        // whether recent calls are cleared.
                        boolean isAuthNeeded = Helpers.isValidOAuthConfig(service.getConfiguration());
                        Debugger.i("ESCMan", "signOut, die=" + stopCore + ", deleteDbs=" + isAuthNeeded);
                        ESChatCallManager callManager = service.callManager;
                        if (callManager != null) {
                            // The emergency call is cancelled before all other calls are ended.
                            callManager.cancelEmergencyCall(true);
                            service.callManager.endAllCalls(4, true);
                        }
                        // The three message caches are evicted in memory before the backing cache
                        // is reset with the OAuth flag.
                        MessageManager cache = service.messageManager;
                        if (cache != null) {
                            cache.textMessageCache.evictAll();
                            cache.systemMessageCache.evictAll();
                            cache.positionCache.evictAll();
                            cache.cache.reset(isAuthNeeded);
                        }
                        // Recent calls are kept unless the configuration is a valid OAuth one.
                        if (isAuthNeeded) {
                            RecentCallCache cache2 = service.recentsManager;
                            if (cache2 != null) {
                                cache2.clearRecentCalls();
                            }
                        }
                        service.stopFileLogging();
                        // The configuration is deleted before the core is destroyed. The stopCore
                        // argument is passed through to destroyCore.
                        service.configManager.deleteConfig();
                        service.destroyCore(stopCore);
                        AppLog.setFilter(31);
                        result = kotlin.Unit.INSTANCE;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hands the activation code to startCore and returns without waiting for the core to connect.
     * It returns null when no core is reachable.
     */
    public final kotlin.Unit activateDevice(String activationCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activationCode, "activationCode");
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    host.startCore(activationCode);
                    return kotlin.Unit.INSTANCE;
                }
            }
        }
        return null;
    }

    public final kotlin.Unit resetConnection() {
        ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
        boolean bound = ESChatServiceConnection.bound;
        kotlin.Unit result = null;
        if (bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    // The core is stopped only if it is connected, but both configurations are
                    // deleted either way.
                    if (host.isCoreConnected()) {
                        host.stopCore();
                    }
                    host.configManager.deleteProvisionConfig(false);
                    host.configManager.deleteConfig();
                    result = kotlin.Unit.INSTANCE;
                }
            }
        }
        return result;
    }

    /**
     * Whether the service's network is connected; false while the service is unreachable.
     */
    public final boolean isServiceFlagSet() {
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                // A missing network callback counts as disconnected.
                if (host != null && host.networkMonitor.networkCallback != null) {
                    return host.networkMonitor.networkCallback.connected;
                }
            }
        }
        return false;
    }

    /**
     * Lets the activity report the BLE button manager's errors (as toasts). Does nothing while the
     * service is unreachable.
     */
    public final void register(PttActivity activity) {
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null && host.bleManager != null) {
                    // Each call replaces the previous listener, so only the most recently
                    // registered activity receives BLE errors.
                    host.bleManager.errorListener = new BleErrorCallback(activity);
                }
            }
        }
    }

    /** The user's enterprise (the configuration's customer), null while there is no configuration. */
    public final String getEnterpriseName() {
        Configuration configuration = getConfiguration();
        return configuration != null ? configuration.customer : null;
    }
}
