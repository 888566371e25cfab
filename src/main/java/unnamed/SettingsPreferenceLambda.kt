/*
 * Builds one settings preference per variant from a SettingsScreenContext target and stores it in
 * builder.preference. Variant 0 builds a volume-boost seek bar, and variant 1 builds a
 * microphone-source list. Titles and summaries come from string resources via ViewUtils.getString,
 * and any other variant throws NullPointerException.
 */
package unnamed

import android.content.Context

import androidx.preference.ListPreference
import androidx.preference.SeekBarPreference

import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils

import com.milalia.eptt.android.common.tunable.platforms.SonimXP8
import com.milalia.eptt.android.settings.SettingsScreenContext

import kotlin.jvm.internal.Lambda

class SettingsPreferenceLambda(val variant: Int, val target: Any?) : Lambda<Unit>(1), Function1<SettingBuilder, Unit> {
    private val holder: SettingsScreenContext
        get() = target as SettingsScreenContext

    override fun invoke(builder: SettingBuilder) {
        when (variant) {
            0 -> {
                val storeHelper = holder.config
                // builder.param is bound to the profile's volumeBoost object, while the seek bar's
                // starting value is read from its use field below.
                builder.param = storeHelper.defaultSoundProfile.volumeBoost
                val result = SeekBarPreference(holder.fragment.requireContext(), null)
                result.setKey("volumeBoost")
                val title = com.bluebirdcorp.eptt.android.R.string.volumeBoostTitle
                result.setTitle(ViewUtils.getString(result, title))
                val summary = com.bluebirdcorp.eptt.android.R.string.volumeBoostSummary
                result.setSummary(ViewUtils.getString(result, summary))
                result.showSeekBarValue = true
                // The range is 0 to 120 inclusive, with the current value shown beside the bar.
                // The bounds are set before setValue so the initial value is clamped into that
                // range.
                result.setMin(0)
                result.setMax(120)
                val value = holder.config.defaultSoundProfile.volumeBoost.use
                result.setValue(value)
                builder.preference = result
                return
            }
            1 -> {
                val result = ListPreference(holder.fragment.requireContext(), null)
                result.setKey("micSourceNonPersistent")
                // The item is shown only when the fragment's tunables are an instance of the
                // imported platform class. The preference is still built either way.
                val show = holder.fragment.uiTunables.tunables is SonimXP8
                builder.setShow(show)
                val title = com.bluebirdcorp.eptt.android.R.string.micSourceTitle
                result.setTitle(ViewUtils.getString(result, title))
                val summary = com.bluebirdcorp.eptt.android.R.string.micSourceSummary
                result.setSummary(ViewUtils.getString(result, summary))
                val context: Context = result.context
                val micSource = holder.fragment.uiTunables.tunables.micSource
                // Each pair maps a label string resource to a numeric source value: 0 with the
                // default label and 7 with the voice-communication label. setListElements receives
                // these together with the current micSource.
                val entries = arrayOf(
                    Pair(com.bluebirdcorp.eptt.android.R.string.mic_source_default, 0),
                    Pair(com.bluebirdcorp.eptt.android.R.string.voice_communication, 7)
                )
                with(ViewUtils) { result.setListElements(context, micSource, *entries) }
                builder.preference = result
                return
            }
            else -> throw NullPointerException()
        }
    }
}
