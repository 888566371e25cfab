package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * The status value itself is unused. While a call is active, any change shows or hides the surveillance
 * overlay using the current surveillance flag.
 */
public final class ConnectionStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public ConnectionStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Integer status = (Integer) o;
        if (Intrinsics.areEqual(this.activity.getCallViewModel().getCallActiveState().getValue(), Boolean.valueOf(true))) {
            PttActivity pttActivity = this.activity;
            pttActivity.showSurveillanceView(Intrinsics.areEqual(pttActivity.getCallViewModel().getSurveillanceCallEnabled().getValue(), Boolean.valueOf(true)));
        }
    }
}
