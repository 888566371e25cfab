package app.audio.routing;

/**
 * A callback with a single no-argument method.
 */
public interface VoidCallback {
    /**
     * Takes no arguments and returns nothing.
     */
    void call();
}
