/*
 * Hands each non-null map to the tab fragment's updateTabMap. A null value is ignored and leaves
 * the fragment untouched.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

import java.util.Map;

public final class TabMapObserver<T> implements Observer<Map> {
    public final TabFragment fragment;

    public TabMapObserver(TabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Map menuItems) {
        if (menuItems != null) {
            fragment.updateTabMap(menuItems);
        }
    }
}
