/*
 * On a menu click, opens the tab fragment's drawer from the start edge and then shows the audio
 * path widget.
 */
package app.ui.listeners;

import android.view.View;

import androidx.core.view.GravityCompat;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabMenuClickListener implements View.OnClickListener {
    public final TabFragment fragment;

    public TabMenuClickListener(final TabFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(final View it) {
        // GravityCompat.START is the left side in left-to-right layouts and the right side in
        // right-to-left ones.
        TabFragment.getBinding(fragment).drawerLayout.openDrawer(GravityCompat.START);
        fragment.showAudioPathWidget();
    }
}
