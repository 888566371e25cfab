/*
 * A Runnable that, when run, moves the tab fragment's view pager to the stored position, animating
 * the change when smoothScroll is true.
 */
package app.ui.listeners;

import com.milalia.eptt.android.fragment.TabFragment;

public final class DeferredTabAction implements Runnable {
    public final TabFragment fragment;
    /**
     * The page index is fixed at construction and read only when run executes.
     */
    public final int position;
    public final boolean smoothScroll;

    public DeferredTabAction(TabFragment fragment, int position, boolean smoothScroll) {
        this.fragment = fragment;
        this.position = position;
        this.smoothScroll = smoothScroll;
    }

    @Override
    public final void run() {
        fragment.getViewPager().setCurrentItem(position, smoothScroll);
    }
}
