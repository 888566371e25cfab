package unnamed

import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference

import app.client.ui.common.preference.stringOf
import app.settings.model.SettingBuilder
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.settings.SettingsFragmentRunWithConfigLambdaInner

// Builds one headset sound profile preference, chosen by kind.
class HeadsetSettingsLambda(val kind: Int,
                            val captured: Any) : Function1<SettingBuilder, Unit> {
    /**
     * Each kind maps one field of the headset sound profile to one preference; it stores the field
     * in value.param and a matching widget in value.preference, so both must name the same field.
     */
    override fun invoke(value: SettingBuilder) {
        // Kinds run from 0 to 13; any other value throws NullPointerException rather than leaving
        // value unset.
        when(kind.toInt()) {
            0 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // The param is the config field itself, while the widget only copies its current
                // use value, so the two stay paired through value.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playDenyTone
                with(captured) {
                    // The preference takes its context from the captured fragment, so this runs
                    // only while that fragment is reachable through outer.parent.
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        // Keys end in Headset to keep them apart from other profiles' keys;
                        // changing one breaks any lookup or stored value under the old key.
                        key = "playDenyToneHeadset"
                        setTitle(stringOf(R.string.playDenyToneTitle))
                        setSummaryOn(stringOf(R.string.playDenyToneSummaryChecked))
                        setSummaryOff(stringOf(R.string.playDenyToneSummaryNotChecked))
                        // The initial checked state comes from the config's use value at build
                        // time, not from any stored preference state.
                        isChecked = outer.parent.config.headsetSoundProfile.playDenyTone.use
                    }
                }
            }
            1 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Same pattern as kind 0, for the revoke tone.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playRevokeTone
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playRevokeToneHeadset"
                        setTitle(stringOf(R.string.playRevokeToneTitle))
                        setSummaryOn(stringOf(R.string.playRevokeToneSummaryChecked))
                        setSummaryOff(stringOf(R.string.playRevokeToneSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playRevokeTone.use
                    }
                }
            }
            2 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // The config field is playCallLostTone but the string resources drop the word
                // Tone; the key keeps it.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playCallLostTone
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playCallLostToneHeadset"
                        setTitle(stringOf(R.string.playCallLostTitle))
                        setSummaryOn(stringOf(R.string.playCallLostSummaryChecked))
                        setSummaryOff(stringOf(R.string.playCallLostSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playCallLostTone.use
                    }
                }
            }
            3 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Busy bonk is a switch like the tone kinds, though its field name has no Tone
                // suffix while its key does.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playBusyBonk
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playBusyBonkToneHeadset"
                        setTitle(stringOf(R.string.playBusyBonkTitle))
                        setSummaryOn(stringOf(R.string.playBusyBonkSummaryChecked))
                        setSummaryOff(stringOf(R.string.playBusyBonkSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playBusyBonk.use
                    }
                }
            }
            4 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playChannelSounds
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playChannelSoundsHeadset"
                        setTitle(stringOf(R.string.playChannelSoundsTitle))
                        setSummaryOn(stringOf(R.string.playChannelSoundsSummaryChecked))
                        setSummaryOff(stringOf(R.string.playChannelSoundsSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playChannelSounds.use
                    }
                }
            }
            5 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Ring gain is a seek bar limited to 0 to 100, so the config value it shows must
                // fall in that range.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.ringGain
                with(captured) {
                    value.preference = SeekBarPreference(outer.parent.fragment.context!!).apply {
                        key = "ringGainHeadset"
                        title = stringOf(R.string.ringGainTitle)
                        summary = stringOf(R.string.ringGainSummary)
                        showSeekBarValue = true
                        // The range is set before the value so the value is clamped to 0 to 100
                        // rather than to the defaults.
                        min = 0
                        max = 100
                        // A ringGain.use of 150 would show as 100 once clamped to this max.
                        setValue(
                                outer.parent.config.headsetSoundProfile.ringGain.use)
                    }
                }
            }
            6 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Ringing on an incoming call is a switch separate from ring gain in kind 5.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.ringOnIncomingCall
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "ringOnIncomingCallHeadset"
                        setTitle(stringOf(R.string.ringOnIncomingCall))
                        setSummaryOn(stringOf(R.string.ringOnIncomingCallSummaryChecked))
                        setSummaryOff(stringOf(R.string.ringOnIncomingCallSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.ringOnIncomingCall.use
                    }
                }
            }
            7 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Vibration on incoming call is a switch, independent of the ring switch in kind
                // 6.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.vibrateOnIncomingCall
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "vibrateOnIncomingCallHeadset"
                        setTitle(stringOf(R.string.vibrateOnIncomingCall))
                        setSummaryOn(stringOf(R.string.vibrateOnIncomingCallSummaryChecked))
                        setSummaryOff(stringOf(R.string.vibrateOnIncomingCallSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.vibrateOnIncomingCall.use
                    }
                }
            }
            8 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // The field is callVolume, but the key and strings call it minimum call volume;
                // keep the key as is.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.callVolume
                with(captured) {
                    value.preference = SeekBarPreference(outer.parent.fragment.context!!).apply {
                        key = "minimumCallVolumeHeadset"
                        title = stringOf(R.string.minimumCallVolumeTitle)
                        summary = stringOf(R.string.minimumCallVolumeSummary)
                        min = 0
                        max = 100
                        // Unlike kinds 5 and 9, the value is set before showSeekBarValue, which
                        // does not change the value since min and max are already set.
                        setValue(
                                outer.parent.config.headsetSoundProfile.callVolume.use)
                        showSeekBarValue = true
                    }
                }
            }
            9 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Tone gain uses the same 0 to 100 seek bar setup as ring gain.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.toneGain
                with(captured) {
                    value.preference = SeekBarPreference(outer.parent.fragment.context!!).apply {
                        key = "toneGainHeadset"
                        title = stringOf(R.string.toneGainTitle)
                        summary = stringOf(R.string.toneGainSummary)
                        showSeekBarValue = true
                        min = 0
                        max = 100
                        setValue(
                                outer.parent.config.headsetSoundProfile.toneGain.use)
                    }
                }
            }
            10 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Grant tone is a switch; vibration on grant is a separate kind, 11.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playGrantTone
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playGrantToneHeadset"
                        setTitle(stringOf(R.string.playGrantToneTitle))
                        setSummaryOn(stringOf(R.string.playGrantToneSummaryChecked))
                        setSummaryOff(stringOf(R.string.playGrantToneSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playGrantTone.use
                    }
                }
            }
            11 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Vibration on grant is a switch independent of the grant tone in kind 10.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.vibrateOnGrant
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "vibrateOnGrantHeadset"
                        setTitle(stringOf(R.string.vibrateOnGrant))
                        setSummaryOn(stringOf(R.string.vibrateOnGrantSummaryChecked))
                        setSummaryOff(stringOf(R.string.vibrateOnGrantSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.vibrateOnGrant.use
                    }
                }
            }
            12 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Taken tone is a switch built like the other tone kinds.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playTakenTone
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playTakenToneHeadset"
                        setTitle(stringOf(R.string.playTakenToneTitle))
                        setSummaryOn(stringOf(R.string.playTakenToneSummaryChecked))
                        setSummaryOff(stringOf(R.string.playTakenToneSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playTakenTone.use
                    }
                }
            }
            13 -> {
                (captured as SettingsFragmentRunWithConfigLambdaInner)

                // Idle tone is the last kind; any new kind must go before the else branch.
                value.param =
                        captured.outer.parent.config.headsetSoundProfile.playIdleTone
                with(captured) {
                    value.preference = SwitchPreference(outer.parent.fragment.context!!).apply {
                        key = "playIdleToneHeadset"
                        setTitle(stringOf(R.string.playIdleToneTitle))
                        setSummaryOn(stringOf(R.string.playIdleToneSummaryChecked))
                        setSummaryOff(stringOf(R.string.playIdleToneSummaryNotChecked))
                        isChecked = outer.parent.config.headsetSoundProfile.playIdleTone.use
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
