/*
 * Routes MapContextEnum updates to MapFragment methods chosen by kind: 0 shows all pins, 1 reports
 * the context change, 2 shows the context, 3 shows its pins, and 4 and 5 clear locations with
 * false and true. Kinds 1 to 3 ignore null values, kinds 4 and 5 reject null through the not-null
 * check, and kind 0 passes the value on unchecked. Any other kind throws NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;

import kotlin.jvm.internal.Intrinsics;

public final class MapContextDispatcher<T> implements Observer {

    public final int kind;
    public final Object owner;

    public MapContextDispatcher(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(final Object t) {
        switch (this.kind) {
        case 5: {
            final MapContextEnum mapContextEnum = (MapContextEnum)t;
            final MapFragment mapFragment = (MapFragment)this.owner;
            // Throws NullPointerException if the observed value is null, before clearLocations
            // runs.
            Intrinsics.checkNotNullExpressionValue((Object)mapContextEnum, "it");
            mapFragment.clearLocations(mapContextEnum, true);
            return;
        }
        case 4: {
            final MapContextEnum mapContextEnum2 = (MapContextEnum)t;
            final MapFragment mapFragment2 = (MapFragment)this.owner;
            Intrinsics.checkNotNullExpressionValue((Object)mapContextEnum2, "it");
            mapFragment2.clearLocations(mapContextEnum2, false);
            return;
        }
        case 3: {
            final MapContextEnum mapContextEnum3 = (MapContextEnum)t;
            // A null context is dropped silently here, unlike in kinds 4 and 5.
            if (mapContextEnum3 != null) {
                ((MapFragment)this.owner).showContextPins(mapContextEnum3);
                return;
            }
            return;
        }
        case 2: {
            final MapContextEnum mapContextEnum4 = (MapContextEnum)t;
            if (mapContextEnum4 != null) {
                ((MapFragment)this.owner).showContext(mapContextEnum4);
                return;
            }
            return;
        }
        case 1: {
            final MapContextEnum mapContextEnum5 = (MapContextEnum)t;
            if (mapContextEnum5 != null) {
                ((MapFragment)this.owner).onMapContextChanged(mapContextEnum5);
                return;
            }
            return;
        }
        case 0: {
            ((MapFragment)this.owner).showAllPinsOnScreen((MapContextEnum)t);
            return;
        }
        default: {
            throw null;
        }
        }
    }
}
