/*
 * Wraps a callback so the end of key creation is logged at error level before the wrapped callback
 * runs; delegate must not be null.
 */
package app.audio.routing;

import android.util.Log;

import app.call.event.LogObserver;

public final class KeyCreationDoneListener implements VoidCallback {
    public final VoidCallback delegate;

    public KeyCreationDoneListener(VoidCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void call() {
        Log.e(LogObserver.TAG, "Done creating keys. Start core");
        this.delegate.call();
    }
}
