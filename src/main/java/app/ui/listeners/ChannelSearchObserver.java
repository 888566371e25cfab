/*
 * Passes the channel list search text to the list manager view model's search, but only while the
 * fragment passes isVisible() and isCurrentViewState().
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ChannelListFragment;

import app.viewmodel.ListManagerViewModel;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelSearchObserver<T> implements Observer<String> {
    public final ChannelListFragment fragment;

    public ChannelSearchObserver(ChannelListFragment channelListFragment) {
        this.fragment = channelListFragment;
    }

    @Override
    public void onChanged(String str) {
        String query = str;
        ListManagerViewModel listManagerViewModel = null;
        if (this.fragment.isVisible()) {
            ChannelListFragment channelListFragment = this.fragment;
            if (channelListFragment.isCurrentViewState()) {
                // Queries need at least three characters: null counts as length 0, so "ab" is
                // ignored and "abc" is searched.
                if ((query != null ? query.length() : 0) > 2) {
                    ListManagerViewModel listManagerViewModel2 = this.fragment.listManagerViewModel;
                    if (listManagerViewModel2 != null) {
                        listManagerViewModel = listManagerViewModel2;
                    } else {
                        // An unset listManagerViewModel raises
                        // UninitializedPropertyAccessException instead of skipping the search; the
                        // throw null after it is never reached because this call throws.
                        Intrinsics.throwUninitializedPropertyAccessException("listManagerViewModel");
                        throw null;
                    }
                    listManagerViewModel.search(query);
                }
            }
        }
    }
}
