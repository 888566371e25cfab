/*
 * Records which view the user last saw while on the in-call screen. Each new view state is stored
 * on the fragment and mapped to an integer code, and the code is saved as the LAST_SEEN_VIEW
 * preference through the host activity.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.view.state.ViewStateMaps;
import app.drawer.dsl.ViewUtils;
import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.viewState.ViewState;

import androidx.fragment.app.FragmentActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ViewStateObserver<T> implements Observer<ViewState> {
    public final InCallScreenFragment fragment;

    public ViewStateObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(ViewState viewState) {
        int i;
        ViewState viewState2 = viewState;
        InCallScreenFragment inCallScreenFragment = this.fragment;
        // currentViewState is set before any step that can throw, so the fragment holds the new
        // state even if the preference is never written.
        inCallScreenFragment.currentViewState = viewState2;
        FragmentActivity activity = inCallScreenFragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        ViewStateMaps viewStateMaps = ViewStateMaps.INSTANCE;
        // A state that has an entry in pttStateCodes uses that code. Any other state falls back to
        // the view pager manager's default view.
        Integer num = ViewStateMaps.pttStateCodes.get(viewState2);
        if (num != null) {
            i = num.intValue();
        } else {
            ViewPagerManager viewPagerManager = this.fragment.viewPagerManager;
            // The fallback needs viewPagerManager. If it is unassigned, an unmapped state throws
            // and nothing is saved.
            if (viewPagerManager != null) {
                i = ViewPagerManager.Companion.defaultView(viewPagerManager, false, -1);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("vpm");
                throw null;
            }
        }
        Intrinsics.checkNotNullParameter(activity, "$this$saveLastViewState");
        // Only the integer code is stored, not the view state itself.
        ViewUtils.INSTANCE.putPrefInt(activity, "LAST_SEEN_VIEW", i);
    }
}
