/*
 * Replaces the recents adapter contents with each new list and sorts it with the timestamp
 * comparator. It then updates the adapter's marker and latest times from the first entry. After
 * redrawing, it notifies the adapter's listener when those two times match and asks the fragment
 * to refresh its options menu. A null list is ignored.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.chat.adapter.RecentsAdapter;
import app.chat.adapter.TimestampComparator;
import com.milalia.eptt.android.fragment.RecentsListFragment;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class RecentsListObserver<T> implements Observer<ArrayList> {
    public final RecentsListFragment fragment;

    public RecentsListObserver(RecentsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(ArrayList data) {
        if (data != null) {
            RecentsAdapter adapter = fragment.viewAdapter;
            if (data.isEmpty()) {
                Debugger.i("RLV", "received empty list");
                // An empty list also clears the selected entry, then still empties the adapter and
                // redraws it.
                adapter.setSelectedEntry(null);
            }
            ArrayList entries = adapter.getRecents();
            entries.clear();
            entries.addAll(data);
            if (entries.size() > 1) {
                kotlin.collections.CollectionsKt.sortWith(entries, new TimestampComparator<>());
            }
            // With more than one entry and a first timestamp newer than the latest time, the
            // marker moves to that timestamp. Otherwise a marker of -1 counts as unset and takes
            // the first timestamp. Example: latest 100 and first 150 give a marker of 150, then a
            // latest of 150, so the times match and the listener fires.
            if (adapter.getRecents().size() > 1 && adapter.getRecents().get(0).timestamp > adapter.getLatestTime()) {
                adapter.setMarkerTime(adapter.getRecents().get(0).timestamp);
            } else if (adapter.getMarkerTime() == -1L) {
                if (adapter.getRecents() != null && !adapter.getRecents().isEmpty()) {
                    adapter.setMarkerTime(adapter.getRecents().get(0).timestamp);
                }
            }
            if (adapter.getRecents() != null && !adapter.getRecents().isEmpty()) {
                adapter.setLatestTime(adapter.getRecents().get(0).timestamp);
            }
            // notify the adapter's observers
            adapter.notifyDataSetChanged();
            if (adapter.getLatestTime() == adapter.getMarkerTime()) {
                adapter.getListener().onListChanged();
            }
            fragment.invalidateOptionsMenuSafely();
        }
    }
}
