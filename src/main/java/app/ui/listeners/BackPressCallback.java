/*
 * Handles back presses for the act fragment by popping it and navigating back through its hosting
 * activity. The constructor flag sets whether the callback starts enabled.
 */
package app.ui.listeners;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

public final class BackPressCallback extends OnBackPressedCallback {
    public final ActFragment fragment;

    public BackPressCallback(ActFragment fragment, boolean enabled) {
        super(enabled);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        // requireActivity throws if the fragment is not attached to an activity.
        FragmentActivity requireActivity = this.fragment.requireActivity();
        FragmentActivityExtKt.popFragmentAndNavBack(requireActivity, false);
    }
}
