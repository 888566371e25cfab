/*
 * When the group-call flag becomes true, repeats the group list search through the fragment's
 * search menu item. A false value does nothing.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.GroupListFragment;
import com.milalia.eptt.jcommon.Debugger;

/**
 * is observer to observe if Group-Call is started
 */
public final class GroupCallStartedObserver<T> implements Observer<Boolean> {
    public final GroupListFragment fragment;

    public GroupCallStartedObserver(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Boolean isGrpCallStarted) {
        if (isGrpCallStarted) {
            Debugger.i("GLF",
                    "observeGrpCallStarted : grp call started ");
            // When searchMenuItem is null, no search runs. Otherwise the callback forwards each
            // query and its time to queryTextChange and returns Unit.
            if (fragment.searchMenuItem != null) {
                fragment.searchWithQuery(fragment.searchMenuItem, (query, lastQueryTime) -> {
                    fragment.queryTextChange(query, lastQueryTime);
                    return kotlin.Unit.INSTANCE;
                });
            }
        }
    }
}
