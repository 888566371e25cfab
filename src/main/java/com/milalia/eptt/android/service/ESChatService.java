/*
 * Runs the long-lived Android service that builds and owns the app's push-to-talk core and passes
 * incoming start intents into it. Static helpers decide whether the service may start, make sure
 * the key store exists, and start the service in the foreground from Android O on. onCreate wires
 * a CoreServiceManager, held in core, with the scheduler, logging, configuration, audio, button,
 * channel and network managers, the voice privacy key and the call core, in an order where later
 * pieces read fields set by earlier ones. onStartCommand rebuilds that state when core is null,
 * hands intents to the ManagerContext unless the app is suspended, and registers the core when it
 * is not connected. onDestroy tears the same managers down, unregistering their receivers, and
 * then sets core to null.
 */
package com.milalia.eptt.android.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.api.AppLog;
import app.base.ServiceControl;
import app.base.KeyDevice;
import app.base.KeyReceiverBase;
import app.base.KeyEventReceiver;
import app.base.ChannelKeyReceiverBase;
import app.base.LocationTracker;
import app.base.PowerKeySource;
import app.base.RockerSwitchSource;
import app.base.IntentReceiver;
import app.audio.callroute.AudioClipLoader;
import app.audio.callroute.CallAudioManager;
import b.a.a.a.permission.PermissionHelper;
import keystore.KeyStoreHelper;
import app.call.event.AlarmTimers;
import app.call.event.KeyFileStore;
import app.call.event.LogObserver;
import app.call.event.SecureFileDb;
import app.audio.routing.AppDescriptor;
import app.audio.routing.AudioDeviceRouter;
import app.audio.routing.AudioSessionHost;
import app.audio.routing.ButtonReceiverManager;
import app.audio.routing.ChannelSelector;
import app.audio.routing.ChannelUpdateTask;
import app.audio.routing.ConfigManager;
import app.audio.routing.CoreEventListener;
import app.audio.routing.CoreLifecycleCallback;
import app.audio.routing.CoreStartCallback;
import app.audio.routing.DebugReport;
import app.audio.routing.FeatureChecker;
import app.audio.routing.FlipClosedTask;
import app.audio.routing.HardwareKeyReceivers;
import app.audio.routing.ManagerContext;
import app.audio.routing.NetworkStateManager;
import app.audio.routing.PlatformEventHandler;
import app.audio.routing.ReconnectTask;
import app.audio.routing.RequestStore;
import app.audio.routing.ResourceInitTask;
import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceStateProvider;
import app.audio.routing.StateManagerHolder;
import app.util.ActivityResolver;

