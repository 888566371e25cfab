package app.ui.observers;

import androidx.lifecycle.Observer;

import app.ptt.client.main.ui.amr.AmrCommand;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards each AMR command to the activity. A null command fails the not-null check before
 * handleAmrCommand runs.
 */
public final class AmrCommandObserver<T> implements Observer {
    public final PttActivity activity;

    public AmrCommandObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        AmrCommand amrCommand = (AmrCommand) o;
        Intrinsics.checkNotNullExpressionValue(amrCommand, "amrCommand");
        this.activity.handleAmrCommand(amrCommand);
    }
}
