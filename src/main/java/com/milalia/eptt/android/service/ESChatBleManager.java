/*
 * Manages Bluetooth LE push-to-talk accessories through RxAndroidBle. It builds scan filters from
 * a fixed set of known button types, scans, and connects to a chosen device, keeping each active
 * Rx subscription in a field so disconnect can dispose of it. Scan results, connection state,
 * connection results and errors go to separate handler objects that receive this manager and call
 * back into its methods and public fields. Devices named with ASB must be bonded first: connect
 * starts bonding, a BondStateReceiver waits for it and retries connect, and a scheduler timer
 * reports a Bonding error if no bond arrives in time.
 */
package com.milalia.eptt.android.service;

import static android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED;
import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothDevice.ERROR;
import static android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE;
import static android.bluetooth.BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.base.BleButton;
import app.base.ButtonSource;
import app.base.KeyDevice;
import app.audio.routing.BaseStateOperation;
import app.audio.routing.BleClientStateErrorHandler;
import app.audio.routing.BleClientStateListener;
import app.audio.routing.BleConnectionHandler;
import app.audio.routing.BleErrorListener;
import app.audio.routing.BleScanCallbacks;
import app.audio.routing.BleScanStopAction;
import app.audio.routing.BluetoothHelper;
import app.audio.routing.ConnectErrorHandler;
import app.audio.routing.ConnectionErrorConsumer;
import app.audio.routing.ConnectionStateConsumer;
import app.audio.routing.DelayedFilter;
import app.audio.routing.ScanErrorHandler;
import app.audio.routing.ScanResultConsumer;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.UndeliverableFilter;

import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.milalia.eptt.android.common.ESChatBleButton;
import com.milalia.eptt.android.common.accessory.AccessoryButton;
import com.milalia.eptt.android.common.aina.AinaBleButton;
import com.milalia.eptt.android.common.pryme.PrymeAccessory;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

public class ESChatBleManager {
    /**
     * PREFERRED_BLE_BUTTON_KEY is the shared-preferences key that getPreferredButton reads and
     * disconnect removes.
     */
    private static final String
            BLE_TAG = "ESCBLE",
            PREFERRED_BLE_BUTTON_KEY = "bleButton";
    /**
     * Seconds, fed into connectTimeout for establishConnection.
     */
    private static final long CONNECT_BACKOFF = 1;
    /**
     * Converted with SECONDS.toMillis, so 30 becomes 30000 ms on the scheduler.
     */
    private static final long BONDING_TIMEOUT = 30; // seconds
    public final CoreServiceManager serviceHelper;
    public final Context context;
    public final RxBleClient bleClient;
    public final ScanSettings scanSettings;
    public final BluetoothHelper bondHelper;
    /**
     * Created once in the constructor and kept for the manager's lifetime; disconnect does not
     * touch it.
     */
    public Disposable stateSubscription;

    /**
     * Optional, and null-checked at every use here; it receives adapter client-state changes and
     * scan-state changes.
     */
    public BleScanCallbacks stateListener;
    /**
     * Optional; when null, onError and reportError only log.
     */
    public BleErrorListener errorListener;
    public final ButtonSource.PttListener bleConfig;
    public final ButtonSource.EmergencyListener bleEventConfig;
    public final KeyDevice.ChannelKeyListener bleButtonRegistry;

    /**
     * Starts as Initializing and is changed only through setState, where an active scan forces
     * Scan.
     */
    public ScanState state = ScanState.Initializing;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null means a scan is active, since isScanning relies solely on this field.
     */
    public Disposable scanSubscription;
    public Disposable connectionSubscription;
    public Disposable connectionStateSubscription;
    public Disposable pttNotificationSubscription;
    public Disposable discoverySubscription;
    /**
     * Registered in connect for ASB devices that are not yet bonded.
     */
    public BondStateReceiver bondReceiver;

    /**
     * Holds the device last passed to connect; disconnect does not clear it, so retryConnect can
     * reconnect to it after bonding.
     */
    public RxBleDevice connectedDevice = null;
    public final Timeout connectTimeout = new Timeout(CONNECT_BACKOFF, TimeUnit.SECONDS);
    /**
     * Keyed by each button's service UUID; the first registered button for a UUID wins.
     */
    public final Map<UUID, BleButton> buttonsByUuid = new HashMap<>();
    public ScanFilter[] scanFilters = null;

