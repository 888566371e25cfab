/*
 * Describes who holds the floor: the talker's name and user id, whether the floor is taken and
 * whether it was overridden. A defaults bit mask picks a default for each parameter, and the
 * no-argument constructor uses it to build the empty state.
 */
package app.call.events;

import kotlin.jvm.internal.Intrinsics;

public final class FloorTaken {

    /**
     * talker and talkerUserId can change after construction and are part of equals and hashCode,
     * so changing them alters the hash of an instance already stored in a hash-based collection.
     */
    public String talker;

    public int talkerUserId;

    public final boolean taken;

    public final boolean floorOverride;


    // Bits in defaults select the default value of the matching parameter
    public FloorTaken(String talker, int talkerUserId, boolean taken, boolean floorOverride, int defaults) {

        // Bits 1, 2, 4 and 8 set talker to "", talkerUserId to -1 and both flags to false. The
        // default replaces a null talker before the check below, so a null talker is accepted only
        // when bit 1 is set.
        if ((defaults & 1) != 0) {
            talker = "";
        }
        if ((defaults & 2) != 0) {
            talkerUserId = -1;
        }
        if ((defaults & 4) != 0) {
            taken = false;
        }
        floorOverride = (defaults & 8) != 0 ? false : floorOverride;
        Intrinsics.checkNotNullParameter(talker, "talker");
        this.talker = talker;
        this.talkerUserId = talkerUserId;
        this.taken = taken;
        this.floorOverride = floorOverride;
    }

    /**
     * Mask 15 sets all four bits, so the result is talker "", id -1 and both flags false, the same
     * values that are passed.
     */
    public FloorTaken() {
        this("", -1, false, false, 15);
    }


    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FloorTaken) {
                FloorTaken floorTaken = (FloorTaken) obj;
                if (!Intrinsics.areEqual(this.talker, floorTaken.talker)) {
                    return false;
                }
                if (this.talkerUserId != floorTaken.talkerUserId) {
                    return false;
                }
                if (this.taken != floorTaken.taken) {
                    return false;
                }
                if (this.floorOverride != floorTaken.floorOverride) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Folds talker, id and both flags with the multiplier 31, and overrideFlag ends up equal to
     * floorOverride. A default instance hashes to ((0 * 31 + -1) * 31 + 0) * 31 + 0 = -961.
     */
    @Override
    public int hashCode() {
        String talkerName = this.talker;
        int result = (((talkerName != null ? talkerName.hashCode() : 0) * 31) + this.talkerUserId) * 31;
        boolean takenFlag = this.taken;
        boolean overrideFlag = true;
        int afterTaken = (result + (takenFlag ? 1 : 0)) * 31;
        boolean overrideValue = this.floorOverride;
        if (!overrideValue) {
            overrideFlag = overrideValue;
        }
        return afterTaken + (overrideFlag ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FloorTaken(talker=");
        builder.append(this.talker);
        builder.append(", talkerUserId=");
        builder.append(this.talkerUserId);
        builder.append(", taken=");
        builder.append(this.taken);
        builder.append(", floorOverride=");
        return builder.append(this.floorOverride).append(")").toString();
    }
}
