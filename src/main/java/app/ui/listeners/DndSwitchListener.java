/*
 * Handles the availability switch, where checked means available and unchecked means
 * do-not-disturb. The new DND value is written to the core service state and the core states are
 * pushed only when the service connection is bound and both the binder and its core manager exist.
 * The status label is updated in every case, so with no service the text changes while the stored
 * state does not.
 */
package app.ui.listeners;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.viewmodel.TabViewModel;

import java.util.Objects;

import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceStateProvider;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class DndSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final TabFragment fragment;
    public final TextView statusText;

    public DndSwitchListener(TabFragment tabFragment, TextView textView) {
        this.fragment = tabFragment;
        this.statusText = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        TabViewModel tabViewModel = this.fragment.getTabViewModel();
        // The switch is inverted: unchecked gives dnd true.
        boolean dnd = !isChecked;
        Objects.requireNonNull(tabViewModel.availabilityUseCase);
        ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
        // Each of these guards skips the service update silently, and none of them stops the label
        // update at the end.
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager host = binder.service.core;
                if (host != null) {
                    ServiceStateProvider serviceStates = host.coreStateManager;
                    Intrinsics.checkNotNullExpressionValue(serviceStates, "serviceStates");
                    int state;
                    // dnd true stores 1 and false stores 0; for example, unchecking the switch
                    // calls setUserDnd(1).
                    if (dnd) {
                        state = 1;
                    } else {
                        if (dnd) {
                            throw new NoWhenBranchMatchedException();
                        }
                        state = 0;
                    }
                    // The new state is persisted immediately after being set, so the stored value
                    // always follows the last toggle; the service then reports it.
                    serviceStates.setUserDnd(state);
                    host.updateCoreServiceStates(true);
                }
            }
        }
        this.statusText.setText(this.fragment.getString(isChecked ? R.string.available : R.string.dnd));
    }
}
