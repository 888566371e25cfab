/*
 * Tracks the device's network and phone-call state and feeds it to a NetworkTransport client and
 * the CoreServiceManager. The constructor registers broadcast receivers and a telephony listener,
 * and their inner listeners update shared fields such as networkType, networkQuality,
 * signalStrength and callState. setNetworkType turns a type and subtype into speed and quality
 * codes, which NetworkCallback hands to the transport along with signal detail, online checks and
 * wake locks. Connectivity events set or clear error bits, refresh the notification and inform the
 * transport. Call events decide whether the PTT call or the cellular call ends.
 */
package app.audio.routing;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.base.IntentReceiver;
import app.call.event.LogObserver;
import b.a.a.a.thales.ThalesResponseHandler;
import b.a.a.a.permission.PermissionHelper;
import app.privacy.PhoneNumberGuard;
import common.util.AppUtils;
import com.milalia.eptt.jcommon.HttpTransaction;
import sonim.api.SonimManager;
import sonim.api.call.CallService;

import com.android.internal.telephony.ITelephony;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Sonim;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.NetworkTransport;

import java.lang.reflect.Method;

public class NetworkStateManager {
    private static final String LOG = "SNM";
    private static final String GPSL_LOG = "SNM GPSL";

    /**
     * Quality code from setNetworkType, 0 when the type is unmapped. NetworkCallback returns it as
     * the status code, and getStatusDetail treats 1 as WiFi.
     */
    public int networkQuality;
    public int networkType;
    public int networkSubType;
    /**
     * Speed type from setNetworkType, defaulting to 6. It is copied into
     * serviceBridge.networkSpeedType and returned as the radio type.
     */
    public int lastNetworkSpeedType;
    /**
     * Only GenericPhoneStateListener writes this. getCallState falls back to it when
     * TelephonyManager reports idle.
     */
    public int callState = 0;
    /**
     * Last GSM signal strength or CDMA dBm from onSignalStrengthsChanged, or 0 for other phone
     * types. getStatusDetail reports it unmapped when not on WiFi.
     */
    public int signalStrength;

    public boolean callEndPending = false;
    /**
     * When true, onNetworkChanged skips setNetworkType, but applyNetworkChange still calls it.
     */
    public boolean ignoreNetworkChanges = false;
    public boolean networkReady = true;
    /** Set when the session stops, so the network is looked at again before the next start. */
    public boolean refreshPending = false;

    public NetworkCallback networkCallback;
    public CoreServiceManager networkController;
    public NetworkTransport networkClient;

    public TelephonyManager telephonyManager;

    public PhoneStateReceiver phoneReceiver;
    public RingerModeReceiver ringerModeReceiver;
    public ConnectivityReceiver connectivityReceiver;

    public IntentReceiver genericReceiver;
    public IntentReceiver genericReceiver2;

    public Context context;

