package com.milalia.eptt.android

import android.graphics.drawable.AnimationDrawable
import androidx.appcompat.content.res.AppCompatResources
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.model.State
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger
import app.call.events.CallStatusEvent
import kotlin.jvm.internal.Ref

/**
 * Refreshes the call widget on each call status event. activeIndex keeps the last active count
 * seen across calls.
 */
private class ESChatWidgetCallStatusHandler(
    private val activity: PttActivity,
    private val activeIndex: Ref.IntRef
) : (CallStatusEvent) -> Unit {
    override fun invoke(event: CallStatusEvent) {
        onCallStatusChanged(event)
    }

    fun onCallStatusChanged(callStatusEvent: CallStatusEvent) {
        // The widget shows only when the call detail screen is not displayed and at least one call
        // is active. With a single channel it must also not be trying; with multiple channels a
        // trying call still shows.
        val shouldShow = (activity.mainViewModel.viewState.value != ViewState.CallDetailViewState) &&
                (activity.channelSettings.isMultiChannelEnabled() ||
                        (!activity.channelSettings.isMultiChannelEnabled() && !callStatusEvent.trying)) &&
                (callStatusEvent.activeCount > 0)

        // The widget is recentred only when the active count changes, and only if it is expanded.
        if (activeIndex.element != callStatusEvent.activeCount) {
            Debugger.i(
                "PTT",
                "active changed ${activeIndex.element} ${activity.binding.eschatWidget.isExpanded()}"
            )

            activeIndex.element = callStatusEvent.activeCount
            if (activity.binding.eschatWidget.isExpanded()) {
                activity.binding.eschatWidget.center()
            }
        }

        activity.binding.eschatWidget.updateCallMode()

        Debugger.i(
            "PTT",
            "update widget index=${callStatusEvent.index}," +
                    "trying=${callStatusEvent.trying}," +
                    "show=$shouldShow,expanded=${activity.binding.eschatWidget.isExpanded()}," +
                    "reason=${callStatusEvent.reason}"
        )

        if (activity.binding.eschatWidget.mode.showOnActiveCalls == true) {
            // The expanded state is kept only when the widget is shown.
            activity.binding.eschatWidget.showWidget(
                shouldShow,
                shouldShow && activity.binding.eschatWidget.isExpanded()
            )
        }

        // The title is red for an emergency state and green otherwise. It is skipped when there is
        // no talker.
        activity.talkerViewModel.talker.value?.let { talker ->
            activity.binding.eschatWidget.setTitle(
                talker,
                if (callStatusEvent.state == State.Emergency) R.color.true_red else R.color.true_green,
                activity.widgetHelper.resolveMode()
            )
        }

        // With multiple channels the subtitle reads "<name> :: <count> active", else just the name
        val helper = activity.widgetHelper
        // For example, name "Ops" with 3 active calls gives "Ops :: 3 " followed by the active
        // string. An empty name drops the "Ops :: " prefix.
        val subtitle = StringBuilder()
        if (helper.channelSettings.isMultiChannelEnabled()) {
            if (callStatusEvent.displayName.isNotEmpty()) {
                subtitle.append(callStatusEvent.displayName)
                subtitle.append(" :: ")
            }
            subtitle.append(callStatusEvent.activeCount)
            subtitle.append(" ")
            subtitle.append(helper.context.getString(R.string.active))
        } else {
            subtitle.append(callStatusEvent.displayName)
        }
        activity.binding.eschatWidget.setSubtitle(subtitle.toString(), activity.widgetHelper.resolveMode())

        // In show-on-active-calls mode the background comes from the call state's drawable id. An
        // AnimationDrawable background is then started.
        activity.binding.eschatWidgetInner.setBackground(
            AppCompatResources.getDrawable(
                activity.binding.eschatWidget.context,
                if (activity.binding.eschatWidget.mode.showOnActiveCalls == true) {
                    callStatusEvent.state.id
                } else {
                    R.drawable.talker_view
                }
            )
        )

        (activity.binding.eschatWidgetInner.background as? AnimationDrawable)?.start()
    }
}
