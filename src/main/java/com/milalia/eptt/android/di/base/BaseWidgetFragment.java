/*
 * Fragment base that keeps the view state it is given in a final field and returns that field from
 * getViewState. The constructor rejects a null view state.
 */
package com.milalia.eptt.android.di.base;

import com.milalia.eptt.android.viewState.ViewState;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseWidgetFragment extends BaseFragment {

    public final ViewState viewState2;

    public BaseWidgetFragment(ViewState viewState) {
        super(viewState);

        Intrinsics.checkParameterIsNotNull(viewState, "viewState");
        this.viewState2 = viewState;
    }

    @Override
    public ViewState getViewState() {
        return this.viewState2;
    }
}
