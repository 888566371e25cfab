/*
 * Adapts a StartESChatServiceAction to the VoidCallback interface; each call() invokes the wrapped
 * action once, with no checks or state of its own.
 */
package app.ui.observers;

import app.audio.routing.VoidCallback;

import com.milalia.eptt.android.ESChatServiceConnection;

public final class ServiceStartRelay implements VoidCallback {

    public final ESChatServiceConnection.StartESChatServiceAction startCallback;

    public ServiceStartRelay(ESChatServiceConnection.StartESChatServiceAction startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public final void call() {
        this.startCallback.invoke();
    }
}
