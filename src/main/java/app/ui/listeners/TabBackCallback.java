package app.ui.listeners;

import androidx.activity.OnBackPressedCallback;

import com.milalia.eptt.android.fragment.TabFragment;

/**
 * Back handler used while the drawer is open; TabDrawerListener sets its enabled flag on open and
 * clears it on close.
 */
public final class TabBackCallback extends OnBackPressedCallback {
    public final TabFragment fragment;

    public TabBackCallback(TabFragment tabFragment, boolean enabled) {
        super(enabled);
        this.fragment = tabFragment;
    }

    @Override
    public void handleOnBackPressed() {
        // Closes the open drawers.
        TabFragment.getTabBinder(this.fragment).drawerLayout.closeDrawers();
    }
}
