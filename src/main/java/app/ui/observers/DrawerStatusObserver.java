/*
 * Forwards each drawer-open boolean from the LiveData to setDrawerOpened on the activity. A null
 * emission fails the not-null check and throws before the setter runs.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Observer for drawer status.
 */
public final class DrawerStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public DrawerStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean drawerStatus = (Boolean) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(drawerStatus, "drawerStatus");
        target.setDrawerOpened(drawerStatus.booleanValue());
    }
}
