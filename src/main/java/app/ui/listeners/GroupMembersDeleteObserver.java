/*
 * Applies the result of a group member delete: an EmptyState clears the members adapter's member
 * and selection lists and redraws, an IndexedState shows the delete_error message, and any other
 * StateChange is ignored.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.GroupMembersFragment;

import app.chat.adapter.GroupMemberAdapter;
import app.viewmodel.StateChange;
import kotlin.jvm.internal.Intrinsics;

public final class GroupMembersDeleteObserver<T> implements Observer<StateChange> {
    public final GroupMembersFragment fragment;

    public GroupMembersDeleteObserver(GroupMembersFragment groupMembersFragment) {
        this.fragment = groupMembersFragment;
    }

    @Override
    public void onChanged(StateChange stateChange) {
        StateChange change = stateChange;
        // Matching is by subtype, so a null change matches neither branch and does nothing.
        if (change instanceof StateChange.EmptyState) {
            GroupMemberAdapter groupMemberAdapter = this.fragment.membersAdapter;
            if (groupMemberAdapter != null) {
                // Selections are cleared together with the members, so after an EmptyState nothing
                // stays selected.
                groupMemberAdapter.groupMembers.clear();
                groupMemberAdapter.selectedMembers.clear();
                // The adapter is notified so the list on screen reflects the cleared data.
                groupMemberAdapter.notifyDataSetChanged();
                return;
            }
            // Reached only when membersAdapter is null, which raises
            // UninitializedPropertyAccessException instead of skipping the clear.
            Intrinsics.throwUninitializedPropertyAccessException("membersAdapter");
            throw null;
        } else if (change instanceof StateChange.IndexedState) {
            GroupMembersFragment groupMembersFragment = this.fragment;
            String message = groupMembersFragment.getString(R.string.delete_error);
            Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.delete_error)");
            groupMembersFragment.showMessage(message);
        }
    }
}
