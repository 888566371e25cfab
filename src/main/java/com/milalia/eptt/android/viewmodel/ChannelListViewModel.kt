package com.milalia.eptt.android.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.CallItem
import app.audio.routing.EventCallbacks
import app.audio.routing.ServiceListener
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.call.MessageUseCase
import app.domain.channels.GroupFilter
import app.config.ConfigurationManager
import app.ui.status.SingleEvent
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase.ChannelEvents
import com.milalia.eptt.android.domain.channels.ChannelListUseCase.ChannelUpdated
import com.milalia.eptt.android.domain.channels.ChannelListUseCase.Error
import com.milalia.eptt.android.domain.channels.ChannelListUseCase.TxSelectionType
import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the channel list screen state and listens to channel, call, selector, filter and
 * configuration events, republishing each as LiveData.
 */
class ChannelListViewModel(
    private val context: Context,
    val channels: ChannelListUseCase,
    private val common: ConnectionFacade,
    private val groups: GroupDndUseCase,
    private val messages: MessageUseCase,
    val filterUseCase: GroupFilter,
    private val callManagerObserver: ChannelCallManagerObserver,
    private val uiChannelSelectorObserver: UiChannelSelectorObserver,
) : ViewModel(), CoroutineScope, ChannelEvents,
    ConfigurationManager.ConfigListener, GroupFilter.GroupFilterListener,
    ChannelCallManagerObserver.CallObserverListener, UiChannelSelectorObserver.ChannelSelectorListener {

    /**
     * A new Job is created on every access, so launched coroutines share no parent and are not
     * cancelled with this view model.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.Main

    val channelMap = SingleEvent<Map<Int, ESChatChannel>>()
    val channelUpdate = MutableLiveData<ChannelUpdated>()
    val focusedChannel = SingleEvent<ESChatChannel>()
    val selectedIndex = MutableLiveData<Int>()
    val filterInput = MutableLiveData<String>()
    val filter = MutableLiveData<String>()
    var error = MutableLiveData<Error>()
    val configuration = MutableLiveData<Configuration>()
    val viewState = MutableLiveData<ViewState>()

    init {
        Debugger.i(TAG, "init ${hashCode()}")
        // The two listener objects keep a single static reference, so the most recently created
        // view model replaces any earlier one.
        ListDataListener.viewModel = this
        MessageUpdateListener.viewModel = this
        uiChannelSelectorObserver.listeners.add(this)
        callManagerObserver.listeners.add(this)
        channels.listeners.add(this)
        common.addConfigurationListener(this)
        filterUseCase.listener = this
        // Seeds the configuration only when the facade already holds one; otherwise the value
        // first arrives through onConfigurationChanged.
        common.configuration?.run {
            configuration.postValue(this)
        }
    }

    override fun onCleared() {
        super.onCleared()
        uiChannelSelectorObserver.listeners.remove(this)
        callManagerObserver.listeners.remove(this)
        channels.listeners.remove(this)
        common.removeConfigurationListener(this)
    }

    override fun onItemSelected(index: Int) {
        selectedIndex.postValue(index)
    }

    override fun onInvalidChannelSelected(ix: Int) {
        val viewStateAfterError = ViewState.InvalidSelection(ix)
        viewState.postValue(viewStateAfterError)
    }

    /**
     * Tx selection for the selected group is redone before the new attach state is posted, and the
     * list is refreshed afterwards.
     */
    override fun onAttachStateChanged(isAttached: Boolean) {
        channels.selectedGroup?.let {
            channels.selectTxForGroup(it, TxSelectionType.USER_CSM, "onChannelSelectorAttachStateChange")
        }

        val viewStateAfterAttachStateChange = ViewState.SelectorAttachedState(isAttached)
        viewState.postValue(viewStateAfterAttachStateChange)
        refreshChannels()
    }

    override fun onChannelSelected(channel: ESChatChannel) {
        val viewStateAfterFocusChange = ViewState.ChannelFocused(channel)
        viewState.postValue(viewStateAfterFocusChange)
    }

    override fun refreshCalls() {
        Debugger.i(TAG, "emitActiveChannels")
        emitList()
    }

    override fun emitError(error: Error) {
        // The value is set on the main dispatcher instead of posted, so each error is delivered to
        // observers in order rather than merged.
        launch {
            this@ChannelListViewModel.error.value = error
        }
    }

    override fun onFilterReady(filterStringIn: String) {
        filterInput.postValue(filterStringIn)
    }

    override fun refresh() {
        Debugger.i(TAG, "onStructureChange")
        emitList()
    }

    override fun onChannelUpdate(updated: ChannelUpdated) {
        Debugger.i(TAG, "onChannelUpdate $updated")
        // The update is set on the main dispatcher, and the full list is emitted afterwards as
        // well.
        launch {
            channelUpdate.value = updated
        }
        emitList()
    }

    override fun onNewCall(call: CallItem) {
        Debugger.i(TAG, "new call index=" + call.callId)
        // The call name goes through Debugger.s while the call id goes through Debugger.i.
        Debugger.s(TAG, "new call title=" + call.callName)
        emitList()
    }

    override fun onCallCanceled(endedSelf: Boolean, reason: Int, emergencyAutoRetry: Boolean) {
        Debugger.i(TAG, "call canceled reason=" + reason + ",emergencyAutoRetry=" + emergencyAutoRetry)
        emitList()
    }

    override fun onCallError(index: Int, error: Int, extra: String?) {
        Debugger.i(TAG, "call error index=" + index + ",error=" + error + ",extra=" + extra)
        emitList()
    }

    sealed class ViewState {
        data class ChannelFocused(val channel: ESChatChannel): ViewState()
        data class InvalidSelection(val selected: Int): ViewState()
        data class SelectorAttachedState(val isAttached: Boolean): ViewState()
        object IdleState: ViewState()
        object DuplicateNumberErrorState: ViewState()
    }

    override fun onConfigurationChanged(util: Configuration?) {
        configuration.postValue(util)
    }

    fun refreshChannels() {
        Debugger.i(TAG, "refreshChannels")
        emitList()
    }

    /**
     * The map is set from a main dispatcher coroutine, so it is read from channelsById when the
     * coroutine runs rather than when this is called.
     */
    fun emitList() {
        Debugger.i(TAG, "emitList " + channelMap.hasActiveObservers())
        launch {
            channelMap.value = channels.channelsById
        }
    }

    /**
     * Changes the name in place on the given entry; nothing is emitted here.
     */
    override fun onChannelNameUnknown(channel: ESChatChannel) {
        channel.entry.name = context.getString(R.string.unknown)
    }

    companion object {
        private const val TAG = "CHLVM"
    }

    /**
     * Updates the pinned flag of the channels matching a message context, then refreshes the list.
     */
    object MessageUpdateListener: EventCallbacks() {

        var viewModel: ChannelListViewModel? = null

        override fun onBatch(contextId: Long, unopenedIds: LongArray?) {
            // Returns early when the service is unbound, the binder, playback source or view model
            // is missing, or the context is unknown.
            if (!ESChatServiceConnection.bound) return
            val binder = ESChatServiceConnection.service ?: return
            val manager = binder.service.core ?: return
            val model = viewModel ?: return
            val contextInfo = manager.messageManager?.cache?.getContextInfo(contextId) ?: return
            Debugger.i(TAG, "Message update contextId=$contextId,newMessageCount=${unopenedIds?.size}")
            Debugger.i(TAG, "Message update ${contextInfo.stateCode} ${contextInfo.channels?.toList()}")
            // The state code is used as a channel id; pinned is true only when unopenedIds holds
            // at least one id, so null counts as zero.
            val adhocChannel = model.channels.channelsById[contextInfo.stateCode]
            if (adhocChannel != null) {
                adhocChannel.pinned = (unopenedIds?.size ?: 0) > 0
            }
            if (contextInfo.stateCode < 0) {
                // no channel of its own: mark the group type 6 channel among the uids, else the ad-hoc channel
                val groupChannel = contextInfo.channels?.let { uids ->
                    model.channels.channelsById.values.filter { it.entry.groupType == 6 }.firstOrNull {
                        uids.contains(it.entry.uid)
                    }
                }
                if (groupChannel != null) {
                    groupChannel.pinned = (unopenedIds?.size ?: 0) > 0
                } else {
                    model.run {
                        channels.adhocChannel?.let {
                            var pinned = false
                            // After a last call, pinned follows that call's participants;
                            // otherwise it follows the unopened count of the ad hoc group's
                            // context.
                            if (it.hasCall()) {
                                pinned = messages.hasUnopenedMessages(it.call?.participants)
                            } else if (ESChatServiceConnection.bound) {
                                val messageManager =
                                    ESChatServiceConnection.service?.service?.core?.messageManager
                                if (messageManager != null) {
                                    val uids = channels.lastCall?.participantIds?.toIntArray()
                                    if (messageManager.getUnopenedCountForContext(messageManager.getContextId(uids)) > 0) {
                                        pinned = true
                                    }
                                }
                            }
                            it.pinned = pinned
                        }
                    }
                }
            }
            model.refreshChannels()
        }
    }

    object ListDataListener: ServiceListener() {

        var viewModel: ChannelListViewModel? = null

        /**
         * Contact lists enable DND on group type 6 channels whose uid is gone; group lists reapply
         * the filter and refresh.
         */
        override fun onList(list: List) {
            Debugger.i(TAG, "listData ${list is GroupList} ${list is ContactList} size=${list.entries?.size}")
            if (list is ContactList) {
                viewModel?.let {
                    // group type 6 channels whose uid is no longer among the contacts
                    for (channel in it.channels.channelsById.values.filter { channel -> channel.entry.groupType == 6 }) {
                        val contact = list.getEntryByUid(channel.entry.uid)
                        if (contact == null) {
                            it.groups.enableDndForGroup(channel.entry)
                        }
                    }
                }
            } else if (list is GroupList) {
                viewModel?.let {
                    // Counts entries with distinct channel numbers; fewer distinct numbers than
                    // entryCount means at least one duplicate.
                    val channelNumbers = list.entries.distinctBy { entry -> (entry as GroupList.Entry).channelNumber }
                    if (channelNumbers.size != list.entryCount) {
                        Debugger.w(TAG, "channel numbers not distinct")
                        viewModel?.viewState?.postValue(ViewState.IdleState)
                    }
                    // Reposts the current filter as input, so the filter is worked out again
                    // against the new group list.
                    it.filterInput.postValue(it.filter.value)
                    it.refreshChannels()
                }
            }
        }
    }
}
