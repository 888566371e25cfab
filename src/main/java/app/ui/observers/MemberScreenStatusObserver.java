/*
 * Forwards each member-screen boolean from the LiveData to setMemberScreen on the activity. A null
 * value fails the not-null check and throws before the setter runs.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MemberScreenStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public MemberScreenStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean memberScreenStatus = (Boolean) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(memberScreenStatus, "memberScreenStatus");
        target.setMemberScreen(memberScreenStatus.booleanValue());
    }
}
