/*
 * Rebuilds the tabs through refreshTabs on every emission, whatever the observed event holds.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabEventObserver<T> implements Observer {

    public final TabFragment fragment;

    @Override
    public void onChanged(Object o) {
        this.fragment.refreshTabs();
    }

    public TabEventObserver(TabFragment fragment) {
        this.fragment = fragment;
    }
}
