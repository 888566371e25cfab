/*
 * Turns a case number into one configured call-settings preference. invoke reads the
 * SettingsScreenContext passed in as capturedScope, stores the matching config entry in
 * builder.param, and stores a new ListPreference or SwitchPreference in builder.preference. Each
 * case sets a storage key, a title and summaries from string resources. Each case also feeds the
 * entry's current use value into the widget, so the screen starts from the stored config.
 */
package unnamed

import androidx.preference.ListPreference
import androidx.preference.SwitchPreference
import app.settings.model.SettingBuilder
import app.drawer.dsl.ViewUtils
import com.milalia.eptt.android.settings.SettingsScreenContext

/**
 * Builds one of the call settings preferences; [caseIndex] selects which one.
 */
class CallSettingsPreferenceInit(
    val caseIndex: Int,
    val capturedScope: Any
) : kotlin.Function1<SettingBuilder, Unit> {
    /**
     * Writes two outputs on the builder, param first and then preference, for caseIndex 0 to 3;
     * any other value throws and leaves the builder untouched.
     */
    override fun invoke(builder: SettingBuilder) {
        // capturedScope must be the SettingsScreenContext; a wrong type fails with
        // ClassCastException before any branch runs.
        val screenScope = (capturedScope as SettingsScreenContext)
        // Each branch links one config entry to one preference key: callPriority,
        // foregroundAppOnIncomingCall, wakeDisplayAtCallStartHeadset and alertCallRingTime, in
        // case order.
        when (caseIndex) {
            0 -> {
                builder.param = screenScope.config.callPriority
                // The fragment must have a context when invoke runs; if it is null, the !! throws
                // a NullPointerException after builder.param has already been set.
                val listPreference = ListPreference(screenScope.fragment.context!!, null)
                listPreference.setKey("callPriority")
                listPreference.setTitle(ViewUtils.getString(listPreference, com.bluebirdcorp.eptt.android.R.string.callPriorityTitle))
                listPreference.setSummary(ViewUtils.getString(listPreference, com.bluebirdcorp.eptt.android.R.string.callPrioritySummary))
                // Each pair links a user-visible string resource to the number stored for it, so
                // this list offers four choices valued 0 to 3.
                val entries = arrayOf(
                    Pair(com.bluebirdcorp.eptt.android.R.string.noAction, 0),
                    Pair(com.bluebirdcorp.eptt.android.R.string.ptt, 1),
                    Pair(com.bluebirdcorp.eptt.android.R.string.voice, 2),
                    Pair(com.bluebirdcorp.eptt.android.R.string.current, 3)
                )
                // setListElements runs with ViewUtils as receiver and gets the current
                // callPriority use value along with the pairs; this is the same entry that
                // builder.param points at.
                with(ViewUtils) { listPreference.setListElements(listPreference.context, screenScope.config.callPriority.use, *entries) }
                builder.preference = listPreference
            }
            1 -> {
                builder.param = screenScope.config.foregroundAppOnIncomingCall
                val switchPreference = SwitchPreference(screenScope.fragment.context!!, null)
                switchPreference.setKey("foregroundAppOnIncomingCall")
                switchPreference.setTitle(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.foregroundAppOnCallTitle))
                switchPreference.setSummaryOn(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.foregroundAppOnCallSummaryChecked))
                switchPreference.setSummaryOff(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.foregroundAppOnCallSummaryNotChecked))
                // Unlike the list cases, the switch state is set here directly from the use value
                // of the entry stored in builder.param.
                switchPreference.setChecked(screenScope.config.foregroundAppOnIncomingCall.use)
                builder.preference = switchPreference
            }
            2 -> {
                // Only this case reads a nested entry: both the param and the checked state come
                // from headsetSoundProfile.wakeLock.
                builder.param = screenScope.config.headsetSoundProfile.wakeLock
                val switchPreference = SwitchPreference(screenScope.fragment.context!!, null)
                switchPreference.setSummaryOn(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.wakeDisplayAtCallStartSummaryChecked))
                switchPreference.setSummaryOff(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.wakeDisplayAtCallStartSummaryNotChecked))
                switchPreference.setKey("wakeDisplayAtCallStartHeadset")
                switchPreference.setTitle(ViewUtils.getString(switchPreference, com.bluebirdcorp.eptt.android.R.string.wakeDisplayAtCallStartTitle))
                switchPreference.setChecked(screenScope.config.headsetSoundProfile.wakeLock.use)
                builder.preference = switchPreference
            }
            3 -> {
                builder.param = screenScope.config.alertCallRingTime
                val listPreference = ListPreference(screenScope.fragment.context!!, null)
                listPreference.setKey("alertCallRingTime")
                listPreference.setTitle(ViewUtils.getString(listPreference, com.bluebirdcorp.eptt.android.R.string.alertCallRingTimeTitle))
                listPreference.setSummary(ViewUtils.getString(listPreference, com.bluebirdcorp.eptt.android.R.string.alertCallRingTimeSummary))
                // The ring times go 15, 20, 30, 45 and 60, and the last choice pairs the unlimited
                // string with -1, so the stored value can be -1 as well as one of the five
                // positive numbers.
                val entries = arrayOf(
                    Pair(com.bluebirdcorp.eptt.android.R.string.fifteenSeconds, 15),
                    Pair(com.bluebirdcorp.eptt.android.R.string.twentySeconds, 20),
                    Pair(com.bluebirdcorp.eptt.android.R.string.thirtySeconds, 30),
                    Pair(com.bluebirdcorp.eptt.android.R.string.fourtyFiveSeconds, 45),
                    Pair(com.bluebirdcorp.eptt.android.R.string.sixtySeconds, 60),
                    Pair(com.bluebirdcorp.eptt.android.R.string.unlimited, -1)
                )
                // Same call shape as the priority list, here with the alertCallRingTime use value
                // and six pairs.
                with(ViewUtils) { listPreference.setListElements(listPreference.context, screenScope.config.alertCallRingTime.use, *entries) }
                builder.preference = listPreference
            }
            else -> throw NullPointerException()
        }
    }
}
