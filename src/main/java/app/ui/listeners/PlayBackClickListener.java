/*
 * A click on the view this listener is attached to leaves playback through the playback fragment's
 * exitPlayback.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.fragment.PlayBackFragment;

public final class PlayBackClickListener implements View.OnClickListener {
    public final PlayBackFragment fragment;

    public PlayBackClickListener(PlayBackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.exitPlayback();
    }
}
