/*
 * Each MapPin emitted is handed, together with the fragment and the map controller's current
 * context, to a draw task that the context runs through runAtomically.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.fragment.MapFragmentShowParticipantPinLambda1;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import app.map.context.MapPin;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shows a participant pin, drawing it under the map context's pin lock.
 */
public final class ParticipantPinObserver<T> implements Observer<MapPin> {

  public final MapFragment fragment;

  @Override
  public final void onChanged(MapPin map) {
    MapFragment mapFragment = this.fragment;
    // A null pin throws here before any drawing.
    Intrinsics.checkNotNullExpressionValue(map, "it");
    MapViewModel mapViewModels = mapFragment.mapViewModel;

    if (mapViewModels != null) {
      // The context is read again for each emission, so a pin goes to whichever context the
      // controller holds at that moment.
      MapContextEnum mapContext = mapViewModels.getController().getContext();
      // The drawing runs under the context's pin lock.
      mapContext.getContext().runAtomically(new MapFragmentShowParticipantPinLambda1(mapContext, mapFragment, map));
    } else {
      // When mapViewModel is not yet set, this throws naming it and draws nothing.
      Intrinsics.throwUninitializedPropertyAccessException("mapViewModel");
      throw null;
    }
  }

  public ParticipantPinObserver(MapFragment mapFragment) {
    this.fragment = mapFragment;
  }
}
