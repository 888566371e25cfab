/*
 * Updates the group icon when the group's presence changes: the entry is logged, turned into a
 * drawable by the fragment's icon provider and set as the background of the icon view.
 */
package app.ui.listeners;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import app.group.ui.GroupIconProvider;
import com.milalia.eptt.android.fragment.GroupMembersFragment;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class GroupPresenceObserver<T> implements Observer<GroupList.Entry> {
    public final GroupMembersFragment fragment;
    public GroupPresenceObserver(final GroupMembersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(GroupList.Entry it) {
        // A null entry is skipped entirely, leaving the current icon in place.
        if (it != null) {
            Debugger.i("GMF", " observeGroupPresenceState : new group presence state : " + it.presence + ' ');
            ImageView ivGroupIcon = fragment.grpMemberBinding.groupIcon;
            Intrinsics.checkNotNullExpressionValue(ivGroupIcon, "grpMemberBinding.ivGroupIcon");
            GroupIconProvider groupIconProvider = fragment.grpMemberUtil;
            // An unset grpMemberUtil throws UninitializedPropertyAccessException, so the throw
            // null is never reached.
            if (groupIconProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("grpMemberUtil");
                throw null;
            }
            Drawable drawable = groupIconProvider.getGroupIcon(it);
            // The drawable is set as the view's background, not as its image source.
            ivGroupIcon.setBackground(drawable);
        }
    }
}
