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
        // Index 0 builds the orientation list and index 1 the split screen switch; any other index
        // throws.
        when (itemIndex) {
            0 -> {
                builder.run {
                    // The same settings object supplies both the bound param and the initial
                    // values read into the preference.
                    param = (screenContext as SettingsScreenContext).parent.outer
                        .settings.allowedScreenOrientations
                    preference = ListPreference(screenContext.parent.outer.fragment.context!!, null).run {
                        // Keys must stay unique across the settings screen.
                        key = "allowedScreenOrientation"
                        title = ViewUtils.resolveText(this, R.string.allowedScreenOrientationTitle)
                        summary = ViewUtils.resolveText(this, R.string.allowedScreenOrientationSummary)
                        ViewUtils.bindListPreference(
                            this,
                            context,
                            screenContext.parent.outer
                                .settings.allowedScreenOrientations.use,
                            Pair(R.string.portrait, 1), Pair(R.string.landscape, 2)
                        )
                        this
                    }
                }
            }

            1 -> {
                builder.run {
                    param = (screenContext as SettingsScreenContext).parent.outer
                        .settings.lockSplitScreenSlider
                    preference = androidx.preference.SwitchPreference(
                        screenContext.parent.outer.fragment.context!!, null
                    ).run {
                        key = "lockSplitScreenSlider"
                        title = ViewUtils.resolveText(this, R.string.lockSplitScreenTitle)
                        summaryOn = ViewUtils.resolveText(this, R.string.lockSplitScreenSummaryChecked)
                        summaryOff =
                            ViewUtils.resolveText(this, R.string.lockSplitScreenSummaryNotChecked)
                        isChecked =
                            screenContext.parent.outer
                                .settings.lockSplitScreenSlider.use
                        isEnabled =
                            screenContext.parent.outer
                                .settings.allowedScreenOrientations.use == 2
                        this
                    }
                }
            }

            else -> throw NullPointerException()
        }
    }
}
