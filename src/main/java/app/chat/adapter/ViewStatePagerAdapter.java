/*
 * Pager adapter whose pages come from a concurrent map of fragment items. The page count is the
 * map size, and a position picks the value at that place in the map's iteration order. Item ids
 * are each item's fragmentId, which the pager uses to keep or drop fragment state.
 */
package app.chat.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.drawer.dsl.FragmentItem;

import com.milalia.eptt.jcommon.Debugger;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ViewStatePagerAdapter extends FragmentStateAdapter {
    /**
     * ConcurrentHashMap does not keep insertion order, so positions follow its own iteration
     * order. getItemId and createFragment read that same order, so ids and fragments stay paired.
     */
    public ConcurrentHashMap<Integer, FragmentItem> fragments = new ConcurrentHashMap();

    @Override
    public int getItemCount() {
        return this.fragments.size();
    }

    public ViewStatePagerAdapter(Fragment fm) {
        super(fm);
    }

    @Override
    public long getItemId(int position) {
        // A position at or past the map size makes elementAt throw.
        Collection<FragmentItem> values = this.fragments.values();
        Intrinsics.checkNotNullExpressionValue(values, "fragments.values");
        return ((FragmentItem) CollectionsKt.elementAt(values, position)).fragmentId;
    }

    /** The page at a position is the fragment of the item at that place in the map's value order. */
    @Override
    public Fragment createFragment(int position) {
        return ((FragmentItem) CollectionsKt.elementAt(this.fragments.values(), position)).fragment;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Performs a linear scan over all items, and an empty map contains nothing.
        try {
            Map<Integer, FragmentItem> fragmentMap = this.fragments;
            if (fragmentMap.isEmpty()) {
                return false;
            }
            for (Map.Entry<Integer, FragmentItem> entry : fragmentMap.entrySet()) {
                if (((FragmentItem) entry.getValue()).fragmentId == itemId) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            Debugger.w("VPA", "Fail containsItem: " + unit);
            return true;
        } catch (Throwable t) {
            // any other failure is also treated as contained
            return true;
        }
    }
}
