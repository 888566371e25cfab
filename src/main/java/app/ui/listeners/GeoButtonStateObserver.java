/*
 * Passes each new geo button state to the map buttons fragment, which updates its geo button to
 * match.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapButtonsFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

public final class GeoButtonStateObserver<T> implements Observer {

    public final MapButtonsFragment fragment;

    @Override
    public void onChanged(Object o) {
        MapViewModel.Listener.GeoButtonStateEnum it = (MapViewModel.Listener.GeoButtonStateEnum) o;
        MapButtonsFragment fragment = this.fragment;
        // A null state throws here, so updateGeoButton only ever receives a value.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(it, "it");
        MapButtonsFragment.updateGeoButton(fragment, it);
    }

    public GeoButtonStateObserver(MapButtonsFragment fragment) {
        this.fragment = fragment;
    }
}
