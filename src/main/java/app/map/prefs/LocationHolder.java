package app.map.prefs;

import android.location.Location;

import app.notify.NotifyUtils;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Keeps only the latest listener handed to it; deactivate drops it by setting it to null.
 */
public final class LocationHolder implements com.google.android.gms.maps.LocationSource {
    public com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener;
    /**
     * Fixed location object tagged with the "ptt" provider name; one instance per holder, created
     * once and never replaced.
     */
    public final Location pttLocation = new Location("ptt");

    @Override // com.google.android.gms.maps.LocationSource
    public void activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener) {
        this.listener = listener;
    }

    @Override // com.google.android.gms.maps.LocationSource
    public void deactivate() {
        this.listener = null;
    }

    /**
     * Copies the user's own location into the "ptt" location and hands it to the map's listener,
     * if the map has activated this source.
     */
    public final void updateLocation(LocationInfo info) {
        NotifyUtils.applyLocationInfo(pttLocation, info);
        com.google.android.gms.maps.LocationSource.OnLocationChangedListener current = listener;
        if (current != null) {
            current.onLocationChanged(pttLocation);
        }
    }
}
