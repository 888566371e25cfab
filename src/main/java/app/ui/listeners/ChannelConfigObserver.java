/*
 * On each configuration change, first refreshes the fragment's channel list and then passes the
 * new configuration to its view adapter. T is unused.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ChannelListFragment;
import com.milalia.eptt.core.common.Configuration;

public final class ChannelConfigObserver<T> implements Observer<Configuration> {
    public final ChannelListFragment fragment;

    public ChannelConfigObserver(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Configuration configuration) {
        fragment.refreshChannelList();
        fragment.getViewAdapter().setConfiguration(configuration);
    }
}
