package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

/**
 * Any change in the map border state makes the map fragment run getViewLifecycleOwner().
 */
public final class BorderStateObserver<T> implements Observer<MapViewModel.Listener.BorderStateEnum> {
    public final MapFragment fragment;

    public BorderStateObserver(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public void onChanged(MapViewModel.Listener.BorderStateEnum borderStateEnum) {
        this.fragment.getViewLifecycleOwner();
    }
}
