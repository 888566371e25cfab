package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * While a call is active, shows or hides the surveillance overlay with this boolean. A null value fails the
 * not-null check.
 */
public final class ViewModelStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public ViewModelStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean it = (Boolean) o;
        if (Intrinsics.areEqual(this.activity.getCallViewModel().getCallActiveState().getValue(), Boolean.valueOf(true))) {
            PttActivity pttActivity = this.activity;
            Intrinsics.checkNotNullExpressionValue(it, "it");
            pttActivity.showSurveillanceView(it.booleanValue());
        }
    }
}
