/*
 * Coordinates the service around one core engine: callers fill the public component fields after
 * construction, and the methods cast core to CoreEngine and post activation, provisioning and
 * state tasks on its task queue. CoreEventHandler.onConfigurationReady initialises service states,
 * pushes them with updateCoreServiceStates and then runs applyConfiguration, which spreads
 * settings to DND, headset, Bluetooth buttons, duty mode, location, messages and the call
 * recorder. The notification status is derived from the shared serverError, errorBits and
 * notifyFailures fields plus DND state. Teardown is split between destroyCore and shutdownCore,
 * linked by the coreDying flag and a fallback timer.
 */
package app.audio.routing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;

import app.base.LocationTracker;
import app.base.ServiceControl;
import app.audio.callroute.CallAudioManager;
import app.call.event.AlarmTimers;
import app.callmanager.CallManager;
import app.call.event.KeyFileStore;
import app.call.event.LogObserver;
import app.call.event.SecureFileDb;
import keystore.KeyStoreHelper;
import b.a.a.a.permission.PermissionHelper;
import app.location.RealLocationProvider;
import app.drawer.dsl.ViewUtils;
import app.gps.location.LocationClient;
import app.callbacks.SessionListener;
import app.core.CoreEngine;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions.BusyTimeout;
import sonim.SonimApiProvider;
import sonim.device.SonimSerialApi;
import sonim.telephony.SonimImeiApi;
import app.util.ActivityResolver;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.UserTunables;
import com.milalia.eptt.android.common.tunable.platforms.Sonim;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceNotification;
import com.milalia.eptt.android.service.PttButtonStateMachine;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

public class CoreServiceManager {

	private static final String TAG = "ESCMan";

	// ESChat module classes and interfaces
	public ESChatBleManager bleManager;
	public DebugReport logWriter;
	public HardwareKeyReceivers keyReceivers;
	public ChannelSelector headsetMonitor;
	public FeatureChecker recordingHelper;
	public CallRecorder playbackManager;					// Call record/playback
	public ESChatService service;
	public PttButtonStateMachine emergencyRouter;
	public PowerManager.WakeLock wakeLock;
	public CoreEventListener listenerRegistry;
	public SecureFileDb fileLogger;
	public AlarmTimers scheduler;
	public RequestStore sessionController;
	public HardwareKeyReceivers notificationHelper;
	public AudioDeviceRouter headsetManager;
	public CallAudioManager serviceBridge;
	public KeyFileStore playbackSource;					// Call playback source
	public RealJsonParser jsonParser;
	public LocationTracker locationProvider;					// Real location provider
	public ConfigManager configManager;
	public PlatformInfo platformInfo;
	public NetworkStateManager networkMonitor;
	public StateManagerHolder preferenceStore;
	public ButtonReceiverManager buttonManager;
	public ServiceStateProvider coreStateManager;
	public AudioSessionHost soundProfileManager;
	public PowerManager powerManager;
	public ESChatCallManager callManager;
	/**
	 * Always cast to CoreEngine where used. createPlaybackManager, initCoreLib, stopCore and
	 * doRegister dereference it without a null check, so it must be set before they run.
	 * shutdownCore and destroyCore set it back to null.
	 */
	public SessionListener core = null;

	// ESChat cached objects
	public ContactList contacts = null;
	public GroupList groups = null;
	public GroupMemberList groupMembers = null;

	public boolean started = false;				// ESChat singletons been initialized
	public boolean messagesAllowed = false;			// ESChat allows message feature
	public boolean locationSupported = false;			// ESChat UI supports location
	public boolean featureReceived = false;			// server has reported its features
	public final CallManager.FeatureState featureState = new CallManager.FeatureState();

	public MessageManager messageManager = null;		// Message class
	public ListManager contactsCache = null;			// Contacts AppEntryList list
	public LocationBinder callHistory = null;			// Call History AppEntryList list
	public RecentCallCache recentsManager = null;		// Recents manager

	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * constructs this manager; that thread must have a Looper or construction throws.
	 */
	public Handler mainHandler = new Handler();

	/**
	 * Starts true, and destroyCore sets it back to true. setServerError refreshes the notification
	 * only when the value actually changes.
	 */
	public boolean serverError = true;	            // true if server cannot be reached
	/**
	 * Bit field read by updateNotification: any non-zero value shows the error status while
	 * notifyFailures is true. It starts with bit 0x04 set; onReset sets that bit,
	 * onConfigurationReady clears it, and destroyCore restores the starting value.
	 */
	public int errorBits = 0x0004;
	/**
	 * updateServiceFailure forces this to true whenever the session is not in a connected state,
	 * and onReset also sets it to true.
	 */
	public boolean notifyFailures = true;					// true if failures should be notified
	/**
	 * Set from the fullStop argument of destroyCore. shutdownCore does the full teardown only
	 * while this is true and clears it when done, so each destroyCore call leads to at most one
	 * teardown.
	 */
	public boolean coreDying = false;

	public int retryState = 1;

	public String pendingCode = null;
	public String pendingAddress = null;

	/**
	 * Its expiry does not run the check inline; it posts a PowerCheckTask for this manager onto
	 * the main handler.
	 */
	public BaseStateOperation expiryTimer = new BaseStateOperation() {
		@Override
		public void expired() {
			mainHandler.post(new PowerCheckTask(CoreServiceManager.this));
		}
	};

	// Provided as inputs
	public Context context;
	public AppDescriptor appInfo;

	// construct
	public CoreServiceManager(Context context, AppDescriptor info) {
		// Only the context and descriptor are stored here. Every other component field is assigned
		// by the caller afterwards, and most methods dereference those fields without null checks.
		this.context = context;
		appInfo = info;
	}

	public static void applyDebugTag(Context context) {

		// Reads the manifest meta-data entry appDebugTag; when it is absent, the static
		// LogObserver.TAG keeps its current value. The same tag heads the internal preferences
		// section of getDebugInfo.
		String applicationTag = ActivityResolver.getMetaDataString(context, "appDebugTag");
		if (applicationTag != null) LogObserver.TAG = applicationTag;
	}

	public static void createKeyStore(Context context, VoidCallback voidCallback) {

		Log.e(LogObserver.TAG, "createKeyStoreAsync");
		// The work is handed to ResourceInitTask through execute, and completion is reported to
		// voidCallback through a KeyCreationDoneListener wrapper.
		ResourceInitTask keyStore = new ResourceInitTask(context, new KeyCreationDoneListener(voidCallback));
		keyStore.execute(new String[]{""});
	}

	public final void createPlaybackManager() {

		// Creates, keeps or drops the call recorder to match the current configuration and
		// account. Creation needs a positive value at featureKeyInts[6], featureKeys[13] set, an
		// account and an existing recentsManager. Keeping an existing recorder checks the same
		// conditions except recentsManager. For example, with no configuration fkRecording is -1,
		// so an existing recorder is stopped and discarded.
		Configuration config = configManager.getConfig();

		// Construct one. Get feature keys
		final int fkRecording = (config != null) ? config.featureKeyInts[6] : -1;
		final boolean fkRecents = (config != null) && config.featureKeys[13];

		// Get account
		final String ac = getUserAccount();

		Debugger.i(TAG, "createPlaybackManager manager="

			+ ((playbackManager == null) ? "null" : "set") + ", fkRecording=" + fkRecording
			+ ", fkRecents=" + fkRecents + ", ac=" + ac);

		// Whichever branch runs, the engine's capture target is set from this field afterwards, so
		// the engine always matches it; core must be non-null by then.
		if (playbackManager == null) {

			if (fkRecording > 0 && fkRecents && ac != null && recentsManager != null) {

				// The feature value is handed to the recorder together with the audio bridge, the
				// playback source, the recents manager and the account.
				playbackManager = new CallRecorder(context, serviceBridge, playbackSource, recentsManager, ac, fkRecording);
			}

		} else {

			// Tear down an existing one.
			if (fkRecording > 0 && fkRecents && ac != null) {

				// Nothing to do. Already exists.

			} else {

				playbackManager.stopRecording();
				playbackManager = null;
			}
		}

		// Finally, tell call engine to use it
		((CoreEngine) core).setCallCapture(playbackManager != null ? playbackManager.recorder : null);
	}

