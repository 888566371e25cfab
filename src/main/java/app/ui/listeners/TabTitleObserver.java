/*
 * Sets each emitted string as the toolbar title in the tab fragment's binding, reached through the
 * static getTabBinder accessor.
 */
package app.ui.listeners;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabTitleObserver<T> implements Observer<String> {
    public final TabFragment fragment;

    public TabTitleObserver(TabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String title) {
        Toolbar toolbar = TabFragment.getTabBinder(fragment).toolbar;
        toolbar.setTitle(title);
    }
}
