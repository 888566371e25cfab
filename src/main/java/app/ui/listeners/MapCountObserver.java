/*
 * Redraws the map only when the observed count is zero or below. For example, 0 or -1 triggers a
 * redraw, while 3 does nothing.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapFragment;

public final class MapCountObserver<T> implements Observer {

    public final MapFragment fragment;

    @Override
    public void onChanged(Object o) {
        Integer integer = (Integer) o;
        MapFragment fragment = this.fragment;
        // A null count throws here, before the comparison unboxes it.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(integer, "it");
        if (integer <= 0) {
            fragment.redrawOnMap();
        }
    }

    public MapCountObserver(MapFragment fragment) {
        this.fragment = fragment;
    }
}
