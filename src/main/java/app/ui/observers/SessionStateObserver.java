/*
 * Handles each session state emitted for the activity, storing it before any branch runs. The
 * offline branches read the call widget's active call count and write to the shared snackbar util
 * and pending activation. The remaining branch dismisses the snackbar, replays the emergency event
 * and refreshes the activation button from the init state. Codes 11, 12 and 13 are passed through
 * as they are, while state 1 is mapped to one of them.
 */
package app.ui.observers;

import android.provider.Settings;

import androidx.lifecycle.Observer;

import app.ptt.util.LogUtil;
import app.viewmodel.ActivationViewModel;
import app.call.events.CallStatusEvent;
import app.ui.status.SnackBarUtil;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.util.emergency.AmrEmergencyEvent;
import com.milalia.eptt.android.viewmodel.InitViewModel;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stores every session state; states 11, 12, 13 and 1 may show a snackbar and clear the pending activation, while
 * all other states clear it.
 */
public final class SessionStateObserver<T> implements Observer {
    public final PttActivity activity;

    public SessionStateObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Integer state = (Integer) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(state, "state");
        // Stored before branching, so the activity keeps the latest state even when nothing else
        // happens.
        target.setLastSessionState(state.intValue());
        if (state.intValue() == 11 || state.intValue() == 13 || state.intValue() == 12) {
            StringBuilder sb = new StringBuilder();
            sb.append("observeSessionState state=");
            sb.append(state);
            Debugger.i("PTT", sb.toString());
            CallStatusEvent it = this.activity.getCallWidgetViewModel().getCallStatus().getValue();
            // A missing call status counts as -1 and is treated like zero active calls, so the
            // snackbar shows. An activeCount of 1 or more skips the snackbar and leaves the
            // pending activation as it is.
            if ((it != null ? it.activeCount : -1) < 1) {
                PttActivity current = this.activity;
                current.getSnackBarUtil().showNetworkOffline(null, current.getSnackbarAnchor(), state.intValue(), "");
                this.activity.clearActivationPending(true);
            }
        } else if (state.intValue() == 1) {
            CallStatusEvent it2 = this.activity.getCallWidgetViewModel().getCallStatus().getValue();
            int activeCallCount = it2 != null ? it2.activeCount : -1;
            // State 1 also requires the call manager to report no active call before it goes
            // offline.
            if (!this.activity.callManager.isCallActive() && activeCallCount < 1) {
                // Airplane mode means the radio is off
                boolean isApmOn = Settings.System.getInt(this.activity.getContentResolver(), "airplane_mode_on", 0) != 0;
                int code = isApmOn ? 13 : 11;
                LogUtil.logWithFlag("sessionState unregistered radioOff=", isApmOn, "PTT");
                PttActivity current = this.activity;
                current.getSnackBarUtil().showNetworkOffline(null, current.getSnackbarAnchor(), code, "");
                this.activity.clearActivationPending(true);
            }
        } else {
            // Every other state dismisses the snackbar, but only if one is active.
            SnackBarUtil snackBarUtil = this.activity.getSnackBarUtil();
            if (snackBarUtil.isSnackBarActive) {
                snackBarUtil.dismiss();
                // After the snackbar is dismissed, the last emergency voice-burst event is shown
                // again.
                AmrEmergencyEvent it3 = this.activity.getPttActivityViewModel().getEmergencyEvent().getValue();
                if (it3 != null) {
                    PttActivity current = this.activity;
                    Intrinsics.checkNotNullExpressionValue(it3, "it");
                    current.handleEmergencyEvent(it3);
                }
            }
            ActivationViewModel activationViewModel = this.activity.getActivationViewModel();
            InitViewModel.InitState value = this.activity.getInitViewModel().getState().getValue();
            // With no init state yet, an ACTIVATING state is assumed, so enableActivationButton
            // always gets a value.
            if (value == null) {
                value = new InitViewModel.InitState(InitViewModel.InitState.State.ACTIVATING);
            }
            Intrinsics.checkNotNullExpressionValue(value, "initViewModel.initState.…itState(State.ACTIVATING)");
            activationViewModel.enableActivationButton(value);
        }
    }
}
