/*
 * Relays the expiry of a BaseStateOperation subclass to an optional callback. The inner listener
 * reads the outer callback field only when expiry fires, so the callback can be set later or
 * swapped, and a null callback is ignored.
 */
package app.map.prefs;

import app.audio.routing.BaseStateOperation;

public final class ExpiryTimer {
    public final ExpiryListener expiryListener = new ExpiryListener();
    public ExpiryCallback callback;

    public final class ExpiryListener extends BaseStateOperation {
        public ExpiryListener() {
        }

        @Override // app.audio.routing.BaseStateOperation
        public void expired() {
            ExpiryCallback expiryCallback = ExpiryTimer.this.callback;
            if (expiryCallback != null) {
                expiryCallback.onExpired();
            }
        }
    }

    public interface ExpiryCallback {
        void onExpired();
    }
}
