package app.core.api;

import com.milalia.eptt.core.common.LocationInfo;

public interface LocationProvider {

    /**
     * Listener that receives each location result as a LocationInfo.
     */
    interface LocationListener {
        void onLocation(LocationInfo location);
    }

    /** Returns the last known location; disable also withdraws the core's request for updates. */
    LocationInfo getCurrentLocation(boolean disable);

    /** The core's request for location updates, which getCurrentLocation(true) withdraws. */
    boolean updateCurrentLocation();
}
