/*
 * Reacts to each call-status event by updating the floating chat widget and the header. It decides
 * whether the widget is visible, recenters it when the active count changes, refreshes the call
 * mode, and sets the title, subtitle and header background. The only state kept between events is
 * the last seen active count, held in the shared IntRef. Invoking the handler and calling
 * onCallStatusChanged do the same thing.
 */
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
 * activeIndex holds the active count from the previous event, so only a change in count triggers
 * recentering.
 */
internal class ESChatWidgetCallStatusHandler(
    private val activity: PttActivity,
    private val activeIndex: Ref.IntRef
) : (CallStatusEvent) -> Unit {
    override fun invoke(event: CallStatusEvent) {
        onCallStatusChanged(event)
    }

    fun onCallStatusChanged(callStatusEvent: CallStatusEvent) {
        // Visible only off the call detail view and with at least one active call; when the
        // alternate feature is off, a trying event also hides it. E.g. activeCount 2, trying true
        // and the feature off give false, while the feature on gives true.
        val shouldShow = (activity.callViewModel.viewStateLive.value != ViewState.CallDetailViewState.INSTANCE) &&
                (activity.commonUseCase.isAlternateFeatureEnabled() ||
                        (!activity.commonUseCase.isAlternateFeatureEnabled() && !callStatusEvent.trying)) &&
                (callStatusEvent.activeCount > 0)

        // Recentering happens only when the count differs from the last event and the widget is
        // expanded; the ref is updated either way, so a repeat of the same count does nothing
        // here.
        if (activeIndex.element != callStatusEvent.activeCount) {
            Debugger.i(
                "PTT",
                "active changed ${activeIndex.element} ${activity.binding.chatWidget.isExpanded()}"
            )

            activeIndex.element = callStatusEvent.activeCount
            if (activity.binding.chatWidget.isExpanded()) {
                activity.binding.chatWidget.center()
            }
        }

        // The call mode is refreshed on every event, before visibility, title and subtitle are
        // applied.
        activity.binding.chatWidget.updateCallMode()

        Debugger.i(
            "PTT",
            "update widget index=${callStatusEvent.index}," +
                    "trying=${callStatusEvent.trying}," +
                    "show=$shouldShow,expanded=${activity.binding.chatWidget.isExpanded()}," +
                    "reason=${callStatusEvent.reason}"
        )

        // Events drive visibility only in show-on-active-calls mode; the expanded state is kept
        // only while the widget stays visible.
        if (activity.binding.chatWidget.mode.showOnActiveCalls == true) {
            activity.binding.chatWidget.showWidget(
                shouldShow,
                shouldShow && activity.binding.chatWidget.isExpanded()
            )
        }

        // The title is skipped while no status text is set; emergency state gets red, any other
        // state green.
        activity.callWidgetViewModel.statusText.value?.let { talker ->
            activity.binding.chatWidget.setTitle(
                talker,
                if (callStatusEvent.state == State.Emergency) R.color.true_red else R.color.true_green,
                activity.widgetHelper.resolveMode()
            )
        }

        // With multiple channels the subtitle reads "<name> :: <count> active", else just the name
        val helper = activity.widgetHelper
        val subtitle = StringBuilder()
        if (helper.commonUseCase.isAlternateFeatureEnabled()) {
            // An empty channel drops the prefix, so the subtitle becomes e.g. "3 active".
            if (callStatusEvent.activeChannel.isNotEmpty()) {
                subtitle.append(callStatusEvent.activeChannel)
                subtitle.append(" :: ")
            }
            subtitle.append(callStatusEvent.activeCount)
            subtitle.append(" ")
            subtitle.append(helper.context.getString(R.string.active))
        } else {
            subtitle.append(callStatusEvent.activeChannel)
        }
        activity.binding.chatWidget.setSubtitle(subtitle.toString(), activity.widgetHelper.resolveMode())

        // In show-on-active-calls mode the event state's id is used directly as the drawable
        // resource, otherwise the fixed talker view; if the result is an AnimationDrawable, it is
        // started after being set.
        activity.binding.headerLayout.setBackground(
            AppCompatResources.getDrawable(
                activity.binding.chatWidget.context,
                if (activity.binding.chatWidget.mode.showOnActiveCalls == true) {
                    callStatusEvent.state.id
                } else {
                    R.drawable.talker_view
                }
            )
        )

        (activity.binding.headerLayout.background as? AnimationDrawable)?.start()
    }
}
