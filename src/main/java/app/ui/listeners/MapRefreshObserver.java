package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

import app.map.context.MapPin;

/**
 * Any new MapPin value makes the map fragment run getViewLifecycleOwner(); the pin itself is ignored.
 */
public final class MapRefreshObserver<T> implements Observer<MapPin> {
    public final MapFragment fragment;

    public MapRefreshObserver(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public void onChanged(MapPin mapPin) {
        this.fragment.getViewLifecycleOwner();
    }
}
