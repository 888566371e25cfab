/*
 * Routes a call message event to the compose screen. A non-empty participant array is stored in
 * the view model and triggers navigation. A group id that matches an entry in the current group
 * list is posted as a group-channel messaging event and also triggers navigation. An event
 * carrying both navigates twice, and one carrying neither does nothing.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.CallMessageEvent;
import app.messaging.model.MessagingEvent;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.android.util.messaging.MessagingDestination;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

public final class TabParticipantObserver<T> implements Observer {

    public final TabFragment fragment;

    @Override
    public void onChanged(Object o) {

        CallMessageEvent event = (CallMessageEvent) o;
        Participant[] participants = event.participants;
        // The xor turns the empty test into a non-empty test, so only arrays with at least one
        // participant pass.
        if (participants != null && ((participants.length == 0 ? 1 : 0) ^ 1) != 0) {
            this.fragment.getOffTabViewModel().setInCallParticipants(participants);
            androidx.fragment.app.FragmentActivity activity = this.fragment.requireActivity();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
            FragmentActivityExtKt.navigateToComposeFragment(activity);
        }
        if (event.groupId != null) {
            GroupList groupList = this.fragment.getGroupsViewModel().groupListSource.getValue();
            // If the group list has no value yet, or holds no entry for this id, entry is null and
            // the group part of the event is ignored.
            GroupList.Entry entry = groupList != null ? groupList.getEntryByGid(event.groupId) : null;
            if (entry != null) {
                MessagingEvent messagingEvent = new MessagingEvent<>(MessagingDestination.GROUP_CHANNEL_LIST, entry);
                this.fragment.getOffTabViewModel().postGroup(messagingEvent);
                androidx.fragment.app.FragmentActivity activity2 = this.fragment.requireActivity();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activity2, "requireActivity()");
                FragmentActivityExtKt.navigateToComposeFragment(activity2);
            }
        }
    }

    public TabParticipantObserver(TabFragment fragment) {
        this.fragment = fragment;
    }
}
