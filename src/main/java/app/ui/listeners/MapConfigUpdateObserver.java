package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapConfigurationFragment;

/**
 * Every emission calls getViewLifecycleOwner on the fragment. The Boolean value is ignored.
 */
public final class MapConfigUpdateObserver<T> implements Observer<Boolean> {
    public final MapConfigurationFragment fragment;

    public MapConfigUpdateObserver(final MapConfigurationFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(Boolean aBoolean) {
        fragment.getViewLifecycleOwner();
    }
}
