/*
 * Tracks from call status events whether any call is active. It pauses playback when a call is
 * active while the adapter's playback state count is 1.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.CallStatusEvent;
import com.milalia.eptt.android.fragment.PlayBackFragment;
import com.milalia.eptt.jcommon.Debugger;

public final class PlayBackStateObserver<T> implements Observer {

    public final PlayBackFragment fragment;

    @Override
    public void onChanged(Object o) {
        CallStatusEvent callStatusEvent = (CallStatusEvent) o;
        PlayBackFragment fragment = this.fragment;
        boolean z = false;
        if (callStatusEvent.activeCount > 0) {
            z = true;
        }
        // isCallActive is rewritten on every event and is true only when activeCount is above
        // zero.
        fragment.isCallActive = z;
        // activeCount 2 with count 1 pauses playback. activeCount 0, or count 2, leaves playback
        // alone.
        if (fragment.isCallActive && fragment.adapter.getPlaybackState().count == 1) {
            Debugger.i("PBF", "call started pause recording.");
            this.fragment.getPlaybackViewModel().pause();
        }
    }

    public PlayBackStateObserver(PlayBackFragment fragment) {
        this.fragment = fragment;
    }
}
