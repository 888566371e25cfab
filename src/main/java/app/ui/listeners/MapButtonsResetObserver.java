/*
 * Ignores the observed value and, on every emission, sets both the geo button and the show-all
 * button to DISABLED.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapButtonsFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

public final class MapButtonsResetObserver<T> implements Observer {
    public final MapButtonsFragment fragment;
    @Override
    public void onChanged(Object o) {
        MapButtonsFragment fragment = this.fragment;
        // Geo is disabled before show-all. Both calls go through static helpers that take the
        // fragment as their first argument.
        MapButtonsFragment.updateGeoButton(fragment, MapViewModel.Listener.GeoButtonStateEnum.DISABLED);
        MapButtonsFragment.updateShowAllButton(fragment, MapViewModel.Listener.ShowAllButtonStateEnum.DISABLED);
    }

    public MapButtonsResetObserver(MapButtonsFragment fragment) {
        this.fragment = fragment;
    }

}
