package app.ui.observers;

import app.audio.routing.VoidCallback;

import com.milalia.eptt.android.ESChatServiceConnection$startESChatService$1;

/**
 * Runs the start callback it is given whenever call() is invoked.
 */
public final class ServiceStartRelay implements VoidCallback {

    public final ESChatServiceConnection$startESChatService$1 startCallback;

    public ServiceStartRelay(ESChatServiceConnection$startESChatService$1 startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public final void call() {
        this.startCallback.invokeCallback();
    }
}
