/*
 * Reacts to an incoming classic call on the tab screen. It first copies the call view model's
 * current view state into the view-state view model. Unless the call state is idle, it then
 * refreshes the drawer menus and, for tab view states, asks the tab navigator to open the in-call
 * screen. viewStateManager, vpm and cwTabNavIn must all be set before a non-idle event arrives, or
 * the observer throws.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.viewState.AppViewStateManager;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;
import app.drawer.dsl.CallNavigator;
import app.viewmodel.InCallViewModel2;
import kotlin.jvm.internal.Intrinsics;

public final class IncomingCallObserver<T> implements Observer<InCallViewModel2.InComingClassicCall> {

  public final TabFragment fragment;

  @Override
  public final void onChanged(InCallViewModel2.InComingClassicCall inComingClassicCall) {
    TabFragment tabFragments = this.fragment;
    ViewState currentState = tabFragments.getCallViewModel().getViewStateLive().getValue();
    // A null view state is not copied, so the previous value stays in place.
    if (currentState != null) {
      // setValue must run on the main thread, where LiveData delivers observer callbacks.
      tabFragments.getViewStateViewModel().viewStateLiveData.setValue(currentState);
    }
    // An idle call state ends handling after the copy above.
    if (!this.fragment.getCallState().isIdle()) {
      StringBuilder builder = new StringBuilder();
      builder.append("observeIncomingCallInClassic view state=");

      AppViewStateManager viewStateManager = this.fragment.viewStateManager;
      if (viewStateManager != null) {
        builder.append(viewStateManager.getViewState().getName());
        builder.append(" ongoingClassicCall=");
        builder.append(this.fragment.isOngoingClassicCall());
        Debugger.i("TABFRG", builder.toString());
        ViewPagerManager vpm = this.fragment.vpm;
        if (vpm != null) {
          vpm.updateDrawerMenus(true);
          // Reads the view state again after the drawer update instead of reusing currentState.
          ViewState viewState = tabFragments.getCallViewModel().getViewStateLive().getValue();
          if (viewState != null) {
            if (viewState.getTabState()) {
              CallNavigator tabNavigator = this.fragment.cwTabNavIn;
              if (tabNavigator != null) {
                // The first flag is true only for the map view state. The second is true only when
                // the active-state LiveData holds TRUE, so null counts as false.
                tabNavigator.navToInCallScreenFromIncomingCall(Intrinsics.areEqual(viewState, ViewState.MapViewState.INSTANCE),
                        Boolean.TRUE.equals(this.fragment.getCallViewModel().getCallActiveState().getValue()));
              } else {
                Intrinsics.throwUninitializedPropertyAccessException("cwTabNavIn");
                throw null;
              }
            } else {
              Debugger.i("TABFRG", "observeIncomingCallInClassic non tab view state");
            }
          } else {
            Debugger.i("TABFRG", "observeIncomingCallInClassic null view state");
          }
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("vpm");
          throw null;
        }
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("viewStateMng");
        throw null;
      }
    }
  }

  public IncomingCallObserver(TabFragment tabFragment) {
    this.fragment = tabFragment;
  }
}
