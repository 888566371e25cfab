/*
 * Applies a settings screen change to the configuration parameter behind a preference, then stores
 * and republishes the configuration. A boolean parameter takes the switch state, while an int
 * parameter takes the seek bar value directly or parses the chosen list entry. The configuration
 * manager is then attached to the fragment, and under its lock the tunables and configuration are
 * stored and observers are told the configuration was applied. The fragment is refreshed last.
 */
package app.settings

import android.content.Context
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import app.config.ConfigurationManager
import app.settings.model.Setting
import app.tunables.TunableConfig
import com.milalia.eptt.android.settings.SettingsFragment
import com.milalia.eptt.core.common.Configuration

/**
 * Listener that processes preference change events to persist configuration changes.
 */
class PreferenceChangeListener(
    private val parameterRef: Setting,
    private val settingsFragment: SettingsFragment
) : Preference.OnPreferenceChangeListener {

    /**
     * Always returns true, so the preference accepts and records the new value as well.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Update configuration
        val parameter = parameterRef.param
        when (parameter) {
            is Configuration.BooleanParameter -> {
                parameter.use = newValue as Boolean
                val switchPref = preference as SwitchPreference
                switchPref.isChecked = parameter.use
            }
            is Configuration.IntParameter -> {
                // Preferences other than a seek bar or list leave the parameter unchanged but
                // still go through the store step below.
                when (preference) {
                    is SeekBarPreference -> {
                        (preference as SeekBarPreference).value = newValue as Int
                        parameter.use = (newValue as Number).toInt()
                    }
                    is ListPreference -> {
                        val preferenceListValue = newValue as String
                        // findIndexOfValue maps the entry value string back to its position in the
                        // list, and that string is then parsed as the int parameter.
                        preference.setValueIndex(preference.findIndexOfValue(preferenceListValue))
                        parameter.use = preferenceListValue.toInt()
                    }
                }
            }
        }

        // Store changes, refresh to reflect updates if required
        val configurationManager: ConfigurationManager = settingsFragment.configurationManager
        configurationManager.attachFragment(settingsFragment)
        val context: Context = settingsFragment.requireContext()
        val uiTunables: TunableConfig? = settingsFragment.uiTunables
        synchronized(configurationManager) {
            // With no loaded configuration nothing is stored or announced, but the fragment is
            // still refreshed.
            configurationManager.configuration?.let { configuration ->
                uiTunables?.let {
                    configurationManager.storeTunable(context, it.tunables, "micSource")
                }
                configurationManager.observer?.onConfigurationApplied(configuration)
                configurationManager.persistConfiguration(configuration)
            }
        }
        configurationManager.refreshFragment(settingsFragment)
        return true
    }
}
