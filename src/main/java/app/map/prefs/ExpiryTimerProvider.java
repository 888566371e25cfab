package app.map.prefs;

/**
 * Returns a new ExpiryTimer on every call; callers never share timers.
 */
public final class ExpiryTimerProvider implements w0.a.a_2 {

    public static final class Holder {
        public static final ExpiryTimerProvider instance = new ExpiryTimerProvider();
    }

    @Override // w0.a.a_2
    public Object get() {
        return new ExpiryTimer();
    }
}
