/*
 * Refreshes the map configuration fragment's controls whenever a configuration state event
 * arrives; the event value itself is not read.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapConfigurationFragment;

import app.map.model.MapConfigStateEvent;

public final class MapConfigObserver<T> implements Observer<MapConfigStateEvent> {
    public final MapConfigurationFragment fragment;

    public MapConfigObserver(MapConfigurationFragment mapConfigurationFragment) {
        this.fragment = mapConfigurationFragment;
    }

    @Override
    public void onChanged(MapConfigStateEvent mapConfigStateEvent) {
        MapConfigurationFragment mapConfigurationFragment = this.fragment;
        MapConfigStateEvent defaultConfig = MapConfigurationFragment.defaultConfig;
        mapConfigurationFragment.refreshControls();
    }
}
