/*
 * Treats each emitted integer as the long-pressed adapter position. It stores the position on the
 * channel adapter and rebinds only that row.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.milalia.eptt.android.fragment.ChannelListFragment;

public final class ChannelCountObserver<T> implements Observer<Integer> {
    public final ChannelListFragment fragment;

    public ChannelCountObserver(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Integer integer) {
        fragment.getViewAdapter().setLongPressSelection(integer);
        RecyclerView.Adapter adapter = fragment.getViewAdapter();
        // A count of 1 limits the redraw to one item; for example, 3 rebinds row 3 only.
        adapter.notifyItemRangeChanged(integer, 1);
    }
}
