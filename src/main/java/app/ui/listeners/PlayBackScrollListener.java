package app.ui.listeners;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milalia.eptt.android.fragment.PlayBackFragment;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Listens to scrolling events and determines when active track exits visible area.
 */
public final class PlayBackScrollListener extends RecyclerView.OnScrollListener {
    public final PlayBackFragment fragment;

    public PlayBackScrollListener(PlayBackFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on every scroll and recomputes the scrollToActiveBurst flag, so the most recent scroll
     * decides it.
     */
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        List talkBursts = fragment.getPlaybackViewModel().talkBurstsLD.getValue();
        LinearLayoutManager layoutManager = fragment.layoutManager;
        // With no list yet or no layout manager, the flag stays at its previous value.
        if (talkBursts != null && layoutManager != null) {
            // The result is -1 when no burst is active or it is missing from the list, which falls
            // before the first visible item.
            int activePosition = CollectionsKt.indexOf(talkBursts, fragment.adapter.getPlaybackState().talkBurst);
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            boolean scrollToActive = true;
            // This condition is always covered by the first test below, so it never changes the
            // result on its own.
            boolean case1 = activePosition < firstVisible && activePosition > layoutManager.findLastCompletelyVisibleItemPosition();

            // Once the active track is outside the visible region while the playback state
            // is set, stop scrolling to it; otherwise keep scrolling to it.
            if (activePosition < layoutManager.findFirstVisibleItemPosition() || activePosition > layoutManager.findLastCompletelyVisibleItemPosition() || case1) {
                // Auto-scroll is turned off only while the playback state holds a burst or a
                // nonzero count; with an idle state it stays on.
                if (fragment.adapter.getPlaybackState().talkBurst != null || fragment.adapter.getPlaybackState().count != 0) {
                    scrollToActive = false;
                }
            }
            fragment.scrollToActiveBurst = scrollToActive;
        }
    }
}
