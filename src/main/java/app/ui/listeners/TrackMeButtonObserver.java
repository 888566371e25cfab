/*
 * Forwards each track-me button state from the location use case to the map buttons fragment's
 * updateTrackMeButton. T is unused.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapButtonsFragment;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;

public final class TrackMeButtonObserver<T> implements Observer<LocationUseCase.Listener.TrackMeButtonStateEnum> {
    public final MapButtonsFragment fragment;

    public TrackMeButtonObserver(MapButtonsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(LocationUseCase.Listener.TrackMeButtonStateEnum trackMeButtonStateEnum) {
        fragment.updateTrackMeButton(trackMeButtonStateEnum);
    }
}
