/*
 * On every call alert event, opens the channel list with fixed arguments, posts a
 * CallAlertDialogEvent carrying the event's alert call to the call view model's dialog events, and
 * then turns alert events off.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.GroupMembersFragment;

import app.ui.status.CallAlertEvent;
import app.ui.status.DialogEvent;
import app.drawer.dsl.CallNavigator;

public final class GroupMembersObserver<T> implements Observer<CallAlertEvent> {
    public final GroupMembersFragment fragment;

    public GroupMembersObserver(GroupMembersFragment groupMembersFragment) {
        this.fragment = groupMembersFragment;
    }

    @Override
    public void onChanged(CallAlertEvent callAlertEvent) {
        CallNavigator.showChannelListDefaults(this.fragment.getInCallScreenNav(), false, 0, true, 3);
        // LiveData.setValue must be called on the main thread, so this observer has to be
        // delivered there.
        this.fragment.getCallViewModel().getDialogEvents().setValue(new DialogEvent.CallAlertDialogEvent(callAlertEvent.alertCall));
        this.fragment.getCallViewModel().setAlertEventsEnabled(false);
    }
}
