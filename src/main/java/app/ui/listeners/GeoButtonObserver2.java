package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Any change in the map geo button state makes the parent fragment run getViewLifecycleOwner(); the state value
 * itself is not read.
 */
public final class GeoButtonObserver2<T> implements Observer<MapViewModel.Listener.GeoButtonStateEnum> {
    public final Fragment fragment;

    public GeoButtonObserver2(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapViewModel.Listener.GeoButtonStateEnum geoButtonStateEnum) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
