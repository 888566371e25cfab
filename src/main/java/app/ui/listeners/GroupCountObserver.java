/*
 * Stores each emitted integer as the group adapter's long-pressed position and rebinds that single
 * row; for example, 2 redraws only item 2.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.milalia.eptt.android.fragment.GroupListFragment;

public final class GroupCountObserver<T> implements Observer<Integer> {
    public final GroupListFragment fragment;

    public GroupCountObserver(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Integer integer) {
        fragment.getViewAdapter().longPressSelection = integer;
        RecyclerView.Adapter adapter = fragment.getViewAdapter();
        adapter.notifyItemRangeChanged(integer, 1);
    }
}
