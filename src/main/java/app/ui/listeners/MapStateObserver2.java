/*
 * Passes each map configuration state event emitted by a LiveData straight to the map fragment,
 * which applies it.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

import app.map.model.MapConfigStateEvent;

public final class MapStateObserver2<T> implements Observer {
        public final MapFragment fragment;

        public MapStateObserver2(MapFragment mapFragment) {
            this.fragment = mapFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            MapConfigStateEvent event = (MapConfigStateEvent) obj;
            MapFragment mapFragment = this.fragment;
            // A null event throws here and never reaches applyMapConfigState.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(event, "it");
            mapFragment.applyMapConfigState(event);
        }
    }
