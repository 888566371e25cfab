/*
 * Redraws a MapFragment's map on any change. Every kind from 0 to 6 casts the value to
 * MapContextEnum, discards it and calls redrawOnMap, so kind only decides whether the call is
 * accepted. Kinds outside 0 to 6 throw NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;

public final class MapContextObserver<T> implements Observer {

    /**
     * Valid range is 0 to 6, and the observed value never changes the action taken.
     */
    public final int kind;
    public final Object owner;

    public MapContextObserver(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(final Object t) {
        switch (this.kind) {
        case 6: {
            // The cast throws ClassCastException if the observed value is not a MapContextEnum,
            // even though the value is discarded; null passes.
            final MapContextEnum mapContextEnum = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 5: {
            final MapContextEnum mapContextEnum2 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 4: {
            final MapContextEnum mapContextEnum3 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 3: {
            final MapContextEnum mapContextEnum4 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 2: {
            final MapContextEnum mapContextEnum5 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 1: {
            final MapContextEnum mapContextEnum6 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 0: {
            final MapContextEnum mapContextEnum7 = (MapContextEnum)t;
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        default: {
            throw null;
        }
        }
    }
}
