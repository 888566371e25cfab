/*
 * Keeps drawer state in sync with the tab fragment: opening notifies the fragment, enables the
 * back callback so back presses close the drawers, and publishes true on the main view model's
 * drawerOpen; closing disables the callback and publishes false.
 */
package app.ui.listeners;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.milalia.eptt.android.fragment.TabFragment;

import kotlin.jvm.internal.Intrinsics;

public final class TabDrawerListener implements DrawerLayout.DrawerListener {
    public final TabFragment fragment;
    public final TabBackCallback drawerState;

    public TabDrawerListener(TabFragment tabFragment, TabBackCallback tabBackCallback) {
        this.fragment = tabFragment;
        this.drawerState = tabBackCallback;
    }

    /**
     * Intermediate drag states and slide offsets are ignored.
     */
    @Override
    public void onDrawerStateChanged(int i) {
    }

    @Override
    public void onDrawerSlide(View view, float f) {
        Intrinsics.checkNotNullParameter(view, "drawerView");
    }

    @Override
    public void onDrawerOpened(View view) {
        Intrinsics.checkNotNullParameter(view, "drawerView");
        this.fragment.onDrawerOpened();
        this.drawerState.setEnabled(true);
        this.fragment.getMainViewModel().getDrawerOpen().setValue(Boolean.TRUE);
    }

    @Override
    public void onDrawerClosed(View view) {
        Intrinsics.checkNotNullParameter(view, "drawerView");
        // Closing calls no fragment hook, unlike opening.
        this.drawerState.setEnabled(false);
        this.fragment.getMainViewModel().getDrawerOpen().setValue(Boolean.FALSE);
    }
}
