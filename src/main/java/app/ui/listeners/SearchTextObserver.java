/*
 * Gates search text before it reaches the list manager: besides the visibility checks, the query
 * must be longer than two characters, and a missing view model is an error.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.GroupListFragment;

import app.viewmodel.ListManagerViewModel;
import kotlin.jvm.internal.Intrinsics;

/**
 * Observes the group list search text and forwards it to the list manager view model only while
 * the fragment passes isVisible() and is the current view state.
 */
public final class SearchTextObserver<T> implements Observer<String> {
    public final GroupListFragment fragment;

    public SearchTextObserver(GroupListFragment groupListFragment) {
        this.fragment = groupListFragment;
    }

    @Override
    public void onChanged(String str) {
        String query = str;
        ListManagerViewModel listManagerViewModel = null;
        if (this.fragment.isVisible()) {
            GroupListFragment groupListFragment = this.fragment;
            if (groupListFragment.isCurrentViewState()) {
                // Length counts null as 0, so "ab" is skipped and "abc" starts a search.
                if ((query != null ? query.length() : 0) > 2) {
                    ListManagerViewModel listManagerViewModel2 = this.fragment.listManagerViewModel;
                    if (listManagerViewModel2 != null) {
                        listManagerViewModel = listManagerViewModel2;
                    } else {
                        // UninitializedPropertyAccessException is thrown when listManagerViewModel
                        // is unset; the throw null after it cannot run.
                        Intrinsics.throwUninitializedPropertyAccessException("listManagerViewModel");
                        throw null;
                    }
                    listManagerViewModel.search(query);
                }
            }
        }
    }
}