	// Create recents manager object if it is not alaready created
	public final void createRecentsManager() {

		// Does nothing once recentsManager exists. stopCore and destroyCore null it, so the next
		// call builds a fresh one from the same stored password.
		if (recentsManager == null) {

			boolean first = false;

			// If doesn't exist store password in secure storage
			if (!KeyStoreHelper.hasKey("RECENTS_KEY")) {

				Debugger.i("KSH", "generatePassword");

				// A random UUID string becomes the password. This runs only when no RECENTS_KEY is
				// stored yet, and first passes that fact on to RecentCallCache.
				String bob = UUID.randomUUID().toString();
				KeyStoreHelper.storeKey(bob, "RECENTS_KEY");
				first = true;
			}

			// The password is read back from the key store even right after storing it, so the new
			// case and the existing case both use the stored value. A null result leaves
			// recentsManager null, which in turn keeps createPlaybackManager from building a
			// recorder.
			String bob = KeyStoreHelper.retrieveKey("RECENTS_KEY");
			String ac = getUserAccount();

			if (bob != null && ac != null) {

				// The account is upper-cased with the default locale before it is handed over.
				recentsManager = new RecentCallCache(this, ac.toUpperCase(Locale.getDefault()), bob, first,
						PlatformTunablesHelper.tunables());
			} else {

				Debugger.e(TAG, "error getting recents db password");
			}

			Debugger.i(TAG, "createRecentsManager: rm=" + recentsManager + ", bob=" + ((bob != null) ? "set" : null));
		}
	}

	// Hooks a newly built engine up to what this manager already holds: the call recorder.
	public void initCoreLib() {

		Debugger.i(TAG, "initCoreLib");
		((CoreEngine) core).setCallCapture(playbackManager != null ? playbackManager.recorder : null);
	}

	public boolean isCoreConnected() {

		// Connected means only that the engine's registered flag is set; a null core counts as not
		// connected.
		return core != null && ((CoreEngine) core).registered;
	}

	// User has explicitly changed the state of DND
	public void disableDnd() {

		// Clears whichever of the stored user DND and the implicit DND equals 1, then pushes
		// states with notify only if one of them changed. For example, stored 1 and implicit 0
		// sets the user value to 0 and calls updateCoreServiceStates(true); with both at 0,
		// nothing happens.
		int storedDnd = coreStateManager.getStoredDnd();
		int implicitDnd = coreStateManager.implicitDnd;

		Debugger.i(TAG, "disableDnd: " + storedDnd + ", " + implicitDnd);

		if (storedDnd == 1) {

			coreStateManager.setUserDnd(0);
		}

		if (implicitDnd == 1) {

			coreStateManager.setImplicitDndState(0);
		}

		if (storedDnd == 1 || implicitDnd == 1) {

			updateCoreServiceStates(true);
		}
	}

	public void doBluetoothButtonConnect() {

		// Does nothing without a Bluetooth button or a configuration. The button starts only for
		// headset type 3 when an address is found. Every other case stops it, including type 3
		// with no address yet.
		ServiceControl button = (buttonManager != null) ? buttonManager.bluetoothButton : null;
		Configuration config = configManager.getConfig();

		if (button != null && config != null) {

			Debugger.i(TAG, "doBluetoothButtonConnect headsetType=" + config.headsetSoundProfile.headsetType.use
					+ ", genericBluetoothButton=" + button);

			if (config.headsetSoundProfile.headsetType.use == 3) {
				// May return null while the headset profile proxy is still being requested; a
				// later call can then find the address.
				String address = getSingleBluetoothAddress(headsetManager);

				if (address != null) {

					Debugger.i(TAG, "Bluetooth address=" + address);
					button.start(address);
					return;
				}
			}

			button.stop();
		}
	}

	// Find the address of a connected Bluetooth headset, or null if none.
	private String getSingleBluetoothAddress(AudioDeviceRouter router) {

		// On Android P and later the audio device list is searched first. The first SCO or A2DP
		// device whose address is not all zeros is chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			AudioDeviceInfo[] devices = router.audioController.getAvailableDevices(false, true);
			Debugger.i("ESCVoice", "Check " + (devices == null ? 0 : devices.length) + " devices for Bluetooth address");

			if (devices != null) {

				for (AudioDeviceInfo device : devices) {

					int type = device.getType();
					Debugger.i("ESCVoice", "Check " + device.getProductName() + ", type=" + type);

					if ((type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
							&& !"00:00:00:00:00:00".equals(device.getAddress())) {

						return device.getAddress();
					}
				}
			}
		}

		// Fallback for older releases, or when no audio device matched: the first connected
		// headset-profile device of classic or dual type is used.
		BluetoothHeadset headset = router.headset;

		if (headset != null) {

			List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
			Debugger.i("ESCVoice", "Check " + (connectedDevices == null ? 0 : connectedDevices.size())
					+ " devices for Bluetooth address");

			if (connectedDevices != null) {

				for (BluetoothDevice device : connectedDevices) {

					int type = device.getType();
					Debugger.i("ESCVoice", "Check " + device.getName() + ", type=" + type);

					if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {

						return device.getAddress();
					}
				}
			}

		} else if (router.bluetoothAdapter != null) {

			Debugger.i("ESCVoice", "bluetoothHeadset is null. Try to get it.");
			// Requests the headset proxy asynchronously, with the router as its listener, and
			// still returns null on this call.
			router.bluetoothAdapter.getProfileProxy(router.owner.context, router, BluetoothProfile.HEADSET);

		} else {

			Debugger.e("ESCVoice", "bluetooth adapter is null. give up.");
		}

		return null;
	}

	public void addListener(ServiceListener serviceListener) {

		// The add runs under the list's lock, and any exception from it is swallowed. The size in
		// the log line is read before the lock is taken.
		CoreEventListener registry = listenerRegistry;
		Debugger.i("MO", "addListener: " + registry.listeners.size() + ", " + serviceListener);

		synchronized (registry.listeners) {

			try {
				registry.listeners.add(serviceListener);
			} catch (Exception e) {}
		}

		// Adding a listener clears any pending queued-dispatch flag.
		if (registry.queuedDispatch) {
			registry.queuedDispatch = false;
		}
	}

	public void removeListener(ServiceListener serviceListener) {

		// Mirrors addListener: the removal runs under the list's lock and exceptions are
		// swallowed.
		CoreEventListener registry = listenerRegistry;
		Debugger.i("MO", "removeListener: " + registry.listeners.size() + ", " + serviceListener);

		synchronized (registry.listeners) {

			try {
				registry.listeners.remove(serviceListener);
			} catch (Exception e) {}
		}
	}

