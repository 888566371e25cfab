package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.fragment.MapFragment$showParticipantPin$$inlined$let$lambda$1;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import app.map.context.MapPin;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shows a participant pin by posting the work to the map context's handler rather than drawing it
 * inside onChanged.
 */
public final class ParticipantPinObserver<T> implements Observer<MapPin> {

  public final MapFragment fragment;

  @Override
  public final void onChanged(MapPin map) {
    MapFragment mapFragment = this.fragment;
    Intrinsics.checkNotNullExpressionValue(map, "it");
    MapViewModel mapViewModels = mapFragment.mapViewModel;

    if (mapViewModels != null) {
      MapContextEnum mapContext = mapViewModels.getController().getContext();
      // post defers the drawing until after the current callback returns, on the context's own
      // thread.
      mapContext.getContext().post(new MapFragment$showParticipantPin$$inlined$let$lambda$1(mapContext, mapFragment, map));
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("mapViewModel");
      throw null;
    }
  }

  public ParticipantPinObserver(MapFragment mapFragment) {
    this.fragment = mapFragment;
  }
}
