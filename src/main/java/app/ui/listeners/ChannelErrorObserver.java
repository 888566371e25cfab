/*
 * Turns channel-list errors into user messages on the tab screen. A missing channel and a busy
 * channel each show their own string resource through the fragment's showMessage.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.fragment.TabFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelErrorObserver<T> implements Observer<ChannelListUseCase.Error> {
    public final TabFragment fragment;

    public ChannelErrorObserver(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(ChannelListUseCase.Error error) {
        ChannelListUseCase.Error error2 = error;
        // Each error is compared with the singleton error instances. Any other value, including
        // null, matches neither branch and shows nothing.
        if (Intrinsics.areEqual(error2, ChannelListUseCase.Error.ChannelNotFoundError.INSTANCE)) {
            TabFragment tabFragment = this.fragment;
            tabFragment.showMessage(tabFragment.getString(R.string.group_name_unavailable_msg));
        } else if (Intrinsics.areEqual(error2, ChannelListUseCase.Error.ChannelBusyError.INSTANCE)) {
            TabFragment tabFragment2 = this.fragment;
            tabFragment2.showMessage(tabFragment2.getString(R.string.no_privs));
        }
    }
}
