package app.core.api;

import com.milalia.eptt.core.common.LocationInfo;

public interface LocationProvider {

    /**
     * Callback that receives each location result as a LocationInfo.
     */
    interface LocationCallback {
        void onLocation(LocationInfo location);
    }
}
