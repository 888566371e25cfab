/*
 * Immutable display row for a named entry with listen-only, state and emergency flags. Equality
 * and hashing use all four fields. Ordering first groups entries by state, then sorts by name
 * ignoring case, and toString lists every field.
 */
package app.ui.entry;

import kotlin.jvm.internal.Intrinsics;

public final class UiEntry implements Comparable {
    public final boolean emergency;
    public final boolean listenOnly;
    public final String name;
    public final int state;

    /**
     * A null name is rejected here, so the name field is never null.
     */
    public UiEntry(String name, boolean listenOnly, int state, boolean emergency) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.listenOnly = listenOnly;
        this.state = state;
        this.emergency = emergency;
    }

    @Override
    public int compareTo(Object o) {
        final UiEntry other = (UiEntry) o;
        Intrinsics.checkNotNullParameter(other, "other");
        final int state = this.state;
        final int otherState = other.state;
        // entries in state 0, 1 or 3 sort after all others; otherwise compare by name
        final boolean active = state == 1 || state == 3 || state == 0;
        final boolean otherActive = otherState == 1 || otherState == 3 || otherState == 0;
        // For example, an entry named b in state 1 against one named a in state 2 returns
        // MAX_VALUE, so b sorts after a despite its name.
        if (active && !otherActive) {
            return Integer.MAX_VALUE;
        }
        if (otherActive && !active) {
            return Integer.MIN_VALUE;
        }
        // Two entries whose names differ only in case compare as 0, even though equals treats them
        // as different.
        return this.name.compareToIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof UiEntry) {
                UiEntry entry = (UiEntry) other;
                return Intrinsics.areEqual(this.name, entry.name) && this.listenOnly == entry.listenOnly && this.state == entry.state && this.emergency == entry.emergency;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String name = this.name;
        int result = name != null ? name.hashCode() : 0;
        // Combines the fields in the order equals checks them, using 31 as the multiplier, so
        // equal entries hash alike.
        result = (result * 31 + (this.listenOnly ? 1 : 0)) * 31 + this.state;
        return result * 31 + (this.emergency ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UiEntry(name=");
        builder.append(this.name);
        builder.append(", listenOnly=");
        builder.append(this.listenOnly);
        builder.append(", state=");
        builder.append(this.state);
        builder.append(", emergency=");
        builder.append(this.emergency);
        builder.append(")");
        return builder.toString();
    }
}
