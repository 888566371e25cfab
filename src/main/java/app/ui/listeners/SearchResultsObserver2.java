/*
 * Applies list management search results to the channel list. Non-empty results are converted into
 * group list entries, appended to the channel filter, and the channels are refreshed; null or
 * empty results show the no_search_results message instead. Both outcomes require the fragment to
 * be visible and to be the current view state.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.ChannelListFragment;
import com.milalia.eptt.android.viewmodel.ChannelListViewModel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;

import java.util.ArrayList;
import java.util.Objects;

import app.domain.channels.GroupFilter;
import kotlin.jvm.internal.Intrinsics;

public final class SearchResultsObserver2<T> implements Observer<ListManagementResponse.LmEntry[]> {
    public final ChannelListFragment fragment;

    public SearchResultsObserver2(ChannelListFragment channelListFragment) {
        this.fragment = channelListFragment;
    }

    @Override
    public void onChanged(ListManagementResponse.LmEntry[] lmEntryArr) {
        ListManagementResponse.LmEntry[] entries = lmEntryArr;
        ChannelListFragment channelListFragment = this.fragment;
        int defaultIndex = ChannelListFragment.defaultIndex;
        // Null and a zero-length array are both treated as no results.
        boolean hasResults = entries != null && entries.length != 0;
        // Results are applied only while the fragment passes isVisible() and is the current view state;
        // otherwise they are dropped without any message.
        if (hasResults && channelListFragment.isVisible() && channelListFragment.isCurrentViewState()) {
            ArrayList<ListManagementResponse.LmEntry> searchResults = new ArrayList<>();
            kotlin.collections.CollectionsKt.addAll(searchResults, entries);
            ChannelListViewModel channelListViewModel = channelListFragment.channelListViewModel;
            if (channelListViewModel != null) {
                Intrinsics.checkNotNullParameter(searchResults, "searchResults");
                GroupFilter groupFilter = channelListViewModel.getFilterUseCase();
                Objects.requireNonNull(groupFilter);
                ArrayList<GroupList.Entry> groupEntries = new ArrayList<>();
                for (ListManagementResponse.LmEntry lmEntry : searchResults) {
                    // Only name and id carry over from each result; other fields of the new entry
                    // keep their defaults.
                    GroupList.Entry entry = new GroupList.Entry();
                    entry.name = lmEntry.name;
                    entry.id = lmEntry.id;
                    groupEntries.add(entry);
                }
                // Entries are appended to, not swapped into, entries, so earlier results
                // stay and repeated ids may be added more than once.
                groupFilter.entries.addAll(groupEntries);
                // The refresh runs only after every result has been appended.
                channelListViewModel.refreshChannels();
                return;
            }
            // An unset channelListViewModel raises UninitializedPropertyAccessException rather
            // than dropping the results.
            Intrinsics.throwUninitializedPropertyAccessException("channelListViewModel");
            throw null;
        } else if (channelListFragment.isVisible() && channelListFragment.isCurrentViewState()) {
            String message = channelListFragment.getString(R.string.no_search_results);
            Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.no_search_results)");
            channelListFragment.showMessage(message);
        }
    }
}
