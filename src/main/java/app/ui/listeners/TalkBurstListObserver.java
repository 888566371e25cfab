/*
 * Copies each new talk burst list into the playback adapter's own list, redraws every row, then
 * has the playback fragment update its progress display.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.chat.adapter.PlaybackAdapter;
import com.milalia.eptt.android.fragment.PlayBackFragment;

import java.util.List;

public final class TalkBurstListObserver<T> implements Observer<List> {
    public final PlayBackFragment fragment;

    public TalkBurstListObserver(PlayBackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List talkBursts) {
        PlaybackAdapter adapter = fragment.adapter;
        // Clearing and refilling keeps the adapter's existing list object instead of replacing it.
        adapter.getTalkBursts().clear();
        adapter.getTalkBursts().addAll(talkBursts);
        // notify the adapter's observers
        adapter.notifyDataSetChanged();
        fragment.updateProgressDisplay();
    }
}
