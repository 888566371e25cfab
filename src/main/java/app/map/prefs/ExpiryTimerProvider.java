/*
 * Injection provider whose get returns a new ExpiryTimer on every call, while Holder keeps one
 * shared provider instance.
 */
package app.map.prefs;

public final class ExpiryTimerProvider implements javax.inject.Provider {

    public static final class Holder {
        public static final ExpiryTimerProvider instance = new ExpiryTimerProvider();
    }

    @Override // javax.inject.Provider
    public Object get() {
        return new ExpiryTimer();
    }
}