	public final void doRegister() {

		// Order matters. The recents manager is built before applyConfiguration, whose own
		// createPlaybackManager call needs it to build a recorder. Network state is then replayed
		// to the connectivity listener. Finally one provisioning task is posted: register when
		// both configuration and provision info exist, request configuration when only provision
		// info exists, and nothing otherwise.
		Debugger.i(TAG, "doRegister");

		// Create recents manager
		createRecentsManager();

		// Get configuration
		applyConfiguration();

		// Check network status
		NetworkStateManager monitor = networkMonitor;

		// Skipped when the monitor ignores network changes. With no active network, the listener
		// is not called at all.
		if (!monitor.ignoreNetworkChanges) {

			ConnectivityManager connectivityManager = (ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = null;

			if (connectivityManager != null) {

				networkInfo = connectivityManager.getActiveNetworkInfo();
			}

			if (networkInfo != null) {

				((NetworkStateManager.ConnectivityListener) monitor.connectivityReceiver.listener).onNetworkChanged(networkInfo.getType(), networkInfo.getSubtype());
			}
		}

		// Create playback manager
		createPlaybackManager();

		// Activate
		if (configManager.getConfig() != null && configManager.getProvisionInfo() != null) {

			Configuration config = configManager.getConfig();
			ServiceStates states = coreStateManager.states;
			Configuration.ProvisionInfo provisionInfo = configManager.getProvisionInfo();
			CoreEngine engine = (CoreEngine) core;

			// Tasks are posted only once the engine has a native context; otherwise nothing is
			// posted.
			if (engine.nativeContext != null && config != null && platformInfo != null && states != null && provisionInfo != null) {

				engine.taskQueue.post(engine.new ProvisionRegisterTask(config, platformInfo, states, provisionInfo));
			}

		} else if (configManager.getProvisionInfo() != null) {

			// After fast provision request the configuration
			Configuration.ProvisionInfo provisionInfo = configManager.getProvisionInfo();
			ServiceStates states = coreStateManager.states;
			CoreEngine engine = (CoreEngine) core;

			if (engine.nativeContext != null && provisionInfo != null && platformInfo != null && states != null) {

				engine.taskQueue.post(engine.new ProvisionRequestConfigTask(provisionInfo, platformInfo, states));
			}
		}
	}

	public void mainScreenTurnOn() {

		// Creates one wake lock lazily and reuses it. The lock is acquired only when not already
		// held, so repeated calls within the window neither stack acquisitions nor arm extra
		// timers.
		Debugger.i(TAG, "mainScreenTurnOn: " + ((wakeLock != null) ? wakeLock.isHeld() : null));

		if (wakeLock == null) {

			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			if (manager != null) {

				wakeLock = manager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "eptt:CoreServiceWakeLock");
			}
		}

		if (wakeLock != null) {

			synchronized (wakeLock) {

				if (!wakeLock.isHeld()) {

					// The acquire timeout lets the system release the lock after 1000 ms. The 2000
					// ms timer calls undoMainScreenTurnOn, which releases only a lock that is
					// still held, so the two paths do not both release.
					wakeLock.acquire(1000L);
					scheduler.setTimer(new BusyTimeout() {
						@Override
						public void expired() {
							undoMainScreenTurnOn();
						}
					}, 2000L);
				}
			}
		}
	}

	// User has pushed the emergency key
	public void emergencyButtonPress() {

		// Does nothing unless emergency calls are enabled; applyConfiguration sets that flag from
		// the configured emergency group. The call list is sampled under its lock, and only the
		// first call's active state counts.
		ESChatCallManager manager = callManager;
		Debugger.i("ESCCallMan", "Emergency button press");

		if (manager.emergencyCallEnabled) {

			boolean hasCalls;
			boolean activeCall;

			synchronized (manager.calls) {

				hasCalls = manager.calls.size() > 0;
				activeCall = hasCalls && manager.calls.get(0).isActive();
			}

			Configuration config = manager.serviceContext.getConfiguration();

			// An active emergency starts the press timer with the cancel hold time. Otherwise, a
			// valid emergency configuration or an active first call starts it with the start hold
			// time. cancelEmergencyTimer stops this same timer, so its expiry acts only if it is
			// not cancelled within the hold time.
			if (config != null && manager.isEmergencyActive()) {

				manager.audioSession.setTimer(manager.emergencyPressTimeout, config.emergencyCall.holdTimeCancel.use);

			} else if (config != null && (manager.isEmergencyConfigValid() || activeCall)) {

				manager.audioSession.setTimer(manager.emergencyPressTimeout, config.emergencyCall.holdTimeStart.use);

			} else {

				Debugger.i("ESCCallMan", "Skip emergencyButtonPress: " + hasCalls);
			}
		}
	}

