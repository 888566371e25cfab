package app.callbacks;

/**
 * Container only; it has no methods of its own.
 */
public interface CallEventSink {

    public interface CallSignalSink {
    }

}
