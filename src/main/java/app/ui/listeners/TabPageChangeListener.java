/*
 * Routes ViewPager2 page events into one initPage step that always refreshes the options menu and,
 * for a settled selection only, also refreshes the current page.
 */
package app.ui.listeners;

import androidx.viewpager2.widget.ViewPager2;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.jcommon.Debugger;

public final class TabPageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final TabFragment fragment;

    public TabPageChangeListener(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override
    public void onPageScrolled(int i, float f, int i2) {
        // Scroll callbacks arrive many times during a swipe, so they take the light path without a
        // page refresh.
        initPage(i, false);
    }

    @Override
    public void onPageSelected(int i) {
        initPage(i, true);
    }

    public final void initPage(int i, boolean fullInit) {
        Debugger.i("TABFRG", "initPage pos=" + i + " fullInit=" + fullInit);
        TabFragment tabFragment = this.fragment;
        int defaultIndex = TabFragment.defaultIndex;
        tabFragment.invalidateOptionsMenuSafely();
        if (fullInit) {
            this.fragment.refreshCurrentPage();
        }
    }
}
