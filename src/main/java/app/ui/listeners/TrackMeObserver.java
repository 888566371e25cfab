package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;

/**
 * Track-me state changes on the map ignore the state and only trigger the fragment's getViewLifecycleOwner call.
 */
public final class TrackMeObserver<T> implements Observer<LocationUseCase.Listener.TrackMeButtonStateEnum> {
    public final MapFragment fragment;

    public TrackMeObserver(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(LocationUseCase.Listener.TrackMeButtonStateEnum trackMeButtonStateEnum) {
        fragment.getViewLifecycleOwner();
    }
}
