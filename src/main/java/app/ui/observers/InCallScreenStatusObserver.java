/*
 * Passes each in-call screen boolean to the activity's setInCallScreen. A null emission fails the
 * not-null check and throws before the setter is called.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Observer for inCall screen status.
 */
public final class InCallScreenStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public InCallScreenStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean inCallScreenStatus = (Boolean) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(inCallScreenStatus, "inCallScreenStatus");
        target.setInCallScreen(inCallScreenStatus.booleanValue());
    }
}
