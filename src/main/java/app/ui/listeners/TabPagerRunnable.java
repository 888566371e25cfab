/*
 * Moves the tab pager, without animation, to the page index the tab view model returns from
 * getFragmentIndex(1).
 */
package app.ui.listeners;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabPagerRunnable implements Runnable {
    public final TabFragment fragment;

    public TabPagerRunnable(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override
    public final void run() {
        this.fragment.getViewPager().setCurrentItem(this.fragment.getTabViewModel().getFragmentIndex(1), false);
    }
}
