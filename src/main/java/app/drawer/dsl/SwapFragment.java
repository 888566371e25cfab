/*
 * Names a fragment to place at a numbered pager slot. CallNavigator passes lists of these to
 * ViewPagerManager.addOrReplaceFragments.
 */
package app.drawer.dsl;

import com.milalia.eptt.android.managers.Fragments;

import kotlin.jvm.internal.Intrinsics;

public final class SwapFragment {
    public final int position;
    public final Fragments fragmentName;

    public SwapFragment(int position, Fragments fragName) {
        this.position = position;
        fragmentName = fragName;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return (other instanceof SwapFragment) && this.position == ((SwapFragment) other).position && Intrinsics.areEqual(this.fragmentName, ((SwapFragment) other).fragmentName);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Position 4 contributes 124 before the name's hash, and a null name adds 0.
        int hc = position * 31;
        Fragments fn = this.fragmentName;
        return hc + (fn != null ? fn.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SwapFragment(position=");
        sb.append(position);
        sb.append(", fragmentName=");
        sb.append(fragmentName);
        sb.append(")");
        return sb.toString();
    }
}
