/*
 * Redraws the map on every change of the observed value, whatever that value holds.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.MapView;

import java.util.HashMap;

public final class MapContextObserver<T> implements Observer {

    public final MapFragment fragment;

    @Override
    public void onChanged(Object o) {
        MapFragment fragment = this.fragment;
        HashMap<MapView.Mode, Integer> map = MapFragment.modeIconIds;
        fragment.redrawOnMap();
    }

    public MapContextObserver(MapFragment fragment) {
        this.fragment = fragment;
    }
}
