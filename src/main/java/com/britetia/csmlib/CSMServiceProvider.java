/*
 * Keeps one process-wide provider that looks up the CSM system service binder and hands out
 * CSMManager wrappers for it. The constructor does the first lookup and registers one receiver for
 * two connection-state broadcasts. A broadcast with a true state repeats the lookup, and once an
 * interface exists the state is reported to the current listener. Listeners set through get are
 * told on a new thread whether an interface was found at that moment.
 */
package com.britetia.csmlib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.britetia.spccservice.aidl.ICSMServiceInterface;

public class CSMServiceProvider {
    private static final String TAG = "CSMLib";
    private ICSMServiceInterface mServiceInterface;
    private final Context mContext;
    private static final String CSM_SERVICE = "csmsystemservice";
    /**
     * Single shared instance. The Context given to the first get call is kept for lookups and
     * receiver registration, and later contexts are ignored.
     */
    private static CSMServiceProvider me;
    /**
     * Set only by the receiver, so it stays false until a connection-state broadcast arrives, even
     * when the first lookup succeeded.
     */
    private boolean isSvrConnected = false;
    private final Binder mBinder = new Binder();
    private ICSMServiceConnectionListener listener = null;
    private final IntentFilter intentFilter = new IntentFilter(
            "csm_system_service_connection_state");
    private final IntentFilter spccintentFilter = new IntentFilter(
            "spcc_system_service_connection_state");

    private final BroadcastReceiver svrConnectioReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive (Context context, Intent intent) {
            if (intent != null) {
                // A broadcast without the state extra counts as connected.
                isSvrConnected = intent.getBooleanExtra("state",true);
                if (isSvrConnected)
                {
                    initCSMService();
                }
                // A false state is still reported when an earlier lookup left an interface in
                // place, since the interface is not cleared here.
                if (listener != null && mServiceInterface != null)
                    listener.onServiceConnectionResult(isSvrConnected);
            }
        }
    };

    private CSMServiceProvider(Context context,
                               ICSMServiceConnectionListener listener){

        mContext = context;
        this.listener = listener;
        Log.v(TAG, "Loaded CSM Lib. "+"VersionName:"+ VersionInfo.version);
        initCSMService();
        // Register broadcast receiver for the CSM service availability.
        context.registerReceiver(svrConnectioReceiver, intentFilter);
        context.registerReceiver(svrConnectioReceiver, spccintentFilter);
    }
    
    public static CSMServiceProvider get(Context context,
                                         ICSMServiceConnectionListener listener){
        if (me == null) {
            me = new CSMServiceProvider(context, listener);
        }

        if (listener != null) {
            me.listener = listener;
            // Every non-null listener is told asynchronously whether the service interface was
            // found.
            me.notifyListener(me.mServiceInterface != null);
        }
        return me;
    }

    @SuppressLint("WrongConstant")
    private void initCSMService(){
        try{
            Log.v(TAG, "initCSMService");
            // From Android Q the binder is fetched from ServiceManager by name, while earlier
            // releases expose it through getSystemService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mServiceInterface = ICSMServiceInterface.Stub.asInterface(
                        ServiceManager.getService(CSM_SERVICE));
            } else {
                mServiceInterface = ICSMServiceInterface.Stub.asInterface(
                        (IBinder) mContext.getSystemService(CSM_SERVICE));
            }
            if (mServiceInterface != null) {
                // mBinder is a token owned by this provider and is sent with the package name. Any
                // exception from the lookup or this registration is printed and swallowed.
                mServiceInterface.registerDeathRecepient(mBinder, mContext.getPackageName());
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener field is read when the thread runs, so a listener swapped in before then
     * receives this result instead.
     */
    private void notifyListener(final boolean isConnected) {
        new Thread() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onServiceConnectionResult(isConnected);
            }
        }.start();
    }

    public void close(){
    }

    public boolean isServiceConnected(){
        return  isSvrConnected;
    }


    public CSMManager get(Context context){
        if (me == null) {
            me = new CSMServiceProvider(context, null);
        }
        // Wraps this instance's interface, not me's; without one there is no manager (null).
        return mServiceInterface != null ? new CSMManager(mServiceInterface, context) : null;
    }
}
