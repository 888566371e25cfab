/*
 * Handles location broadcasts from Google Play services and passes them to one statically
 * registered tracker. After checking the intent action, it first reads any location-availability
 * extra and, when no location is available, restarts the tracker's location change timer. It then
 * reads any location result extra, stops the timer, hands the newest location to the tracker and
 * starts the timer again. Both branches do nothing until registerListener has stored a listener,
 * and both cast that listener to LocationClient, so a LocationClient must be registered before
 * broadcasts arrive.
 */
package com.milalia.eptt.android.gps.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import app.base.LocationTracker;
import app.gps.location.LocationClient;

import app.ptt.util.LogUtil;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

/**
 * Receives location results and location availability changes delivered as broadcasts.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Declares no methods; the receiver only uses a registered instance after casting it to
     * LocationClient.
     */
    public interface LocationUpdateListener {
    }

    private static final String TAG = "GPSL26R";

    /**
     * Intents with any other action, and a null intent, are logged and otherwise ignored.
     */
    public static final String ACTION_PROCESS_UPDATES =
            "com.milalia.eptt.android.backgroundlocationupdates.action" +
                    ".PROCESS_UPDATES";


    /**
     * Extra keys read from the intent; each is checked with hasExtra before its branch runs.
     */
    private static final String HAVE_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    private static final String HAVE_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    /**
     * Static, so one registration is seen by every instance of the receiver. A later call replaces
     * the earlier listener, and null stops both branches from running.
     */
    private static LocationUpdateListener listener;

    public static void registerListener(LocationUpdateListener listener) {
        Log.w(TAG, "registerListener: " + listener);

        LocationUpdatesBroadcastReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        StringBuilder builder = LogUtil.startMessage("onReceive: ").append(listener).append(", ");
        Location location = null;
        LogUtil.appendAndLog(builder, intent != null ? intent.getAction() : null, TAG);

        if (intent != null && ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
            // Availability and result are tested in separate ifs, so an intent carrying both
            // extras runs the availability branch first and then the result branch.
            if (listener != null && intent.hasExtra(HAVE_AVAILABILITY)) {

                Log.w(TAG, "onReceive: hasLocationAvailability");

                // Reads the static field once, so the rest of this branch works with a single
                // instance.
                LocationUpdateListener currentListener = listener;
                LocationAvailability availability;
                if (intent.hasExtra(HAVE_AVAILABILITY)) {
                    try {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            // A value of another type makes the cast throw, which is caught and
                            // turned into null, as is a missing extras bundle.
                            availability = (LocationAvailability) extras.getParcelable(HAVE_AVAILABILITY);
                        } else {
                            availability = null;
                        }
                    } catch (ClassCastException e) {
                        availability = null;
                    }
                } else {
                    availability = null;
                }
                // Throws ClassCastException unless the registered listener is a LocationClient.
                LocationTracker tracker = (LocationClient) currentListener;
                boolean available;
                // a status below 1000 means a location is available
                if (availability.isLocationAvailable()) {
                    available = true;
                } else {
                    available = false;
                }
                LogUtil.appendValueAndLog(LogUtil.startFlagMessage("onLocationAvailability: avail=", available, ", core=").append(tracker.coreRequested)
                        .append(", coreActive=").append(tracker.coreActive).append(", ui="), tracker.uiActive, "GPSL");
                // An unavailable location still stops and restarts the location change timer, with
                // no location passed between them.
                if (!available) {
                    tracker.stopLocChangeTimer();
                    tracker.startLocChangeTimer();
                }
            }

            if (listener != null) {
                if (intent.hasExtra(HAVE_RESULT)) {
                    Log.w(TAG, "onReceive: hasResult");
                    LocationUpdateListener currentListener = listener;
                    LocationResult result;
                    if (!intent.hasExtra(HAVE_RESULT)) {
                        result = null;
                    } else {
                        result = (LocationResult) intent.getParcelableExtra(HAVE_RESULT);
                    }
                    LocationTracker tracker = (LocationClient) currentListener;
                    Debugger.i("GPSL", "onLocationResult: core=" + tracker.coreRequested + ", coreActive=" + tracker.coreActive + ", ui=" + tracker.uiActive);
                    // Runs before the result is read, so startLocChangeTimer always follows a
                    // matching stopLocChangeTimer.
                    tracker.stopLocChangeTimer();
                    int size = result.getLocations().size();
                    // For an empty list the location stays null, and a null is what onNewLocation
                    // receives.
                    if (size != 0) {
                        List<Location> locations = result.getLocations();
                        // Picks the last entry, the one LocationResult treats as most recent; with
                        // three locations, size 3 becomes index 2.
                        size--;
                        location = locations.get(size);
                    }
                    // Runs between stop and start, so the timer restarts only after the tracker
                    // has seen this location.
                    tracker.onNewLocation(location);
                    tracker.startLocChangeTimer();
                }
            }
        }
    }
}
