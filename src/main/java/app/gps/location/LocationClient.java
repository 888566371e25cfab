/*
 * Drives fused location updates from Google Play services for the tracker base class. The base
 * class's start, stop, timeout, idle and restart callbacks all lead into updateLocationRequest or
 * removeLocationUpdates, and both are synchronized on this instance. updateLocationRequest builds
 * a high-accuracy LocationRequest from the tracker's sample time. It hands that request to the
 * fused client with a lazily built broadcast PendingIntent, so fixes arrive through
 * LocationUpdatesBroadcastReceiver with this object registered as its listener. The fields
 * locationRequest, updatesRequested and awaitingPermission record whether a request is installed,
 * in flight, or blocked on the fine-location permission.
 */
package app.gps.location;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.base.LocationTracker;
import app.call.event.LogObserver;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.milalia.eptt.android.gps.location.LocationUpdatesBroadcastReceiver;
import com.milalia.eptt.jcommon.Debugger;

import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.ptt.util.LogUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;

public class LocationClient extends LocationTracker implements OnCompleteListener<Void>, OnFailureListener,
        LocationUpdatesBroadcastReceiver.LocationUpdateListener {

    /**
     * Non-null while a request is installed or being installed. updateLocationRequest treats a
     * non-null value with an unchanged interval as already requesting and returns early, and every
     * failure path resets it to null so the next call rebuilds it.
     */
    public LocationRequest locationRequest;
    /**
     * Fetched from LocationServices on the first request or removal; stopUpdating drops it so the
     * next request fetches a fresh client.
     */
    public FusedLocationProviderClient fusedClient;
    /**
     * Built once by getPendingIntent and reused, so the removal call names the same broadcast the
     * request installed.
     */
    public PendingIntent pendingIntent;
    /**
     * True from a submitted requestLocationUpdates until removeLocationUpdates runs. It blocks a
     * second submission, and it is the only condition under which removal talks to the fused
     * client.
     */
    public boolean updatesRequested;
    /**
     * Set when fine-location permission was missing at request time. onLocationIdle retries the
     * request while it is set, and removeLocationUpdates clears it.
     */
    public boolean awaitingPermission;
    public LocationUpdatesBroadcastReceiver locationReceiver;
    /** When the fused location client was last connected, in ms. */
    public long connectionTime;

    public LocationClient(Context context, LocationClientOptions locationOptions) {
        super (context, locationOptions);

        // Both sample times start at 2000 ms before setDefaultSampleTime applies its default.
        sampleTime = 2000L;
        configuredSampleTime = 2000L;
        setDefaultSampleTime();

        // Scans at most 50 running services, logs each one's foreground flag and stops at the core
        // service; the scan changes no state and only feeds the log.
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService("activity");
        if (activityManager != null) {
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

    /**
     * Result code of the last availability check made by isPlayServicesInstalled; 0 is
     * ConnectionResult.SUCCESS, meaning usable.
     */
    public static int connectionResultCode;

    /**
     * Returns true only when the Play services classes resolve and the availability check returns
     * 0. Any exception is logged and yields false.
     */
    public static boolean isPlayServicesInstalled(Context context) {

        boolean pgsi = false;

        // the lookups fail when the Play Services classes are not present
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            connectionResultCode = availability.isGooglePlayServicesAvailable(context);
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

    /**
     * Makes the same availability check as isPlayServicesInstalled but with no class lookups or
     * catch, so it assumes the Play services library is present. Non-zero codes are logged.
     */
    public static boolean isLocationAvailable(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code =  availability.isGooglePlayServicesAvailable(context);

        // write to log
        if (code != 0) {
            LogUtil.logInt("isLocationAvailable = ", code, "GPSL");
        }
        return (code == 0);
    }

    public final void dumpAll() {
        // Dumps GoogleApiClient state to standard output only when bit 8 of the log filter is set;
        // for example a filter of 12 (8 plus 4) dumps, a filter of 4 does not.
        if ((AppLog.getFilter() & 8) == 8) {
            PrintWriter w = new PrintWriter(System.out, true);
            String tab = LogObserver.TAG + " GPSL dumpAll: ";
            FileDescriptor fd = FileDescriptor.out;
            GoogleApiClient.dumpAll(tab, fd, w, null);
        }

    }

    public final PendingIntent getPendingIntent() {
        // Only the first call creates the receiver, registers this object as its listener and
        // builds the PendingIntent; later calls return the cached intent.
        if (pendingIntent == null) {
            locationReceiver = new LocationUpdatesBroadcastReceiver();
            LocationUpdatesBroadcastReceiver.registerListener(this);

            Intent pendingIntentIntent = new Intent(this.context, locationReceiver.getClass());
            pendingIntentIntent.setAction(
                    "com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            // Request code 0 with FLAG_UPDATE_CURRENT makes the system reuse a matching existing
            // PendingIntent for this action and receiver rather than create another.
            pendingIntent = PendingIntent.getBroadcast(this.context, 0, pendingIntentIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @TargetApi(23)
    public boolean isLocationPermissionGranted() {
        // Logs both the fine and coarse permission states, but only fine location decides the
        // result; 0 is PackageManager.PERMISSION_GRANTED.
        Debugger.i("GPSL", LogUtil.newBuilder("isLocationPermissionGranted: ").append(Build.VERSION.SDK_INT).
                append(", ").append(ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION")).
                append(", ").append(ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION")).
                toString());
        return ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    /**
     * Returns true when a new request was submitted or one with the current interval already
     * exists. Returns false when permission is missing, a request is already flagged in flight,
     * the client is null, or submission throws.
     */
    public final synchronized boolean updateLocationRequest() {
        boolean requested = false;
        long requestedTime;
        // Example: the last request used sampleTime 2000 and getSampleTime now yields 5000. The
        // old updates are removed, which clears locationRequest and updatesRequested, and the code
        // below installs a 5000 ms request.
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

        // The stored sample time never goes below 2000 ms, the same value as the fastest interval
        // set below; a requested 5000 stays 5000.
        this.sampleTime = requestedTime > 2000L ? requestedTime : 2000L;
        LocationRequest request = new LocationRequest();

        request.setInterval(requestedTime);
        request.setFastestInterval(2000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Stored before the permission check so the log line and the request use it; both failure
        // branches set it back to null.
        locationRequest = request;

        try {
            // Without permission the request is dropped, and awaitingPermission lets
            // onLocationIdle try again later.
            if (!this.isLocationPermissionGranted()) {
                Debugger.w("GPSL", "Fail requestLocationUpdates: awaitPerm=" + awaitingPermission + ", client=" + this.fusedClient + ", locReq=" + this.locationRequest);
                awaitingPermission = true;
                updatesRequested = false;
                locationRequest = null;
            } else {
                awaitingPermission = false;
                // A request already flagged in flight is not submitted twice; the else branch only
                // logs.
                if (!updatesRequested) {
                    Debugger.i("GPSL", "requestLocationUpdates: " + fusedClient);
                    dumpAll();
                    if (fusedClient == null) {
                        fusedClient = LocationServices.getFusedLocationProviderClient(context);
                    }

                    if (fusedClient != null) {
                        Task<Void> task = fusedClient.requestLocationUpdates(locationRequest, getPendingIntent());
                        // Both listeners only log the task outcome. updatesRequested is set as
                        // soon as the task is created, not when it succeeds.
                        task.addOnCompleteListener(this);
                        task.addOnFailureListener(this);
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
            updatesRequested = false;
            locationRequest = null;
        }

        return requested;
    }

    /**
     * Always clears awaitingPermission, so a stop also ends idle-time retries; does nothing more
     * unless updatesRequested is set.
     */
    public final synchronized void removeLocationUpdates() {
        this.awaitingPermission = false;

        try {
            if (this.updatesRequested) {
                Debugger.i("GPSL", "removeLocationUpdates: " + this.fusedClient);
                dumpAll();
                // State is cleared before the client call, so it stays cleared even if that call
                // throws.
                this.updatesRequested = false;
                this.locationRequest = null;
                if (this.fusedClient == null) {
                    this.fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
                }

                if (this.fusedClient != null) {
                    // Uses the cached PendingIntent the request was registered with; if none
                    // exists yet, getPendingIntent builds one and registers the listener.
                    Task<Void> task = this.fusedClient.removeLocationUpdates(this.getPendingIntent());
                    task.addOnCompleteListener(this);
                    task.addOnFailureListener(this);
                }
            }

        } catch (IllegalStateException ex) {
            Debugger.w("GPSL", "Fail disconnectLocClient: removeLocationUpdates: " + ex);
        }
    }

    @Override
    public void onFailure(Exception ex) {
        Debugger.i("GPSL", "onFailure");
        // Logs the status message and code for an ApiException, otherwise the plain message; no
        // request state is rolled back here.
        if (ex instanceof ApiException) {
            Debugger.w("GPSL", LogUtil.newBuilder("onFailure: ").append(((ApiException)ex).getStatusMessage())
                    .append("(StatusCode: ").append(((ApiException)ex).getStatusCode()).append(")").toString());
        } else {
            Debugger.w("GPSL", LogUtil.newBuilder("onFailure: ").append(ex.getMessage()).toString());
        }
        dumpAll();
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Logs whether a request or removal task succeeded and completed; the canceled field is
        // always logged as false.
        StringBuilder builder = LogUtil.newBuilder("onComplete: success=")
                .append(task.isSuccessful()).append(", completed=");
        boolean completed = task.isComplete();
        Debugger.i("GPSL", builder.append(completed).append(", canceled=")
                .append(false).append(", e=").append(task.getException()).toString());
        dumpAll();
    }

    @Override
    public boolean restartUpdating() {
        boolean result;

        // Stops the base class's location change timer around the request update and then starts
        // it again. The nested lock is on the same monitor and reentrant.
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
                // Records when the client was connected before requesting updates.
                connectionTime = System.currentTimeMillis();
                updateLocationRequest();
            }
        }
    }

    @Override
    public void onTrackingStarted() {
        LogUtil.logLong(LogUtil.newBuilder("startLocClient: ").append(fusedClient).append(", "), sampleTime, "GPSL");
        // Clears the inherited stopped flag, then starts updates.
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
        // Only a request that was blocked on permission is retried here; otherwise the method just
        // logs whether core or UI wants locations.
        if (awaitingPermission) {
            updateLocationRequest();
        }
    }

    @Override
    public void onLocationTimeout() {
        Debugger.i("GPSL", LogUtil.newBuilder("restartLocClient: ").
                append(fusedClient).toString());
        synchronized (this) {
            // If a request with the current interval already exists, updateLocationRequest returns
            // early without requesting again.
            updateLocationRequest();
        }
    }

    @Override
    public void setDefaultSampleTime() {
        // Fixes both the default and the configured sample time at 2000 ms, the same floor
        // updateLocationRequest applies.
        defaultSampleTime = 2000L;
        configuredSampleTime = 2000L;
        LogUtil.logLong(LogUtil.newBuilder("setDefaultLocSampleTime: "), defaultSampleTime, "GPSL");
    }

    @Override
    public void onSampleTimeChanged() {
        synchronized (this) {
            Debugger.i("GPSL", LogUtil.newBuilder("createLocClient: ").append(fusedClient)
                    .toString());
            // Apart from logging, this callback only clears the stopped flag, and only when no
            // fused client exists yet.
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

            // Removes updates first, then drops the client so the next request obtains a new one.
            removeLocationUpdates();
            fusedClient = null;
        }
    }

    @Override
    public void releaseResources() {
        synchronized (this) {
            // Unlike stopUpdating, this keeps the fused client.
            removeLocationUpdates();
        }
    }
}
