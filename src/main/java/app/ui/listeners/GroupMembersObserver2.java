/*
 * Shows the group member list: sets the loading text's visibility, hands the list to the member
 * adapter and keeps the list on the fragment.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.chat.adapter.GroupMemberAdapter;
import app.drawer.dsl.ViewUtils;
import com.milalia.eptt.android.fragment.GroupMembersFragment;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class GroupMembersObserver2<T> implements Observer<ArrayList> {
    public final GroupMembersFragment fragment;

    public GroupMembersObserver2(final GroupMembersFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final ArrayList grpMembers) {
        TextView txtLoading = fragment.grpMemberBinding.loadingText;
        Intrinsics.checkNotNullExpressionValue(txtLoading, "grpMemberBinding.txtLoadingGrpMembers");
        // The loading text is visible while the list is null or empty, so an empty list keeps it
        // shown and a list of 3 members hides it.
        ViewUtils.setVisible(txtLoading, grpMembers == null || grpMembers.isEmpty());

        GroupMemberAdapter membersAdapter = fragment.membersAdapter;
        // An unset membersAdapter throws UninitializedPropertyAccessException after the loading
        // text has already been updated.
        if (membersAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("membersAdapter");
            throw null;
        }
        // A null list gets through the visibility step but throws here, before the adapter or the
        // fragment's groupMembers field changes.
        Intrinsics.checkNotNullExpressionValue(grpMembers, "grpMembers");
        membersAdapter.setGroupMembers(grpMembers);
        // The fragment stores the same list object that was passed to setGroupMembers.
        fragment.groupMembers = grpMembers;
    }
}
