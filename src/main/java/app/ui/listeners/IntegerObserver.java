package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

/**
 * Any Integer emission makes the map fragment run getViewLifecycleOwner(); the value itself is not read.
 */
public final class IntegerObserver<T> implements Observer<Integer> {
    public final MapFragment fragment;

    public IntegerObserver(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public void onChanged(Integer num) {
        this.fragment.getViewLifecycleOwner();
    }
}
