/*
 * Rebuilds the tab fragment's tabs on every tab list change. The list itself is not read, so only
 * the emission matters.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

import java.util.ArrayList;

public final class TabListObserver<T> implements Observer<ArrayList> {
    public final TabFragment fragment;

    public TabListObserver(final TabFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final ArrayList list) {
        fragment.refreshTabs();
    }
}
