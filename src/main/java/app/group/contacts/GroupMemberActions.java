/*
 * Contract for group member operations: requesting a group's members, deleting chosen members from
 * a group, and naming a member's department.
 */
package app.group.contacts;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;

public interface GroupMemberActions {
    void showGroupMembers(GroupList.Entry groupEntry);
    void deleteContacts(GroupList.Entry groupEntry, GroupMemberList.Entry[] entries);

    String getDepartmentName(GroupMemberList.Entry e);
}
