/*
 * Connects a client app to a system binder service, registers the client with it, and hands out
 * feature wrappers bound to that service. The constructor looks the service up once, then
 * registers a broadcast receiver; each broadcast whose state extra is true or missing repeats the
 * lookup and registration. getInstance keeps one lazily created manager in a static field.
 * createFeature maps a numeric id to a wrapper built around whatever service reference is current
 * at the time of the call.
 */
package spcc.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import spcc.client.bluetooth.BluetoothFeature;
import spcc.client.cache.StateCache;
import spcc.client.net.NetFeature;
import spcc.client.phone.CallFeature;
import spcc.client.phone.ContactFeature;
import spcc.client.phone.PhoneFeature;
import spcc.client.power.PowerFeature;
import spcc.client.power.PowerStateFeature;
import spcc.client.scout.alarm.AlarmFeature;
import spcc.client.scout.battery.BatteryFeature;
import spcc.client.scout.camera.CameraFeature;
import spcc.client.scout.display.DisplayFeature;
import spcc.client.scout.network.ScoutNetworkManager;
import spcc.client.scout.sensor.SensorFeature;
import spcc.client.sms.SmsFeature;
import spcc.client.wifi.WifiFeature;
import spcc.service.aidl.ServiceInterface;

public class SpccManager {
    public static SpccManager instance;
    public final Context context;
    /**
     * Reassigned on every connect(); null when the latest lookup found no binder.
     */
    public ServiceInterface service;
    public boolean connected = false;
    protected final String TAG = "SPCC_LIB";
    /**
     * This same token object is sent on every registerClient call, so every reconnect presents one
     * binder for this manager.
     */
    public final Binder binder = new Binder();

    public SpccManager(Context context, SpccMarker listener) {
        final IntentFilter finteFilter = new IntentFilter("spcc_system_service_connection_state");
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (null != intent) {
                    // A broadcast without the state extra counts as connected, because the default
                    // is true.
                    connected = intent.getBooleanExtra("state", true);
                    if(connected){
                        connect();
                    }
                }
            }
        };

        this.context = context;
        String versionName = "3.4.6";
        Log.v("SPCC_Lib", "Loaded SPCC Lib. VersionName:" + versionName);

        // If lookup fails, service stays null until the service announces itself to the
        // receiver below.
        connect();

        // Listen for connection state changes
        context.registerReceiver(broadcastReceiver, finteFilter);
    }
    /**
     * The context from the first call is the one kept; later calls ignore their argument and
     * return the stored manager.
     */
    public static SpccManager getInstance(Context context) {
        if (null == instance) {
            instance = new SpccManager(context, null);
        }
        return instance;
    }

    // Creates the feature wrapper for the given feature id, or null for an unknown id
    public Object createFeature(int nFeature) {
        // Each call builds a new wrapper around the reference held now; a later connect() changes
        // this.service but not wrappers already made. For example, 14 gives a ScoutNetworkManager,
        // while 0 or 17 give null.
        switch(nFeature) {
            case 1:
                return new ContactFeature(service);
            case 2:
                return new PowerStateFeature(service);
            case 3:
                return new WifiFeature(service);
            case 4:
                return new PowerFeature(service);
            case 5:
                return new PhoneFeature(service);
            case 6:
                return new CallFeature(service);
            case 7:
                return new StateCache(service);
            case 8:
                return new NetFeature(service);
            case 9:
                return new SmsFeature(service);
            case 10:
                return new AlarmFeature(service);
            case 11:
                return new BatteryFeature(service);
            case 12:
                return new CameraFeature(service);
            case 13:
                return new DisplayFeature(service);
            case 14:
                return new ScoutNetworkManager(service);
            case 15:
                return new SensorFeature(service);
            case 16:
                return new BluetoothFeature(service);
            default:
                return null;
        }
    }

    /**
     * Looks up the service binder, wraps it and registers this manager's binder with the app's
     * package name; any exception is printed and not rethrown, so callers get no failure signal.
     */
    public final void connect() {
    	try {
    		
            int version_code = Build.VERSION.SDK_INT ;
            Log.d(TAG, "Build.VERSION.SDK_INT is " + version_code);
    		// SDK 29 (Q) and later take the binder from ServiceManager; SDK 28, for example,
    		// instead casts the result of Context.getSystemService to IBinder.
    		if (version_code >= Build.VERSION_CODES.Q) {
                service = ServiceInterface.Stub.asInterface(ServiceManager.getService("spccsystemservice"));
    		} else {
                service = ServiceInterface.Stub.asInterface( (IBinder) context.getSystemService("spccsystemservice") );
    		}
    		// Needs a non-null service: a failed lookup makes this throw NullPointerException,
    		// which the catch below prints, as it does for ClassCastException or RemoteException.
    		service.registerClient(this.binder, context.getPackageName());
    		
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
