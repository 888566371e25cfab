/*
 * Immutable value pairing a string resource id with a non-null string, with equality, hashing and
 * text form over both fields. copyWithDefaults builds a copy that mixes new and original values.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

/**
 * Toolbar title given by a string resource id and a string.
 */
public final class MessToolBarTitle {
    public final int resId;
    public final String string;

    public MessToolBarTitle(int resId, String string) {
        Intrinsics.checkNotNullParameter(string, "string");
        this.resId = resId;
        this.string = string;
    }

    /**
     * Returns a copy of the given MessToolBarTitle; bits of n choose which values come from the original.
     */
    public static MessToolBarTitle copyWithDefaults(MessToolBarTitle original, int resId, String string, int
            n) {
        // Bit 1 of n keeps the original resId and bit 2 keeps the original string. For example, n
        // = 3 copies both, n = 2 uses the new resId with the original string, and n = 0 uses both
        // arguments.
        if ((n & 1) != 0) {
            resId = original.resId;
        }
        if ((n & 2) != 0) {
            string = original.string;
        }
        Objects.requireNonNull(original);
        Intrinsics.checkNotNullParameter(string, "string");
        return new MessToolBarTitle(resId, string);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof MessToolBarTitle)) {
                MessToolBarTitle otherTitle = (MessToolBarTitle) other;
                // Equal only when the resIds match and the strings are equal by equals, not by
                // identity.
                if (!(resId == (otherTitle.resId)) || !Intrinsics.areEqual(string, otherTitle.string)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = resId;
        // The hash is resId * 31 plus the string's hash, so resId 2 contributes 62.
        result = result * 31;
        String string = this.string;
        return (string != null ? string.hashCode() : 0) + result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessToolBarTitle(resId=");
        sb.append(resId).append(", ");
        sb.append("string=").append(string).append(")");
        return sb.toString();
    }
}
