package app.core.api;

public interface LocationClientOptions {

    interface TimerMarker {
        // no methods
    }

    /**
     * Told when a timer expires.
     */
    interface TimerObserver {
        void timerExpired(BusyTimeout timer);
    }

    /** Starts timer, or moves it if it is already pending, to expire interval ms from now. */
    boolean setTimer(BusyTimeout timer, long interval);

    void cancelTimer(BusyTimeout timer);

    boolean hasTimer(BusyTimeout timer);

    void addTimerObserver(TimerObserver observer);

    /** Current time in milliseconds. */
    long currentTimeMillis();

    /**
     * Named timer whose expiry is handled by subclasses.
     */
    abstract class BusyTimeout {
        /** Name of this busy timeout. */
        public String name = "Timer";

        /** Called when busy timer expires. Must be implemented by subclass. */
        public abstract void expired();

        /**
         * Returns name, which is "Timer" unless a subclass or caller assigns another.
         */
        @Override
        public String toString() { return name; }
    }
}
