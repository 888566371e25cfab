/*
 * Keeps the location switch, its label and the core service's location setting in step. The label
 * follows the switch at once. The new value reaches the service only when the connection is bound
 * and both its binder and core manager are non-null. The value is written to the state provider's
 * userLocation, and a refresh task is then posted to that provider's handler.
 */
package app.ui.listeners;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.TabFragment;

import java.util.Objects;

import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceStateProvider;
import app.audio.routing.StateManagerHolder;
import app.audio.routing.ImplicitDndRefreshTask;
import kotlin.NoWhenBranchMatchedException;

public final class LocationSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final TabFragment fragment;
    public final TextView label;

    public LocationSwitchListener(TabFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        label.setText(fragment.getString(checked ? R.string.location_enabled : R.string.location_disabled));
        // Throws NullPointerException when the view model has no location use case, after the
        // label is updated but before the service is touched.
        Objects.requireNonNull(fragment.getViewModel().locationUseCase);
        ESChatServiceConnection esChatServiceConnection = ESChatServiceConnection.INSTANCE;
        if (ESChatServiceConnection.bound) {
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager serviceHost = serviceBinder.service.core;
                if (serviceHost != null) {
                    StateManagerHolder serviceStates = serviceHost.preferenceStore;
                    // Checked maps to 1 and unchecked maps to 0.
                    int locationState;
                    if (checked) {
                        locationState = 1;
                    } else if ((checked)) {
                        throw new NoWhenBranchMatchedException();
                    } else {
                        locationState = 0;
                    }

                    ServiceStateProvider manager = serviceStates.manager;
                    manager.userLocation = locationState;
                    // The posted task runs later on the handler's thread, by which time
                    // userLocation already holds the new value.
                    manager.handler.post(new ImplicitDndRefreshTask(manager));
                }
            }
        }
    }
}
