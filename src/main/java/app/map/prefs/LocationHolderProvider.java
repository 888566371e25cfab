/*
 * Injection provider whose get builds a new LocationHolder on each call, while Holder keeps one
 * shared provider instance.
 */
package app.map.prefs;

public final class LocationHolderProvider implements javax.inject.Provider {

    public static final class Holder {
        public static final LocationHolderProvider instance = new LocationHolderProvider();
    }

    @Override // javax.inject.Provider
    public Object get() {
        return new LocationHolder();
    }
}
