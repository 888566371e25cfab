/*
 * Runnable that starts the core with the provisioning configuration. It does so only when the
 * activation is not activated, provision info exists and no raw config is loaded. Otherwise run
 * does nothing.
 */
package app.ui.observers;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.jcommon.Debugger;

public final class ProvisionStartRunnable implements Runnable {
    public final PttActivity activity;

    public ProvisionStartRunnable(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!this.activity.getActivationViewModel().isActivated() && this.activity.getActivationViewModel().getProvisionInfo() != null && this.activity.getActivationViewModel().getRawConfig() == null) {
            Debugger.i("PTT", "startCoreWithProvisionConfig");
            this.activity.getActivationViewModel().startCoreWithProvisionConfig();
        }
    }
}
