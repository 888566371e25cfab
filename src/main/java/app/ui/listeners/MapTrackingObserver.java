/*
 * Updates the map fragment's tracking use case when the track-me button state changes. Ordinals 1
 * and 2 set tracking to STARTING and center the map on the pin held by the map view model. A null
 * state and every other ordinal set it to NORMAL. Each path also resets lastLatLng to a LatLng
 * built from Double.MAX_VALUE.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.android.googlemap.domain.TrackingUseCase;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Objects;

public final class MapTrackingObserver<T> implements Observer<LocationUseCase.Listener.TrackMeButtonStateEnum> {

  public final MapFragment fragment;

  @Override
  public final void onChanged(LocationUseCase.Listener.TrackMeButtonStateEnum trackMeButtonState) {
    MapFragment mapFragment = fragment;
    HashMap<MapView.Mode, Integer> hashMap = MapFragment.modeIconIds;
    // Throws NullPointerException if the fragment reference is null.
    Objects.requireNonNull(mapFragment);
    if (trackMeButtonState != null) {
      int ordinal = trackMeButtonState.ordinal();
      // Ordinals follow the enum's declaration order, so reordering its constants changes which
      // states start tracking.
      if (ordinal != 1 && ordinal != 2) {
        TrackingUseCase trackingUseCases = mapFragment.trackingUseCase;
        if (trackingUseCases != null) {
          trackingUseCases.state = TrackingUseCase.State.NORMAL;
          // All three branches reset lastLatLng the same way; they differ only in state and in
          // whether the map is centered.
          trackingUseCases.lastLatLng = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("trackingUseCase");
          throw null;
        }
      } else {
        TrackingUseCase trackingUseCase = mapFragment.trackingUseCase;
        if (trackingUseCase != null) {
          // STARTING and the reset position are in place before centerOnSelf is called with the
          // pin LiveData's value, which may be null.
          trackingUseCase.state = TrackingUseCase.State.STARTING;
          trackingUseCase.lastLatLng = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
          MapViewModel mapViewModels = mapFragment.mapViewModel;
          if (mapViewModels != null) {
            mapFragment.centerOnSelf(mapViewModels.pinLiveData.getValue());
          } else {
            Intrinsics.throwUninitializedPropertyAccessException("mapViewModel");
            throw null;
          }
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("trackingUseCase");
          throw null;
        }
      }
    } else {
      // A null emission is handled like any non-starting state.
      TrackingUseCase trackingUseCase = mapFragment.trackingUseCase;
      if (trackingUseCase != null) {
        trackingUseCase.state = TrackingUseCase.State.NORMAL;
        trackingUseCase.lastLatLng = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("trackingUseCase");
        throw null;
      }
    }
  }

  public MapTrackingObserver(MapFragment mapFragment) {
    this.fragment = mapFragment;
  }
}
