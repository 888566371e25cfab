/*
 * Updates the tab fragment's call state on every call status event through the static
 * updateCallState. The event itself is not passed on.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.CallStatusEvent;
import com.milalia.eptt.android.fragment.TabFragment;

public final class TabStateObserver<T> implements Observer<CallStatusEvent> {
    public final TabFragment fragment;

    public TabStateObserver(final TabFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final CallStatusEvent value) {
        TabFragment.updateCallState(fragment);
    }
}
