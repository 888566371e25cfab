/*
 * Receives location broadcasts and hands them to one process-wide listener, which must be a
 * RealLocationProvider. An update broadcast may carry a provider-enabled flag, a new Location, or
 * both, and each one present is forwarded. A providers-changed broadcast forwards the provider
 * name, or null if the extra is missing. Broadcasts that arrive before registerListener has been
 * called are only logged.
 */
package com.milalia.eptt.android.aosp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import app.location.RealLocationProvider;

import com.milalia.eptt.jcommon.Debugger;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Marker type with no methods; onReceive casts the registered object to RealLocationProvider,
     * so any other implementation fails with a ClassCastException.
     */
    public interface LocationListener {
    }

    private static final String TAG = "AOSPLR";
    public static final String EXTRA_PROVIDER_NAME = "android.location.extra.PROVIDER_NAME";

    public static final String ACTION_PROCESS_UPDATES =
            "com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES";

    /**
     * Static so it is shared by every receiver instance the system creates; a later
     * registerListener call replaces the earlier listener.
     */
    private static LocationListener listener;

    public LocationUpdatesBroadcastReceiver() {
    }

    public static final void registerListener(final LocationListener listener) {
        Log.w(TAG, "registerListener: " + listener);
        LocationUpdatesBroadcastReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.w(TAG, "onReceive: " + listener + ", " + (intent != null ? intent.getAction() : null));
        // A null intent or an unregistered listener ends handling here and drops the broadcast.
        if (intent != null && listener != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // The two extras are checked independently, so one intent can report availability
                // and then a new location, in that order.
                if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                    Log.i(TAG, "onReceive: KEY_PROVIDER_ENABLED");
                    final boolean enabled =
                            intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
                    ((RealLocationProvider) listener).onLocationAvailability(enabled);
                }
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                    Log.i(TAG, "onReceive: KEY_LOCATION_CHANGED");
                    final Location loc =
                            (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                    ((RealLocationProvider) listener).onNewLocation(loc);
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                Log.i(TAG, "onReceive: KEY_PROVIDER_ENABLED");
                // Stays null when the broadcast has no provider-name extra, and null is passed on
                // as is.
                String provider = null;
                if (intent.hasExtra(EXTRA_PROVIDER_NAME)) {
                    provider = intent.getStringExtra(EXTRA_PROVIDER_NAME);
                }
                ((RealLocationProvider) listener).onProvidersChanged(provider);
            }
        }
    }
}
