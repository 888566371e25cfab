/*
 * Chooses the drawable shown for a group and decides whether a group member counts as online, both
 * from integer presence codes. getGroupIcon picks one of eight drawables through three checks. The
 * first is whether networkType is nonzero, the second is whether presence is 1 or 2, and the third
 * is whether the group is blocked.
 */
package app.group.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;

import kotlin.jvm.internal.Intrinsics;

public final class GroupIconProvider {
    public final Context cxt;

    /**
     * All three arguments must be non-null, otherwise a NullPointerException is thrown. cxt
     * resolves every drawable returned by getGroupIcon.
     */
    public GroupIconProvider(Context cxt, GroupDndUseCase grpUsc, ConnectionFacade commonUseCase) {
        Intrinsics.checkNotNullParameter(cxt, "cxt");
        Intrinsics.checkNotNullParameter(grpUsc, "grpUsc");
        Intrinsics.checkNotNullParameter(commonUseCase, "commonUseCase");
        this.cxt = cxt;
    }

    public final Drawable getGroupIcon(GroupList.Entry group) {
        Intrinsics.checkNotNullParameter(group, "group");
        Drawable icon;
        // presence 1 or 2 shows the available icon
        if (group.networkType != 0) {
            int presence = group.presence;
            if (presence == 1 || presence == 2) {
                // Within each presence branch, blocked wins. For example, a blocked group with
                // presence 2 and a nonzero networkType gets remote_group_blocked_in_call.
                if (group.blocked) icon = cxt.getDrawable(R.drawable.remote_group_blocked_in_call);
                else icon = cxt.getDrawable(R.drawable.ic_groupitem_icon_radioon);
            } else {
                if (group.blocked) icon = cxt.getDrawable(R.drawable.remote_group_blocked);
                else icon = cxt.getDrawable(R.drawable.remote_groups_not_available);
            }
        } else {
            int presence = group.presence;
            if (presence == 1 || presence == 2) {
                if (group.blocked) icon = cxt.getDrawable(R.drawable.groups_blocked_in_call);
                else icon = cxt.getDrawable(R.drawable.groups_available);
            } else {
                if (group.blocked) icon = cxt.getDrawable(R.drawable.groups_blocked);
                else icon = cxt.getDrawable(R.drawable.groups_not_available);
            }
        }
        return icon;
    }

    // presence 1, 2 and 4 count as online
    public final boolean isOnline(GroupMemberList.Entry e) {
        // Unlike getGroupIcon, this also accepts presence 4. So a member with presence 4 is
        // online, while a group with presence 4 gets a not-available icon.
        int presence = e.presence;
        return presence == 1 || presence == 2 || presence == 4;
    }
}
