/*
 * Sorts group member entries so members that MemberAvailability reports as available come before
 * the rest, and orders members within each part by ViewUtils.compareNames on their formatted
 * display names. The raw Comparator casts both arguments to GroupMemberList.Entry, so any other
 * type throws ClassCastException.
 */
package app.viewmodel;

import app.drawer.dsl.ViewUtils;
import app.error.text.ContactNameFormatter;
import com.milalia.eptt.core.common.GroupMemberList;

import java.util.Comparator;

/**
 * Orders group members: available members first, then by their display name.
 */
public final class GroupMemberComparator<T> implements Comparator {
    public static final GroupMemberComparator INSTANCE = new GroupMemberComparator<>();

    @Override
    public int compare(Object o1, Object o2) {
        final GroupMemberList.Entry e1 = (GroupMemberList.Entry)o1;
        final GroupMemberList.Entry e2 = (GroupMemberList.Entry)o2;
        final GroupMembersViewModel.MemberAvailability isAvail = GroupMembersViewModel.MemberAvailability.INSTANCE;

        if (!isAvail.isAvailable(e1) && isAvail.isAvailable(e2)) {
            // Only the sign is used: a large positive value puts e1 after e2, and MIN_VALUE below
            // puts e1 first.
            return Integer.MAX_VALUE;
        }

        return !isAvail.isAvailable(e2) && isAvail.isAvailable(e1) ? Integer.MIN_VALUE :
                ViewUtils.compareNames(ContactNameFormatter.getGroupMemberName(e1), ContactNameFormatter.getGroupMemberName(e2));
    }
}
