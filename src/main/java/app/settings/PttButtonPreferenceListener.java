/*
 * Opens the PTT button settings screen when its preference is clicked. It reuses the container's
 * current fragment only if that fragment is a PTTButtonSettingFragment, or else creates a new one.
 */
package app.settings;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.PTTButtonSettingFragment;
import com.milalia.eptt.android.settings.SettingsFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import androidx.fragment.app.FragmentActivity;

public final class PttButtonPreferenceListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment source;

    public PttButtonPreferenceListener(SettingsFragment source) {
        this.source = source;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference it) {
        FragmentActivity activity = this.source.requireActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (!(fragment instanceof PTTButtonSettingFragment)) {
            fragment = null;
        }
        PTTButtonSettingFragment pttButtonFragment = (PTTButtonSettingFragment) fragment;
        // Pushed onto the back stack with this tag, so Back returns to the settings list.
        FragmentActivityExtKt.addAndAddToBackstack(activity, pttButtonFragment == null ? new PTTButtonSettingFragment() : pttButtonFragment, "bluetooth_fragment");
        return true;
    }
}
