package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.InCallScreenState;
import com.milalia.eptt.android.fragment.GroupMembersFragment;

/**
 * Reads the active call flag but takes no action on it.
 */
public final class GroupStateObserver<T> implements Observer<InCallScreenState> {
    public final GroupMembersFragment fragment;

    public GroupStateObserver(final GroupMembersFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final InCallScreenState state) {
        // The state is read but no action is taken on it.
        boolean activeCallStatus = state.activeCallStatus;
    }
}
