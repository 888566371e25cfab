/*
 * Forwards each border state that the map view model emits to the map fragment, which applies it
 * through setBorderState. The observer keeps no state of its own beyond the fragment reference
 * given at construction.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class MapBorderObserver<T> implements Observer<MapViewModel.Listener.BorderStateEnum> {

  public final MapFragment fragment;

  @Override
  public final void onChanged(MapViewModel.Listener.BorderStateEnum borderState) {
    MapFragment mapFragment = this.fragment;
    // A null emission throws here and never reaches the fragment.
    Intrinsics.checkNotNullExpressionValue(borderState, "it");
    HashMap<MapView.Mode, Integer> hashMap = MapFragment.modeIconIds;
    mapFragment.setBorderState(borderState);
  }

  public MapBorderObserver(MapFragment mapFragment) {
    this.fragment = mapFragment;
  }
}
