/*
 * Configures one do-not-disturb settings entry: flag 0 handles silent mode, flag 1 vibrate mode,
 * and any other flag throws. Each branch binds the matching config parameter to the builder,
 * decides visibility and creates a SwitchPreference whose texts and checked state come from that
 * parameter.
 */
package unnamed

import androidx.preference.SwitchPreference
import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsScreenContext
import kotlin.jvm.internal.Lambda

class DndSwitchPreferenceLambda(
    private val flag: Int,
    private val `this$0`: SettingsScreenContext
) : Lambda<Unit>(1), (SettingBuilder) -> Unit {
    override fun invoke(b: SettingBuilder) {
        when (flag) {
            0 -> {
                val configuration = `this$0`.config
                b.param = configuration.activateDndInSilentMode
                // The entry is shown only when the parameter's show flag and featureKeys[18] are
                // both true, so either one being false hides it.
                b.setShow(configuration.activateDndInSilentMode.show && configuration.featureKeys[18])
                // requireContext throws IllegalStateException when the fragment is not attached,
                // so this branch must run while it is.
                b.preference = SwitchPreference(`this$0`.fragment.requireContext(), null).apply {
                    key = "activateDndInSilent"
                    title = ViewUtils.getString(this, R.string.activateDndOnSilentModeTitle)
                    summaryOn = ViewUtils.getString(this, R.string.activateDndOnSilentModeSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.activateDndOnSilentModeSummaryNotChecked)
                    // The key here has to differ from the vibrate entry's key, since preference
                    // keys identify each entry.
                    isChecked = `this$0`.config.activateDndInSilentMode.use
                }
            }
            1 -> {
                val configuration = `this$0`.config
                b.param = configuration.activateDndInVibrateMode
                b.setShow(configuration.activateDndInVibrateMode.show && configuration.featureKeys[18])
                b.preference = SwitchPreference(`this$0`.fragment.requireContext(), null).apply {
                    key = "activateDndInVibrate"
                    title = ViewUtils.getString(this, R.string.activateDndOnVibrateTitle)
                    summaryOn = ViewUtils.getString(this, R.string.activateDndOnVibrateSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.activateDndOnVibrateSummaryNotChecked)
                    isChecked = `this$0`.config.activateDndInVibrateMode.use
                }
            }
            else -> throw NullPointerException()
        }
    }
}
