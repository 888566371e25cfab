package app.core.api;

public interface LocationClientOptions {

    interface TimerMarker {
        // no methods
    }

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
