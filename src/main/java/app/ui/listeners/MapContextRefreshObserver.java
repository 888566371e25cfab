package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;

import kotlin.jvm.internal.Intrinsics;

/**
 * Asks the given fragment to run getViewLifecycleOwner() whenever the map context changes. The enum value is ignored.
 */
public final class MapContextRefreshObserver<T> implements Observer<MapContextEnum> {
    public final Fragment fragment;

    public MapContextRefreshObserver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(MapContextEnum mapContextEnum) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
