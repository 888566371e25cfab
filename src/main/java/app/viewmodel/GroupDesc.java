/*
 * Immutable pair of a group name and a group type string with value semantics. Two instances are
 * equal when both fields are equal, including when both are null, and hashCode and toString are
 * based on the same two fields.
 */
package app.viewmodel;

public final class GroupDesc {
    public final String name;
    public final String groupType;

    public GroupDesc(String name, String groupType) {
        super();
        this.name = name;
        this.groupType = groupType;
    }

    /**
     * Intrinsics.areEqual treats two nulls as equal, so instances whose fields are both null still
     * match.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof GroupDesc) {
                GroupDesc other = (GroupDesc)o;
                // Field comparison is delegated to kotlin.jvm.internal.Intrinsics.areEqual.
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.name, other.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.groupType, other.groupType)) {
                    return true;
                }
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Combines the two hashes as name times 31 plus type, counting null as 0. For example, two
     * null fields give 0. Equal instances therefore always hash alike.
     */
    @Override
    public int hashCode() {
        String value = this.name;
        int typeHash = 0;
        int nameHash = value != null ? value.hashCode() : 0;
        value = this.groupType;
        if (value != null) {
            typeHash = value.hashCode();
        }

        return nameHash * 31 + typeHash;

    }

    /**
     * The output label is grpType, not the field name groupType, e.g. GroupDesc(name=A,
     * grpType=B).
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GroupDesc(name=");
        builder.append(this.name);
        builder.append(", grpType=");
        builder.append(this.groupType);
        builder.append(')');
        return builder.toString();
    }

}