	public void cancelEmergencyTimer() {

		ESChatCallManager manager = callManager;
		Debugger.i("ESCCallMan", "cancel emergency timer");

		// Cancels only when emergency calls are enabled, matching the guard in
		// emergencyButtonPress.
		if (manager.emergencyCallEnabled) {

			manager.audioSession.cancelTimer(manager.emergencyPressTimeout);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public String getDebugInfo() {

		// Builds a plain-text report section by section. The fingerprint, manifest and internal
		// preferences sections each catch their own failures, so a failure in one of them still
		// returns the rest.
		final StringBuilder stringBuilder = new StringBuilder("\n" + ((appInfo != null) ? appInfo.getApplicationName() : "Unknown"));

		String packageName = context.getPackageName();
		stringBuilder.append("Package: ");
		stringBuilder.append(packageName);

		// Fingerprint
		MessageDigest digest;
		CertificateFactory factory;
		X509Certificate certificate;
		String fingerPrintHash = null;

		stringBuilder.append("\nFingerprint SHA1: ");

		try {

			// Only the first signing certificate is used.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);

			byte[] rawCert = null;

			if (packageInfo != null) {

				Signature[] sigs = packageInfo.signatures;

				if (sigs != null && sigs.length > 0) {

					rawCert = sigs[0].toByteArray();
				}
			}

			// Any failure in this block, including a missing signature, is caught and leaves the
			// fingerprint appended as the text null.
			ByteArrayInputStream certStream = new ByteArrayInputStream(rawCert);

			factory = CertificateFactory.getInstance("X509");
			certificate = (X509Certificate) factory.generateCertificate(certStream);
			digest = MessageDigest.getInstance("SHA1");

			// The SHA-1 digest covers the certificate's DER encoding and is rendered in hex by
			// Helpers.toHexString.
			fingerPrintHash = Helpers.toHexString(digest.digest(certificate.getEncoded()));

		} catch (Exception e) {

			e.printStackTrace();
		}

		stringBuilder.append(fingerPrintHash);

		// Extern directory
		stringBuilder.append("\nDebugDir: ");
		stringBuilder.append(AlarmTimers.getRootDirectory(context));

		// Application manifest settings
		try {

			final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			stringBuilder.append("\nDataDir: ");
			stringBuilder.append(info.dataDir);
			stringBuilder.append("\nSourceDir: ");
			stringBuilder.append(info.sourceDir);

			stringBuilder.append("\n\nMetadata: ");

			Bundle bundle = info.metaData;

			if (bundle != null) {

				for (String key : bundle.keySet()) {

					// Each metadata value is appended in its string form, one key per line.
					stringBuilder.append("\n ").append(key).append(" = ").append(info.metaData.get(key));
				}
			}
		} catch (Exception exception) {

			Debugger.w(TAG, "Fail getPackageInfoAsString: ApplicationInfo: " + exception);
		}

		// List for permissions
		if (service != null) {

			stringBuilder.append("\n\nPermissions:");
			// Each permission state string is concatenated in the listed order. The whole section
			// is omitted when no service is attached.
			stringBuilder.append(service.permissionState("android.permission.GET_ACCOUNTS")
					+ service.permissionState("android.permission.READ_CONTACTS")
					+ service.permissionState("android.permission.WRITE_CONTACTS")
					+ service.permissionState("android.permission.ACCESS_FINE_LOCATION")
					+ service.permissionState("android.permission.RECORD_AUDIO")
					+ service.permissionState("android.permission.READ_PHONE_STATE")
					+ service.permissionState("android.permission.READ_PHONE_NUMBERS")
					+ service.permissionState("android.permission.CALL_PHONE")
					+ service.permissionState("android.permission.ANSWER_PHONE_CALLS")
					+ service.permissionState("android.permission.WRITE_EXTERNAL_STORAGE")
					+ service.permissionState("android.permission.READ_EXTERNAL_STORAGE")
					+ service.permissionState("android.permission.ACCESS_BACKGROUND_LOCATION"));
		}

		// Ignoring battery optimization
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (manager != null) {

			// The battery optimization query exists only from Android M, so older releases print
			// N/A.
			stringBuilder.append("\nisIgnoringBatteryOptimizations: ")
					.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							? (Object) manager.isIgnoringBatteryOptimizations(packageName)
							: "N/A");
		}

		// User preferences.
		stringBuilder.append("\n\nUser SharedPreferences:" + PreferenceManager.getDefaultSharedPreferences(coreStateManager.context));

		// Internal preferences
		StringBuilder internal = new StringBuilder().append("\n\n").append(LogObserver.TAG).append(" SharedPreferences:");
		// Mode 0 opens, with private access, the same eschat-prefs file that startCore writes the
		// activation code into.
		SharedPreferences sharedPreferences = coreStateManager.context.getSharedPreferences("eschat-prefs", 0);
		String internalDump;

		if (sharedPreferences != null) {

			StringBuilder entries = new StringBuilder();

			try {

				// A failure during iteration keeps the entries gathered so far. A missing
				// preferences object yields an empty section under the heading.
				for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {

					if (entry != null) {

						entries.append("\n ");
						entries.append(entry.getKey());
						entries.append(": ");
						entries.append(entry.getValue() != null ? entry.getValue().toString() : null);
					}
				}
			} catch (Exception exception) {

				Debugger.w("SSSP", "Fail getPackageInfoAsString: Internal: " + exception);
			}

			internalDump = entries.toString();

		} else {

			internalDump = "";
		}

		stringBuilder.append(internal.append(internalDump).toString());
		stringBuilder.append("\n");

		return stringBuilder.toString();
	}

	public void dispatchListeners() {

		// Takes a snapshot of the listener list under its lock and checks each entry for null. A
		// null entry raises NullPointerException while the lock is held. No listener callback is
		// invoked here.
		CoreEventListener registry = listenerRegistry;

		synchronized (registry.listeners) {

			if (!registry.listeners.isEmpty()) {

				ServiceListener[] all = registry.listeners.toArray(new ServiceListener[0]);

				for (ServiceListener listener : all) {

					Objects.requireNonNull(listener);
				}
			}
		}
	}

	public void stopFileLogging() {

		// Stop file logging
		if (fileLogger != null) {

			// Only clears the logger's contents through clearAll; the logger object stays
			// assigned.
			fileLogger.clearAll();
		}
	}

	public void startCore(String activationCode) {

		Debugger.i(TAG, "startCore with activationCode " + activationCode);

		// An invalid code is reported to listeners as error 45 and nothing else happens: no log
		// capture, no audio reset and no stored code.
		if (!Helpers.isStringValidActivationCode(activationCode)) {

			listenerRegistry.onError(45, "invalid activation code");
			return;
		}

		// Captures logcat to logcat-startcore.txt before any state changes.
		logWriter.storeLogcat("logcat-startcore.txt");

		if (serviceBridge != null) {

			serviceBridge.reset();
		}

		configManager.getConfig();

		// Store activation code
		Debugger.i("SSSP", "setActivationCode");
		// The code is stored upper-cased with the default locale and validated again in that form.
		// If the upper-cased form fails, nothing is written and any earlier stored code remains.
		SharedPreferences.Editor editor = coreStateManager.context.getSharedPreferences("eschat-prefs", 0).edit();

		if (activationCode == null) {

			editor.remove("activationCode");

		} else {

			String upperCode = activationCode.toUpperCase(Locale.getDefault());

			if (Helpers.isStringValidActivationCode(upperCode)) {

				editor.putString("activationCode", upperCode);
			}
		}

		editor.apply();

		// With provision info already stored, registration goes straight through doRegister.
		// Otherwise the recents manager and recorder are prepared and an activation task is
		// posted, using the provisionUrl and brandedDomain entries of the manifest meta-data.
		if (configManager.getProvisionInfo() != null) {

			doRegister();

		} else {

			createRecentsManager();
			// The recents manager comes first because createPlaybackManager only builds a recorder
			// when recentsManager exists.
			createPlaybackManager();

			String provisionUrl = ActivityResolver.getMetaDataString(context, "provisionUrl");
			String brandedDomain = ActivityResolver.getMetaDataString(context, "brandedDomain");
			String code = activationCode.toUpperCase(Locale.getDefault());
			ServiceStates states = coreStateManager.states;
			CoreEngine engine = (CoreEngine) core;

			AppLog.debug1(32, "CM: provisionActivate: ", code);

			if (engine.nativeContext != null && platformInfo != null && states != null && code != null) {

				engine.taskQueue.post(engine.new ProvisionActivateTask(provisionUrl, brandedDomain, code, platformInfo, states));
			}
		}
	}

	public void stopCore() {

		// Drops the cached lists and managers so that the next start rebuilds them, and asks a
		// registered engine for a network change with false. Unlike destroyCore, it leaves calls,
		// notifications and the core reference in place; core must be non-null here.
		Debugger.i(TAG, "stopCore");

		contactsCache = null;
		callHistory = null;
		messageManager = null;
		recentsManager = null;
		contacts = null;
		groups = null;
		groupMembers = null;

		CoreEngine engine = (CoreEngine) core;

		if (engine.registered) {

			engine.requestNetworkChange(false);
		}
	}

	public void undoMainScreenTurnOn() {

		// Synchronizes on the same wake lock as mainScreenTurnOn and releases only a held lock, so
		// calling it when nothing is held does nothing.
		Debugger.i(TAG, "undoMainScreenTurnOn: " + ((wakeLock != null) ? wakeLock.isHeld() : null));

		if (wakeLock != null) {

			synchronized (wakeLock) {

				if (wakeLock.isHeld()) {

					wakeLock.release();
				}
			}
		}
	}

	// Apply updated configuration
	public final void applyConfiguration() {

		// Does nothing unless both a configuration and a core exist. updateLocation is posted to
		// the main handler rather than called, so it runs later on that thread, not inline.
		// callManager must be non-null because its emergency flag is set here.
		Configuration config = configManager.getConfig();

		if (config != null && core != null) {

			// Set log message filter
			AppLog.setFilter(config.featureKeyInts[5]);

			// Setup messages
			if (messageManager != null) {

				messageManager.setUsername(config.userId, config.username, config.firstname, config.lastname, config.customer);
			}

			// Location. Handled in external context.
			mainHandler.post(this::updateLocation);

			// Emergency calls need the configuration's emergency group.
			callManager.emergencyCallEnabled = config.emergencyCall != null && config.emergencyCall.groupId.use > 0;

			// With featureKeys[18] set and an audio bridge present, implicit DND follows the
			// current ringer mode. Otherwise both DND values are cleared through disableDnd.
			if (config.featureKeys[18] && serviceBridge != null) {

				coreStateManager.updateImplicitDnd(coreStateManager.audioManager.getRingerMode());

			} else {

				disableDnd();
			}

			// Refresh headset sound profile information.
			int headsetType = config.headsetSoundProfile.headsetType.use;

			// The configured headset type is copied into the audio controller's mode;
			// doBluetoothButtonConnect below reads the same configured type.
			soundProfileManager.audioController.mode = headsetType;
			Debugger.i("WHP", "setHeadsetType=" + headsetType);

			// Handle bluetooth button if present
			doBluetoothButtonConnect();

			//Handle bluetooth le button if present
			Configuration leConfig = configManager.getConfig();

			if (leConfig != null) {

				Debugger.i(TAG, "doGenericBluetoothLeButtonConnect headsetType=" + leConfig.headsetSoundProfile.headsetType.use);

				// Type 4 uses the BLE button. When a preferred address is set, a device already
				// connected or connecting at that address is left alone, and any other case starts
				// a 10000 ms scan. A missing or empty preferred address does nothing.
				if (leConfig.headsetSoundProfile.headsetType.use == 4) {

					String preferredAddress = bleManager.getPreferredButton();
					RxBleDevice device = bleManager.connectedDevice;

					if (preferredAddress != null && preferredAddress.length() > 0) {

						Debugger.s(TAG, "Preferred bluetooth LE button address=" + preferredAddress);

						if (device != null && device.getMacAddress().equals(preferredAddress)
								&& (device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED
								|| device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING)) {

							Debugger.i(TAG, "Preferred address matches already device " + device.getName() + " "
									+ device.getConnectionState().name());

						} else {

							Debugger.i(TAG, "scan for preferred");
							bleManager.scan(true, 10000L);
						}
					}
				}
			}

			// Adjust duty mode
			ServiceStateProvider stateProvider = coreStateManager;
			Configuration dutyConfig = stateProvider.service.configManager.getConfig();

			// Without featureKeys[10], duty mode 0 is raised to 1. In every other case only the
			// notification is refreshed here.
			if (dutyConfig != null && !dutyConfig.featureKeys[10] && stateProvider.states.dutyMode == 0) {

				stateProvider.setDutyMode(1);

			} else {

				stateProvider.service.updateNotification();
			}

			// Without featureKeys[9], a location state of 0 is switched on in both the service
			// state and the user setting, and a DutyModeRefreshTask is posted to the state
			// provider's handler.
			if (dutyConfig != null && !dutyConfig.featureKeys[9]) {

				ServiceStates states = stateProvider.states;

				if (states.location == 0) {

					states.location = 1;
					stateProvider.userLocation = 1;
					stateProvider.handler.post(new DutyModeRefreshTask(stateProvider));
				}
			}

			if (messageManager != null) messageManager.purgeOldMessages();

			// Create/destroy recorder as necessary
			createPlaybackManager();

			configManager.applyDisplayName(config);
		}
	}

	// Check for security policy disabling the app.
	@TargetApi(Build.VERSION_CODES.P)
	public boolean processSuspensionState() {

		// Below Android P it returns false and changes nothing. On P and later a suspended package
		// ends any calls with reason 14 and forces implicit DND to 1, pushing states only if it
		// was not already 1. An unsuspended package recomputes implicit DND from the ringer mode.
		boolean suspended = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			suspended = context.getPackageManager().isPackageSuspended();

			Debugger.w(TAG, "processSuspensionState: suspended=" + suspended + ", extras="
					+ context.getPackageManager().getSuspendedPackageAppExtras());

			if (suspended && callManager != null && callManager.hasCalls()) {

				Debugger.w(TAG, "processSuspensionState: endAllCalls");
				callManager.endAllCalls(14, false);
			}

			ServiceStateProvider stateProvider = coreStateManager;
			int oldImplicitDnd = stateProvider.implicitDnd;

			Debugger.w("SSSP", "setImplicitDnd: oldImplicitDnd=" + oldImplicitDnd + ", suspended=" + suspended);

			if (!suspended) {

				stateProvider.updateImplicitDnd(stateProvider.audioManager.getRingerMode());

			} else if (oldImplicitDnd != 1) {

				stateProvider.implicitDnd = 1;
				stateProvider.service.updateCoreServiceStates(true);
			}
		}

		return suspended;
	}

