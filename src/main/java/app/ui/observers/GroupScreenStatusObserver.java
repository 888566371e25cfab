/*
 * Passes each create-group screen boolean to the activity's setCreateGroupScreen. A null emission
 * fails the not-null check and throws before the setter is called.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Observer for group screen status.
 */
public final class GroupScreenStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public GroupScreenStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean createGrpScreenStatus = (Boolean) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(createGrpScreenStatus, "createGrpScreenStatus");
        target.setCreateGroupScreen(createGrpScreenStatus.booleanValue());
    }
}
