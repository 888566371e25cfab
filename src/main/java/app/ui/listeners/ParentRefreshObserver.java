package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.map.model.ContextsStateEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Triggers getViewLifecycleOwner() on the given fragment for every map contexts state event, no matter what kind of event
 * it is.
 */
public final class ParentRefreshObserver<T> implements Observer<ContextsStateEvent> {
    public final Fragment fragment;

    public ParentRefreshObserver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(ContextsStateEvent event) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
