/*
 * Refreshes the map configuration fragment's controls on every emission. The Boolean is not read,
 * so true, false and null all act the same.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapConfigurationFragment;

public final class MapConfigRefreshObserver<T> implements Observer<Boolean> {
    public final MapConfigurationFragment fragment;

    public MapConfigRefreshObserver(final MapConfigurationFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(Boolean aBoolean) {
        fragment.refreshControls();
    }
}
