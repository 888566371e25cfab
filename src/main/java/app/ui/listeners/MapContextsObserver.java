/*
 * Redraws the map context buttons whenever the observed flag changes. The current context is read
 * from the map view model's controller, so the Boolean value is ignored.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapContextsFragment;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import kotlin.jvm.internal.Intrinsics;

public final class MapContextsObserver<T> implements Observer<Boolean> {
    public final MapContextsFragment fragment;

    public MapContextsObserver(MapContextsFragment mapContextsFragment) {
        this.fragment = mapContextsFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Boolean bool) {
        MapContextsFragment mapContextsFragment = this.fragment;
        MapViewModel mapViewModel = mapContextsFragment.mapViewModel;
        // mapViewModel must be assigned before the first change arrives. Otherwise this throws the
        // uninitialized-property error.
        if (mapViewModel != null) {
            mapContextsFragment.updateContextButtons(mapViewModel.getController().getContext());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mapViewModel");
            throw null;
        }
    }
}
