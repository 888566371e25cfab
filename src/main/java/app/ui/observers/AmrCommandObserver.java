package app.ui.observers;

import androidx.lifecycle.Observer;


import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.util.emergency.AmrEmergencyEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards each emergency voice-burst event to the activity. A null command fails the not-null check before
 * handleEmergencyEvent runs.
 */
public final class AmrCommandObserver<T> implements Observer {
    public final PttActivity activity;

    public AmrCommandObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        AmrEmergencyEvent amrCommand = (AmrEmergencyEvent) o;
        Intrinsics.checkNotNullExpressionValue(amrCommand, "amrCommand");
        this.activity.handleEmergencyEvent(amrCommand);
    }
}
