/*
 * Watches the in-call screen state from the tab screen. When a call that started from the map view
 * has ended, it passes the end reason to the tab's call navigator, with the tab view as the
 * target. The decision reads state from three view models that the fragment owns: whether the call
 * screen is shown, whether a call is pending, and which view the call originated from.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.InCallScreenState;
import app.drawer.dsl.CallNavigator;
import app.ptt.util.LogUtil;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class CallStatusObserver<T> implements Observer<InCallScreenState> {
    public final TabFragment fragment;

    public CallStatusObserver(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(InCallScreenState inCallScreenState) {
        InCallScreenState inCallScreenState2 = inCallScreenState;
        LogUtil.appendBooleanAndLog(LogUtil.newBuilder(" observeEndCallStatus : the call status is "), inCallScreenState2.activeCallStatus, "TABFRG");
        // All four conditions must hold: the call screen is not shown, there is no active call, no
        // call is pending, and the origin equals the map view state. Any other combination only
        // produces the log line above.
        if (!this.fragment.getCallViewModel().isCallScreenShown() && !inCallScreenState2.activeCallStatus && !this.fragment.getCallStateViewModel().isCallPending() && Intrinsics.areEqual((ViewState) this.fragment.getNavigationViewModel().callOrigin.getValue(), ViewState.MapViewState.INSTANCE)) {
            Debugger.i("TABFRG", " callScreenStatus : " + this.fragment.getCallViewModel().isCallScreenShown() + " callOrigin was " + ((ViewState) this.fragment.getNavigationViewModel().callOrigin.getValue()));
            // cwTabNavIn is a late-initialised property of the fragment. If it is still unset when
            // a qualifying end of call arrives, this throws instead of skipping the end-call
            // handling.
            CallNavigator callNavigator = this.fragment.cwTabNavIn;
            if (callNavigator != null) {
                callNavigator.processEndCallReason(inCallScreenState2.reason, ViewState.TabViewState.INSTANCE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("cwTabNavIn");
                throw null;
            }
        }
    }
}
