package app.ui.listeners;

import app.call.ListenerUseCase;
import app.audio.routing.ServiceBinder;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.InCallScreenFragment;

/**
 * Refreshes the listener use case only while the service is bound and a call is active. Otherwise
 * it does nothing.
 */
public final class InCallRefreshRunnable implements Runnable {
    public final InCallScreenFragment fragment;
    @Override
    public final void run() {
        ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
        if (ESChatServiceConnection.bound) {
            ServiceBinder service = ESChatServiceConnection.service;
            // Both the service and the active call are checked, because either can be absent after
            // unbinding or hang-up.
            if (service != null && service.core.activeCall != null) {
                ListenerUseCase listener = this.fragment.listenerUsc;
                if (listener != null) {
                    listener.refresh(this.fragment.initialState);
                } else {
                    // Fails fast when listenerUsc was never assigned.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("listenerUsc");
                    throw null;
                }
            }
        }
    }

    public InCallRefreshRunnable(InCallScreenFragment fragment) {
        this.fragment = fragment;
    }
}
