package app.map.prefs;

import android.location.Location;

/**
 * Keeps only the latest listener handed to it; deactivate drops it by setting it to null.
 */
public final class LocationHolder implements b.i.a.a.h.c {
    public b.i.a.a.h.c.a_2 listener;
    /**
     * Fixed location object tagged with the "ptt" provider name; one instance per holder, created
     * once and never replaced.
     */
    public final Location pttLocation = new Location("ptt");

    @Override // b.i.a.a.h.c
    public void a(b.i.a.a.h.c.a_2 listener) {
        this.listener = listener;
    }

    @Override // b.i.a.a.h.c
    public void deactivate() {
        this.listener = null;
    }
}
