/*
 * Treats every emission as a zoom signal and ignores the value. The map fragment refreshes its
 * renderer zoom first, then its marker-dependent buttons.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

public final class MapZoomObserver2<T> implements Observer {
        public final MapFragment fragment;

        public MapZoomObserver2(MapFragment mapFragment) {
            this.fragment = mapFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            this.fragment.updateRendererZoom();
            this.fragment.setMarkerDependentButtons();
        }
    }
