/*
 * Builds the two surveillance call settings entries chosen by flag: 0 is an on/off switch and 1 is
 * a brightness slider tied to it, and other flags throw. Each branch binds its config parameter to
 * the builder and creates the preference with texts and an initial value taken from that
 * parameter.
 */
package unnamed

import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsScreenContext
import kotlin.jvm.internal.Lambda

class SurveillanceSettingsLambda(
    private val flag: Int,
    private val `this$0`: SettingsScreenContext
) : Lambda<Unit>(1), (SettingBuilder) -> Unit {
    override fun invoke(b: SettingBuilder) {
        when (flag) {
            0 -> {
                val scope = `this$0`
                b.param = scope.config.enableSurveillanceCall
                b.preference = SwitchPreference(scope.fragment.requireContext(), null).apply {
                    key = "enableSurveillanceCall"
                    title = ViewUtils.getString(this, R.string.enableSurveillanceCallTitle)
                    summaryOn = ViewUtils.getString(this, R.string.enableSurveillanceCallSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.enableSurveillanceCallSummaryNotChecked)
                    isChecked = `this$0`.config.enableSurveillanceCall.use
                }
            }
            1 -> {
                val scope = `this$0`
                b.param = scope.config.surveillanceCallBrightness
                // The dependency string must match the key set in branch 0,
                // enableSurveillanceCall, or the slider is not tied to the switch.
                b.dependency = "enableSurveillanceCall"
                b.preference = SeekBarPreference(scope.fragment.requireContext(), null).apply {
                    key = "surveillanceCallBrightness"
                    title = ViewUtils.getString(this, R.string.surveillanceCallBrightnessTitle)
                    summary = ViewUtils.getString(this, R.string.surveillanceCallBrightnessSummary)
                    showSeekBarValue = true
                    // SeekBarPreference clamps its value to min and max, so a stored use of 120
                    // would show as 100 and one of -5 as 0.
                    min = 0
                    max = 100
                    value = `this$0`.config.surveillanceCallBrightness.use
                }
            }
            else -> throw NullPointerException()
        }
    }
}
