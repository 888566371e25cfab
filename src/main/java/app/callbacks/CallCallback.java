package app.callbacks;

/**
 * Container only; it has no methods of its own.
 */
public interface CallCallback {

    public interface CallUiListener {
    }

}
