package app.ui.listeners;

import androidx.activity.OnBackPressedCallback;

import com.milalia.eptt.android.fragment.TabFragment;

/**
 * Back handler used while the drawer is open; TabDrawerListener sets its flag field a on open and
 * clears it on close.
 */
public final class TabBackCallback extends OnBackPressedCallback {
    public final TabFragment fragment;

    public TabBackCallback(TabFragment tabFragment, boolean enabled) {
        super(enabled);
        this.fragment = tabFragment;
    }

    @Override
    public void a() {
        // Closes the drawer without animation.
        TabFragment.getTabBinder(this.fragment).drawerLayout.e(false);
    }
}