	// Check if core shutdown pending and complete it immediately.
	public synchronized void shutdownCore() {

		// Synchronized so that a direct call and the 7000 ms fallback timer from destroyCore
		// cannot run the teardown at the same time. The flag is cleared here, so a later call,
		// such as the fallback firing after a direct teardown, only rechecks network status.
		if (coreDying) {

			Debugger.w(TAG, "EPTT core service going away");

			if (locationProvider != null) {

				locationProvider.realStop();
				locationProvider = null;
			}

			if (serviceBridge != null) {

				serviceBridge.cleanup();
				serviceBridge = null;
			}

			// Stops every pending scheduler timer before the service is stopped.
			scheduler.stopAllTimers();

			callManager = null;
			core = null;
			coreDying = false;

			// Now do service stop.
			if (service != null) {

				Debugger.i(TAG, "stop service now");
				service.stopSelf();
			}

		} else {

			networkMonitor.checkNetworkStatus();
		}
	}

	public void updateNotification() {

		// Ensure service exists
		if (service != null) {

			// The lower layer counts as up when online or when Wi-Fi is not connected; a missing
			// monitor counts as down. For example, being offline with Wi-Fi connected gives false,
			// which shows the error status while failures are notified.
			boolean lowerLayerUp = networkMonitor != null && (networkMonitor.isOnline()
					|| !networkMonitor.isWifiConnected());

			Debugger.i(TAG, "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + lowerLayerUp
					+ ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + notifyFailures);

			ESChatServiceNotification.Status status = ESChatServiceNotification.Status.NORMAL;

			// Error outranks DND. Any server error, a lower layer that is down, or non-zero
			// errorBits shows the error status, but only while notifyFailures is true. Stored or
			// implicit DND shows the DND status unless an emergency call is active. Otherwise the
			// status is NORMAL.
			if (notifyFailures && (serverError || !lowerLayerUp || errorBits > 0)) {

				Debugger.i(TAG, "set error status icon");
				status = ESChatServiceNotification.Status.ERROR;

			} else if (coreStateManager.getStoredDnd() == 1 || coreStateManager.implicitDnd == 1) {

				// Do not display DND status if emergency call is active.
				if (callManager == null || !callManager.isEmergencyActive()) {

					Debugger.i(TAG, "set dnd status icon");
					status = ESChatServiceNotification.Status.DND;
				}
			}

			// The duty mode is sent with every status update, even when the status itself is
			// unchanged.
			int dutyMode = coreStateManager.states.dutyMode;
			ESChatServiceNotification notification = service.serviceNotification;

			if (notification != null) {

				notification.statusUpdate(status, dutyMode);
			}
		}
	}

	public void updateErrorBits(int setBits, int clearBits) {

		// Clears before setting, so a bit named in both arguments ends up set. For example,
		// errorBits 0x04 with set 0x01 and clear 0x04 becomes 0x01.
		this.errorBits &= ~clearBits;
		errorBits |= setBits;

		Debugger.i(TAG, "updateErrorBits: 0x" + Integer.toHexString(errorBits) + ", set 0x" + Integer.toHexString(setBits)
				+ ", clear 0x" + Integer.toHexString(clearBits));
	}

	public final void setGpsEnabled(boolean activateGps) {

		PlatformTunables tunables = PlatformTunablesHelper.tunables();

		// Only the two platform tunables types checked here receive the broadcast; on any other
		// platform this is a no-op.
		if (tunables instanceof TalkpodN50 || tunables instanceof TalkpodN50A) {

			Intent intent = new Intent("android.intent.action.gpswitch");

			Debugger.i(TAG, "activateGps=" + activateGps);

			// Turning GPS on sends keycode 1 with Mode 0; turning it off sends keycode 2 alone.
			if (activateGps) {

				intent.putExtra("keycode", 1);
				intent.putExtra("Mode", 0);

			} else {

				intent.putExtra("keycode", 2);
			}

			context.sendBroadcast(intent);
		}
	}

	public void destroyCore(boolean fullStop) {

		// Tears down call and cached state, then either shuts down at once or defers it. fullStop
		// decides whether shutdownCore performs the full teardown and stops the service, or only
		// rechecks the network.
		Debugger.i(TAG, "destroyCore, die=" + fullStop);

		// Shutdown network
		serverError = true;
		// Resets the failure fields to their starting values, so the notification shows the error
		// status until a new configuration clears bit 0x04.
		errorBits = 0x0004;

		if (service != null) {

			Debugger.i("ESCSERV", "Cancel Notifications");
			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager != null) {

				// Notification id 1 is cancelled explicitly before all the others.
				notificationManager.cancel(1);
				notificationManager.cancelAll();
			}
		}

		// Clean up call resources
		if (callManager != null) {

			// Any emergency call is cancelled first, then all calls are ended with reason 12, and
			// the call list and both selections are emptied.
			callManager.cancelEmergencyCall(true);
			callManager.endAllCalls(12, true);

			synchronized (callManager.calls) {

				callManager.calls.clear();
			}

			callManager.selectedTxCall = null;
			callManager.selectedRxCall = null;
		}

		contactsCache = null;
		callHistory = null;
		messageManager = null;
		recentsManager = null;

		coreDying = fullStop;

		if (serviceBridge != null) {
			serviceBridge.cleanupCall(0);
		}

		// Stop everything
		if (core != null && ((CoreEngine) core).registered) {

			int ss = ((CoreEngine) core).sessionState;

			// States 4, 7 and 8 are the ones updateServiceFailure counts as connected. Outside
			// them, the engine is asked for a network change with false and shutdown runs at once.
			// Inside them, the engine is asked with true, and shutdown is left to a later
			// shutdownCore call or to the 7000 ms fallback timer.
			if (ss != 4 && ss != 7 && ss != 8) {

				((CoreEngine) core).requestNetworkChange(false);
				shutdownCore();

			} else {

				// Fallback in case deregistration never completes. It only acts if a full stop is
				// still pending, i.e. shutdownCore has not already run.
				scheduler.setTimer(new BusyTimeout() {
					@Override
					public void expired() {

						if (coreDying) {
							Debugger.w(TAG, "De-register timer expired. Cleanup.");
							shutdownCore();
						}
					}
				}, 7000L);

				// Trigger notification to deregister
				((CoreEngine) core).requestNetworkChange(true);
			}

		} else {

			shutdownCore();
		}

