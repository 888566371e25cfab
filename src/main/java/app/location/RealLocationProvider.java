/*
 * Tracks device location through the platform LocationManager. Fixes arrive as broadcasts through
 * a PendingIntent aimed at LocationUpdatesBroadcastReceiver, and this object is registered as that
 * receiver's listener. Starting tracking and handling a timeout both run the same sequence:
 * refresh the service state, read a last known fix, then request updates from the best enabled
 * provider. When fine-location permission is missing, awaitPermission is set so that
 * onLocationIdle can retry the setup later. releaseResources removes the update request and drops
 * the manager, so the next setup fetches a fresh one; lastLocation, context, stopped and the
 * timers come from LocationTracker.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.base.LocationTracker;
import app.core.api.LocationClientOptions;

import com.milalia.eptt.android.aosp.location.LocationUpdatesBroadcastReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class RealLocationProvider extends LocationTracker implements LocationUpdatesBroadcastReceiver.LocationListener {

    /**
     * Fetched lazily in initManagerAndLocation and cleared by releaseResources.
     * requestLocationUpdates only acts while this is non-null, so initManagerAndLocation must run
     * before it.
     */
    public LocationManager locationManager = null;
    /**
     * True only when the last setup attempt stopped because fine-location permission was missing.
     * onLocationIdle reads it to decide whether to retry.
     */
    public boolean awaitPermission;

    /**
     * Created once by getPendingIntent and then reused, so removeUpdates in releaseResources
     * targets the same intent that requestLocationUpdates registered.
     */
    public PendingIntent pendingIntent;
    public LocationUpdatesBroadcastReceiver receiver;

    public RealLocationProvider(Context context, LocationClientOptions options) {
        super(context, options);
        Debugger.i("AOSPL", "RealLocation init");
    }

    @SuppressLint("MissingPermission")
    public final void initManagerAndLocation() {
        boolean granted = isLocationPermissionGranted();
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // The last known fix is read only when none is held yet. If lastLocation is already set,
        // the else branch runs even with permission granted, and awaitPermission ends up false.
        if (locationManager != null && lastLocation == null && granted) {
            awaitPermission = false;
            String pro = selectProvider();
            if (pro != null) {
                try {
                    lastLocation = locationManager.getLastKnownLocation(pro);
                } catch (Exception e) {
                    Debugger.e("AOSPL", "Fail initManagerAndLocation pro=" + pro + ", e=", e);
                }
            } else {
                Debugger.e("AOSPL", "Fail initManagerAndLocation provider null");
            }
        } else {
            // Set from the permission result alone, so a null manager with permission granted does
            // not trigger a retry.
            awaitPermission = !granted;
            Debugger.e("AOSPL",
                    "Fail initManagerAndLocation: mgr=" + locationManager + ", curLoc=" + lastLocation
                    + ", awaitPerm=" + awaitPermission);
        }
    }

    @SuppressLint("MissingPermission")
    public final void requestLocationUpdates() {
        boolean locationPermissionGranted = isLocationPermissionGranted();
        if (locationManager != null && locationPermissionGranted) {
            awaitPermission = false;
            try {
                String provider = selectProvider();
                if (provider != null) {
                    Debugger.i("AOSPL", "requestLocationUpdates: provider=" + provider);
                    // Zero minimum time and zero minimum distance ask for every update the
                    // provider produces. Fixes are delivered as broadcasts through the shared
                    // PendingIntent, not through a callback.
                    locationManager.requestLocationUpdates(provider, 0L, 0f, getPendingIntent());
                } else {
                    Debugger.e("AOSPL", "Fail requestLocationUpdates: provider null");
                }
            } catch (Exception e) {
                Debugger.e("AOSPL", "Fail requestLocationUpdates: requestLocationUpdates: ", e);
            }
        } else {
            awaitPermission = !locationPermissionGranted;
            Debugger.e("AOSPL",
                    "Fail requestLocationUpdates: mgr=" + locationManager + ", awaitPerm=" + awaitPermission);
        }
    }

    public boolean isLocationPermissionGranted() {
        Debugger.i("AOSPL",
                "isLocationPermissionGranted: " + Build.VERSION.SDK_INT + ", "
                + ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) + ", "
                + ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        // Only fine-location permission counts here. Coarse permission is logged, but a grant of
        // coarse alone returns false; 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0;
    }

    @Override
    public void startUpdating() {
        // Only clears the stopped flag and requests nothing itself.
        stopped = false;
    }

    @Override
    public void onSampleTimeChanged() {
        stopped = false;
    }

    @Override
    public void onLocationIdle() {
        Debugger.i("AOSPL", "reconnect: awaitPerm=" + awaitPermission);
        // Retry setup once the location permission may have been granted
        if (awaitPermission) {
            initManagerAndLocation();
            requestLocationUpdates();
        }
    }

    @Override
    public void onLocationTimeout() {
        // Tears down the previous request and the manager first, so the setup that follows fetches
        // a new LocationManager and registers for updates again.
        releaseResources();
        Debugger.i("AOSPL", "activateLocationUpdating");
        stopped = false;
        updateServiceState();
        initManagerAndLocation();
        requestLocationUpdates();
    }

    /**
     * Like the fused client, a provider that became unavailable restarts the location change timer.
     */
    public void onLocationAvailability(boolean available) {
        Debugger.i("AOSPL", "onLocationAvailability: avail=" + available + ", core=" + coreRequested
                + ", coreActive=" + coreActive + ", ui=" + uiActive);
        if (!available) {
            stopLocChangeTimer();
            startLocChangeTimer();
        }
    }

    /**
     * The provider name is only logged; the location setting itself is re-read.
     */
    public void onProvidersChanged(String provider) {
        Debugger.i("AOSPL", "onProvidersChanged: provider=" + provider);
        updateServiceState();
    }

    @Override
    public void onTrackingStarted() {
        Debugger.i("AOSPL", "activateLocationUpdating");
        // Same sequence as onLocationTimeout but without releaseResources first. Calling it twice
        // therefore keeps the existing manager and PendingIntent, and keeps any fix already held.
        stopped = false;
        updateServiceState();
        initManagerAndLocation();
        requestLocationUpdates();
    }

    @Override
    public void releaseResources() {
        // Clearing the flag stops onLocationIdle from re-running setup after a release.
        awaitPermission = false;
        LocationManager locationManager = this.locationManager;
        if (locationManager != null) {
            // Updates are removed only when a manager is held. If no intent existed yet,
            // getPendingIntent creates one here and registers this listener.
            locationManager.removeUpdates(getPendingIntent());
            this.locationManager = null;
        }
    }

    public final String selectProvider() {
        String provider;
        if (locationManager != null) {
            Criteria crit = new Criteria();
            // With no accuracy or power requirement, getBestProvider with enabledOnly true returns
            // some enabled provider, or null when none is enabled.
            crit.setAccuracy(Criteria.NO_REQUIREMENT);
            crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
            provider = locationManager.getBestProvider(crit, true);
        } else {
            provider = null;
        }
        return provider;
    }

    public final PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            // The receiver instance is used only for its class. registerListener is called on the
            // class, so fixes reach this object through that registration.
            receiver = new LocationUpdatesBroadcastReceiver();
            LocationUpdatesBroadcastReceiver.registerListener(this);
            Intent i = new Intent(context, receiver.getClass());
            i.setAction("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            // Request code 0 with FLAG_UPDATE_CURRENT makes Android return any existing matching
            // PendingIntent, with its extras replaced.
            pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Override
    public boolean restartUpdating() {
        // Reports success without restarting anything.
        return true;
    }

    @Override
    public void stopUpdating() {} // Nothing
}
