/*
 * Returns the settings screen to its previous level whenever the attached view is clicked, by
 * calling SettingsFragment.navigateUp on the fragment.
 */
package app.settings;

import android.view.View;

import com.milalia.eptt.android.settings.SettingsFragment;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public SettingsClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment.navigateUp(fragment);
    }
}
