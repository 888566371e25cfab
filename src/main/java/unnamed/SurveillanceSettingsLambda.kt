package unnamed

import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.`SettingsFragment$screen$$inlined$runWithConfig$lambda$1$5$4`
import kotlin.jvm.internal.Lambda

/**
 * Flag 0 builds the surveillance-call switch and flag 1 builds its brightness slider; other values
 * throw.
 */
class SurveillanceSettingsLambda(
    private val flag: Int,
    private val `this$0`: `SettingsFragment$screen$$inlined$runWithConfig$lambda$1$5$4`
) : Lambda<Unit>(1), (SettingBuilder) -> Unit {
    override fun invoke(b: SettingBuilder) {
        when (flag) {
            0 -> {
                val scope = `this$0`.`this$2`.`this$0`
                b.param = scope.configuration.enableSurveillanceCall
                b.preference = SwitchPreference(scope.fragment.requireContext(), null).apply {
                    key = "enableSurveillanceCall"
                    title = ViewUtils.resolveString(this, R.string.enableSurveillanceCallTitle)
                    summaryOn = ViewUtils.resolveString(this, R.string.enableSurveillanceCallSummaryChecked)
                    summaryOff = ViewUtils.resolveString(this, R.string.enableSurveillanceCallSummaryNotChecked)
                    isChecked = `this$0`.`this$2`.`this$0`.configuration.enableSurveillanceCall.use
                }
            }
            1 -> {
                val scope = `this$0`.`this$2`.`this$0`
                b.param = scope.configuration.surveillanceCallBrightness
                // Tying the slider to the switch key disables it while the switch is off, so the
                // two keys must stay in step.
                b.dependency = "enableSurveillanceCall"
                b.preference = SeekBarPreference(scope.fragment.requireContext(), null).apply {
                    key = "surveillanceCallBrightness"
                    title = ViewUtils.resolveString(this, R.string.surveillanceCallBrightnessTitle)
                    summary = ViewUtils.resolveString(this, R.string.surveillanceCallBrightnessSummary)
                    showSeekBarValue = true
                    // The slider runs from 0 to 100; a stored use value outside this range is
                    // clamped by SeekBarPreference.
                    min = 0
                    max = 100
                    // The initial position is read from the configuration, so the slider shows the
                    // stored brightness.
                    value = `this$0`.`this$2`.`this$0`.configuration.surveillanceCallBrightness.use
                }
            }
            else -> throw NullPointerException()
        }
    }
}
