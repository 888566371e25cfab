/*
 * Opens the auto call test screen when its preference is clicked. It reuses the fragment already
 * in the activity's main container if that fragment is an ActFragment, or else creates a new one.
 */
package app.settings;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.settings.SettingsFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import androidx.fragment.app.FragmentActivity;

public final class AutoCallTestPreferenceListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment source;

    public AutoCallTestPreferenceListener(SettingsFragment source) {
        this.source = source;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference it) {
        FragmentActivity activity = this.source.requireActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (!(fragment instanceof ActFragment)) {
            fragment = null;
        }
        ActFragment actFragment = (ActFragment) fragment;
        // The chosen fragment is added and pushed onto the back stack under this tag, so Back
        // returns to settings.
        FragmentActivityExtKt.addAndAddToBackstack(activity, actFragment == null ? new ActFragment() : actFragment, "auto call test screen");
        // Returning true marks the click as handled.
        return true;
    }
}
