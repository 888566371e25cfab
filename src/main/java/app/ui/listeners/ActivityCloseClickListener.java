/*
 * A click handler that closes the current screen by popping the top fragment of the held activity
 * and navigating back, passing false to popFragmentAndNavBack.
 */
package app.ui.listeners;

import android.view.View;

import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityCloseClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;

    public ActivityCloseClickListener(AppCompatActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(final View view) {
        FragmentActivityExtKt.popFragmentAndNavBack(this.activity, false);
    }
}
