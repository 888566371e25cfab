/*
 * Pairs an Android Fragment with a numeric id; two items are equal only when both match.
 */
package app.drawer.dsl;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentItem {
    public final Fragment fragment;
    public final long fragmentId;

    public FragmentItem(Fragment fragment, long fragmentId) {
        this.fragment = fragment;
        this.fragmentId = fragmentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof FragmentItem) && Intrinsics.areEqual(this.fragment, ((FragmentItem) obj).fragment) && this.fragmentId == ((FragmentItem) obj).fragmentId;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Fragment fragment = this.fragment;
        // Fragment hash times 31 plus the id's Long hash. A null fragment contributes 0, so (null,
        // 5) hashes to 5.
        return Long.hashCode(this.fragmentId) + ((fragment != null ? fragment.hashCode() : 0) * 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FragmentItem(fragment=");
        sb.append(this.fragment);
        sb.append(", fragmentId=");
        sb.append(this.fragmentId);
        sb.append(")");
        return sb.toString();
    }
}
