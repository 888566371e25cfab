/*
 * Converts platform locations to map positions and keeps each pin's geo-selection flag and marker
 * icon in step, reusing icons through a cache the caller owns and passes in on every call.
 */
package eptt.client.app.core.common.maps.markers;

import android.location.Location;

import app.map.cluster.PinClusterRenderer;
import app.map.context.MapPin;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Pin helpers of the map screen: positions and geo-selection icons.
 */
public final class BuildPins {

    /**
     * The location as a map position; null for no location.
     */
    public static LatLng toLatLng(Location location) {
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Geo-selects a pin while the selection is shown and the pin is in view, and clears it
     * otherwise, then gives the pin's marker (if the renderer shows one for it) the matching icon.
     * Icons are kept in the cache by selection and participant state.
     */
    public static void updateMarkerIcon(MapPin pin, boolean visible, boolean inView,
                                        HashMap<Object, BitmapDescriptor> cache, PinClusterRenderer renderer) {
        // The flag is written before the renderer check, so the pin's selection changes even while
        // there is no renderer.
        pin.selected = visible && inView;
        if (renderer == null) {
            return;
        }
        Marker marker = renderer.getMarker(pin);
        if (marker != null) {
            // Arrays.asList compares by its elements, so every pin with the same selected flag and
            // participant state gets the same key and icon; for example all selected pins in state
            // S share the key [true, S].
            Object key = Arrays.asList(pin.selected, pin.participant.state);
            BitmapDescriptor icon = cache != null ? cache.get(key) : null;
            // On a miss, or on every call when cache is null, the renderer builds the icon; it is
            // stored only when a cache was given.
            if (icon == null) {
                icon = renderer.getUserIcon(pin);
                if (cache != null) {
                    cache.put(key, icon);
                }
            }
            marker.setIcon(icon);
        }
    }
}
