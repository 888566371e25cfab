package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

/**
 * Map zoom changes ignore the zoom value; each one only triggers the fragment's getViewLifecycleOwner call.
 */
public final class MapZoomObserver<T> implements Observer<Float> {
    public final MapFragment fragment;

    public MapZoomObserver(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Float aFloat) {
        fragment.getViewLifecycleOwner();
    }
}
