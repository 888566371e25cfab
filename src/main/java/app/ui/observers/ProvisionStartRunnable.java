package app.ui.observers;

import app.audio.callroute.CallAudioManager;
import app.audio.routing.ServiceBinder;
import app.ptt.client.main.service.ServiceHost;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Objects;

/**
 * Starts the core from provisioning data, but only when the device is not yet activated,
 * provisioning info exists and no raw config is present.
 */
public final class ProvisionStartRunnable implements Runnable {
    public final PttActivity activity;

    public ProvisionStartRunnable(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!this.activity.getActivationViewModel().isActivated() && this.activity.getActivationViewModel().getProvisionInfo() != null && this.activity.getActivationViewModel().getRawConfig() == null) {
            Debugger.i("PTT", "startCoreWithProvisionConfig");
            Objects.requireNonNull(this.activity.getActivationViewModel());
            // Does nothing unless the service is bound and its host exists; there is no retry
            // here.
            if (ESChatServiceConnection.bound) {
                ServiceBinder binder = ESChatServiceConnection.service;
                if (binder != null) {
                    ServiceHost host = binder.service.core;
                    if (host != null) {
                        Debugger.i("ESCMan", "startCore with provisionConfig");
                        // Logcat capture starts before the core, so its startup is recorded in the
                        // log file.
                        host.logCollector.startLogcat("logcat-startcore.txt");
                        CallAudioManager audioManager = host.audioManager;
                        if (audioManager != null) {
                            audioManager.prepare();
                        }
                        // Sessions are cleared, and audio prepared when present, before startCore
                        // runs.
                        host.sessionManager.clear();
                        host.startCore();
                    }
                }
            }
        }
    }
}
