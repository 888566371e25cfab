/*
 * Fills a SettingBuilder with one row of the sound settings screen, and nothing is returned, so
 * callers read builder.param and builder.preference after invoke. Indices 0 to 13 are handled.
 * Indices 5, 8 and 9 build a SeekBarPreference limited to 0 to 100, and the other eleven build a
 * SwitchPreference. Every preference gets a fixed key, texts looked up through ViewUtils.getString
 * and an initial state from the bound setting's use field.
 */
package unnamed

import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import app.drawer.dsl.ViewUtils
import app.settings.model.SettingBuilder
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsScreenContext

/**
 * Builds one sound setting per caseIndex. caseIndex selects the row and outer must be a
 * SettingsScreenContext, or the cast throws ClassCastException. Each case binds builder.param
 * to one field of config.defaultSoundProfile and builds the matching preference.
 */
class SoundPreferenceBuilder(private val caseIndex: Int, private val outer: Any) : Function1<SettingBuilder, Unit> {
    /**
     * Each call overwrites both builder fields, so invoking twice on one builder keeps only the
     * last row. param is assigned before the preference in every case, so if building the
     * preference throws, param is already set while preference keeps its earlier value.
     */
    override fun invoke(builder: SettingBuilder) {
        // Any caseIndex outside 0 to 13, for example 14 or -1, reaches the else branch and throws
        // NullPointerException instead of building a row.
        when (caseIndex) {
            0 -> {
                // The screen context holds config and fragment. Every case casts it again.
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playDenyTone

                // requireContext throws IllegalStateException when the fragment is not attached,
                // so invoke must run while the settings fragment has a context. The context is
                // used only to construct the preference.
                val ctx = outerRef.fragment.requireContext()
                // The AttributeSet is null, so no XML attributes apply and every property comes
                // from the assignments below. Inside apply, this is the new preference, which is
                // the object passed to ViewUtils.getString.
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playDenyTone"
                    title = ViewUtils.getString(this, R.string.playDenyToneTitle)
                    // A SwitchPreference shows summaryOn while checked and summaryOff while
                    // unchecked, so each switch row needs both strings.
                    summaryOn = ViewUtils.getString(this, R.string.playDenyToneSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playDenyToneSummaryNotChecked)
                    // The initial state is read from the same setting that was stored in
                    // builder.param. Keeping both reads on one field keeps the shown state and the
                    // bound setting in step.
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playDenyTone.use
                }
            }
            1 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playRevokeTone

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playRevokeTone"
                    title = ViewUtils.getString(this, R.string.playRevokeToneTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playRevokeToneSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playRevokeToneSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playRevokeTone.use
                }
            }
            2 -> {
                val outerRef = (outer as SettingsScreenContext)
                // The resource names here drop the Tone part that the key and field keep, for
                // example playCallLostTitle against playCallLostTone.
                builder.param = outerRef.config.defaultSoundProfile.playCallLostTone

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playCallLostTone"
                    title = ViewUtils.getString(this, R.string.playCallLostTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playCallLostSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playCallLostSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playCallLostTone.use
                }
            }
            3 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playBusyBonk

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    // The key playBusyBonkTone does not match the field name playBusyBonk, so the
                    // key cannot be derived from the field name when searching or renaming.
                    key = "playBusyBonkTone"
                    title = ViewUtils.getString(this, R.string.playBusyBonkTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playBusyBonkSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playBusyBonkSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playBusyBonk.use
                }
            }
            4 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playChannelSounds

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playChannelSounds"
                    title = ViewUtils.getString(this, R.string.playChannelSoundsTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playChannelSoundsSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playChannelSoundsSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playChannelSounds.use
                }
            }
            5 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.ringGain

                val ctx = outerRef.fragment.requireContext()
                // Cases 5, 8 and 9 build a SeekBarPreference, which has a single summary instead
                // of the on and off pair, and whose value is an integer rather than a checked
                // flag.
                builder.preference = SeekBarPreference(ctx, null).apply {
                    key = "ringGain"
                    title = ViewUtils.getString(this, R.string.ringGainTitle)
                    summary = ViewUtils.getString(this, R.string.ringGainSummary)
                    // showSeekBarValue prints the current number beside the bar, so the user sees,
                    // for example, 40 rather than only the bar position.
                    showSeekBarValue = true
                    // min and max are set before value, so value is checked against the 0 to 100
                    // range. SeekBarPreference keeps value inside that range: a stored use of 150
                    // shows as 100, and -5 shows as 0.
                    min = 0
                    max = 100
                    // use must hold an Int here, while the switch cases assign use to the Boolean
                    // isChecked, so the setting types differ between the two kinds of row.
                    value = (outer as SettingsScreenContext).config.defaultSoundProfile.ringGain.use
                }
            }
            6 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.ringOnIncomingCall

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "ringOnIncomingCall"
                    // Rows 6, 7 and 11 use title resources named without the Title suffix that the
                    // other switch rows have.
                    title = ViewUtils.getString(this, R.string.ringOnIncomingCall)
                    summaryOn = ViewUtils.getString(this, R.string.ringOnIncomingCallSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.ringOnIncomingCallSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.ringOnIncomingCall.use
                }
            }
            7 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.vibrateOnIncomingCall

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "vibrateOnIncomingCall"
                    title = ViewUtils.getString(this, R.string.vibrateOnIncomingCall)
                    summaryOn = ViewUtils.getString(this, R.string.vibrateOnIncomingCallSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.vibrateOnIncomingCallSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.vibrateOnIncomingCall.use
                }
            }
            8 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.callVolume

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SeekBarPreference(ctx, null).apply {
                    // The key minimumCallVolume differs from the bound field callVolume, as in
                    // case 3, so code that looks up this row by key must use minimumCallVolume.
                    key = "minimumCallVolume"
                    title = ViewUtils.getString(this, R.string.minimumCallVolumeTitle)
                    summary = ViewUtils.getString(this, R.string.minimumCallVolumeSummary)
                    min = 0
                    max = 100
                    value = (outer as SettingsScreenContext).config.defaultSoundProfile.callVolume.use
                    // Here showSeekBarValue comes after value, unlike cases 5 and 9. The order
                    // makes no difference, because the flag only controls whether the number is
                    // displayed.
                    showSeekBarValue = true
                }
            }
            9 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.toneGain

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SeekBarPreference(ctx, null).apply {
                    key = "toneGain"
                    title = ViewUtils.getString(this, R.string.toneGainTitle)
                    summary = ViewUtils.getString(this, R.string.toneGainSummary)
                    showSeekBarValue = true
                    min = 0
                    max = 100
                    value = (outer as SettingsScreenContext).config.defaultSoundProfile.toneGain.use
                }
            }
            10 -> {
                val outerRef = (outer as SettingsScreenContext)
                // Case 10 binds playGrantTone and case 11 binds vibrateOnGrant. They are separate
                // switches on separate fields, so sound and vibration on grant are stored apart.
                builder.param = outerRef.config.defaultSoundProfile.playGrantTone

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playGrantTone"
                    title = ViewUtils.getString(this, R.string.playGrantToneTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playGrantToneSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playGrantToneSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playGrantTone.use
                }
            }
            11 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.vibrateOnGrant

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "vibrateOnGrant"
                    title = ViewUtils.getString(this, R.string.vibrateOnGrant)
                    summaryOn = ViewUtils.getString(this, R.string.vibrateOnGrantSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.vibrateOnGrantSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.vibrateOnGrant.use
                }
            }
            12 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playTakenTone

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playTakenTone"
                    title = ViewUtils.getString(this, R.string.playTakenToneTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playTakenToneSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playTakenToneSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playTakenTone.use
                }
            }
            // Case 13 is the highest index handled. A new row needs its own branch above the else,
            // or its index will throw NullPointerException.
            13 -> {
                val outerRef = (outer as SettingsScreenContext)
                builder.param = outerRef.config.defaultSoundProfile.playIdleTone

                val ctx = outerRef.fragment.requireContext()
                builder.preference = SwitchPreference(ctx, null).apply {
                    key = "playIdleTone"
                    title = ViewUtils.getString(this, R.string.playIdleToneTitle)
                    summaryOn = ViewUtils.getString(this, R.string.playIdleToneSummaryChecked)
                    summaryOff = ViewUtils.getString(this, R.string.playIdleToneSummaryNotChecked)
                    isChecked = (outer as SettingsScreenContext).config.defaultSoundProfile.playIdleTone.use
                }
            }
            else -> throw NullPointerException()
        }
    }
}
