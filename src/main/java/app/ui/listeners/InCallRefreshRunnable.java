package app.ui.listeners;

import app.audio.routing.CallItem;
import app.viewmodel.InCallViewModel2;
import app.audio.routing.ServiceBinder;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.InCallScreenFragment;

/**
 * Posts the shown call's current state again, only while the service is bound and a call is
 * shown. Otherwise it does nothing.
 */
public final class InCallRefreshRunnable implements Runnable {
    public final InCallScreenFragment fragment;
    @Override
    public final void run() {
        ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
        if (ESChatServiceConnection.bound) {
            ServiceBinder service = ESChatServiceConnection.service;
            // Both the service and the shown call are checked, because either can be absent after
            // unbinding or hang-up.
            CallItem call = this.fragment.currentCall;
            if (service != null && service.service.core != null && call != null) {
                // The call's current state is posted again through a listener on that call.
                new InCallViewModel2.CallStateListener(this.fragment.getPttViewModel(), call).onCallUpdate();
            }
        }
    }

    public InCallRefreshRunnable(InCallScreenFragment fragment) {
        this.fragment = fragment;
    }
}
