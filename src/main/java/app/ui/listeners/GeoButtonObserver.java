package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

/**
 * Geo button state changes ignore the value and only trigger the fragment's getViewLifecycleOwner call.
 */
public final class GeoButtonObserver<T> implements Observer<MapViewModel.Listener.GeoButtonStateEnum> {
    public final MapFragment fragment;

    public GeoButtonObserver(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapViewModel.Listener.GeoButtonStateEnum geoButtonStateEnum) {
        fragment.getViewLifecycleOwner();
    }
}
