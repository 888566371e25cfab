/*
 * Turns group search results into group list entries. A non-empty result, while the fragment is
 * visible and its view state is current, replaces the search state's results and refreshes groups
 * through the view model. A null or empty result under the same conditions shows a no-results
 * toast. When the fragment is hidden or its view state is not current, nothing happens.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.GroupListFragment;
import com.milalia.eptt.android.viewmodel.GroupListViewModel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;

import java.util.ArrayList;

import app.call.GroupSearchState;
import kotlin.collections.CollectionsKt;

public final class SearchResultsObserver<T> implements Observer<ListManagementResponse.LmEntry[]> {
    public final GroupListFragment fragment;

    public SearchResultsObserver(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(ListManagementResponse.LmEntry[] lmEntries) {
        if (lmEntries != null && lmEntries.length != 0 && fragment.isVisible() && fragment.isCurrentViewState()) {
            ArrayList<ListManagementResponse.LmEntry> list = new ArrayList<>();
            CollectionsKt.addAll(list, lmEntries);
            GroupListViewModel viewModel = fragment.viewModel;
            GroupSearchState searchState = viewModel.getSearchState();
            ArrayList<GroupList.Entry> entries = new ArrayList<>();
            // Old results are cleared before the conversion, so each response replaces the
            // previous results rather than adding to them.
            searchState.getSearchResults().clear();
            // convert the search response into group list entries
            for (ListManagementResponse.LmEntry lmEntry : list) {
                // Only the name and id are copied from each response entry; other Entry fields
                // keep whatever the no-argument constructor sets.
                GroupList.Entry entry = new GroupList.Entry();
                entry.name = lmEntry.name;
                entry.id = lmEntry.id;
                entries.add(entry);
            }
            searchState.getSearchResults().addAll(entries);
            viewModel.refreshGroups();
        } else if (fragment.isVisible() && fragment.isCurrentViewState()) {
            String string = fragment.getString(R.string.no_search_results);
            fragment.showToast(string);
        }
    }
}
