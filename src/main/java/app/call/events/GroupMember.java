/*
 * Wraps a group-member entry with a selection flag and a changeable delete mark, compared and
 * hashed over all three values.
 */
package app.call.events;

import com.milalia.eptt.core.common.GroupMemberList;

import kotlin.jvm.internal.Intrinsics;

public final class GroupMember {

    public final boolean selected;

    public final GroupMemberList.Entry member;

    /**
     * deleteEntry can change after construction and takes part in equals and hashCode, so setting
     * it changes the instance's hash.
     */
    public boolean deleteEntry;


    // Bits in defaults select the default value of the matching parameter
    public GroupMember(boolean selected, GroupMemberList.Entry entry, boolean deleteEntry, int defaults) {
        // Bit 1 sets selected to false and bit 4 sets deleteEntry to false. The entry has no
        // default and is always null-checked, reported under the name member.
        if ((defaults & 1) != 0) {
            selected = false;
        }
        if ((defaults & 4) != 0) {
            deleteEntry = false;
        }
        Intrinsics.checkNotNullParameter(entry, "member");
        this.selected = selected;
        this.member = entry;
        this.deleteEntry = deleteEntry;
    }


    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof GroupMember) {
                GroupMember groupMember = (GroupMember) obj;
                if (this.selected != groupMember.selected) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.member, groupMember.member)) {
                    return false;
                }
                if (this.deleteEntry != groupMember.deleteEntry) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * A true selected counts as 1. For selected true, deleteEntry false and an entry with hash h,
     * the result is (31 + h) * 31.
     */
    @Override
    public int hashCode() {
        boolean selectedFlag = this.selected;
        int result = (selectedFlag ? 1 : 0) * 31;
        GroupMemberList.Entry entry = this.member;
        int afterMember = (result + (entry != null ? entry.hashCode() : 0)) * 31;
        boolean deleteFlag = this.deleteEntry;
        return afterMember + (deleteFlag ? 1 : 0);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("GroupMember(selected=");
        builder.append(this.selected);
        builder.append(", member=");
        builder.append(this.member);
        builder.append(", deleteEntry=");
        return builder.append(this.deleteEntry).append(")").toString();
    }
}
