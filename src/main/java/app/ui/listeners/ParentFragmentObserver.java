package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.map.model.MapConfigStateEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every map configuration event calls getViewLifecycleOwner on the fragment passed in. The event value is ignored.
 */
public final class ParentFragmentObserver<T> implements Observer<MapConfigStateEvent> {
    public final Fragment fragment;

    public ParentFragmentObserver(final Fragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final MapConfigStateEvent value) {
        Fragment parentFragment = fragment;
        Intrinsics.checkNotNullExpressionValue(parentFragment, "parentFragment");
        parentFragment.getViewLifecycleOwner();
    }
}
