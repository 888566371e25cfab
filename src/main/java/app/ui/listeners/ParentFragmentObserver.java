package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.map.model.MapConfigStateEvent;

import x0.h.b.Intrinsics;

/**
 * Every map configuration event calls u1 on the fragment passed in. The event value is ignored.
 */
public final class ParentFragmentObserver<T> implements Observer<MapConfigStateEvent> {
    public final Fragment fragment;

    public ParentFragmentObserver(final Fragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final MapConfigStateEvent value) {
        Fragment parentFragment = fragment;
        Intrinsics.c(parentFragment, "parentFragment");
        parentFragment.u1();
    }
}
