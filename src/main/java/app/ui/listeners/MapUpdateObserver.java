package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.map.model.MapConfigStateEvent;
import com.milalia.eptt.android.fragment.MapFragment;

/**
 * Observes map configuration events and ignores the event payload; every change triggers the
 * fragment's getViewLifecycleOwner call.
 */
public final class MapUpdateObserver<T> implements Observer<MapConfigStateEvent> {
    public final MapFragment fragment;

    public MapUpdateObserver(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapConfigStateEvent mapConfigStateEvent) {
        fragment.getViewLifecycleOwner();
    }
}
