package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.googlemap.domain.LocationUseCase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Any change in the track-me button state makes the parent fragment run getViewLifecycleOwner(); the state value is
 * not used.
 */
public final class TrackMeObserver2<T> implements Observer<LocationUseCase.Listener.TrackMeButtonStateEnum> {
    public final Fragment fragment;

    public TrackMeObserver2(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(LocationUseCase.Listener.TrackMeButtonStateEnum trackMeButtonStateEnum) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