    public NetworkStateManager(CoreServiceManager networkController) {
        this.networkController = networkController;
        context = networkController.context;
        Debugger.i(LOG, "attempt to load generic phone state receivers");
        GenericPhoneStateListener genericListener = new GenericPhoneStateListener();
        // The receiver class named in config is built by reflection through its public no-arg
        // constructor. A missing entry or any failure leaves genericReceiver null, and
        // construction goes on.
        try {
            String className = AppUtils.getConfigString(context, "genericPhoneStateReceiver");
            if (className != null) {
                IntentReceiver receiver = (IntentReceiver) Class.forName(className).getConstructor().newInstance();
                genericReceiver = receiver;
                context.registerReceiver(receiver, receiver.getIntentFilter());
                genericReceiver.setListener(genericListener);
                Debugger.i(LOG, "registered generic phone state receiver: " + className);
            }
        } catch (Exception e) {
        }
        // Same for a second receiver. Both share the one GenericPhoneStateListener, so both write
        // callState.
        try {
            String className = AppUtils.getConfigString(context, "genericPhoneStateReceiver2");
            if (className != null) {
                IntentReceiver receiver = (IntentReceiver) Class.forName(className).getConstructor().newInstance();
                genericReceiver2 = receiver;
                context.registerReceiver(receiver, receiver.getIntentFilter());
                genericReceiver2.setListener(genericListener);
                Debugger.i(LOG, "registered generic phone state receiver2: " + className);
            }
        } catch (Exception e) {
        }

        // The stock phone-state receiver and the telephony listener share one
        // PhoneCallStateListener, which gets both call events and signal and data callbacks.
        phoneReceiver = new PhoneStateReceiver();
        context.registerReceiver(phoneReceiver, phoneReceiver.getIntentFilter());
        PhoneCallStateListener phoneListener = new PhoneCallStateListener();
        phoneReceiver.setListener(phoneListener);
        telephonyManager = (TelephonyManager) context.getSystemService("phone");
        // Signal strengths, data activity and data connection state (plus mobile data state on P and later)
        telephonyManager.listen(phoneListener, Build.VERSION.SDK_INT >= 28 ? 524736 : 448);

        ringerModeReceiver = new RingerModeReceiver();
        context.registerReceiver(ringerModeReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
        ringerModeReceiver.listener = new RingerModeListener();

        connectivityReceiver = new ConnectivityReceiver();
        context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        connectivityReceiver.listener = new ConnectivityListener();

        Debugger.i(LOG, "createNetwork");
        // A failure here is only printed and leaves networkClient and networkCallback null.
        // checkNetworkStatus and isOnline test the client for null.
        try {
            networkClient = new NetworkTransport();
            networkClient.setCallback(networkCallback = new NetworkCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a data connection state code into a log label. Codes outside 0 to 3 come back as their
     * decimal text, e.g. 7 gives "7".
     */
    public final String dataStateName(int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "SUSPENDED";
            default:
                return Integer.toString(state);
        }
    }

    /**
     * Resets to speed 6 and quality 0, then overrides by type. Unknown types and unlisted mobile
     * subtypes keep those defaults. Example: TYPE_MOBILE with subtype 13 gives speed 2 and quality
     * 2, and TYPE_WIFI gives 1 and 1.
     */
    public final void setNetworkType(int type, int subType) {
        networkType = type;
        networkSubType = subType;
        lastNetworkSpeedType = 6;
        networkQuality = 0;
        // Type 99 is tested before the platform types and maps to speed 7 and quality 20.
        if (type == 99) {
            lastNetworkSpeedType = 7;
            networkQuality = 20;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            lastNetworkSpeedType = 1;
            networkQuality = 1;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // Map the mobile network subtype to speed type and quality
            switch (subType) {
                case 1:
                    lastNetworkSpeedType = 5;
                    networkQuality = 15;
                    break;
                case 2:
                    lastNetworkSpeedType = 4;
                    networkQuality = 13;
                    break;
                case 3:
                    lastNetworkSpeedType = 3;
                    networkQuality = 10;
                    break;
                case 4:
                    lastNetworkSpeedType = 5;
                    networkQuality = 14;
                    break;
                case 5:
                    lastNetworkSpeedType = 3;
                    networkQuality = 8;
                    break;
                case 6:
                    lastNetworkSpeedType = 3;
                    networkQuality = 9;
                    break;
                case 7:
                    lastNetworkSpeedType = 4;
                    networkQuality = 12;
                    break;
                case 8:
                    lastNetworkSpeedType = 3;
                    networkQuality = 5;
                    break;
                case 9:
                    lastNetworkSpeedType = 3;
                    networkQuality = 7;
                    break;
                case 10:
                    lastNetworkSpeedType = 3;
                    networkQuality = 6;
                    break;
                case 11:
                    lastNetworkSpeedType = 5;
                    networkQuality = 16;
                    break;
                case 12:
                    lastNetworkSpeedType = 3;
                    networkQuality = 3;
                    break;
                case 13:
                case 19:
                    lastNetworkSpeedType = 2;
                    networkQuality = 2;
                    break;
                case 14:
                    lastNetworkSpeedType = 3;
                    networkQuality = 11;
                    break;
                case 15:
                    lastNetworkSpeedType = 3;
                    networkQuality = 4;
                    break;
                // Subtype 18 gets the same codes as WiFi, so getStatusDetail reads WiFi RSSI for
                // it.
                case 18:
                    lastNetworkSpeedType = 1;
                    networkQuality = 1;
                    break;
                case 20:
                    lastNetworkSpeedType = 2;
                    networkQuality = 2;
                    break;
                default:
                    break;
            }
        } else if (type == ConnectivityManager.TYPE_WIMAX) {
            lastNetworkSpeedType = 2;
            networkQuality = 17;
        }
        Debugger.w(LOG, "setNetworkTypeInternal: type: " + networkQuality + ", lastNetworkSpeedType: " + lastNetworkSpeedType);
        // The speed type is pushed to serviceBridge only when one exists. The local fields are set
        // either way.
        if (networkController.serviceBridge != null) {
            networkController.serviceBridge.networkSpeedType = lastNetworkSpeedType;
        }
    }

    /**
     * Log label for a data activity direction. Codes outside 0 to 4 fall back to their number.
     */
    public final String dataDirectionName(int direction) {
        switch (direction) {
            case 0:
                return "NONE";
            case 1:
                return "IN";
            case 2:
                return "OUT";
            case 3:
                return "INOUT";
            case 4:
                return "DORMANT";
            default:
                return Integer.toString(direction);
        }
    }

    /**
     * setEnabled(true) appears to act as a probe whose result decides the reported status. A false
     * result sets error bit 1 (offline), a true one clears it, and the notification follows.
     */
    public void checkNetworkStatus() {
        // The two updateErrorBits calls mirror each other, passing 1 and 0 or 0 and 1, and both
        // paths refresh the notification. A null client does nothing.
        NetworkTransport client = networkClient;
        if (client != null) {
            if (!client.setEnabled(true)) {
                Debugger.i(LOG, "checkNetworkStatus: offline");
                networkController.updateErrorBits(1, 0);
                networkController.updateNotification();
            } else {
                Debugger.i(LOG, "checkNetworkStatus: online");
                networkController.updateErrorBits(0, 1);
                networkController.updateNotification();
            }
        }
    }

    /** Logs when data saver restricts background data on a metered network. */
    public void dataRestrictionCheck() {
        // The metered and restriction checks need API 24. A null ConnectivityManager skips the
        // check, and the method only logs.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && Build.VERSION.SDK_INT >= 24 && connectivityManager.isActiveNetworkMetered()
                && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Debugger.w(LOG, "dataRestrictionCheck: background data is restricted");
        }
    }

    /**
     * Loads a bundled CA certificate, then starts an HTTP transaction to the system-info endpoint
     * asking for JSON. The response handler is given a SatelliteModeController, the client and the
     * transaction.
     */
    public void requestSystemInfo() {
        Context context = this.context;
        NetworkTransport client = networkClient;
        SatelliteModeController listener = new SatelliteModeController(this);
        try {
            // A certificate failure is only logged, and the request is still sent.
            AppUtils.setCaCertificate(context.getResources().openRawResource(R.raw.thales_cert));
        } catch (Exception e) {
            Debugger.e("MLH", "Exception setting Example CA cert", e);
        }
        HttpTransaction transaction = client.createTransaction();
        transaction.setMethod(0);
        transaction.open("https://portal.example:9998/api/v2/about/system");
        transaction.setHeader("ACCEPT", "application/json");
        transaction.setListener(new ThalesResponseHandler(listener, client, transaction));
        // If the transaction cannot start, satellite mode is turned off and the CA certificate is
        // cleared straight away.
        if (!transaction.start()) {
            Debugger.w("MLH", "Error starting transaction");
            listener.setSatelliteMode(false);
            AppUtils.clearCaCertificate();
        }
    }

    /**
     * Ends the cellular voice call by one of three routes, chosen by platform tunables type and
     * API level. Any exception is logged, and false is returned.
     */
    public boolean endCsCall() {
        boolean ended = false;
        try {
            if (!(PlatformTunablesHelper.tunables() instanceof Sonim)) {
                if (Build.VERSION.SDK_INT >= 28) {
                    Debugger.i(LOG, "Use TelecomManager to end call");
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService("telecom");
                    if (telecomManager != null) {
                        telecomManager.endCall();
                    }
                } else {
                    Debugger.i(LOG, "Use ITelephony to end call");
                    // Before API 28, the hidden getITelephony method is reached by reflection on
                    // the concrete TelephonyManager class and made accessible.
                    Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                    getITelephony.setAccessible(true);
                    // ITelephony.endCall left the framework in API 29, so it is looked up by name too.
                    ITelephony telephony = (ITelephony) getITelephony.invoke(telephonyManager);
                    if (telephony != null) {
                        ended = (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
                    }
                }
            } else {
                Debugger.i(LOG, "Use Sonim API to end call");
                // The vendor call service is fetched with id 5. A RemoteException from it is
                // swallowed and leaves the result false.
                CallService callService = (CallService) SonimManager.getInstance(context).getService(5);
                try {
                    ended = callService.service.endCall();
                } catch (RemoteException e) {
                }
            }
        } catch (Exception e) {
            Debugger.e(LOG, "Fail: endCsCall: " + e);
        }
        return ended;
    }

    /**
     * Returns null without phone-state access, when PhoneNumberGuard blocks it, or without a
     * TelephonyManager. Example: a 12-character number returns its last 10 characters, while a
     * 9-character one or null is returned unchanged.
     */
    public String getPhoneNumber() {
        if (PermissionHelper.hasPhoneStateAccess(context) && !PhoneNumberGuard.isBlocked()) {
            TelephonyManager telephonyManager = this.telephonyManager;
            if (telephonyManager != null) {
                String line1Number = telephonyManager.getLine1Number();
                // Keep only the last 10 digits
                return line1Number != null && line1Number.length() >= 10
                        ? line1Number.substring(line1Number.length() - 10) : line1Number;
            }
        }
        return null;
    }

    /**
     * When the platform reports idle, the state kept by the generic receivers is used instead.
     * Example: platform IDLE with callState OFFHOOK gives OFFHOOK, while platform RINGING is
     * returned as is.
     */
    public int getCallState() {
        int state = telephonyManager.getCallState();
        return state == TelephonyManager.CALL_STATE_IDLE ? callState : state;
    }

    /**
     * Unlike checkNetworkStatus, this passes false to setEnabled and changes no error bits. No
     * client counts as offline.
     */
    public boolean isOnline() {
        NetworkTransport client = networkClient;
        return client != null && client.setEnabled(false);
    }

    // True when WiFi is enabled but not associated with any network
    public boolean isWifiConnected() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        return wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null
                && wifiManager.getConnectionInfo().getNetworkId() == -1;
    }

    /**
     * The transport queries this callback for status, radio type, signal detail and online state,
     * and uses it to bracket work with a wake lock. It reads the outer fields set by
     * setNetworkType and the signal listener.
     */
    public final class NetworkCallback implements NetworkTransport.Callback {

        /**
         * Last known connectivity. Outer listeners set it false on connectivity loss or on a voice
         * call that blocks data, and true in applyNetworkChange. onResult returns it when not
         * asked to check.
         */
        public boolean connected = true;

        public NetworkCallback() {}

        // Receive notification from inner network client
        @Override
        public void onError(NetworkTransport.FailureReason reason) {
            Debugger.e(LOG, "Network error: " + reason);
        }

        @Override
        public int getStatusCode() {
            return networkQuality;
        }

        @Override
        public int getRadioType() {
            return lastNetworkSpeedType;
        }

        @Override
        public int getStatusDetail() {

            // Quality 1 comes from WiFi or mobile subtype 18, so WiFi RSSI is read. With no
            // WifiManager or connection info, or on an exception, 0 is returned.
            if (networkQuality == 1) {
                try {
                    int strength = 0;
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            strength = wifiInfo.getRssi(); // No mapping
                            Debugger.i(LOG, "Got WiFi RSSI=" + strength);
                        }
                    }
                    return strength;
                } catch (Exception e) {
                    Debugger.i(LOG, "Exception getting WiFi RSSI: " + e.toString());
                    return 0;
                }
            } else {
                // Other quality codes report the stored cellular strength as is. That value is 0
                // for phone types other than GSM or CDMA.
                int strength = 0;
                Debugger.i(LOG, "Got Cellular RSSI, type=" + networkQuality + ", rssi=" + signalStrength);
                strength = signalStrength; // No mapping
                return strength;
            }
        }

        @Override
        public boolean onResult(boolean online) {
            // Only a true argument triggers a fresh check of the active network, and the result is
            // stored in connected and returned. Example: an active but unconnected network gives
            // false. A missing ConnectivityManager returns true without touching connected.
            if (online) {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Debugger.e(LOG, "Could not get ConnectivityManager");
                    return true;
                }

                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    Debugger.s(LOG, "active network: " + activeNetworkInfo.toString());
                    connected = activeNetworkInfo.isConnected();
                    return connected;
                } else {
                    Debugger.w(LOG, "no active network");
                    connected = false;
                    return false;
                }
            }
            return connected; // use current state
        }

        @Override
        public Object getData() {
            // Acquire wake lock with a timeout so it is released automatically
            PowerManager.WakeLock wakeLock = networkController.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LogObserver.TAG + ":RealNetworkWakeLock");
            // The timeout is 10 * 60 * 1000 = 600000 ms, ten minutes, so the partial wake lock
            // lapses even if onData never runs. The object returned here is what onData expects to
            // release.
            final long DEFAULT_WAKELOCK_TIMEOUT = 10 * 60 * 1000;
            wakeLock.acquire(DEFAULT_WAKELOCK_TIMEOUT);
            Debugger.i(LOG, "Acquire wakeLock " + wakeLock);
            return wakeLock;
        }

        @Override
        public void onData(Object wakeLock) {
            // Ensure wakeLock is released
            if (wakeLock == null) {
                return;
            }
            PowerManager.WakeLock wLock = (PowerManager.WakeLock) wakeLock;
            if (wLock.isHeld()) {
                Debugger.i(LOG, "Release wakeLock " + wakeLock);
                wLock.release();
            }
        }
    }

    /**
     * Handles connectivity broadcasts. A loss sets error bits and sends a code to the transport. A
     * new network updates the type, and may clear the bits and start core.
     */
    public class ConnectivityListener implements ConnectivityReceiver.ConnectivityListener {

        public ConnectivityListener() {}

        public void onConnectivityChanged() {

            // Update notification for connectivity change
            boolean airplaneModeEnabled = (Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
            if (airplaneModeEnabled) {
                networkController.errorBits |= 2;
                networkController.notifyFailures = true;
            } else {
                networkController.errorBits |= 1;
                if (isWifiConnected()) {
                    networkController.notifyFailures = true;
                }
            }
            // The callback is marked offline before the notification refresh, so onResult(false)
            // reports offline until applyNetworkChange runs.
            networkCallback.connected = false;
            networkController.updateNotification();

            // Update Client
            if (airplaneModeEnabled) {
                networkClient.notifyCode(2);
            } else {
                networkClient.notifyCode(0);
            }
        }

        public void onNetworkChanged(int type, int subType) {
            // Order: mark ready, request system info, update the type unless ignored, notify the
            // transport it opened, then poll it.
            networkReady = true;

            requestSystemInfo();

            if (!ignoreNetworkChanges) {
                setNetworkType(type, subType);
            }

            networkClient.notifyOpened();

            // Poll the Client
            if (!networkClient.setEnabled(false)) {
                if (networkType == ConnectivityManager.TYPE_MOBILE &&
                        (networkSubType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                                networkSubType == TelephonyManager.NETWORK_TYPE_CDMA ||
                                networkSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                                networkSubType == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
                    // Ignoring the network change for data network
                    return;
                }
                applyNetworkChange(type, subType);
            }
        }

        /**
         * Sets the type even when changes are ignored, clears error bit values 1, 2 and 4, and
         * marks the callback connected. It refreshes the notification before telling the transport
         * it closed.
         */
        public void applyNetworkChange(int type, int subType) {
            setNetworkType(type, subType);

            // Update the Network Manager fields
            networkController.errorBits &= ~1;
            networkController.errorBits &= ~2;
            networkController.errorBits &= ~4;
            networkCallback.connected = true;
            networkController.updateNotification();

            networkClient.notifyClosed();

            // Start Core if not connected
            PlatformTunables tunables = PlatformTunablesHelper.tunables();
            if (tunables.isHeadless || tunables instanceof Talkpod) {
                if (!networkController.isCoreConnected()) {
                    networkController.startCore(networkController.getUserAccount());
                }
            }
        }
    }

    /**
     * Gets telephony callbacks and PhoneStateReceiver events: press for an incoming call, release
     * for idle, long press for answered. It arbitrates between a running PTT call and the cellular
     * call by the configured priority.
     */
    public final class PhoneCallStateListener extends PhoneStateListener implements IntentReceiver.PowerKeyEventListener {
        public PhoneCallStateListener() {
        }

        @Override
        public void onPress() { // Incoming voice call
            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.setVoiceCallActive();
            }

            // On these four subtypes a voice call cuts data. Error bit value 2 is set, the
            // callback goes offline and the transport gets code 1. The priority logic and the
            // ring-state update are skipped.
            if (networkType == ConnectivityManager.TYPE_MOBILE){
                if (networkSubType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                        networkSubType == TelephonyManager.NETWORK_TYPE_CDMA ||
                        networkSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        networkSubType == TelephonyManager.NETWORK_TYPE_EVDO_A) {

                    final String text = "Voice call. Network ("+networkSubType+") does not support simultaneous voice/data";
                    Debugger.i(LOG, text);

                    networkController.errorBits |= 2;
                    networkController.notifyFailures = true;
                    if (networkCallback != null) {
                        networkCallback.connected = false;
                    }
                    networkController.updateNotification();

                    networkClient.notifyCode(1);

                    return;
                }
            }

            // Priority defaults to 2 when no config is loaded.
            int callPriority = 2; // eptt default priority
            Configuration cfg = networkController.configManager.getConfig();
            if (cfg != null) {
                callPriority = cfg.callPriority.use;
            }

            int callState = telephonyManager.getCallState();
            boolean inPttCall = networkController.callManager != null && networkController.callManager.hasCalls();
            boolean inInitiatedEmergency = false;
            if (inPttCall && networkController.callManager.emergencyCall != null) {
                if (networkController.callManager.emergencyCall.isLocalEmergency()) {
                    inInitiatedEmergency = true;
                }
            }
            Debugger.i(LOG, "incomingCall callPriority=" + callPriority + ", callState=" + callState + ", inPttCall=" + inPttCall + ", inInitiatedEmergency" + inInitiatedEmergency);

            // && binds tighter than ||, so PTT wins on priority 1 or 3, or on 2 during a locally
            // started emergency. Voice wins on 2 without that emergency, but only once off-hook,
            // or ringing on one platform type. Anything else resumes the selected transmit call,
            // e.g. priority 2 while ringing elsewhere, or an unlisted priority. With no PTT call,
            // nothing is ended.
            if (inPttCall) {
                if (inInitiatedEmergency && callPriority == 2 || callPriority == 1 || callPriority == 3) {
                    Debugger.i(LOG, "EPTT has priority. Rejecting voice call");
                    if (!endCsCall()) {
                        Debugger.e(LOG, "Fail: incomingCall: endCsCall");
                    }
                } else if (!inInitiatedEmergency && callPriority == 2
                        && (callState == TelephonyManager.CALL_STATE_OFFHOOK
                        || PlatformTunablesHelper.tunables() instanceof Sonim && callState == TelephonyManager.CALL_STATE_RINGING)) {
                    Debugger.i(LOG, "Voice has priority. Ending EPTT call");
                    networkController.callManager.endAllCalls(11, false);
                } else {
                    Debugger.i(LOG, "No preference. Accept voice call. Leave EPTT alone");
                    if (networkController.callManager.selectedTxCall != null) {
                        networkController.callManager.selectedTxCall.resumeCall();
                    }
                }
            }
            // The registry gets ring state 1 here, 0 on idle and 2 when answered.
            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(1);
            }
        }

        @Override
        public void onRelease() { // Voice call idle
            Debugger.i(LOG, "call idle: " + connectivityReceiver + ", " + networkController.serviceBridge + ", " +  networkController.listenerRegistry);
            // Asks the connectivity receiver to notify its listener again, then tells the bridge
            // and the registry that the call ended.
            if (connectivityReceiver != null) {
                connectivityReceiver.notifyListener();
            }
            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.onVoiceCallEnded();
            }
            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(0);
            }
        }

        @Override
        public void onLongPress() { // Voice call answered
            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.setVoiceCallActive();
            }

            // Same arbitration as onPress, but without the telephony call-state check or the
            // data-cut branch. Voice wins on priority 2 without a local emergency.
            int callPriority = 2; // eptt default priority
            Configuration cfg = networkController.configManager.getConfig();
            if (cfg != null) {
                callPriority = cfg.callPriority.use;
            }
            boolean inPttCall = networkController.callManager != null && networkController.callManager.hasCalls();
            boolean inInitiatedEmergency = false;
            if (inPttCall && networkController.callManager.emergencyCall != null) {
                if (networkController.callManager.emergencyCall.isLocalEmergency()) {
                    inInitiatedEmergency = true;
                }
            }
            Debugger.i(LOG, "answeredCall callPriority=" + callPriority + ", inPttCall=" + inPttCall + ", inInitiatedEmergency" + inInitiatedEmergency);

            if (inPttCall) {
                if (inInitiatedEmergency && callPriority == 2 || callPriority == 1 || callPriority == 3) {
                    Debugger.i(LOG, "EPTT has priority. End voice call");
                    if (!endCsCall()) {
                        Debugger.e(LOG, "Fail: answeredCall: endCsCall");
                    }
                } else if (!inInitiatedEmergency && callPriority == 2) {
                    Debugger.i(LOG, "Voice has priority. Ending EPTT call");
                    networkController.callManager.endAllCalls(11, false);
                } else {
                    Debugger.i(LOG, "No preference. Keep voice call. Leave EPTT alone");
                    if (networkController.callManager.selectedTxCall != null) {
                        networkController.callManager.selectedTxCall.resumeCall();
                    }
                }
            }
            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(2);
            }
        }

        @Override
        public void onDataActivity(int direction) {
            Debugger.w(LOG, "onDataActivity direction=" + dataDirectionName(direction));
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Disconnected, connecting, connected, suspended
            Debugger.w(LOG, "onDataConnectionStateChanged type=" + networkType + ", state=" + dataStateName(state));
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            final boolean strengthChanged;

            // Stores the reading that matches the phone type: GSM signal strength for GSM and CDMA
            // dBm for CDMA. Other types reset it to 0 and never log. The change test compares
            // against the stored value before overwriting it, so only a differing reading is
            // logged.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM: {
                    strengthChanged = (signalStrength.getGsmSignalStrength() != NetworkStateManager.this.signalStrength);
                    NetworkStateManager.this.signalStrength = signalStrength.getGsmSignalStrength();
                    break;
                }
                case TelephonyManager.PHONE_TYPE_CDMA: {
                    strengthChanged = (signalStrength.getCdmaDbm() != NetworkStateManager.this.signalStrength);
                    NetworkStateManager.this.signalStrength = signalStrength.getCdmaDbm();
                    break;
                }
                default: {
                    strengthChanged = false;
                    NetworkStateManager.this.signalStrength = 0;
                    break;
                }
            }

            if (strengthChanged) {
                Debugger.i(LOG, "onSignalStrengthsChanged: " + NetworkStateManager.this.signalStrength);
            }
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            Debugger.w(LOG, "onUserMobileDataStateChanged" + enabled);
        }
    }

    /**
     * Handles call events from the receivers loaded from config. It records callState itself for
     * getCallState, ignores call priority, and favors voice unless a local emergency is running.
     */
    public final class GenericPhoneStateListener implements IntentReceiver.PowerKeyEventListener {

        public GenericPhoneStateListener() {
            super();
        }

        @Override
        public void onPress() { // Incoming voice call
            callState = TelephonyManager.CALL_STATE_RINGING;

            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.setVoiceCallActive();
            }
            if (!yieldToVoiceCall()) {
                Debugger.e(GPSL_LOG, "incomingCall callManager=" + networkController.callManager);
            }

            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(1);
            }
        }

        @Override
        public void onRelease() { // Voice call idle
            Debugger.i(GPSL_LOG, "call idle: " + connectivityReceiver + ", " + networkController.serviceBridge + ", " +  networkController.listenerRegistry);
            callState = TelephonyManager.CALL_STATE_IDLE;
            if (connectivityReceiver != null) {
                connectivityReceiver.notifyListener();
            }
            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.onVoiceCallEnded();
            }

            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(0);
            }
        }

        @Override
        public void onLongPress() { // Voice call answered
            callState = TelephonyManager.CALL_STATE_OFFHOOK;

            if (networkController.serviceBridge != null) {
                networkController.serviceBridge.setVoiceCallActive();
            }
            if (!yieldToVoiceCall()) {
                Debugger.e(GPSL_LOG, "answeredCall callManager=" + networkController.callManager);
            }

            if (networkController.listenerRegistry != null) {
                networkController.listenerRegistry.onRingStateChange(2);
            }
        }

        /**
         * Ends all PTT calls unless a locally started emergency is running. Returns true only when
         * calls were ended. False covers no call manager, no calls, or the emergency case, and
         * both callers log it as an error.
         */
        public final boolean yieldToVoiceCall() {

            if (networkController.callManager != null && networkController.callManager.hasCalls()) {
                boolean inEmergency = false;
                if (networkController.callManager.emergencyCall != null &&
                        networkController.callManager.emergencyCall.isLocalEmergency()) {
                    inEmergency = true;
                }
                if (!inEmergency) {
                    Debugger.i(GPSL_LOG, "Voice has priority. Ending EPTT call");
                    networkController.callManager.endAllCalls(11, false);
                    return true;
                }
            }
            return false;
        }
    }

    public class RingerModeListener implements RingerModeReceiver.RingerModeListener {

        public RingerModeListener() {}

        /** A new ringer mode can turn implicit DND on or off. */
        @Override
        public void ringerModeChange(int ringerMode) {
            Debugger.i(LOG, "ringerModeChange: " + ringerMode);
            networkController.coreStateManager.updateImplicitDnd(ringerMode);
        }
    }
}