    /**
     * Listens for bond-state broadcasts while an ASB device bonds. Only a BONDING to BONDED
     * transition unregisters it and retries connect. Any other transition, such as a failed bond
     * falling back to NONE, is only logged and leaves bondingTimeout to report the failure.
     */
    public class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context_, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action != null && action.equals(ACTION_BOND_STATE_CHANGED)) {
                // ERROR is the fallback for a missing extra and never matches the BONDED/BONDING
                // check below.
                int currentBondState = intent.getIntExtra(EXTRA_BOND_STATE, ERROR);
                int previousBondState = intent.getIntExtra(EXTRA_PREVIOUS_BOND_STATE, ERROR);
                Debugger.i(BLE_TAG, "bonded " + previousBondState + " " + currentBondState);
                if (currentBondState == BOND_BONDED && previousBondState == BOND_BONDING) {
                    unregisterBondReceiver();
                    // connect then finds the device BONDED, cancels the bonding timer and
                    // establishes the connection.
                    retryConnect();
                }
            }
        }
    }

    public enum ScanState {
        Initializing,
        Idle,
        Scan
    }

    /**
     * Armed by connect for an unbonded ASB device. On expiry it stops listening for bond changes
     * and reports a Bonding error that carries no throwable or device.
     */
    public final BaseStateOperation bondingTimeout = new BaseStateOperation() {
        @Override
        public void expired() {
            Debugger.w(BLE_TAG, "binding timeout");
            unregisterBondReceiver();
            onError(new ESChatBleManagerError(ESChatBleManagerError.Type.Bonding));
        }
    };

    /**
     * Armed by scan only for a positive timeout; expiry stops the scan.
     */
    public final BaseStateOperation scanTimeout = new BaseStateOperation() {
        @Override
        public void expired() {scan(false, 0L);}
    };

    /**
     * disconnect clears this reference unless that device is still connected, in which case it
     * removes the device's bond instead.
     */
    public RxBleDevice bondedDevice = null;

    /**
     * Cleared only when a scan actually starts.
     */
    public final HashSet<String> discoveredAddresses = new HashSet<>();

    /**
     * The order matters here: serviceHelper supplies the context, and the scan filters are built
     * from buttonsByUuid only after every button is registered.
     */
    public ESChatBleManager(CoreServiceManager serviceHelper_,
                            ButtonSource.PttListener config,
                            ButtonSource.EmergencyListener eventConfig,
                            KeyDevice.ChannelKeyListener keyRegistry) {
        Debugger.i(BLE_TAG, "ESChatBleManagerRx init");
        this.serviceHelper = serviceHelper_;
        this.context = serviceHelper.context;
        this.bondHelper = new BluetoothHelper();
        this.bleClient = RxBleClient.create(context);
        // This replaces RxJava's global error handler for every stream in the process, not only
        // the BLE ones.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(UndeliverableFilter.INSTANCE);
        RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(Log.INFO)
                .setShouldLogScannedPeripherals(true)
                .setMacAddressLogSetting(Integer.MAX_VALUE)
                .setUuidsLogSetting(Integer.MAX_VALUE)
                .build());

        // The client-state handlers receive this manager and react to adapter changes such as
        // Bluetooth turning off.
        this.stateSubscription = bleClient.observeStateChanges()
                .subscribe(new BleClientStateListener(this), new BleClientStateErrorHandler(this));

        this.bleConfig = config;
        this.bleEventConfig = eventConfig;
        this.bleButtonRegistry = keyRegistry;

        // Uses low-latency scanning, reports every match, and checks location services before a
        // scan.
        this.scanSettings = new ScanSettings.Builder()
                .setShouldCheckLocationServicesState(true)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

        // Registration order decides which button keeps a service UUID that two buttons share.
        List<BleButton> buttons = Arrays.asList(new ESChatBleButton(), new PrymeAccessory(), new AinaBleButton(), new AccessoryButton());
        for (BleButton button : buttons) {
            registerBleButton(button);
        }

        List<ScanFilter> filters = new ArrayList<>();
        Set<UUID> uniqueServiceIds = buttonsByUuid.keySet();
        // Each unique service UUID gets one filter, plus one more for its button's primary ID when
        // present; for example, four registered UUIDs that each have a primary ID give eight
        // filters. A device matching any filter is reported.
        for (UUID uuid : uniqueServiceIds) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            BleButton button = buttonsByUuid.get(uuid);
            if (button != null && button.getPrimaryId() != null) {
                UUID serviceId = button.getPrimaryId();
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceId)).build());
            }
        }
        this.scanFilters = filters.toArray(new ScanFilter[0]);
    }

    /**
     * Stops any scan first, even if the connect is then refused because the adapter is not READY.
     * In that case the listener is told the client state and nothing else changes.
     */
    public void connect(RxBleDevice rxBleDevice) {
        Debugger.i(BLE_TAG, "connect: " + rxBleDevice.getName());
        Debugger.s(BLE_TAG, "connect: " +  rxBleDevice.getMacAddress());
        if (isScanning()) scan(false, 0L);
        if (bleClient.getState() != RxBleClient.State.READY) {
            Debugger.i(BLE_TAG, "Connect ignored because bluetooth is not ready.");
            if (stateListener != null) {
                stateListener.onClientStateChanged(bleClient.getState());
            }
            return;
        }

        // This is set before disconnect runs, and disconnect leaves it in place.
        connectedDevice = rxBleDevice;
        // Tears down subscriptions from any earlier connection and clears the preferred-button
        // preference before the new attempt.
        disconnect();

        // Check the bond state
        final BluetoothDevice bluetoothDevice = rxBleDevice.getBluetoothDevice();
        boolean isEncrypted = false;
        try {
            // isEncrypted is not public API, so it is looked up through reflection
            Method isEncryptedMethod = bluetoothDevice.getClass().getMethod("isEncrypted");
            // On any failure isEncrypted stays false; it only feeds the log line below.
            isEncrypted = (Boolean) isEncryptedMethod.invoke(bluetoothDevice);
        } catch (Exception e) {
            Debugger.e("BDH", e.getMessage(), e);
        }
        Debugger.i(BLE_TAG,
                new StringBuilder("isEncrypted=").append(isEncrypted)
                        .append(", isConnected=").append(bondHelper.isDeviceConnected(bluetoothDevice))
                        .append(", Bond=").append(bluetoothDevice.getBondState()).toString());

        // Only the ASB devices have bonding restrictions
        if (rxBleDevice.getName() != null && rxBleDevice.getName().contains("ASB")) {
            int bondState = rxBleDevice.getBluetoothDevice().getBondState();
            // For an unbonded or still bonding ASB device the connection waits for the bond
            // receiver or the bonding timeout; retryConnect reconnects later.
            if (bondState == BOND_NONE || bondState == BOND_BONDING) {
                Debugger.i(BLE_TAG, "Not bonded");
                // Bonding is started only from NONE; a device that is already BONDING is just
                // waited on.
                if (bondState == BOND_NONE) rxBleDevice.getBluetoothDevice().createBond();
                IntentFilter filter = new IntentFilter(ACTION_BOND_STATE_CHANGED);
                this.bondReceiver = new BondStateReceiver();
                context.registerReceiver(bondReceiver, filter);
                // If no BONDING to BONDED broadcast arrives within 30 seconds, bondingTimeout
                // reports a Bonding error. Any bond state other than NONE, BONDING or BONDED
                // triggers no connection attempt at all.
                this.serviceHelper.scheduler.setTimer(this.bondingTimeout, SECONDS.toMillis(BONDING_TIMEOUT));
            } else if (bondState == BOND_BONDED) {
                Debugger.i(BLE_TAG, "Bonded");
                // Cancels a timer left by an earlier unbonded attempt, which is the path
                // retryConnect takes.
                if (this.serviceHelper.scheduler.hasTimer(this.bondingTimeout)) this.serviceHelper.scheduler.cancelTimer(this.bondingTimeout);
                establishConnection(rxBleDevice);
            }
        } else {
            // all other devices connect normally
            if (rxBleDevice.getBluetoothDevice().getBondState() == BOND_BONDED) {
                // Non-ASB devices have any existing bond removed, so they connect unbonded.
                Debugger.i(BLE_TAG, "bond exists, removing before establishing connection");
                bondHelper.removeBondOf(rxBleDevice.getBluetoothDevice());
            }
            establishConnection(rxBleDevice);
        }
    }

    /**
     * Subscribes to connection-state changes before requesting the connection. The connection
     * itself uses autoConnect true and the one-second timeout, delivers results on the main
     * thread, and is resubscribed according to DelayedFilter.
     */
    public final void establishConnection(RxBleDevice rxBleDevice) {
        Debugger.i(BLE_TAG, "establishConnection");
        try {
            this.connectionStateSubscription = rxBleDevice
                    .observeConnectionStateChanges()
                    .subscribe(new ConnectionStateConsumer(this, rxBleDevice), new ConnectionErrorConsumer(this));

            this.connectionSubscription = rxBleDevice.establishConnection(true, connectTimeout)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .retryWhen(DelayedFilter.INSTANCE)
                    .subscribe(new BleConnectionHandler(this, rxBleDevice), new ConnectErrorHandler(this));
        } catch (Exception e) {
            // Only exceptions thrown while subscribing land here; stream errors go to the error
            // handler objects.
            Debugger.e(BLE_TAG, "establishConnection", e);
        }
    }

    /**
     * While a scan subscription exists, state is pinned to Scan whatever is requested. The
     * listener is notified when the requested state differs from the old one, and it receives the
     * stored state. For example, during a scan an old Scan with Idle requested notifies Scan.
     */
    public final void setState(ScanState newState) {
        ScanState oldState = state;
        // Scan operation takes priority over other requested state.
        if (isScanning() == false) {
            state = newState;
        } else {
            state = ScanState.Scan;
        }
        Debugger.i(BLE_TAG, new StringBuilder("setState ").append(oldState.name())
                .append(" -> ").append(newState.name()).toString());
        Debugger.i(BLE_TAG, new StringBuilder("setState listener registered ").append(null != stateListener).toString());
        if (oldState != newState && stateListener != null) {
            stateListener.onScanStateChanged(state);
        }
    }


    /**
     * This is the path for errors without a throwable, such as the bonding timeout.
     */
    private void onError(ESChatBleManagerError error) {
        Debugger.i(BLE_TAG, "onError");
        if (errorListener != null) errorListener.onBleError(error);
    }

    /**
     * Utility method to dispatch a JVM error.
     */
    public final void reportError(Throwable throwable, ESChatBleManagerError.Type type) {

        // A null throwable reports nothing. Otherwise the error carries bondedDevice whenever
        // connectedDevice is non-null.
        if (throwable != null) {
            Debugger.e(BLE_TAG, new StringBuilder("error ").append(throwable.getMessage()).toString());
            if (null != errorListener) {
                if (null != connectedDevice) {
                    errorListener.onBleError(new ESChatBleManagerError(throwable, type, bondedDevice));
                }
                else {
                    errorListener.onBleError(new ESChatBleManagerError(throwable, type));
                }
            }
        }
    }

    /**
     * Returns null only when context is null, and every caller here checks for that.
     */
    public final SharedPreferences getSharedPrefs() {
        if (context != null) {
            return context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
        } else {
            Debugger.w(BLE_TAG, "getSharedPrefs ctx null");
            return null;
        }
    }

    private void retryConnect() {
        Debugger.i(BLE_TAG, "retryConnect");
        RxBleDevice candidate = this.connectedDevice;
        // Does nothing if connect was never called.
        if (candidate != null) connect(candidate);
    }

    /**
     * Each subscription is disposed and then nulled, so repeated calls skip the parts that are
     * already torn down.
     */
    public void disconnect() {
        Debugger.i(BLE_TAG, "disconnect");
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            Debugger.i(BLE_TAG, "removePreferred");
            prefs.edit().remove(PREFERRED_BLE_BUTTON_KEY).commit();
        }

        if (isScanning()) {
            Debugger.i(BLE_TAG, "disconnect stop scan");
            scan(false, 0L);
        }

        unregisterBondReceiver();
        // The bond is removed only while the device is still connected; otherwise the reference is
        // dropped.
        if (this.bondedDevice != null && this.bondHelper.isDeviceConnected(this.bondedDevice.getBluetoothDevice())) {
            Debugger.i(BLE_TAG, new StringBuilder("removeBond = ").append(this.bondHelper.removeBondOf(this.bondedDevice.getBluetoothDevice())).toString());
        } else {
            this.bondedDevice = null;
        }

        if (connectionSubscription != null) {
            Debugger.i(BLE_TAG, "disconnect: dispose of connection");
            connectionSubscription.dispose();
            connectionSubscription = null;
        }

        if (connectionStateSubscription != null) {
            Debugger.i(BLE_TAG, "disconnect: dispose of connection state observer");
            connectionStateSubscription.dispose();
            connectionStateSubscription = null;
        }

        if (pttNotificationSubscription != null) {
            Debugger.i(BLE_TAG, "disconnect: dispose of ptt notification observer");
            pttNotificationSubscription.dispose();
            pttNotificationSubscription = null;
        }

        if (discoverySubscription != null) {
            Debugger.i(BLE_TAG, "disconnect: service discovery disposable observer");
            discoverySubscription.dispose();
            discoverySubscription = null;
        }
    }

    public final void unregisterBondReceiver() {
        Debugger.i(BLE_TAG, "unregisterBondReceiver");
        // Exceptions, such as those raised when no receiver is registered or it was already
        // removed, are logged and swallowed. This lets disconnect, the bond receiver and the
        // bonding timeout all call it in any order.
        try {
            context.unregisterReceiver(this.bondReceiver);
        } catch (Exception e) {
            Debugger.i(BLE_TAG, e.getMessage());
        }
    }

    /**
     * Returns an empty string when the key is unset or preferences are unavailable.
     */
    public String getPreferredButton() {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            return prefs.getString(PREFERRED_BLE_BUTTON_KEY, "");
        } else {
            return "";
        }
    }

    private void registerBleButton(BleButton instance) {
        Debugger.i(BLE_TAG, new StringBuilder("registerBleButton ").append(instance.getDeviceName()).toString());
        UUID serviceId = instance.getServiceId();
        // A later button with an already registered service UUID is ignored.
        if (!buttonsByUuid.containsKey(serviceId)) {
            buttonsByUuid.put(serviceId, instance);
        }
    }

    public boolean isScanning() { return this.scanSubscription != null; }

    /**
     * A scan starts only when enabled is true, no scan is active, the adapter is READY and scan
     * permission is granted. Any other call disposes the current scan if there is one, so
     * scan(true) during a scan stops it.
     */
    public void scan(boolean enabled, long timeout) {
        Debugger.i(BLE_TAG, "scan " + enabled + ", timeout=" + timeout + " " + bleClient.getState().name());
        // When the adapter is not ready the listener is told, and the start condition below then
        // fails too.
        if (bleClient.getState() != RxBleClient.State.READY) {
            Debugger.w(BLE_TAG, "scan cannot start because bluetooth is not ready.");
            if (stateListener != null) {
                stateListener.onClientStateChanged(bleClient.getState());
            }
        }

        if (enabled && !isScanning() && (bleClient.getState() == RxBleClient.State.READY)) {
            if (bleClient.isScanRuntimePermissionGranted()) {
                discoveredAddresses.clear();
                // This runs before scanSubscription is assigned, so isScanning is still false and
                // state becomes Scan as requested.
                setState(ScanState.Scan);
                // doFinally also runs the stop action after errors and disposal, not only after
                // completion.
                scanSubscription = bleClient.scanBleDevices(scanSettings, scanFilters)
                        .doFinally(new BleScanStopAction(this))
                        .doOnComplete(new BleScanStopAction(this))
                        .subscribe(new ScanResultConsumer(this), new ScanErrorHandler(this));
                // The timeout is in milliseconds on the scheduler; zero or less leaves the scan
                // running until it is stopped explicitly.
                if (timeout > 0L) {
                    this.serviceHelper.scheduler.setTimer(this.scanTimeout, timeout);
                }
            }
            else {
                // No scan starts and the state is left unchanged; only the permissions the library
                // recommends are logged.
                String[] missingPermissions = bleClient.getRecommendedScanRuntimePermissions();
                Debugger.w(BLE_TAG, new StringBuilder("scan: Missing permissions ").append(Arrays.toString(missingPermissions)).toString());
            }
        } else {
            if (null != this.scanSubscription) {
                this.scanSubscription.dispose();
            }
        }
    }
}
