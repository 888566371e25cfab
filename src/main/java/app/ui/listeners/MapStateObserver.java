package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

import app.call.events.ErrorEvent;

/**
 * Any error event makes the map fragment run getViewLifecycleOwner(); the error itself is not read.
 */
public final class MapStateObserver<T> implements Observer<ErrorEvent> {
    public final MapFragment fragment;

    public MapStateObserver(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public void onChanged(ErrorEvent errorEvent) {
        this.fragment.getViewLifecycleOwner();
    }
}