		// Still true only on the deferred path, because an immediate full shutdownCore has already
		// cleared it; core and callManager are then dropped before the fallback runs.
		if (coreDying) {
			callManager = null;
			core = null;
		}

		contacts = null;
		groups = null;
		groupMembers = null;

		// Reset event listeners.
		CoreEventListener registry = listenerRegistry;

		if (registry != null) {

			Debugger.i("MO", "reset");
			// The registry's processing-delay bookkeeping returns to its initial state.
			registry.processingDelayTimes.clear();
			registry.queuedDispatch = false;
			registry.processingDelayEnabled = true;
		}
	}

	public void updateServiceFailure(boolean serviceFailureNotify) {

		// -1 marks a missing core and is never a connected state. For example, with no core,
		// notifyFailures becomes true whatever the argument; in states 4, 7 or 8 the argument is
		// used as given.
		int s = (core != null) ? ((CoreEngine) core).sessionState : -1;

		boolean isConnectedToServer = s == 4 || s == 7 || s == 8;

		Debugger.w(TAG, "isConnectedToServer: " + isConnectedToServer + ", " + s);
		Debugger.w(TAG, "serviceFailureNotify: " + serviceFailureNotify + ", " + isConnectedToServer);

		// Decide on showing a notification alert. If not connected to server
		// ensure the user gets the alert. Otherwise relent to the settings.
		this.notifyFailures = (isConnectedToServer ? serviceFailureNotify : true);

		updateNotification();
	}

	public void updateDeviceState(boolean keyState) {

		if (PlatformTunablesHelper.tunables() instanceof SonimXP5S) {

			SonimXP5S.isVerizon();
		}

		// Process keys
		if (networkMonitor.getCallState() == 0) {

			// Reached only when the monitor's call state is 0. A non-zero session state sends the
			// key to the router. Session state 0 on a headless platform with no channels only
			// plays a busy tone, and only when an audio bridge exists. Any other case drops the
			// key.
			if (getSessionState() != 0) {

				emergencyRouter.onKeyPressed(keyState, true);

			} else if (PlatformTunablesHelper.tunables().isHeadless && headsetMonitor.getChannelCount() <= 0) {

				// Kitchen Sink state detected. Just play busy tone.
				if (serviceBridge != null) {

					serviceBridge.playBusyTone();
				}
			}
		}
	}

	// Try update location feature.
	@TargetApi(Build.VERSION_CODES.O)
	public void updateLocation() {

		// Location counts as available through the Play Services client or, without it, when the
		// system location service exists. Whether it is enabled is checked the same way in both
		// cases.
		boolean playServices = LocationClient.isPlayServicesInstalled(context);
		boolean locationAvailable = false;
		boolean locationEnabled = false;

		if (playServices) {

			locationAvailable = LocationClient.isLocationAvailable(context);
			locationEnabled = LocationTracker.isLocationEnabled(context);

		} else {

			locationAvailable = context.getSystemService(Context.LOCATION_SERVICE) != null;
			locationEnabled = LocationTracker.isLocationEnabled(context);
		}

		Configuration config = configManager.getConfig();

		Debugger.i(TAG, "createLocation supported=" + locationSupported + ", fk="
				+ ((config != null)
				? config.featureKeys[0] || config.featureKeys[1]
				: "false")
				+ ", avail=" + locationAvailable + ", enabled=" + locationEnabled);

		// The gate needs UI support, a configuration with featureKeys[0] or [1], availability, and
		// either enabled location or one of the two platforms checked. Failing the gate destroys
		// any existing provider.
		if (locationSupported
				&& config != null
				&& (config.featureKeys[0] || config.featureKeys[1])
				&& locationAvailable
				&& (locationEnabled || PlatformTunablesHelper.tunables() instanceof TalkpodN50
				|| PlatformTunablesHelper.tunables() instanceof TalkpodN50A)) {

			// A provider is needed when featureKeys[0] is set with userLocation 1, or when
			// featureKeys[1] is set. For example, [0] false and [1] true creates a provider,
			// registers null with the core, and then runs the continuous-tracking step below.
			if ((config.featureKeys[0] && coreStateManager.userLocation == 1) || config.featureKeys[1]) {

				// Create real location object if not already there.
				if (locationProvider == null) {

					Debugger.i(TAG, "create real location");

					// Turn on GPS.
					setGpsEnabled(true);

					// Play Services selects LocationClient, otherwise the platform provider is
					// used; both share the scheduler.
					if (playServices) {

						locationProvider = new LocationClient(context, scheduler);

					} else {

						locationProvider = new RealLocationProvider(context, scheduler);
					}

					locationProvider.startUpdating();
					// The state listener is attached after startUpdating, so callbacks raised
					// during start are not delivered to it.
					locationProvider.stateListener = new LocationStateListener();
				}

			} else if (locationProvider != null) {

				Debugger.i(TAG, "destroy real location");

				// If one already exists, make sure the core engine knows and
				// then destroy location object.
				((CoreEngine) core).registerLocation(null);
				locationProvider.realStop();
				locationProvider = null;

				// Turn off GPS
				setGpsEnabled(false);
			}

			// If push to talk location feature enabled and location is on,
			// register THIS location class with the core.
			if (config.featureKeys[0] && coreStateManager.userLocation == 1) {

				Debugger.i(TAG, "register location with core");
				((CoreEngine) core).registerLocation(locationProvider);

			} else {

				Debugger.i(TAG, "deregister location with core");
				((CoreEngine) core).registerLocation(null);
			}

			// Continuous tracking only: stop updating core location
			if (!(config.featureKeys[0] && coreStateManager.userLocation != 0) && config.featureKeys[1]) {

				// Reached when featureKeys[1] is set and featureKeys[0] is not active with a
				// non-zero userLocation. A provider always exists here, because featureKeys[1]
				// made the branch above create one. With [0] set, userLocation 1 and [1] off, this
				// step is skipped.
				Debugger.i(TAG, "stop updating core location");
				locationProvider.getCurrentLocation(true);
			}

		} else {

			if (locationProvider != null) {

				Debugger.i(TAG, "destroy real location");

				// If one already exists, make sure the core engine knows and
				// then clear the location array and don't update anymore.
				if (core != null) {

					((CoreEngine) core).registerLocation(null);
				}

				locationProvider.realStop();
				locationProvider = null;

				// Turn off GPS
				setGpsEnabled(false);

			} else if (locationSupported && config != null && (config.featureKeys[0] || config.featureKeys[1])) {

				// Debug general failure to use GPS
				boolean result = LocationClient.isPlayServicesInstalled(context) && LocationClient.isLocationAvailable(context);

				// Only logs; no provider is created when the gate fails.
				if (!result) {

					Debugger.e(TAG, "GooglePlayServices returned " + result);
				}
			}
		}
	}

	public void setServerError(boolean err) {

		// If network state has transitioned, force the update.
		if (serverError != err) {

			// The notification is refreshed only on a change, but the network status is rechecked
			// on every call.
			serverError = err;
			Debugger.i(TAG, "setServerError: " + err);
			updateNotification();
		}

		if (networkMonitor != null) {

			networkMonitor.checkNetworkStatus();
		}
	}

	public void createMessageManager() {

		Configuration config = configManager.getConfig();

		// Nothing is created until the engine has its own message manager. A manager is built at
		// most once, and only while messages are allowed and the configuration carries a username.
		// An existing manager is purged of old messages on every call.
		if (core != null && ((CoreEngine) core).msgManager != null) {

			if (messagesAllowed && messageManager == null && config != null && config.username != null) {

				// With an encrypted database, the password comes from the key store under
				// MESSAGES_KEY and is generated on first use, as in createRecentsManager. A null
				// password leaves messageManager null.
				if (PlatformTunablesHelper.tunables().useEncryptedDb) {

					boolean first = false;

					// If doesn't exist store password in secure storage
					if (!KeyStoreHelper.hasKey("MESSAGES_KEY")) {

						first = true;
						Debugger.i("KSH", "generatePassword");
						KeyStoreHelper.storeKey(UUID.randomUUID().toString(), "MESSAGES_KEY");
					}

					String password = KeyStoreHelper.retrieveKey("MESSAGES_KEY");

					if (password != null) {

						messageManager = new MessageManager(this, scheduler, getUserAccount(), password, first);
						messageManager.setUsername(config.userId, config.username, config.firstname, config.lastname, config.customer);

					} else {

						Debugger.e(TAG, "error getting messages db password");
					}

				} else {

					messageManager = new MessageManager(this, scheduler, getUserAccount());
					messageManager.setUsername(config.userId, config.username, config.firstname, config.lastname, config.customer);
				}
			}

			if (messageManager != null) {

				messageManager.purgeOldMessages();
			}
		}

		Debugger.i(TAG, "createMessageManager: cmm=" + messageManager + " mm="
				+ ((core != null) ? ((CoreEngine) core).msgManager : null) + ", allowed=" + messagesAllowed);
	}

	public void updateCoreServiceStates(boolean notify) {

		Debugger.i(TAG, "updateCoreServiceStates: " + notify + ", " + coreStateManager);

		if (coreStateManager != null) {

			// An emergency call overrides both DND and silent. dnd takes the stored value, and
			// silent takes implicitDnd only when featureKeys[18] is set; both are forced to 0
			// during an emergency. For example, stored DND 1 during an emergency gives dnd 0.
			Configuration config = configManager.getConfig();

			boolean emergencyCallActive = callManager != null && callManager.isEmergencyActive();

			// Set dnd and silent states. Emergency call overrides both.
			ServiceStateProvider stateProvider = coreStateManager;
			Configuration stateConfig = stateProvider.service.getConfiguration();
			stateProvider.states.dnd = !emergencyCallActive ? stateProvider.getStoredDnd() : 0;
			stateProvider.states.silent = stateConfig != null && stateConfig.featureKeys[18] && !emergencyCallActive
					? stateProvider.implicitDnd : 0;

			ServiceStates states = coreStateManager.states;

			Debugger.w(TAG, "updateCoreServiceStates: dnd=" + states.dnd + ", silent=" + states.silent
					+ ", emergencyCallActive=" + emergencyCallActive);

			// Check for location service state change
			boolean gpsEnabled = false;

			// With location enabled, states.location follows userLocation; otherwise it becomes 0.
			// Any change forces notify to true, even if the caller passed false.
			if (LocationClient.isPlayServicesInstalled(context)) {

				gpsEnabled = LocationTracker.isLocationEnabled(context);

			} else {

				gpsEnabled = LocationTracker.isLocationEnabled(context);
			}

			Debugger.i(TAG, "location provider state: " + states.location);

			if (gpsEnabled) {

				if (states.location != coreStateManager.userLocation) {
					notify = true;
				}

				Debugger.w(TAG, "location provider on: " + notify);
				coreStateManager.states.location = coreStateManager.userLocation;

			} else {

				if (states.location != 0) {
					notify = true;
				}

				Debugger.w(TAG, "location provider off: " + notify);
				coreStateManager.states.location = 0;
			}

			// States are saved only when an activation code exists.
			if (getUserAccount() != null) {

				coreStateManager.saveServiceStates();
			}

			// Update the service icon if necessary.
			updateNotification();

			// If authenticated send a states update.
			if (notify && core != null) {

				CoreEngine engine = (CoreEngine) core;
				int ss = engine.sessionState;

				// Session states 14, 0 and 1 skip the engine update, but location is still
				// re-registered below when the feature keys allow it.
				if (ss != 14 && ss != 0 && ss != 1) {

					engine.taskQueue.post(engine.new UpdateServiceStatesTask(null));

				} else {

					Debugger.i(TAG, "Not doing updateServiceStates since unregistered, ss=" + SessionState.getName(ss));
				}

				if (config != null) {

					boolean[] featureKeys = config.featureKeys;

					// Re-registers location when featureKeys[0] is set and either both
					// featureKeys[9] and [10] are off or userLocation is non-zero. For example,
					// [0] and [9] set with userLocation 0 skips it.
					if ((!featureKeys[10] && !featureKeys[9] || coreStateManager.userLocation != 0) && featureKeys[0]) {

						Debugger.i(TAG, "updateCoreServiceStates: registerLocation");
						((CoreEngine) core).registerLocation(locationProvider);
					}
				}

				// When notified, this early return means listeners do not get
				// onServiceStateUpdate on this path.
				return;
			}

			if (listenerRegistry != null) {

				listenerRegistry.onServiceStateUpdate();
			}
		}
	}

	// Exposed so clients can get user activation code.
	public void setGroups(GroupList groups) {

		// Replaces the cached group list that getDefaultCallee and groupExists read; stopCore and
		// destroyCore clear it.
		this.groups = groups;
	}

	public String getUserAccount() {

		// The activation code serves as the account for recents, recordings, messages and state
		// saving; null means none is stored.
		return coreStateManager.getActivationCode();
	}

	public Configuration getConfiguration() {

		return configManager.getConfig();
	}

	public String getCoreVersion() {

		return "3.1.1.1825";
	}

	public com.milalia.eptt.core.common.List.Entry getDefaultCallee() {

		Configuration config = configManager.getConfig();

		if (config != null) {

			// An id of zero or less means no default. Type 1 looks the id up as a group gid, and
			// any other type as a contact id. A list that is not cached, such as after stopCore,
			// also gives null.
			int id = config.defaultCalleeId.use;

			if (id > 0) {

				if (config.defaultCalleeType.use == 1) {

					if (groups != null) {

						return groups.getEntryByGid(id);
					}

				} else {

					if (contacts != null) {

						return contacts.getEntryById(id);
					}
				}
			}
		}

		return null;
	}

	public Vector<String> getEmailAddresses() {

		Vector<String> addresses = new Vector<String>(0);

		// If restricted environment return no email addresses.
		if (!ViewUtils.isRestricted()) {

			// A restricted environment returns an empty vector. Otherwise every device account
			// whose name matches the platform email pattern is returned, in account order.
			Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

			Account[] accounts = AccountManager.get(context).getAccounts();

			for (Account account : accounts) {

				if (EMAIL_ADDRESS.matcher(account.name).matches()) {

					String possibleEmail = account.name;
					addresses.add(possibleEmail);
					Debugger.s(TAG, "getEmailAddresses: " + possibleEmail);
				}
			}
		}

		return addresses;
	}

	public String getImei() {

		// Without a network monitor the result is null. If a lookup throws, the result is whatever
		// was read before the exception, or null.
		String IMEI = null;

		// Get IMEI
		if (networkMonitor != null) {

			try {

				// On Android Q and later, with the tunables type checked here, the vendor IMEI API
				// is asked for slot 0, then for slot 1 if the first result is null or empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PlatformTunablesHelper.tunables() instanceof Sonim) {

					Debugger.i("SNM", "Try Sonim API");

					SonimImeiApi api = (SonimImeiApi) SonimApiProvider.forContext(networkMonitor.context).getApi(14);

					// Try to read IMEI
					IMEI = api.getImei(0);

					// If IMEI not read try other slot
					if (IMEI == null || IMEI.isEmpty()) {

						IMEI = api.getImei(1);
					}

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					// These six reads only feed the log line below; the result itself is read
					// again afterwards.
					String imei0 = networkMonitor.telephonyManager.getImei(0);
					String imei1 = networkMonitor.telephonyManager.getImei(1);
					String meid0 = networkMonitor.telephonyManager.getMeid(0);
					String meid1 = networkMonitor.telephonyManager.getMeid(1);
					String deviceId0 = networkMonitor.telephonyManager.getDeviceId(0);
					String deviceId1 = networkMonitor.telephonyManager.getDeviceId(1);

					Debugger.s("SNM", "getIMEI: imei0=" + imei0 + ", imei1" + imei1 + ", meid0=" + meid0 + ", meid1=" + meid1
							+ ", deviceId0=" + deviceId0 + ", deviceId1=" + deviceId1 + ", phoneType=" + networkMonitor.telephonyManager.getPhoneType());

					// Fallback order is the IMEI of slot 0, the IMEI of slot 1, the device id of
					// slot 0, then the device id of slot 1. Each is tried only while the previous
					// result is null or empty.
					IMEI = networkMonitor.telephonyManager.getImei(0);

					// If IMEI not read try other slot
					if ((IMEI == null || IMEI.isEmpty())) {

						IMEI = networkMonitor.telephonyManager.getImei(1);
					}

					// If IMEI not read try device id
					if ((IMEI == null || IMEI.isEmpty())) {

						IMEI = networkMonitor.telephonyManager.getDeviceId(0);

						if ((IMEI == null || IMEI.isEmpty())) {

							IMEI = networkMonitor.telephonyManager.getDeviceId(1);
						}
					}
				} else {

					// Before Android O, only the device ids of slots 0 and 1 are tried.
					IMEI = networkMonitor.telephonyManager.getDeviceId(0);

					// If IMEI not read try other slot
					if ((IMEI == null || IMEI.isEmpty())) {

						IMEI = networkMonitor.telephonyManager.getDeviceId(1);
					}
				}
			} catch (SecurityException e) {

				Debugger.w("SNM", "Fail getIMEI: e=" + e.getMessage());

			} catch (Exception e) {

				Debugger.w("SNM", "Fail getIMEI: e=" + e.getMessage());
			}
		}

		return IMEI;
	}

	@SuppressLint({ "DefaultLocale", "HardwareIds" })
	public String getSerialNumber() {

		String SerialNumber = null;

		// Android Q and later, with the tunables type checked here, use the vendor serial API; any
		// exception gives null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PlatformTunablesHelper.tunables() instanceof Sonim) {

			Debugger.i(TAG, "Try Sonim API");

			try {

				// Get handle
				final SonimSerialApi api = (SonimSerialApi) SonimApiProvider.forContext(context).getApi(3);

				if (api != null) {

					SerialNumber = api.service.getSerial();

				} else {

					Debugger.i(TAG, "Failed to get Sonim API");
				}

			} catch (Exception ex) {

				SerialNumber = null;
			}

		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			// Before Android O, the build constant is read directly.
			SerialNumber = Build.SERIAL;

		} else {

			// Try to get serial;
			try {

				// From Android O, getSerial needs READ_PHONE_STATE, and without it the build
				// constant is used. A SecurityException leaves the result null; a null result is
				// not upper-cased.
				if (PermissionHelper.isGranted(context, "android.permission.READ_PHONE_STATE")) {

					SerialNumber = Build.getSerial();

				} else {

					SerialNumber = Build.SERIAL;
				}

			} catch (SecurityException e) {

				Debugger.w(TAG, "Fail getSerialNumber: SERIAL=" + Build.SERIAL + ", e=" + e);
			}
		}

		// Convert to uppercase
		SerialNumber = ((SerialNumber == null) ? SerialNumber : SerialNumber.toUpperCase(Locale.getDefault()));

		return SerialNumber;
	}

	public int getSessionState() {

		// A missing core reads as session state 0, which updateDeviceState treats as having no
		// session.
		return (core != null) ? ((CoreEngine) core).sessionState : 0;
	}

	public String getAppVersionName() {

		String version_name = "Unknown";

		try {

			ComponentName componentName = new ComponentName(context, ESChatService.class);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
			// Formats the result as name (Build code), using the long version code from Android P
			// on; a failed lookup returns Unknown.
			version_name = packageInfo.versionName + " (Build " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode) + ")";

		} catch (PackageManager.NameNotFoundException nnfe) {

			Debugger.w(TAG, "Fail getVersionName: " + nnfe.toString());
			nnfe.printStackTrace();
		}

		return version_name;
	}

	// Find out if current group name exists in group list. Needed for invite
	// processing.
	public boolean groupExists(int id, String name) {

		// A positive id takes precedence, and the name is checked only when the id is zero or
		// less. A positive id that is not found therefore returns false even if the name would
		// match. A null group list always gives false.
		boolean ret = false;

		if (id > 0 && groups != null) {

			ret = (groups.getEntryById(id) != null);

		} else if (name != null && groups != null) {

			ret = (groups.getEntry(name) != null);
		}

		if (!ret) {

			Debugger.w(TAG, "groupExists: Fail: " + id + ", " + groups);
			Debugger.s(TAG, "groupExists: Fail: name=" + name);
		}

		return ret;
	}

	/**
	 * Receives configuration lifecycle callbacks and applies them to the enclosing manager's state
	 * and components.
	 */
	public final class CoreEventHandler implements ConfigManager.ConfigCallback {

		public CoreEventHandler() {}

		@Override
		public void onReset() {

			// Reverses what a configuration set up: clears the message user, stops and detaches
			// the recorder, sets error bit 0x04 and forces failures to be notified, so the refresh
			// at the end shows the error status.
			if (messageManager != null) {

				messageManager.setUsername(0, null, null, null, null);
			}

			// Stop current recording.
			if (playbackManager != null) {

				playbackManager.stopRecording();
				playbackManager = null;
				((CoreEngine) core).setCallCapture(null);
			}

			updateErrorBits(0x04, 0);
			notifyFailures = true;
			updateNotification();
		}

		@Override
		public void onConfigurationReady(Configuration config) {

			// Headset configuration
			if (headsetManager != null && config != null) {

				// If we have no user tunables create sound profile from user
				// headset settings on the fly.
				String platformUserTunables = config.platformUserTunables;
				// User tunables come from the configuration's JSON when present. Otherwise they
				// are built from the default preferences, with micSource defaulting to 0.
				UserTunables userTunables = (platformUserTunables != null)
						? UserTunables.fromJson(platformUserTunables) : null;

				if (userTunables == null) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					userTunables = new UserTunables();
					userTunables.micSource = prefs.getInt("micSource", 0);
					Debugger.i(TAG, "Create user tunables from settings, micSource=" + userTunables.micSource);
				}

				headsetManager.setConfig(config, userTunables);
			}

			// Headset and channel setup run first. Then service states are initialised and pushed,
			// and only after that push does applyConfiguration run.
			if (headsetMonitor != null && config != null) {

				headsetMonitor.applyConfiguration(config);
			}

			// Now update states
			coreStateManager.initServiceStates();

			// Update core with states
			updateCoreServiceStates(true);

			// Must do this after states updated
			applyConfiguration();

			// Update error bits and notifications
			updateErrorBits(0, 0x04);
			// Bit 0x04 was cleared just before this refresh, undoing onReset, while any other
			// error bits stay set.
			updateNotification();
		}

		@Override
		public void onSendDebugLog(Configuration config) {

			DebugReport report = logWriter;
			// The report is sent on a new thread named EmailSupport, so this callback returns
			// without waiting for it.
			String body = report.buildDebugSubject() + "Auto-generated by FK_SEND_DEBUG_LOG\n";
			new Thread(new EmailSupportTask(report, body, null, true), "EmailSupport").start();
		}

		@Override
		public void onConfigChanged() {

			// The registry does not exist yet while the service is still being built.
			CoreEventListener registry = listenerRegistry;

			// Listeners are copied under the list lock and called outside it, so a listener that
			// adds or removes listeners does not change the array being iterated.
			if (registry != null) {

				Configuration config = configManager.getConfig();
				ServiceListener[] sl;

				synchronized (registry.listeners) {

					sl = registry.listeners.toArray(new ServiceListener[0]);
				}

				for (ServiceListener l : sl) {

					l.onConfigChanged(config);
				}
			}
		}

		@Override
		public KeyFileStore getKeyFileStore() {

			// Returns the same store that is handed to each new call recorder.
			return playbackSource;
		}
	}

	public class ServiceCallback implements PttButtonStateMachine.PttListener {

		public final CoreServiceManager host = CoreServiceManager.this;

		public ServiceCallback() {}
	}

	public final class LocationStateListener implements LocationTracker.ServiceStateListener {

		public final CoreServiceManager manager = CoreServiceManager.this;

		public LocationStateListener() {}

		@Override
		public void onLocationState(boolean enabled) {

			Debugger.i(TAG, "service listener state change: " + enabled);
			// Any state change, on or off, posts a StartupTask to the main handler; the enabled
			// value is only logged.
			mainHandler.post(new StartupTask(this));
		}
	}
}
