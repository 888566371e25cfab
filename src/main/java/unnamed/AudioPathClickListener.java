/*
 * Click handler for an audio path list row. Kinds 0 and 1 both move the clicked entry to the top
 * of the adapter's list, and any other kind throws NullPointerException.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.milalia.eptt.android.adapter.AudioPathListAdapter;

import java.util.HashMap;
import java.util.Objects;

public final class AudioPathClickListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object extra;

    public AudioPathClickListener(final int kind, final Object owner, final Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    public final void onClick(final View view) {
        final int kind = this.kind;
        if (kind == 0 || kind == 1) {
            final AudioPathListAdapter.ViewHolder viewHolder = (AudioPathListAdapter.ViewHolder)this.owner;
            final AudioPathListAdapter adapter = viewHolder.adapter;
            final int position = viewHolder.getPosition();
            final HashMap<Integer, Drawable> speaker_ICON_ID = AudioPathListAdapter.SPEAKER_ICON_ID;
            Objects.requireNonNull(adapter);
            // Position 0 is already first and a lone entry has nowhere to go, so both cases skip
            // the move. For example, a click on row 3 of 5 calls moveItem(3, 0).
            if (position > 0 && adapter.entries.size() > 1) {
                adapter.moveItem(position, 0);
            }
        }
        else {
            throw null;
        }
    }
}
