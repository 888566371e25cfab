/*
 * Fills a SettingBuilder for one of two screen settings chosen by itemIndex: 0 for the allowed
 * orientation list, 1 for the split-screen slider lock switch. Each case sets param to the config
 * entry and preference to a newly built androidx preference.
 */
package unnamed

import androidx.preference.ListPreference
import androidx.preference.SwitchPreference
import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsScreenContext

class ScreenOrientationPreferenceSetup(
    @JvmField val itemIndex: Int,
    @JvmField val screenContext: Any
) : (SettingBuilder) -> Unit {

    override fun invoke(builder: SettingBuilder) {
        when (itemIndex) {
            0 -> {
                builder.run {
                    // The cast throws ClassCastException unless screenContext is a
                    // SettingsScreenContext.
                    param = (screenContext as SettingsScreenContext)
                        .config.allowedScreenOrientations
                    // The !! throws NullPointerException if the fragment currently has no context.
                    preference = ListPreference(screenContext.fragment.context!!, null).run {
                        key = "allowedScreenOrientation"
                        title = ViewUtils.getString(this, R.string.allowedScreenOrientationTitle)
                        summary = ViewUtils.getString(this, R.string.allowedScreenOrientationSummary)
                        // The list is built from two label/value pairs, portrait as 1 and
                        // landscape as 2, along with the current allowedScreenOrientations.use.
                        with(ViewUtils) { setListElements(
                            context,
                            screenContext
                                .config.allowedScreenOrientations.use,
                            Pair(R.string.portrait, 1), Pair(R.string.landscape, 2)
                        ) }
                        // run returns the configured preference itself, so that is what gets
                        // assigned.
                        this
                    }
                }
            }

            1 -> {
                builder.run {
                    param = (screenContext as SettingsScreenContext)
                        .config.lockSplitScreenSlider
                    preference = androidx.preference.SwitchPreference(
                        screenContext.fragment.context!!, null
                    ).run {
                        key = "lockSplitScreenSlider"
                        title = ViewUtils.getString(this, R.string.lockSplitScreenTitle)
                        summaryOn = ViewUtils.getString(this, R.string.lockSplitScreenSummaryChecked)
                        summaryOff =
                            ViewUtils.getString(this, R.string.lockSplitScreenSummaryNotChecked)
                        isChecked =
                            screenContext
                                .config.lockSplitScreenSlider.use
                        // The switch is enabled only while allowedScreenOrientations.use equals 2,
                        // the landscape value in the list; with 1 it is shown but disabled.
                        isEnabled =
                            screenContext
                                .config.allowedScreenOrientations.use == 2
                        this
                    }
                }
            }

            else -> throw NullPointerException()
        }
    }
}
