package app.gps.location;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.base.LocationTracker;
import app.call.event.LogObserver;

import b.i.a.a.c.d;
import b.i.a.a.j.b_2;
import b.i.a.a.j.c;
import b.i.a.a.j.f;
import b.i.a.a.j.n;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.milalia.eptt.android.gps.location.LocationUpdatesBroadcastReceiver;
import com.milalia.eptt.jcommon.Debugger;

import lib.common.AppLog;
import lib.common.LocationClientOptions;
import util.log.LogUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Requests fused location updates delivered through a broadcast PendingIntent and logs task
 * completion and failure.
 */
public class LocationClient extends LocationTracker implements b_2<Void>, b.i.a.a.j.a_2, c,
        LocationUpdatesBroadcastReceiver.LocationUpdateListener {

    public LocationRequest locationRequest;
    public b.i.a.a.g.a_2 fusedClient;
    public PendingIntent pendingIntent;
    public boolean updatesRequested;
    public boolean awaitingPermission;
    public LocationUpdatesBroadcastReceiver locationReceiver;

    public LocationClient(Context context, LocationClientOptions locationOptions) {
        super (context, locationOptions);

        // Start at 2000 ms, the same floor updateLocationRequest applies.
        sampleTime = 2000L;
        configuredSampleTime = 2000L;
        setDefaultSampleTime();

        ActivityManager activityManager = (ActivityManager)this.context.getSystemService("activity");
        if (activityManager != null) {
            // Only logs running services, up to 50; the loop stops at CoreService and changes no
            // state.
            Iterator iterator = activityManager.getRunningServices(50).iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo)iterator.next();
                Debugger.w("GPSL", LogUtil.newBuilder("isServiceInForeground: ").append(info.service.getClassName()).append(", ").append(info.foreground).toString());
                if (info.service.getClassName().equals("com.milalia.eptt.android.service.CoreService")){
                    break;
                }

            }

        }
    }

    public static int connectionResultCode;

    public static boolean isPlayServicesInstalled(Context context) {

        // Stays false unless the availability check returns 0.
        boolean pgsi = false;

        // the lookups fail when the Play Services classes are not present
        try {
            // A missing class throws here and is caught below, reporting not installed.
            Class.forName("b.i.a.a.c.c");
            Class.forName("b.i.a.a.c.h.c");
            Object availability = b.i.a.a.c.c.b_4;
            connectionResultCode = b.i.a.a.c.c.c.b(context, d.a);
            if (connectionResultCode == 0) {
                Debugger.i("GPSL", "GooglePlayServices installed");
                pgsi = true;
            } else {
                Debugger.w("GPSL", "GooglePlayServices unusable ConnectionResult=" + connectionResultCode);
            }
        } catch (Exception ex) {
            Debugger.w("GPSL", "isGooglePlayServicesInstalled: fail: " + ex);
            Debugger.w("GPSL", "GooglePlayServices not installed");
        }

        return pgsi;
    }

    public static boolean isLocationAvailable(Context context) {
        // Unlike isPlayServicesInstalled, nothing catches a failure here.
        Object availability = b.i.a.a.c.c.b_4;
        int code =  b.i.a.a.c.c.c.b(context, d.a);

        // write to log
        if (code != 0) {
            LogUtil.logInt("isLocationAvailable = ", code, "GPSL");
        }
        return (code == 0);
    }

    public final void dumpAll() {
        // Dumps only when log filter bit 8 is set.
        if ((AppLog.getFilter() & 8) == 8) {
            PrintWriter w = new PrintWriter(System.out, true);
            String tab = LogObserver.TAG + " GPSL dumpAll: ";
            FileDescriptor fd = FileDescriptor.out;
            synchronized (b.i.a.a.c.h.c.a) {
                String tab2 = tab + "  ";
                int i = 0;
                for (b.i.a.a.c.h.c client : b.i.a.a.c.h.c.a) {
                    w.append(tab).append("GoogleApiClient#").println(i);
                    client.a(tab2, fd, w, null);
                    i++;
                }
            }
        }

    }

    public final PendingIntent getPendingIntent() {
        // Created once and reused, so the same intent is passed when removing updates as when
        // requesting them.
        if (pendingIntent == null) {
            locationReceiver = new LocationUpdatesBroadcastReceiver();
            LocationUpdatesBroadcastReceiver.registerListener(this);

            Intent pendingIntentIntent = new Intent(this.context, locationReceiver.getClass());
            pendingIntentIntent.setAction(
                    "com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            pendingIntent = PendingIntent.getBroadcast(this.context, 0, pendingIntentIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @TargetApi(23)
    public boolean isLocationPermissionGranted() {
        Debugger.i("GPSL", LogUtil.newBuilder("isLocationPermissionGranted: ").append(Build.VERSION.SDK_INT).
                append(", ").append(s0.h.b.f.g(this.context, "android.permission.ACCESS_FINE_LOCATION")).
                append(", ").append(s0.h.b.f.g(this.context, "android.permission.ACCESS_COARSE_LOCATION")).
                toString());
        return s0.h.b.f.g(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    public final synchronized boolean updateLocationRequest() {
        boolean requested = false;
        long requestedTime;
        // A changed interval drops the old request and builds a new one; an unchanged one keeps it
        // and returns true.
        boolean intervalChanged = locationRequest != null && this.sampleTime != this.getSampleTime();
        if (intervalChanged) {  // sampleTime changed
            Debugger.i("GPSL", "Location interval changed so remove location updates and re-install");
            removeLocationUpdates();
        } else if (locationRequest != null) {
                Debugger.i("GPSL", "Already requesting location updates");
                return true;
        }

        requestedTime = this.getSampleTime();
        Debugger.i("GPSL", "setLocationRequest: " + requestedTime + " <- " + this.sampleTime + ", core=" + this.coreRequested + ", coreActive=" + this.coreActive + ", ui=" + this.uiActive);

        // Stored time never falls below 2000 ms, but the request interval uses the unclamped
        // value.
        this.sampleTime = requestedTime > 2000L ? requestedTime : 2000L;
        LocationRequest request = new LocationRequest();

        request.n = true;
        LocationRequest.k(requestedTime);
        request.g = requestedTime;
        if (!request.i) {
            request.h = (long)((double)requestedTime / 6.0D);
        }
        // Overrides the derived fastest interval with a fixed 2000 ms; with 12000 ms requested the
        // value 12000 / 6 = 2000 is replaced anyway.
        LocationRequest.k(2000L);
        request.i = true;
        request.h = 2000L;
        request.f = 100; // HIGH_ACCURACY
        locationRequest = request;

        try {
            if (!this.isLocationPermissionGranted()) {
                Debugger.w("GPSL", "Fail requestLocationUpdates: awaitPerm=" + awaitingPermission + ", client=" + this.fusedClient + ", locReq=" + this.locationRequest);
                // Without fine location permission the request is dropped and awaitingPermission
                // set, so onLocationIdle retries later.
                awaitingPermission = true;
                updatesRequested = false;
                locationRequest = null;
            } else {
                awaitingPermission = false;
                // Skips a second request while one is outstanding.
                if (!updatesRequested) {
                    Debugger.i("GPSL", "requestLocationUpdates: " + fusedClient);
                    dumpAll();
                    if (fusedClient == null) {
                        b.i.a.a.c.h.a_2<b.i.a.a.c.h.a_2.c.c_2> api = b.i.a.a.g.b_2.a;
                        fusedClient = new b.i.a.a.g.a_2(context);
                    }

                    if (fusedClient != null) {
                        n task = fusedClient.d(locationRequest, getPendingIntent());
                        task.a(this);
                        Executor executor = b.i.a.a.j.e.a;
                        task.b_4.a(new f<>(executor, this));
                        task.e();
                        task.b_4.a(new b.i.a.a.j.j<>(executor, this));
                        task.e();
                        updatesRequested = true;
                        requested = true;
                    }
                } else {
                    Debugger.w("GPSL", "requestLocationUpdates: pending skip: " + this.fusedClient + ", " + this.locationRequest);
                }
            }
        } catch (IllegalStateException ex) {
            Debugger.w("GPSL", "Fail requestLocationUpdates: " + ex);
            AppLog.exception(ex);
            // On failure the state is cleared so the next call builds a fresh request.
            updatesRequested = false;
            locationRequest = null;
        }

        return requested;
    }

    public final synchronized void removeLocationUpdates() {
        this.awaitingPermission = false;

        try {
            // Removes only if updates were requested; flags are cleared before the call so a later
            // failure still leaves the state reset.
            if (this.updatesRequested) {
                Debugger.i("GPSL", "removeLocationUpdates: " + this.fusedClient);
                dumpAll();
                this.updatesRequested = false;
                this.locationRequest = null;
                if (this.fusedClient == null) {
                    b.i.a.a.c.h.a_2<b.i.a.a.c.h.a_2.c.c_2> api = b.i.a.a.g.b_2.a;
                    this.fusedClient = new b.i.a.a.g.a_2(this.context);
                }

                if (this.fusedClient != null) {
                    n task = this.fusedClient.c(this.getPendingIntent());
                    task.a(this);
                    Executor executor = b.i.a.a.j.e.a;
                    task.b_4.a(new f<>(executor, this));
                    task.e();
                    task.b_4.a(new b.i.a.a.j.j<>(executor, this));
                    task.e();
                }
            }

        } catch (IllegalStateException ex) {
            Debugger.w("GPSL", "Fail disconnectLocClient: removeLocationUpdates: " + ex);
        }
    }

    public void handleFailure(Exception ex) {
        Debugger.i("GPSL", "onFailure");
        if (ex instanceof ApiException) {
            Debugger.w("GPSL", LogUtil.newBuilder("onFailure: ").append(((ApiException)ex).f.k)
                    .append("(StatusCode: ").append(((ApiException)ex).f.j).append(")").toString());
        } else {
            Debugger.w("GPSL", LogUtil.newBuilder("onFailure: ").append(ex.getMessage()).toString());
        }
        dumpAll();
    }

    @Override
    public void a(n<Void> task) {
        StringBuilder builder = LogUtil.newBuilder("onComplete: success=")
                .append(task.c()).append(", completed=");
        boolean completed;
        synchronized (task.a) {
            completed = task.c;
        }
        Debugger.i("GPSL", builder.append(completed).append(", canceled=")
                .append(false).append(", e=").append(task.b()).toString());
        dumpAll();
    }

    @Override
    public boolean restartUpdating() {
        boolean result;

        // The timer is stopped around the request update and then restarted.
        synchronized (this) {
            Debugger.i("GPSL", "changeLocationUpdating: " + sampleTime);
            stopLocChangeTimer();
            synchronized (this) {
                result = updateLocationRequest();
            }
            startLocChangeTimer();
        }

        return result;
    }

    @Override
    public void startUpdating() {
        synchronized (this) {
            Debugger.i("GPSL", "connectLocClient: " + fusedClient);
            synchronized (this) {
                connectionTime = System.currentTimeMillis();
                updateLocationRequest();
            }
        }
    }

    @Override
    public void onTrackingStarted() {
        LogUtil.logLong(LogUtil.newBuilder("startLocClient: ").append(fusedClient).append(", "), sampleTime, "GPSL");
        stopped = false;
        synchronized (LocationClient.this) {
            startUpdating();
        }
    }

    @Override
    public void onLocationIdle() {
        StringBuilder builder = LogUtil.newBuilder("reconnect: client=").append(fusedClient).append(", locDesired=");
        LogUtil.logBoolean(new StringBuilder().append("isLocDesired: ").append(coreRequested).append(", ").append(coreActive).append(", "),
                uiActive, "RL");
        LogUtil.logBoolean(builder.append(coreRequested || coreActive || uiActive).append(", resolving=").append(false).append(", awaitPerm="),
                awaitingPermission, "GPSL");
        // Retries only while waiting for permission.
        if (awaitingPermission) {
            updateLocationRequest();
        }
    }

    @Override
    public void onLocationTimeout() {
        Debugger.i("GPSL", LogUtil.newBuilder("restartLocClient: ").
                append(fusedClient).toString());
        synchronized (this) {
            updateLocationRequest();
        }
    }

    @Override
    public void setDefaultSampleTime() {
        defaultSampleTime = 2000L;
        configuredSampleTime = 2000L;
        LogUtil.logLong(LogUtil.newBuilder("setDefaultLocSampleTime: "), defaultSampleTime, "GPSL");
    }

    @Override
    public void onSampleTimeChanged() {
        synchronized (this) {
            Debugger.i("GPSL", LogUtil.newBuilder("createLocClient: ").append(fusedClient)
                    .toString());
            if (fusedClient == null) {
                stopped = false;
            }
        }
    }

    @Override
    public void stopUpdating() {
        synchronized (this) {
            Debugger.i("GPSL", LogUtil.newBuilder("disconnectLocClient: ").append(fusedClient).append(", ").
                append(updatesRequested).toString());

            removeLocationUpdates();
            // Dropping the client makes the next request create a new one.
            fusedClient = null;
        }
    }

    @Override
    public void releaseResources() {
        synchronized (this) {
            removeLocationUpdates();
        }
    }
}
