package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.sheet.SheetUpdates;

import kotlin.jvm.internal.Intrinsics;

/**
 * Triggers getViewLifecycleOwner() on the given fragment for every sheet update event, no matter what kind of event
 * it is.
 */
public final class ParentRefreshObserver<T> implements Observer<SheetUpdates.Event> {
    public final Fragment fragment;

    public ParentRefreshObserver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(SheetUpdates.Event event) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
