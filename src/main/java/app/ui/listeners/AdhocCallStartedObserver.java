/*
 * Reacts to an ad hoc call starting by clearing the contact list selection and then running the
 * current search again.
 */
package app.ui.listeners;

import android.view.MenuItem;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ContactListFragment;

public final class AdhocCallStartedObserver<T> implements Observer<Boolean> {
    public final ContactListFragment fragment;

    public AdhocCallStartedObserver(final ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Boolean started) {
        // Only true does any work, false is ignored, and a null Boolean fails on unboxing.
        if (started) {
            fragment.clearSelection();

            MenuItem mSearchView = fragment.searchMenuItem;

            if (mSearchView != null) {
                // The lambda routes each query and its time to queryFilter and returns
                // Unit.INSTANCE because the callback is a Kotlin function type.
                fragment.searchWithQuery(mSearchView, (query, lastQueryTime) -> {
                    fragment.queryFilter(query, lastQueryTime);
                    return kotlin.Unit.INSTANCE;
                });
            }
        }
    }
}
