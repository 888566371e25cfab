package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;

/**
 * Calls getViewLifecycleOwner() on the given fragment on every flag change. The Boolean value is ignored.
 */
public final class FlagRefreshObserver<T> implements Observer<Boolean> {
    public final Fragment fragment;

    public FlagRefreshObserver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Boolean bool) {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullExpressionValue(fragment, "parentFragment");
        fragment.getViewLifecycleOwner();
    }
}
