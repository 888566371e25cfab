/*
 * Writes a group description's name and group type into the header text views of the group members
 * binding.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.ui.binding.GroupDetailsBaseBinding;
import app.viewmodel.GroupDesc;
import com.milalia.eptt.android.fragment.GroupMembersFragment;

import kotlin.jvm.internal.Intrinsics;

public final class GroupHeaderObserver<T> implements Observer<GroupDesc> {
    public final GroupMembersFragment fragment;

    public GroupHeaderObserver(final GroupMembersFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(GroupDesc groupDesc) {
        // The binding is read on each change, so the fragment's views must already be bound. A
        // null GroupDesc throws when its name is read.
        GroupDetailsBaseBinding grpMemberBinding = fragment.grpMemberBinding;
        TextView txtGroupName = grpMemberBinding.groupNameText;
        // These checks throw if the binding holds a null view, and the exception message names
        // that view.
        Intrinsics.checkNotNullExpressionValue(txtGroupName, "txtGroupName");
        txtGroupName.setText(groupDesc.name);
        TextView txtGrpType = grpMemberBinding.groupTypeText;
        Intrinsics.checkNotNullExpressionValue(txtGrpType, "txtGroupType");
        txtGrpType.setText(groupDesc.groupType);
    }
}
