/*
 * Tears down the in-call screen when a state update reports that the shown call has ended. Only an
 * update whose call equals the fragment's current call and whose active status is false has any
 * effect. Such an update makes the navigator route by the end reason, clears the current call,
 * marks the user as off the in-call screen, and empties the options menu if one exists.
 */
package app.ui.listeners;

import android.view.Menu;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;

import app.call.events.InCallScreenState;
import app.audio.routing.CallItem;
import app.drawer.dsl.CallNavigator;

public final class EndCallStatusObserver<T> implements Observer {
        public final InCallScreenFragment fragment;

        public EndCallStatusObserver(InCallScreenFragment inCallScreenFragment) {
            this.fragment = inCallScreenFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            InCallScreenState inCallScreenState = (InCallScreenState) obj;
            Debugger.i("ICSF", " observeEndCallStatus : the call status is " + inCallScreenState.activeCallStatus);
            InCallScreenFragment inCallScreenFragment = this.fragment;
            CallItem currentCall = inCallScreenFragment.currentCall;
            // areEqual compares with equals, so a different call object that compares equal also
            // matches. Updates for other calls, or for calls still active, are ignored.
            if (currentCall != null && kotlin.jvm.internal.Intrinsics.areEqual(inCallScreenState.call, currentCall) && !inCallScreenState.activeCallStatus) {
                Debugger.i("ICSF", " calls do match each other ");
                CallNavigator callNavigator = inCallScreenFragment.inCallScreenNav;
                if (callNavigator == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("inCallScreenNav");
                    throw null;
                }
                // The navigator must be initialised before an end event arrives; otherwise the
                // check above throws.
                callNavigator.processEndCallReason(inCallScreenState.reason, ViewState.CallDetailViewState.INSTANCE);
                // The current call is cleared after navigation. A repeated end event for the same
                // call then finds no current call and does nothing.
                inCallScreenFragment.clearCurrentCall();
                inCallScreenFragment.setUserAtInCallScreen(false);
                Menu menu = inCallScreenFragment.menu;
                if (menu != null) {
                    Debugger.i("ICSF", "removing the end call options menu");
                    // Clearing the menu needs optionsMenu to have been initialised; if it was
                    // never set, this throws before the menu is touched.
                    if (inCallScreenFragment.optionsMenu == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("optionsMenu");
                        throw null;
                    }
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menu, "menu");
                    // clear removes every item, and close dismisses the menu if it is showing.
                    menu.clear();
                    menu.close();
                }
            }
        }
    }