import com.milalia.eptt.android.common.audio.RemoteControlReceiver;
import com.milalia.eptt.android.common.bluebird.BluebirdRockerSwitchReceiver;
import com.milalia.eptt.android.common.talkpod.TalkpodPowerKeyReceiver;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.UserTunables;
import com.milalia.eptt.android.common.tunable.platforms.Kyocera;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForcePro2;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import app.callmanager.CallManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ESChatService
        extends Service {
    /**
     * Log tag for the service's own Debugger messages; the core-manager messages use the literal
     * tag "ESCMan" instead.
     */
    private static final String TAG = "ESCSERV";

    /**
     * Central holder for every manager the service creates. It is null before onCreate and after
     * onDestroy, and onStartCommand checks for null to rerun onCreate. Most methods here
     * dereference it without a check.
     */
    public CoreServiceManager core;

    /**
     * Built last in onCreate, after core.started is set, so intents reach it only once the whole
     * manager graph exists.
     */
    public ManagerContext intentHandler;

    /**
     * Static guard against overlapping key store checks. While it is true, checkKeyStoreAndStart
     * logs a warning and returns without starting anything.
     */
    public static boolean keyStoreCheckInProgress;
    /**
     * The same binder instance is returned for every bind request by onBind.
     */
    public ServiceBinder binder = new ServiceBinder(this);
    /**
     * Wall-clock time in milliseconds of the last screen-on refresh made from
     * startForegroundNotification. It starts at zero, so the first call that has the feature
     * enabled always passes the 12-minute check.
     */
    public long lastForegroundRefresh;
    /** Interface for handling and displaying the service notification */
    public ESChatServiceNotification serviceNotification;
    /**
     * Optional application descriptor, created by reflection in onCreate from the "resources"
     * metadata entry. It stays null when the entry is missing or the class cannot be built, and it
     * is passed to CoreServiceManager either way.
     */
    public AppDescriptor resources;

    /**
     * Creates the key store if it does not exist yet, then starts the service.
     *
     * @param onBoot whether the service is started at boot
     */
    public static void checkKeyStoreAndStart(Context context, boolean onBoot) {
        Log.i(LogObserver.TAG, "checkKeyStoreAndStartService, onBoot=" + onBoot);

        // A second call made while the flag is set is dropped, not queued, so its onBoot value is
        // lost.
        if (keyStoreCheckInProgress) {
            Log.w(LogObserver.TAG, "already checking key store");
            return;
        }
        keyStoreCheckInProgress = true;

        // The start path depends only on whether the key exists: a missing key goes through the
        // asynchronous init task, and an existing one starts the service straight away.
        boolean keystoreExists = KeyStoreHelper.keyExists();
        if (!keystoreExists) {
            Log.w(LogObserver.TAG, "No key store yet. Create it");
            // The service is not started here. The task is given a CoreStartCallback built with
            // the same context and onBoot flag, so any start happens from that callback once the
            // task runs. The string argument passed to execute is empty.
            ResourceInitTask task = new ResourceInitTask(context, new CoreStartCallback(context, onBoot));
            task.execute("");
        } else {
            // The key store already exists, so no init task is needed and the service start is
            // immediate.
            startESChatService(context, onBoot);
        }
    }

    public static void startUiActivity(Context context) {
        Log.i(LogObserver.TAG, "ESCSERV Start app");
        Intent reload;
        try {
            // The activity class name comes from manifest metadata. A missing entry makes
            // Class.forName fail, and that failure, along with a class that is not found or an
            // activity that cannot start, is caught and only logged.
            String uiMainClassName = ActivityResolver.getMetaDataString(context, "uiMainClass");
            Class uiActivity = Class.forName(uiMainClassName);
            Log.i(LogObserver.TAG, "ESCSERV getMetaDataString: uiMainClass: " + uiMainClassName);
            reload = new Intent(context, uiActivity);
            // NEW_TASK is needed because startActivity is called from a non-activity context such
            // as a service or receiver.
            reload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            context.startActivity(reload);
        } catch (Exception e) {
            Log.e(LogObserver.TAG, "ESCSERV uiCallClass not specified or class not found or could not launch activity: " +
                    e.toString());
        }
    }

    /**
     * Starts the service, as a foreground service from Android O on.
     *
     * @param onBoot adds the flags needed when starting at boot
     */
    public static void startESChatService(Context context, boolean onBoot) {
        Log.w(LogObserver.TAG, "Start ESChatService");
        Intent mainService = new Intent(context, ESChatService.class);
        // Only boot starts add these flags; a normal start sends a plain explicit intent.
        if (onBoot) {
            mainService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground soon, which startForegroundNotification does with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(mainService);
        } else {
            context.startService(mainService);
        }
    }

    /**
     * @return if service is running
     */
    public static boolean isRunning(Context context) {
        CoreServiceManager.applyDebugTag(context);

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE places no cap on the number of services returned. The match is on
            // the fully qualified class name, and the loop returns true at the first match. A null
            // ActivityManager falls through to false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ESChatService.class.getName().equals(service.service.getClassName())) {
                    Log.i(LogObserver.TAG, "ESCSERV It's running");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that the service is not running yet and that a stored configuration and key store exist,
     * or that the platform has no other way to start the app.
     *
     * @return if the service can be started
     */
    public static boolean canStartApp(Context context) {
        boolean ready = false;
        // A service that is already running always yields false, because there is nothing to
        // start.
        if (!isRunning(context)) {
            boolean hasConfig = false;
            try {
                // openFileInput throws when the file is absent. The exception is logged and
                // hasConfig stays false, so the only way to start is then the platform flag tested
                // below.
                InputStream stream = context.openFileInput("config.enc");
                if (stream != null) {
                    hasConfig = true;
                    stream.close();
                }
            } catch (Exception e) {
                Log.e(LogObserver.TAG, "error opening config file: " + e.getMessage());
            }

            // For example, a stored config file with no key store gives false unless the tunables
            // report hasNoWayToStartApp, and that flag alone gives true even with no config.
            if ((hasConfig && KeyStoreHelper.keyExists())
                    || PlatformTunablesHelper.tunables().hasNoWayToStartApp) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * @return a line with the permission and whether it is granted
     */
    public final String permissionState(String permission) {
        // Each call yields one line that starts with a newline and a space, followed by the
        // permission name and the result of the granted check, so several calls can be joined into
        // one block.
        return "\n " + permission + ": " + PermissionHelper.isGranted(this, permission);
    }

    /**
     * Starts the permission activity for the permissions that are still missing
     */
    public void requestPermissions(String[] permissions, int permissionRequestCode) {
        // This may be null when the metadata entry is absent, and then no activity is started even
        // if permissions are missing.
        Class<?> uiPermissionsClass = ActivityResolver.getMetaDataClass(this, "uiPermissionsClass");

        // These two feature flags decide which optional permissions count: storage needs
        // messaging, and fine location needs feature key 0 or 1.
        boolean messagingEnabled = core.recordingHelper.isFeatureMessagingEnabled();
        boolean mapEnabled = core.recordingHelper.isFeatureKeyEnabled(0) || core.recordingHelper.isFeatureKeyEnabled(1);

        ArrayList<String> missingPerms = new ArrayList<>(0);
        // The calling binder identity is cleared for the duration of the permission checks and
        // restored right after the loop, so the checks run as this app even when the call arrives
        // over the binder. A null permissions array skips the loop and leaves the list empty.
        final long tokenIdentity = Binder.clearCallingIdentity();
        if ((null != permissions)) {
            for (String permission : permissions) {
                // If it's an external storage based permission but the messaging feature is off,
                // skip it
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && !messagingEnabled) {
                    continue;
                }
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && !mapEnabled) {
                    continue;
                }
                // Only permissions that are not already granted are collected. Skipped optional
                // permissions never reach this check.
                if (!PermissionHelper.isGranted(this, permission)) {
                    missingPerms.add(permission);
                }
            }
        }
        Binder.restoreCallingIdentity(tokenIdentity);

        // An empty list turns into a zero-length array, which makes the check below false, so
        // nothing is launched.
        String[] permissionsToRequest = missingPerms.toArray(new String[0]);
        Debugger.i(TAG,  "requestPermission: " + permissionsToRequest.length
                + ", messaging=" + messagingEnabled + ", locOrMap=" + mapEnabled
                + ", uiClass=" + uiPermissionsClass);

        // The activity starts only when at least one permission is missing and a permissions UI
        // class is declared. Otherwise the method only logs.
        if (permissionsToRequest.length > 0 && null != uiPermissionsClass) {

            Debugger.i(TAG,  "pttButtonRelease: requestPerm " + uiPermissionsClass);

            // The activity is told through extras that this is a permission request, which
            // permissions are involved, and which request code to report back with.
            startActivity(new Intent(this, uiPermissionsClass)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.REQUEST_PERMISSION", true)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS", permissions)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", permissionRequestCode));
        }
    }

    /**
     * The locale may have changed, so reload the sounds in the matching language
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Debugger.i(TAG,  "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // core is dereferenced with no null check, so this callback assumes the service has
        // finished onCreate.
        CoreServiceManager appCore = core;
        ChannelSelector headsetMonitor = appCore.headsetMonitor;

        PlatformTunables tunables = PlatformTunablesHelper.tunables();

        // The two tunables classes tested here load channel sounds from the selector's own
        // language list. The modulo keeps the index in range; for example, index 5 with 3
        // languages picks entry 2.
        if (tunables instanceof TalkpodN50 || tunables instanceof TalkpodN50A) {
            headsetMonitor.callContext.serviceBridge.loadChannelSounds(
                    headsetMonitor.languages[headsetMonitor.languageIndex % headsetMonitor.languages.length], false);
        } else {
            // Every other platform uses "en" unless the default locale's language is "es", in
            // which case that language is used.
            String language = "en";
            if (Locale.getDefault().getLanguage().equals("es")) {
                language = java.util.Locale.getDefault().getLanguage();
            }
            // The channel sound update runs on the selector's main handler rather than inside this
            // callback.
            headsetMonitor.mainHandler.post(new ChannelUpdateTask(headsetMonitor, language));
        }

        // Flip state change
        if (appCore.retryState != newConfig.hardKeyboardHidden) {
            appCore.retryState = newConfig.hardKeyboardHidden;
            if (appCore.retryState == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES) {
                Debugger.i("ESCMan",  "Flip is closed");
                // A closed flip posts FlipClosedTask and an open flip posts ReconnectTask, each
                // after 250 ms on the core's main handler.
                appCore.mainHandler.postDelayed(new FlipClosedTask(appCore), 250L);
            } else if (appCore.retryState == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO) {
                Debugger.i("ESCMan",  "Flip is open");
                appCore.mainHandler.postDelayed(new ReconnectTask(appCore), 250L);
            }
        }
    }

    /**
     * Service onCreate.
     * Manager components that are needed throughout the entire runtime of the service are
     * initialized here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LogObserver.TAG, "ESCSERV onCreate"); // log always

        Debugger.i(TAG,  "attempt to load manager resources");
        try {
            // The resource provider class name is read from the manifest metadata entry
            // "resources", and the class is built through its no-argument constructor.
            String alternateResourceProviderClassName = ActivityResolver.getMetaDataString(this, "resources");
            // The resource provider is optional; if the metadata is missing or loading fails,
            // resources stays null and CoreServiceManager receives null.
            if (null != alternateResourceProviderClassName) {
                Class cls = Class.forName(alternateResourceProviderClassName);
                // Set the objects from the apk
                resources = (AppDescriptor) cls.getConstructor().newInstance();
                resources.setContext(this);
            }
        } catch (Exception e) {
            Debugger.e(TAG,  "Failed to load service resources: ", e);
        }

        // CoreServiceManager is created with the optional resources. All the managers built below
        // are stored on it and read one another through it.
        core = new CoreServiceManager(this, resources);

        // The back reference is set before any manager that might call into the service, such as
        // killMe or requestPermissions later in this method.
        core.service = this;

        // The log directory is read before Debugger.create, which writes its logs under this root.
        String logDirectory = AlarmTimers.getRootDirectory(core.context);
        // This seeds retryState, so that onConfigurationChanged only reacts to a later change in
        // hardKeyboardHidden.
        core.retryState = core.context.getResources().getConfiguration().hardKeyboardHidden;
        core.powerManager = (PowerManager) core.context.getSystemService(Context.POWER_SERVICE);

        // The scheduler is given the AlarmReceiver class and also set as AlarmReceiver's static
        // helper, so alarms it schedules are handled by the same scheduler instance.
        core.scheduler = new AlarmTimers(core.context, AlarmReceiver.class);
        AlarmReceiver.setUtil(core.scheduler);

        Debugger.create(logDirectory, new LogObserver());
        AppLog.setFilter(31);

        // Built early because it needs nothing but core. Later steps only add to core around it.
        core.sessionController = new RequestStore(core);

        Debugger.w("ESCMan",  "Starting Version " + core.getAppVersionName());

        Debugger.w("ESCMan",  "SDK Version : 3.1.1.1825");
        Debugger.w("ESCMan",  "MANUFACTURER: " + Build.MANUFACTURER);
        Debugger.w("ESCMan",  "MODEL       : " + Build.MODEL);
        Debugger.w("ESCMan",  "FINGERPRINT : " + Build.FINGERPRINT);
        Debugger.w("ESCMan",  "SERIAL      : " + core.getSerialNumber());
        Debugger.w("ESCMan",  "PACKAGE     : " + core.context.getPackageName());
        Debugger.w("ESCMan",  "TUNABLES    : " + PlatformTunablesHelper.tunables().getClass().toString());
        // The current AppLog filter is printed in upper-case hexadecimal.
        Debugger.w("ESCMan",  "LOG FILTER  : 0x" + Integer.toHexString(AppLog.getFilter()).toUpperCase(Locale.getDefault()));

        // The key store helper is initialised with the context before the feature checker and the
        // state managers are built.
        KeyStoreHelper.init(core.context);
        core.recordingHelper = new FeatureChecker(core);

        // The same ServiceStateProvider is stored as coreStateManager and also wrapped by the
        // StateManagerHolder used as preferenceStore.
        ServiceStateProvider stateProvider = new ServiceStateProvider(core);
        core.coreStateManager = stateProvider;

        core.preferenceStore = new StateManagerHolder(stateProvider);

        core.platformInfo = new PlatformInfo();
        core.platformInfo.platformId = 2147483644;

        // metaData is null when the app declares none, which throws here. The exception is
        // swallowed and the default of false is kept.
        boolean locationOsDriven = false;
        try {
            locationOsDriven = core.context.getPackageManager()
                    .getApplicationInfo(core.context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getBoolean("locationOsDriven", false);
        } catch (Exception e) {
            // no metadata: keep the default
        }
        Debugger.i("MDH", "getBoolean: locationOsDriven: " + locationOsDriven);
        core.platformInfo.locationOsDriven = locationOsDriven;
        core.platformInfo.clientId = "YOUR_OAUTH_CLIENT_ID";
        // Caps the platform at four calls. This value is passed up to the core together with the
        // other platform fields.
        core.platformInfo.maxCalls = 4;

        Debugger.s("ESCMan",  "oauthClientId " + core.platformInfo.clientId);

        // Print apk info
        String apkInfo = core.getDebugInfo();

        Debugger.s("ESCMan",  "getApkInfoAsString len: " + apkInfo.length());

        // split sending the log into chunks of 2,000 characters apiece
        int chunkSize = 2000;
        for (int i = 0; i < apkInfo.length(); i += chunkSize) {
            Debugger.s("ESCMan",  "\n" + apkInfo.substring(i, Math.min(i + chunkSize, apkInfo.length())));
        }

        Debugger.w("ESCMan",  "BuildConfig.DEBUG: false");

        // Dumps every metadata key and value to the log. A null metadata bundle throws, and the
        // exception is caught and logged as a warning.
        try {
            ApplicationInfo appInfo = core.context.getPackageManager()
                    .getApplicationInfo(core.context.getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = appInfo.metaData.keySet();
            Debugger.i("MDH", "Dump metdata key count=" + keys.size());
            for (String key : keys) {
                Object value = appInfo.metaData.get(key);
                Debugger.i("MDH", "Metadata: " + key + "=" + (value != null ? value.toString() : null));
            }
        } catch (Exception e) {
            Debugger.w("MDH", "Fail dumpMetaData: " + e);
        }

        DebugReport logSnapshotWriter = new DebugReport(core);
        core.logWriter = logSnapshotWriter;

        core.networkMonitor = new NetworkStateManager(core);
        Debugger.w("ESCMan",  "IMEI        : " + core.getImei());

        // One JSON parser is shared: the config manager gets it here and the CallManager gets it
        // below.
        core.jsonParser = new RealJsonParser();
        core.configManager = new ConfigManager(core.context, core.jsonParser);
        // The callback is an inner-class instance of core, so configuration events reach that same
        // CoreServiceManager.
        core.configManager.callback = core.new CoreEventHandler();

        AlarmTimers timer = core.scheduler;
        // The audio session host uses the shared scheduler built earlier in onCreate.
        AudioSessionHost audioSessionHost = new AudioSessionHost(core.context, timer);
        core.soundProfileManager = audioSessionHost;

        Context context = core.context;

        SecureFileDb fileLogger = new SecureFileDb(context);
        core.fileLogger = fileLogger;

        Debugger.i("ESCMan",  "create voice: " + core.configManager.getConfig());

        Context maybeTheCorrectContext = core.context;
        ServiceStateProvider maybeTheCorrectListener = core.coreStateManager;
        // The volume listener is an inner instance bound to coreStateManager, so volume preference
        // changes reported by CallAudioManager reach that state provider.
        ServiceStateProvider.VolumePreferenceListener volumePreferenceListener = maybeTheCorrectListener.new VolumePreferenceListener();

        PlatformTunables deviceTunables = PlatformTunablesHelper.tunables();

        // Index 1 is the floor-deny tone and index 7 the new-message tone. Each is replaced only
        // when its metadata entry is present.
        String[] cds = AudioClipLoader.getBeepFileNames();

        // Tones may be overridden by the app's metadata
        String floorDenyTone = ActivityResolver.getMetaDataString(maybeTheCorrectContext, "floorDenyTone");
        if (floorDenyTone != null) {
            cds[1] = floorDenyTone;
        }

        String voiceMessageRxTone = ActivityResolver.getMetaDataString(maybeTheCorrectContext, "rxNewMessageTone");
        if (voiceMessageRxTone != null) {
            cds[7] = voiceMessageRxTone;
        }
        // CallAudioManager receives the tone list with any overrides applied, the volume listener
        // and the platform tunables. It is stored as serviceBridge.
        core.serviceBridge = new CallAudioManager(maybeTheCorrectContext, cds, volumePreferenceListener, deviceTunables);

        // The implicit do-not-disturb state is initialised from the ringer mode at startup, using
        // the audio manager held by the state provider.
        core.coreStateManager.updateImplicitDnd(core.coreStateManager.audioManager.getRingerMode());

        CallAudioManager voice = core.serviceBridge;
        // The device router depends on serviceBridge, so it has to come after CallAudioManager.
        core.headsetManager = new AudioDeviceRouter(core, voice);

        // Register media button (for headsets)
        AudioSessionHost audioHostLocal = core.soundProfileManager;
        CallAudioManager fizzVoice = core.serviceBridge;

        Debugger.i("WHM",  "register media button");
        String pkgName = audioHostLocal.context.getPackageName();
        String receiverName = RemoteControlReceiver.class.getName();
        ComponentName mEventReceiver = new ComponentName(pkgName, receiverName);

        // The same audio controller is handed to both the static RemoteControlReceiver and the
        // voice media-button handler, so headset buttons reach one controller whichever path
        // delivers them.
        RemoteControlReceiver.setWiredHeadsetProcessor(audioHostLocal.audioController);
        fizzVoice.mediaButtonHandler.headsetHandler = audioHostLocal.audioController;

        // Register special button receiver(s)
        core.notificationHelper = new HardwareKeyReceivers(core);
        // The key receiver holder and the button manager are built before the channel selector.
        // onDestroy tears down the receivers each one registers.
        core.buttonManager = new ButtonReceiverManager(core);

        // Register language/channel button
        core.headsetMonitor = new ChannelSelector(core);

        Debugger.e("ESCMan",  "using voice privacy");
        // The native libraries are loaded before the key store is used below. An
        // UnsatisfiedLinkError is an Error, which none of the catch blocks here handle.
        System.loadLibrary("crypto");
        System.loadLibrary("jnivp");

        core.playbackSource = new KeyFileStore(core.context);
        Debugger.i("ESCMan",  "load vp key");

        // abort becomes true only when loading fails and generating a new key also fails or
        // throws.
        boolean abort = false;

        boolean success = false;
        try {
            // An exception during loading is treated the same as a false result, and the code
            // falls through to generation.
            success = core.playbackSource.loadKey();
        } catch (Exception e) {
            Debugger.e("ESCMan",  "Failed to load VP key: " + e.toString());
        }

        if (!success) {
            Debugger.i("ESCMan",  "could not read key. try to make new one");
            try {
                success = core.playbackSource.generateKey();
                if (!success) {
                    Debugger.e("ESCMan",  "could not generate and save key");
                }
            }
            catch (Exception e) {
                AppLog.exception(e);
                success = false;
            }
            if (!success) {
                // Without a key the locally encrypted data is reset
                KeyStoreHelper.destroy();
                abort = true;
            }
        }

        // killMe only launches the UI activity with the fatal flag and the message. It is skipped
        // when core.service is null.
        if (abort) { // We failed to load or generate the ECDSA key!!
            Debugger.e("ESCMan",  "Failed to load/generate ECDSA key. Die");
            if (core.service != null) {
                core.service.killMe("Failed to generate key pair");
            }
        }

        core.listenerRegistry = new CoreEventListener(core);

        // The CallManager is built from the file logger, the network client, the scheduler, the
        // audio manager, the key store and the JSON parser created above. It must come after all
        // of them.
        CallManager coreLib = new CallManager(core.fileLogger, core.networkMonitor.networkClient,
                core.scheduler, core.serviceBridge,
                core.playbackSource, core.jsonParser);

        // The call core is stored on core with the listener registry as its session listener and
        // marked active before initCoreLib runs.
        core.core = coreLib;
        coreLib.sessionListener = core.listenerRegistry;
        coreLib.callManagerImpl.active = true;
        core.initCoreLib();

        Debugger.w("ESCMan",  "Core Version: 3.1.1.1825");
        // The PTT state machine is linked from four places: emergencyRouter,
        // callManager.pttStateMachine, the sound profile manager's listener, and its own listener,
        // which is a core callback.
        core.callManager = new ESChatCallManager(core);

        PttButtonStateMachine statemachine = new PttButtonStateMachine(core, core.callManager, core.serviceBridge);
        core.emergencyRouter = statemachine;
        statemachine.listener = core.new ServiceCallback();
        core.callManager.pttStateMachine = statemachine;
        core.soundProfileManager.listener = statemachine;

        // With no stored configuration, tunables and channel configuration are not applied, and
        // the device router and channel selector keep their defaults.
        Configuration config = core.configManager.getConfig();
        if (null != config) {
            UserTunables tunables = null;
            if (null != config.platformUserTunables) {
                // fromJson may return null, and that case also falls back to user tunables built
                // from shared preferences.
                tunables = UserTunables.fromJson(config.platformUserTunables);
            }
            if (null == tunables) {
                // tunables not in config - create from settings
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(core.context);
                tunables = new UserTunables();
                // The mic source falls back to 0 when the preference was never saved.
                tunables.micSource = prefs.getInt("micSource", 0);
                Debugger.i("ESCMan",  "Create user tunables from settings, micSource=" + tunables.micSource);
            }

            core.headsetManager.setConfig(config, tunables);
            core.headsetMonitor.applyConfiguration(config);
        }

        // Plugins for callbacks
        PlatformEventHandler platformCallback = new PlatformEventHandler(core);
        CoreLifecycleCallback coreLifecycleCallback = new CoreLifecycleCallback(core);
        ChannelSelector.ChannelSelectController channelController = core.headsetMonitor.selectionController;
        // The BLE manager is given the platform and lifecycle callbacks and the channel selector's
        // controller, so it must be created after the channel selector.
        core.bleManager = new ESChatBleManager(core, platformCallback, coreLifecycleCallback, channelController);

        // Service states are initialised only after every manager they may touch exists.
        core.coreStateManager.initServiceStates();

        // Pass platform capabilities up
        core.platformInfo.make = Build.MANUFACTURER;
        core.platformInfo.model = Build.MODEL;
        core.platformInfo.os = "Android";
        core.platformInfo.osVer = Build.VERSION.RELEASE;
        AppDescriptor resources = core.appInfo;
        // The brand is "Unknown" when no application descriptor was loaded.
        core.platformInfo.brand = (null != resources) ? resources.getApplicationName() : "Unknown";

        long buildNumber;
        try {
            ComponentName thisAppServiceName = new ComponentName(core.context, ESChatService.class);
            PackageInfo info = core.context.getPackageManager().getPackageInfo(thisAppServiceName.getPackageName(), 0);
            // From Android P the long version code is used; earlier versions read the deprecated
            // int field. A lookup failure gives -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildNumber = info.getLongVersionCode();
            } else {
                //noinspection deprecation
                buildNumber = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w("ESCMan",  "Fail getBuildNumber: " + e.toString());
            buildNumber = -1;
        }

        // The long build number is narrowed to an int for the platform info.
        core.platformInfo.softwareVersion = (int) buildNumber;

        Configuration c = core.configManager.getConfig();
        if (null != c) {
            if (core.service != null) {
                // Location and map permissions count when feature key 0 or 1 is on, and the third
                // argument passes feature key 0 alone. The request code is 9. Nothing is requested
                // when there is no configuration.
                core.service.requestPermissions(PermissionHelper.getDangerousPermissions(
                        core.context, c.featureKeys[0] || c.featureKeys[1], c.featureKeys[0]), 9);
            }
        }

        // Marks the manager graph as complete before intent routing is armed.
        core.started = true;

        // arm intent routing
        intentHandler = new ManagerContext(this, core);

        Debugger.i(TAG,  "attempt to load service notifier");
        try {
            // The notifier is optional and loaded by reflection. Once built, it is bound to this
            // service and first shown in the ERROR status with the current duty mode.
            String notifierClassName = ActivityResolver.getMetaDataString(this, "serviceNotification");
            if (null != notifierClassName) {
                Class cls = Class.forName(notifierClassName);
                // Set the objects from the apk
                serviceNotification = (ESChatServiceNotification) cls.getConstructor().newInstance();
                serviceNotification.setCoreService(this);
                serviceNotification.statusUpdate(ESChatServiceNotification.Status.ERROR,
                        core.coreStateManager.states.dutyMode);
            }
        } catch (Exception e) {
            Debugger.e(TAG,  "Failed to load service notifier", e);
        }
    }

    @Override
    public void onDestroy() {
        Debugger.i(TAG, "onDestroy");
        // The null check lets a second onDestroy, or one without a finished onCreate, skip
        // cleanup, because core is cleared at the end.
        CoreServiceManager appCore = core;
        if (appCore != null) {
            Debugger.i("ESCMan", "cleanup");
            AudioDeviceRouter router = appCore.headsetManager;
            // The router is itself the registered device callback; it is unregistered and its
            // listener cleared so the audio router stops calling into a destroyed service.
            router.audioController.audioManager.unregisterAudioDeviceCallback(router);
            router.deviceListener = null;

            // Each manager is stopped or unregistered and then its field on core is set to null,
            // so nothing references the torn-down parts.
            LocationTracker locationTracker = appCore.locationProvider;
            if (locationTracker != null) {
                locationTracker.realStop();
                appCore.locationProvider = null;
            }

            CallAudioManager voice = appCore.serviceBridge;
            if (voice != null) {
                // Audio is released before the timers are stopped and the receivers are removed.
                voice.cleanup();
                appCore.serviceBridge = null;
            }

            ESChatBleManager bleManager = appCore.bleManager;
            if (bleManager != null) {
                Debugger.i("ESCBLE", "cleanup");
                if (bleManager.stateSubscription != null) {
                    Debugger.i("ESCBLE", "cleanup: dispose ble client state observer");
                    // The BLE state subscription is disposed and cleared, the button map is
                    // emptied and the state listener is dropped, so BLE events no longer reach the
                    // core.
                    bleManager.stateSubscription.dispose();
                    bleManager.stateSubscription = null;
                }
                bleManager.buttonsByUuid.clear();
                bleManager.stateListener = null;
            }

            // All timers held by the shared scheduler are stopped, including those armed through
            // AlarmReceiver.
            appCore.scheduler.stopAllTimers();

            Debugger.i("ESCMan", "unregisterReceivers");
            // IllegalArgumentException below: the receiver was not registered
            NetworkStateManager networkMonitor = appCore.networkMonitor;
            if (networkMonitor != null) {
                Debugger.i("SNM", "unregisterReceivers");
                try {
                    networkMonitor.context.unregisterReceiver(networkMonitor.connectivityReceiver);
                } catch (IllegalArgumentException e) {
                }
                try {
                    IntentReceiver stateReceiver = networkMonitor.genericReceiver;
                    if (stateReceiver != null) {
                        networkMonitor.context.unregisterReceiver(stateReceiver);
                    }
                } catch (IllegalArgumentException e) {
                }
                try {
                    IntentReceiver secondaryStateReceiver = networkMonitor.genericReceiver2;
                    if (secondaryStateReceiver != null) {
                        networkMonitor.context.unregisterReceiver(secondaryStateReceiver);
                    }
                } catch (IllegalArgumentException e) {
                }
                try {
                    networkMonitor.context.unregisterReceiver(networkMonitor.phoneReceiver);
                } catch (IllegalArgumentException e) {
                }
                try {
                    networkMonitor.context.unregisterReceiver(networkMonitor.ringerModeReceiver);
                } catch (IllegalArgumentException e) {
                }
                appCore.networkMonitor = null;
            }

            ButtonReceiverManager buttonManager = appCore.buttonManager;
            if (buttonManager != null) {
                Debugger.i("SBRM", "unregisterReceivers");
                ServiceControl buttonMonitor = buttonManager.bluetoothButton;
                if (buttonMonitor != null) {
                    buttonMonitor.stop();
                    buttonManager.bluetoothButton = null;
                }
                Set<KeyReceiverBase> deviceAdminReceivers = buttonManager.adminReceivers;
                if (deviceAdminReceivers != null) {
                    // A receiver is removed from the set only when unregistering succeeds. A
                    // failure is logged, and the set is then dropped as a whole anyway.
                    Iterator<KeyReceiverBase> iterator = deviceAdminReceivers.iterator();
                    while (iterator.hasNext()) {
                        KeyReceiverBase receiver = iterator.next();
                        if (receiver != null) {
                            try {
                                buttonManager.context.unregisterReceiver(receiver);
                                iterator.remove();
                            } catch (IllegalArgumentException e) {
                                Debugger.w("SBRM", "Fail unregisterDeviceAdminGenericButtonReceivers: " + receiver, e);
                            }
                        }
                    }
                    buttonManager.adminReceivers = null;
                }
                Set<KeyEventReceiver> genericReceivers = buttonManager.genericReceivers;
                if (genericReceivers != null) {
                    Iterator<KeyEventReceiver> iterator = genericReceivers.iterator();
                    while (iterator.hasNext()) {
                        KeyEventReceiver receiver = iterator.next();
                        if (receiver != null) {
                            try {
                                buttonManager.context.unregisterReceiver(receiver);
                                iterator.remove();
                            } catch (IllegalArgumentException e) {
                                Debugger.w("SBRM", "Fail unregisterGenericButtonReceivers: " + receiver, e);
                            }
                        }
                    }
                    buttonManager.genericReceivers = null;
                }
                try {
                    // The PTT receiver was registered through LocalBroadcastManager, so it is
                    // unregistered there. Its field is cleared only when that call succeeds.
                    LocalBroadcastManager.getInstance(buttonManager.context).unregisterReceiver(buttonManager.pttReceiver);
                    buttonManager.pttReceiver = null;
                } catch (IllegalArgumentException e) {
                }
                appCore.buttonManager = null;
            }

            ChannelSelector languageSelector = appCore.headsetMonitor;
            if (languageSelector != null) {
                Set<KeyDevice> channelReceivers = languageSelector.channelKeyReceivers;
                if (channelReceivers != null) {
                    Iterator<KeyDevice> iterator = channelReceivers.iterator();
                    while (iterator.hasNext()) {
                        KeyDevice receiver = iterator.next();
                        try {
                            // Only ChannelKeyReceiverBase instances are broadcast receivers
                            // registered with the context; other channel receivers are left as
                            // they are.
                            if (receiver instanceof ChannelKeyReceiverBase) {
                                languageSelector.context.unregisterReceiver((ChannelKeyReceiverBase) receiver);
                                iterator.remove();
                            }
                        } catch (IllegalArgumentException e) {
                            Debugger.w("ESCCSM", "Fail unregisterGenericChannelReceivers: " + receiver, e);
                        }
                    }
                    languageSelector.channelKeyReceivers = null;
                }
                // The channel selector is cleared even if some receivers failed to unregister.
                appCore.headsetMonitor = null;
            }

            ServiceStateProvider stateProvider = appCore.coreStateManager;
            if (stateProvider != null) {
                try {
                    // Only the zen mode receiver is unregistered here, and its failure is ignored
                    // like the others.
                    stateProvider.context.unregisterReceiver(stateProvider.zenModeReceiver);
                } catch (IllegalArgumentException e) {
                }
                appCore.coreStateManager = null;
            }

            HardwareKeyReceivers keyReceivers = appCore.notificationHelper;
            if (keyReceivers != null) {
                try {
                    // These receivers are unregistered only when they are the broadcast receiver
                    // subclasses checked here. Other implementations of these key interfaces are
                    // left alone.
                    RockerSwitchSource rockerSwitch = keyReceivers.rockerSwitch;
                    if (rockerSwitch instanceof BluebirdRockerSwitchReceiver) {
                        keyReceivers.context.unregisterReceiver((BluebirdRockerSwitchReceiver) rockerSwitch);
                    }
                } catch (IllegalArgumentException e) {
                }
                try {
                    PowerKeySource powerKey = keyReceivers.powerKeyReceiver;
                    if (powerKey instanceof TalkpodPowerKeyReceiver) {
                        keyReceivers.context.unregisterReceiver((TalkpodPowerKeyReceiver) powerKey);
                    }
                } catch (IllegalArgumentException e) {
                }
                appCore.notificationHelper = null;
            }

            // The debugger is shut down after the last cleanup log line and before core is
            // cleared.
            Debugger.destroy();
            core = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Debugger.i(TAG,  "onBind: " + intent);
        // Every client gets the same binder, which carries a reference to this service.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Debugger.i(TAG,  "onUnbind: " + intent);
        return super.onUnbind(intent);
    }

    /**
     * Forwards the PTT call state to the service notification
     */
    public void updateCallStatus(int resIdNotification, int resIdNotificationPri,
                             String notification,
                             boolean ongoing, boolean notify) {
        // The notifier is copied to a local, so the null check and the call use the same
        // reference. There is no update when no notifier was loaded.
        ESChatServiceNotification local = serviceNotification;

        if (null != local) {
            local.updatePttCall(resIdNotification, resIdNotificationPri, notification, ongoing, notify);
        }

    }

    public Configuration getConfiguration() {
        // This throws if called while core is null, such as after onDestroy.
        return core.getConfiguration();
    }

    /**
     * Launch the activity that shows the fatal death screen
     */
    public void killMe(String message) {
        // The UI class comes from the resolver. When it is null, nothing is shown and only the
        // error is logged.
        Class<?> uiActivity = ActivityResolver.getUiClass(this);
        Debugger.e(TAG,  "killMe: ui=" + uiActivity);
        if (null != uiActivity) {
            startActivity(new Intent(this, uiActivity)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.FATAL", true)
                    .putExtra("com.milalia.eptt.android.FATAL_MESSAGE", message));
        }
    }

    public void startForegroundNotification(Notification notification) {
        Configuration c = core.getConfiguration();
        // Id 1 ties the notification to the foreground state. After startForegroundService, the
        // service must call this within the platform's time limit.
        startForeground(1, notification);

        // The screen refresh only happens on Android O and above and only when feature key 0 is
        // enabled in the configuration.
        if (null != c && c.featureKeys[0]) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // at most every 12 minutes
                long now = System.currentTimeMillis();
                // 12 * 60 * 1000 is 720000 ms. For example, a call 600000 ms after the last
                // refresh is skipped, while one at 800000 ms turns the screen on and resets the
                // timestamp.
                if (now - lastForegroundRefresh > 12*60*1000) {
                    lastForegroundRefresh = System.currentTimeMillis();
                    core.mainScreenTurnOn();
                }
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean suspended = false;

        Debugger.i(TAG,  "onStartCommand: Intent: " + ((null != intent) ? intent.getPackage() + "/" + intent.getAction() : "null"));

        // If core was cleared, the whole onCreate setup runs again directly, so the code below can
        // dereference core.
        if (null == core) {
            onCreate();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The suspension state is checked only on Android P and above; on older versions
            // suspended stays false.
            suspended = core.processSuspensionState();
        }

        // The notification is updated on every start command, suspended or not.
        core.updateNotification();

        // continue location
        if (null != core.locationProvider) {
            // Location updates are restarted on each start command when a provider exists.
            core.locationProvider.startUpdating();
        }

        // While the app is suspended, the intent is logged and dropped, not deferred. A null
        // intent, as a restart can deliver, is never routed.
        if (!suspended) {
            // Centralized Intent Handling
            if (null != intent) {
                intentHandler.handleIntent(intent);
            }
        }
        else {
            Debugger.i(TAG,  "onStartCommand: Suspended: Ignored Intent: " + ((null != intent) ? intent.getPackage() + "/" + intent.getAction() : "null"));
        }

        CoreServiceManager appServices = core;

        // Start the core if it is not connected yet
        boolean reconnect = null != appServices && !appServices.isCoreConnected();
        if (reconnect) {

            Configuration localConfig = appServices.configManager.getConfig();

            if (null != localConfig) {
                // The log filter is taken from entry 5 of the configuration's integer feature keys
                // before the core starts.
                AppLog.setFilter(localConfig.featureKeyInts[5]);
            }

            Debugger.i("ESCMan",  "startCore");
            // A logcat snapshot is stored under a fixed file name before each core start.
            appServices.logWriter.storeLogcat("logcat-startcore.txt");
            CallAudioManager voice = appServices.serviceBridge;
            if (null != voice) {
                // Registration waits until voice initialisation is done.
                voice.waitForVoiceInit();
            }

            ConfigManager configManager = appServices.configManager;
            // With provisioning info the core registers. Without it, only key assignment for the
            // two tunables classes tested below runs, from Android P for one class and from
            // Android Q for the other.
            if (null != configManager.getProvisionInfo()) {
                appServices.doRegister();
            }
            else {
                ButtonReceiverManager buttonManager = appServices.buttonManager;
                if (buttonManager != null) {
                    PlatformTunables clientTunables = PlatformTunablesHelper.tunables();
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && clientTunables instanceof KyoceraDuraForcePro2)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && clientTunables instanceof Kyocera)) {
                        KyoceraNewButtonReceiver.assignKeys(buttonManager.context);
                    }
                }
            }
        }

        // START_REDELIVER_INTENT asks the system to restart the service after it is killed and
        // deliver the last intent again.
        return START_REDELIVER_INTENT;
    }
}
