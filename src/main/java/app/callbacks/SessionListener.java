package app.callbacks;

/**
 * Container only; it has no methods of its own.
 */
public interface SessionListener {

    public interface SessionStateListener {
    }
}
