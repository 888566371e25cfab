/*
 * Shows the channels of an open call widget as a list and turns the user's taps into channel,
 * call-mode and navigation actions. The list is fed by the activity-scoped ChannelListViewModel:
 * the channel map passes through ActiveChannelsSwitchMap into the adapter, and single-channel
 * update events refresh one row by id. The fragment listens both to its list adapter and to the
 * ESChatWidget container in the activity. It registers with both in onViewCreated and unregisters
 * in onDestroyView. Mail toggles route to the compose screen, and a plain channel click collapses
 * the widget, pops back and posts the channel as focused.
 */
package com.milalia.eptt.android.eschatwidget

import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.SimpleItemAnimator
import app.messaging.model.MessagingEvent
import app.messaging.model.MessagingState
import app.drawer.dsl.ViewUtils
import app.ui.binding.CallWidgetBinding
import app.viewmodel.ActiveChannelsSwitchMap
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.adapter.ChannelListAdapter
import com.milalia.eptt.android.di.base.BaseWidgetFragment
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.util.ext.isFragmentAtTopOfStack
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.util.ext.popNestedFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.util.view.LinearLayoutManagerWithSmoothScroller
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.ChannelListViewModel
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger

class CallWidgetFragment : BaseWidgetFragment(ViewState.CallWidgetViewState.INSTANCE), ESChatWidget.Listener, ChannelListAdapter.ChannelActionListener {

    /**
     * Scoped to the activity, so other fragments of the same activity share this view model
     * instance.
     */
    val channelListViewModel by activityViewModels<ChannelListViewModel> { eschatViewModelFactory }
    lateinit var binding: CallWidgetBinding

    lateinit var channelAdapter: ChannelListAdapter
    lateinit var chatContainer: ESChatWidget

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.call_widget_frag, null, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both lateinit fields must have been set by onViewCreated, or this throws; dropping the
        // listeners stops callbacks into a destroyed view.
        channelAdapter.listeners.remove(this)
        chatContainer.listeners.remove(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // create the list adapter
        val rv = binding.widgetList
        channelAdapter = ChannelListAdapter()
        rv.layoutManager = LinearLayoutManagerWithSmoothScroller(rv.context)
        // prevent UI flickering during onBindViewHolder
        val itemAnimator = rv.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
        ViewUtils.addDividerItemDecoration(rv)
        rv.adapter = channelAdapter

        // set up list adapter w/channel list
        val channel_vm = channelListViewModel

        // Observed with viewLifecycleOwner so the observer ends with the view; a null map is
        // skipped and the adapter keeps its previous list.
        channel_vm.channelMap
                .switchMap(ActiveChannelsSwitchMap())
                .observe(viewLifecycleOwner, Observer { map ->
                    if (map != null) {
                        channelAdapter.setListData(map)
                    }
                })

        // Refreshes only the row whose channel id the event carries instead of reloading the whole
        // list.
        channel_vm.channelUpdate.observe(
                viewLifecycleOwner,
                Observer<ChannelListUseCase.ChannelUpdated> { event ->
                    channelAdapter.updateChannel(event.id)
                })
        channelAdapter.listeners.add(this)
        // The widget opens over calls already running: its list starts from the channels as they are
        channel_vm.refreshChannels()

        channelAdapter.touchListenerProvider = channelListViewModel.channels

        // also listen to the ESChatWidget container in the activity
        chatContainer = requireActivity().findViewById<View>(R.id.eschat_widget) as ESChatWidget
        chatContainer.listeners.add(this)
    }

    fun collapseContainer() {
        chatContainer.isExpanded = false
    }

    /**
     * user has selected a channel. nothing is done here.
     * key point is there are two places to listen to updates: the adapter
     * and the chatContainer (we've registered to both at this point)
     */
    override fun onChannelOpened(channel: ESChatChannel) = Unit

    override fun onTxPressed(channel: ESChatChannel) {
        // user clicked the key. we want to set TX on this channel.
        channelListViewModel.channels.selectTxById(channel.entry.id, ChannelListUseCase.TxSelectionType.USER, "user pressed TX button")
    }

    override fun onRxPressed(channel: ESChatChannel) {
        // The use case decides the next RX state for this channel id.
        channelListViewModel.channels.transitionRxState(channel.entry.id)
    }

    override fun onExpandedChanged(expanded: Boolean) {
        Debugger.i("CWF", "onExpanded $expanded")
        // The flag is stored before updateMode runs, and the log text records both the requested
        // and the stored value.
        callViewModel.callWidgetExpanded = expanded
        callViewModel.updateMode("callWidgetExpanded $expanded -> ${callViewModel.callWidgetExpanded}")
    }

    override fun onMailToggled(channel: ESChatChannel) {

        // a click on mail toggle will open a new window
        collapseContainer()
        // For an ad hoc channel in a call, the compose screen gets the call's participants; if the
        // call or its participants are null, the method returns after collapsing and nothing
        // navigates.
        if (channel.isAdhoc && channel.hasCall()) {
            channel.call?.let { Call ->
                Call.participants?.let { participants ->
                    Debugger.i("CWF", "sending message to inCall part in callWidget Frag")
                    offTabViewModel.setInCallParticipants(participants)
                    requireActivity().navigateToComposeFragment()
                } ?: return
            } ?: return
        } else {
            val newChannelEntry = channel.entry
            val existingFragment = requireActivity().isFragmentAtTopOfStack("compose")
            val event = offTabViewModel.groupEvents.value
            val messagingEvent = event?.content as MessagingEvent<*>?
            val existingID = (messagingEvent?.data as GroupList.Entry?)?.id ?: -1
            // Example: compose is on top showing group 7 and the user toggles mail on 7, so the
            // message state resets and compose stays; for group 9, compose is popped, group 9 is
            // posted and compose opens again.
            if (existingFragment && existingID == newChannelEntry.id) {
                Debugger.i("CWF", "showKeyBoard : showing the  keyboard here")
                collapseContainer()
                offTabViewModel.messageEvents.value = MessagingState.Reset.INSTANCE
                return
            }
            if (existingFragment) {
                requireActivity().popFragmentAndNavBack()
            }
            offTabViewModel.postGroup(MessagingEvent(MessagingDestination.GROUP_CHANNEL_LIST, newChannelEntry))
            requireActivity().navigateToComposeFragment()
        }
    }


    override fun onChannelClicked(channel: ESChatChannel) {
        Debugger.i("CWF", "onChannelClick $channel")
        collapseContainer()
        // A nested fragment is popped first, then the current fragment, so the user lands back
        // under both.
        if (callViewModel.viewStateLive.value?.nestedSetting == true) {
            requireActivity().popNestedFragment(true)
        }
        requireActivity().popFragmentAndNavBack()
        // Looked up by id in channelsById, so a channel missing from that map posts null.
        channelListViewModel.focusedChannel.postValue(channelListViewModel.channels.channelsById[channel.entry.id])
    }

    override fun onPopulateContextMenu(menu: ContextMenu?, entry: ESChatChannel, isCallHost: Boolean) {

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // apply the maximum widget height to the list's constraint
        ViewUtils.modifyConstraints(binding.rootLayout, null, {
            // Re-read on each configuration change, since the dimension can differ per
            // configuration; toInt truncates the pixel value.
            val widgetMaxHeight = resources.getDimension(R.dimen.widget_height_max).toInt()
            it.constrainMaxHeight(R.id.rv_call_widget_list2, widgetMaxHeight)
        }, 0)
    }
}
