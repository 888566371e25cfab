package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import s0.b.c.k;

/**
 * Navigates back from the captured activity. The clicked view is ignored.
 */
public final class ActivityCloseClickListener implements View.OnClickListener {
    public final k activity;

    public ActivityCloseClickListener(k activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(final View view) {
        FragmentActivityExtKt.navigateBack(this.activity, false, 1);
    }
}
