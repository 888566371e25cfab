/*
 * Click handler tied to one recorded talk burst that passes the burst to the listener of the
 * PlaybackAdapter its holder is bound to.
 */
package app.chat.adapter;

import android.view.View;

import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

public final class TalkBurstClickListener implements View.OnClickListener {
    public final PlaybackAdapter.PlaybackHolder owner;
    public final RecordedTalkBurst burst;

    public TalkBurstClickListener(final PlaybackAdapter.PlaybackHolder owner, final RecordedTalkBurst burst) {
        super();
        this.owner = owner;
        this.burst = burst;
    }

    @Override
    public final void onClick(View it) {
        // The adapter and listener are read at click time, so a listener set after binding still
        // receives the click.
        final PlaybackAdapter.PlaybackListener listener = ((PlaybackAdapter) this.owner.getBindingAdapter()).getListener();
        if (listener != null) {
            listener.onBurstSelected(this.burst);
        }
    }
}
