/*
 * Ignores the observed value and selects the tab at the fragment index the tab view model gives
 * for 4, passing false and 2.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabBooleanObserver<T> implements Observer {

    public final TabFragment fragment;

    @Override
    public void onChanged(Object o) {
        TabFragment fragment = this.fragment;
        TabFragment.selectTab(fragment, fragment.getTabViewModel().getFragmentIndex(4), false, 2);
    }

    public TabBooleanObserver(TabFragment fragment) {
        this.fragment = fragment;
    }
}
