package app.map.prefs;

import android.location.Location;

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
}
