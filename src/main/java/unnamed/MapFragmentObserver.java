/*
 * Redraws the owning MapFragment's map whenever the observed value changes, ignoring the value.
 * Kinds 0 and 1 behave the same, and others throw NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

public final class MapFragmentObserver<T> implements Observer {

    public final int kind;
    /**
     * Must be a MapFragment, since it is cast on every change.
     */
    public final Object owner;

    public MapFragmentObserver(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(final Object t) {
        switch (this.kind) {
        case 1: {
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        case 0: {
            ((MapFragment)this.owner).redrawOnMap();
            return;
        }
        default: {
            throw null;
        }
        }
    }
}
