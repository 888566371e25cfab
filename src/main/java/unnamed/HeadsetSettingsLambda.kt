/*
 * Each instance carries a kind and a captured SettingsScreenContext, and invoke fills the given
 * SettingBuilder with the headset preference for that kind. Every branch does two steps in order.
 * It first stores the matching entry from config.headsetSoundProfile in param. It then builds a
 * preference whose starting state is read from that same entry's use value. Kinds 5, 8 and 9 build
 * SeekBarPreferences on a 0 to 100 scale, the other eleven kinds from 0 to 13 build
 * SwitchPreferences, and any other kind throws NullPointerException.
 */
package unnamed

import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference

import app.drawer.dsl.ViewUtils
import app.settings.model.SettingBuilder
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsScreenContext

// Builds one headset sound profile preference, chosen by kind.
class HeadsetSettingsLambda(val kind: Int,
                            val captured: Any) : Function1<SettingBuilder, Unit> {
    /**
     * invoke changes the builder in place and returns nothing, so the caller reads param and
     * preference back from the same SettingBuilder. A second call overwrites both.
     */
    override fun invoke(value: SettingBuilder) {
        when(kind.toInt()) {
            // The kind numbers are defined only by this when, so any caller that creates an
            // instance must use these same values.
            0 -> {
                (captured as SettingsScreenContext)

                // The bare cast above throws ClassCastException if captured is another type.
                // Otherwise it smart-casts captured, which is what lets captured.config compile
                // here.
                value.param =
                        captured.config.headsetSoundProfile.playDenyTone
                // Inside with, config and fragment resolve against the captured context, so the
                // config read for isChecked below is the same object param was taken from.
                with(captured) {
                    // The preference takes its context from the captured fragment, so this runs
                    // only while that fragment is attached.
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        // AndroidX identifies this preference by its key, so renaming a key
                        // detaches the preference from anything stored or looked up under the old
                        // name.
                        key = "playDenyToneHeadset"
                        // The switch shows the summary given to setSummaryOn or to setSummaryOff,
                        // depending on its current checked state.
                        setTitle(ViewUtils.getString(this, R.string.playDenyToneTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playDenyToneSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playDenyToneSummaryNotChecked))
                        // The checked state comes from the same entry's use value that was just
                        // stored in param, so the preference and param start out in agreement.
                        isChecked = config.headsetSoundProfile.playDenyTone.use
                    }
                }
            }
            // Kind 1 takes the same two steps as kind 0, using the revoke tone entry.
            1 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playRevokeTone
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playRevokeToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playRevokeToneTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playRevokeToneSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playRevokeToneSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playRevokeTone.use
                    }
                }
            }
            // In kind 2 the string resources leave out the Tone part that the key and field name
            // carry, so searching for playCallLostTone will not find them.
            2 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playCallLostTone
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playCallLostToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playCallLostTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playCallLostSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playCallLostSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playCallLostTone.use
                    }
                }
            }
            // In kind 3 the key adds Tone, but the field and string resources do not.
            3 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playBusyBonk
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playBusyBonkToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playBusyBonkTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playBusyBonkSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playBusyBonkSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playBusyBonk.use
                    }
                }
            }
            // Kind 4 covers channel sounds, and its key, field and resources share the same name.
            4 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playChannelSounds
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playChannelSoundsHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playChannelSoundsTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playChannelSoundsSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playChannelSoundsSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playChannelSounds.use
                    }
                }
            }
            // Kind 5 is the first seek bar. Its param holds the ringGain entry, and the bar shows
            // that entry's use value as an integer.
            5 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.ringGain
                with(captured) {
                    value.preference = SeekBarPreference(fragment.context!!).apply {
                        key = "ringGainHeadset"
                        title = ViewUtils.getString(this, R.string.ringGainTitle)
                        summary = ViewUtils.getString(this, R.string.ringGainSummary)
                        // With showSeekBarValue on, the current number appears beside the bar.
                        showSeekBarValue = true
                        // min and max are set before setValue because SeekBarPreference clamps the
                        // value it receives into its current range. For example, a use value of
                        // 150 shows as 100, and -5 shows as 0.
                        min = 0
                        max = 100
                        setValue(
                                config.headsetSoundProfile.ringGain.use)
                    }
                }
            }
            // In kind 6 the title resource is named ringOnIncomingCall, without the Title suffix
            // most other titles have.
            6 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.ringOnIncomingCall
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "ringOnIncomingCallHeadset"
                        setTitle(ViewUtils.getString(this, R.string.ringOnIncomingCall))
                        setSummaryOn(ViewUtils.getString(this, R.string.ringOnIncomingCallSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.ringOnIncomingCallSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.ringOnIncomingCall.use
                    }
                }
            }
            // Kind 7 uses the same resource naming as kind 6, with no Title suffix on the title.
            7 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.vibrateOnIncomingCall
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "vibrateOnIncomingCallHeadset"
                        setTitle(ViewUtils.getString(this, R.string.vibrateOnIncomingCall))
                        setSummaryOn(ViewUtils.getString(this, R.string.vibrateOnIncomingCallSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.vibrateOnIncomingCallSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.vibrateOnIncomingCall.use
                    }
                }
            }
            // Kind 8 pairs the callVolume entry with a seek bar that uses the same 0 to 100 range
            // as kinds 5 and 9.
            8 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.callVolume
                with(captured) {
                    value.preference = SeekBarPreference(fragment.context!!).apply {
                        // The key and string names say minimum call volume, while the field is
                        // callVolume, so a search by field name will not find this key.
                        key = "minimumCallVolumeHeadset"
                        title = ViewUtils.getString(this, R.string.minimumCallVolumeTitle)
                        summary = ViewUtils.getString(this, R.string.minimumCallVolumeSummary)
                        min = 0
                        max = 100
                        setValue(
                                config.headsetSoundProfile.callVolume.use)
                        // Here showSeekBarValue is set after setValue, unlike in kinds 5 and 9. It
                        // only controls whether the number is displayed, so the order has no
                        // effect on the clamped value.
                        showSeekBarValue = true
                    }
                }
            }
            // Kind 9 is the toneGain seek bar, with min and max again set before setValue.
            9 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.toneGain
                with(captured) {
                    value.preference = SeekBarPreference(fragment.context!!).apply {
                        key = "toneGainHeadset"
                        title = ViewUtils.getString(this, R.string.toneGainTitle)
                        summary = ViewUtils.getString(this, R.string.toneGainSummary)
                        showSeekBarValue = true
                        min = 0
                        max = 100
                        setValue(
                                config.headsetSoundProfile.toneGain.use)
                    }
                }
            }
            // Kind 10 is the grant tone switch, built the same way as kind 0.
            10 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playGrantTone
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playGrantToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playGrantToneTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playGrantToneSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playGrantToneSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playGrantTone.use
                    }
                }
            }
            // Kind 11 pairs vibrateOnGrant with a switch. Like kinds 6 and 7, its title resource
            // has no Title suffix.
            11 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.vibrateOnGrant
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "vibrateOnGrantHeadset"
                        setTitle(ViewUtils.getString(this, R.string.vibrateOnGrant))
                        setSummaryOn(ViewUtils.getString(this, R.string.vibrateOnGrantSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.vibrateOnGrantSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.vibrateOnGrant.use
                    }
                }
            }
            // Kind 12 is the taken tone switch.
            12 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playTakenTone
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playTakenToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playTakenToneTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playTakenToneSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playTakenToneSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playTakenTone.use
                    }
                }
            }
            // Kind 13 is the highest valid kind, and any larger value reaches the else branch and
            // throws. A new profile entry needs its own number added here.
            13 -> {
                (captured as SettingsScreenContext)

                value.param =
                        captured.config.headsetSoundProfile.playIdleTone
                with(captured) {
                    value.preference = SwitchPreference(fragment.context!!).apply {
                        key = "playIdleToneHeadset"
                        setTitle(ViewUtils.getString(this, R.string.playIdleToneTitle))
                        setSummaryOn(ViewUtils.getString(this, R.string.playIdleToneSummaryChecked))
                        setSummaryOff(ViewUtils.getString(this, R.string.playIdleToneSummaryNotChecked))
                        isChecked = config.headsetSoundProfile.playIdleTone.use
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
