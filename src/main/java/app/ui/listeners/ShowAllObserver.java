package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Any change in the show-all button state makes the parent fragment run getViewLifecycleOwner(); the state value is
 * ignored.
 */
public final class ShowAllObserver<T> implements Observer<MapViewModel.Listener.ShowAllButtonStateEnum> {
    public final Fragment fragment;

    public ShowAllObserver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapViewModel.Listener.ShowAllButtonStateEnum showAllButtonStateEnum) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
