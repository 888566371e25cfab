/*
 * Service events reach the class through updateGroups, for the group list, and through addCall and
 * deleteCall, for calls. These rebuild or change channelsById and then notify the ChannelEvents
 * listeners. TX moves only through selectTx and unselectTx, which keep txChannel, each channel's
 * txState and the call manager's selected group in step. RxPriorityManager attaches a CallObserver
 * to each call; when the floor changes, the observer picks rxCall by priorityScore, sets the title
 * data and may call enableDwell. The dwell timer later returns TX to defaultChannel. txChannel,
 * dwellChannel, defaultChannel and rxCall are shared by all these paths and are compared by
 * identity.
 */
package com.milalia.eptt.android.domain.channels

import android.content.Context
import app.audio.routing.BaseStateOperation
import app.audio.routing.CallItem
import app.audio.routing.CallListener
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.call.ListenerUseCase
import app.call.MessageUseCase
import app.call.NoOpUseCase
import app.config.ConfigurationManager
import app.domain.channels.EmergencyRxLongPressListener
import app.error.text.ContactNameFormatter
import app.tunables.TunableConfig
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.adapter.ChannelListAdapter
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.model.DwellTimer
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger
import kotlin.jvm.internal.Ref

/**
 * The channel list of channel mode: one channel per group by group id, plus the ad hoc channel
 * (id -3) and a channel for a call on a group not in the list (id -2). It keeps the selected
 * transmit (TX) channel, puts the running calls on their channels, ranks received calls by
 * priority and lets TX dwell on a channel that was just heard.
 */
class ChannelListUseCase(
    @JvmField val context: Context,
    private val common: ConnectionFacade,
    private val listener: ListenerUseCase,
    private val contacts: ContactListUseCase,
    private val groups: GroupDndUseCase,
    private val callManager: DefaultCalleeController,
    private val messages: MessageUseCase,
    private val configManager: ConfigurationManager,
    private val uiTunables: TunableConfig,
    private val noOp: NoOpUseCase,
) : ChannelListAdapter.TouchListenerProvider {

    /** Told when the selected transmit channel changes; the channel is null when none is selected. */
    interface TxChangeListener {
        fun onTxChannelChanged(channel: ESChatChannel?)
    }

    /** Receives changes of the channel list. */
    interface ChannelEvents {
        /** The list changed as a whole. */
        fun refresh()

        /** Only the calls on the channels changed. */
        fun refreshCalls()

        /**
         * Receives the id of one channel whose state changed, sent through notifyChannelUpdated.
         */
        fun onChannelUpdate(updated: ChannelUpdated)

        fun emitError(error: Error)

        /** A call arrived on a group that is not in the list; the channel has no name yet. */
        fun onChannelNameUnknown(channel: ESChatChannel)
    }

    /** Told the title of the call widget in channel mode: talker (or "channel:talker") and whether the dwell ran out. */
    interface ChannelTitleListener {
        fun updateTitle(talker: String, expired: Boolean)
    }

    /** Emergency events of the calls on the channels, and the long press that acknowledges one. */
    interface EmergencyListener {
        fun onAcknowledgeEmergency(channel: ESChatChannel)
        fun onEmergencyCall()
        fun onEmergencyCancel()
        fun onEmergencyError()
        fun onEmergencyEscalate()
    }

    /** The channel with this id changed. */
    data class ChannelUpdated(val id: Int)

    sealed class Error {
        object ChannelNotFoundError : Error()
        object ChannelBusyError : Error()
    }

    /** Who selected the TX channel: the user on screen, the user on a channel selector knob, or the app. */
    enum class TxSelectionType {
        USER,
        USER_CSM,
        APP,
    }

    /** The callees of the ad hoc channel, called again when PTT is pressed on it: several users or one peer. */
    class LastCall(val isGroupCall: Boolean, val participantIds: Array<Int>, val peerId: Int) {
        /**
         * participantIds is turned into a list so that the ids are printed rather than the array's
         * identity string.
         */
        override fun toString() = "LastCall(group=$isGroupCall,ids=${participantIds.toList()},peer=$peerId)"
    }

    /**
     * Notified by selectTx and unselectTx after txChannel has been set.
     */
    @JvmField
    val txChangeListeners = SynchronizedList<TxChangeListener>()

    /**
     * Every change to the channels or their calls ends by notifying these listeners.
     */
    @JvmField
    val listeners = SynchronizedList<ChannelEvents>()

    @JvmField
    val channelTitleListeners = SynchronizedList<ChannelTitleListener>()

    private val emergencyListeners = SynchronizedList<EmergencyListener>()

    /**
     * Keyed by group id. ADHOC_ID and UNKNOWN_ID hold the two channels that have no listed group.
     */
    @JvmField
    val channelsById = HashMap<Int, ESChatChannel>()

    /**
     * addCall registers each call with this manager, and deleteCall drops it.
     */
    @JvmField
    val rxPriorityManager = RxPriorityManager()

    /** The selected transmit channel, or null. */
    var txChannel: ESChatChannel? = null

    /** The call heard last, while its talker holds the floor or its dwell runs. */
    var rxCall: CallItem? = null

    /** The callees of the ad hoc channel, or null when none are known. */
    var lastCall: LastCall? = null

    /** Set by the call widget while an emergency call may be retried. */
    var emergencyCallCancelled = false

    /** The running long-press timer that acknowledges an emergency on a channel, or null. */
    @JvmField
    var emergencyRxButtonTimer: EmergencyRxButtonPressTimerTask? = null

    /** The channel that holds TX for the dwell time, and the channel TX goes back to afterwards. */
    private var dwellChannel: ESChatChannel? = null
    /**
     * Set only by enableDwell and cleared only by disableDwellWithDefault. While it is set, a
     * second dwell returns to this channel rather than to the first dwell channel, which by then
     * holds TX.
     */
    private var defaultChannel: ESChatChannel? = null

    /**
     * Null until selectAdhocChannelForTx, createAdhocChannel or an ad hoc call adds a channel
     * under ADHOC_ID.
     */
    val adhocChannel: ESChatChannel?
        get() = channelsById[ADHOC_ID]

    /** The group a channel selector knob is set to, when a knob is available. */
    val selectedGroup: GroupList.Entry?
        get() = ESChatServiceConnection.getCoreManager()?.headsetMonitor?.availableChannel

    /** The title of the TX channel for the call widget: its name with the external alias. */
    val txChannelTitle: String
        get() = txChannel?.let { channel ->
            val alias = channel.entry.externalAlias
            // Example: the name "Ops" with alias "B" gives "Ops" followed by aliasPrefix and "B".
            // A null or empty alias adds nothing. With no TX channel, the string resource na is
            // used instead.
            channel.name + if (alias.isNullOrEmpty()) "" else "${ContactNameFormatter.aliasPrefix}$alias"
        } ?: context.getString(R.string.na)

    fun hasSelectedTx() = txChannel != null

    /** True when a channel selector knob is available, so TX follows the knob. */
    fun isSelectorEnabled() = ESChatServiceConnection.getCoreManager()?.headsetMonitor?.hasAvailableReceiver() == true

    /** The listed channel that holds the call, or null when no channel does. */
    fun getChannelForCall(call: CallItem?): ESChatChannel? =
        call?.let { channelsById.values.firstOrNull { channel -> channel.call == it } }

    /**
     * Builds the channels from the service's group list. Channels keep their call, their TX state
     * and their dwell timer; a group gone from the list loses its channel unless it holds a call.
     */
    fun updateGroups(groupList: GroupList) {
        Debugger.i(TAG, "updateGroups count=${groupList.entryCount}")
        // The whole rebuild and the removal pass run under the map's lock.
        synchronized(channelsById) {
            // Collects the group ids in this list for the removal pass below.
            val ids = HashSet<Int>()
            for (i in 0 until groupList.entryCount) {
                // Null entries are skipped and get no channel.
                val entry = groupList.getEntry(i) ?: continue
                ids.add(entry.id)
                val old = channelsById[entry.id]
                // Every listed group gets a new channel object. The RX state is always recomputed
                // from blocked. The TX state, pinned and active are kept from the old channel; for
                // a new group, TX starts as MONITOR_ONLY when the group is listen-only and cannot
                // initiate, and as NOT_SELECTED otherwise.
                val channel = ESChatChannel(
                    entry,
                    old?.call,
                    if (entry.blocked) ESChatChannel.RxState.DISABLED else ESChatChannel.RxState.ENABLED,
                    old?.txState ?: if (entry.listenOnly && !entry.canInitiate) ESChatChannel.TxState.MONITOR_ONLY else ESChatChannel.TxState.NOT_SELECTED,
                    null,
                    old?.pinned ?: false,
                    false,
                    false,
                    false,
                    old?.active ?: false,
                    uiTunables,
                    0,
                )
                // The dwell timer moves to the new object, so disableDwellWithDefault can still
                // clear it.
                channel.timer = old?.timer
                channelsById[entry.id] = channel
                // The fields are compared by identity, so each one must point to the replacement.
                // Otherwise it would keep the discarded object, and later identity checks against
                // the map would fail.
                if (old != null && old === txChannel) txChannel = channel
                if (old != null && old === dwellChannel) dwellChannel = channel
                if (old != null && old === defaultChannel) defaultChannel = channel
            }
            // Removes the channels of groups that have left the list. Negative ids (ad hoc and
            // unknown) are never removed here, and a group channel that still holds a call stays
            // until deleteCall.
            channelsById.keys.filter { it >= 0 && it !in ids && channelsById[it]?.hasCall() != true }.forEach { id ->
                val removed = channelsById[id]
                // Dwell is stopped first, so dwellChannel and defaultChannel never point to a
                // removed channel.
                if (removed != null && (removed === dwellChannel || removed === defaultChannel)) disableDwellWithDefault()
                if (removed != null && removed === txChannel) unselectTx(removed, TxSelectionType.APP, "group removed")
                channelsById.remove(id)
            }
        }
        // Listeners are notified after the lock has been released.
        listeners.forEach(AdaptLambda)
    }

    fun notifyChannelUpdated(channel: ESChatChannel) {
        listeners.forEach(NotifyChannelUpdateLambda(channel.entry.id))
    }

    /**
     * Makes the channel the TX channel. A selection made by the user is stored, and restored when
     * the group list next arrives.
     */
    fun selectTx(channel: ESChatChannel, type: TxSelectionType = TxSelectionType.APP, reason: String?) {
        Debugger.i(TAG, "selectTx id=${channel.entry.id} type=$type reason=$reason")
        val before = txChannel
        // The previous TX channel drops to DWELL_TIMER_ACTIVE if it is the dwell channel, so its
        // pending dwell still shows; otherwise it drops to NOT_SELECTED.
        if (before != null && before !== channel) {
            before.txState = if (before === dwellChannel) ESChatChannel.TxState.DWELL_TIMER_ACTIVE else ESChatChannel.TxState.NOT_SELECTED
        }
        channel.txState = ESChatChannel.TxState.SELECTED
        txChannel = channel
        // Channels that are not isKnown pass null, so for them the call manager has no selected
        // group.
        callManager.setSelectedGroupTx(if (channel.isKnown) channel.entry else null)
        // When the channel already holds a call, that call becomes the selected call.
        channel.call?.let { callManager.setSelectedCall(it, false) }
        // Only USER and USER_CSM selections are saved. APP selections, such as a dwell or the ad
        // hoc channel, leave the stored id unchanged.
        if (type != TxSelectionType.APP && channel.isKnown) {
            // Mode 0 is Context.MODE_PRIVATE, and the file is named after the package.
            context.getSharedPreferences(context.packageName, 0).edit().putInt(TX_CHANNEL_KEY, channel.entry.id).apply()
        }
        txChangeListeners.forEach { it.onTxChannelChanged(channel) }
        // The old channel is notified too, so listeners see that it lost TX.
        before?.let { if (it !== channel) notifyChannelUpdated(it) }
        notifyChannelUpdated(channel)
    }

    fun selectTxById(id: Int, type: TxSelectionType, reason: String?) {
        val channel = channelsById[id]
        // An id with no channel selects nothing and only notifies listeners.
        if (channel == null) {
            listeners.forEach(SetOnChannelListLambda)
        } else {
            selectTx(channel, type, reason)
        }
    }

    fun selectTxForGroup(group: GroupList.Entry, type: TxSelectionType, reason: String?) {
        // A group with no channel is ignored without notifying anyone.
        channelsById[group.id]?.let { selectTx(it, type, reason) }
    }

    /** A contact on the channel list is a channel of group type 6 whose uid is the contact's id. */
    private fun channelOfContact(contact: ContactList.Entry) =
        channelsById.values.firstOrNull { it.entry.groupType == 6 && it.entry.uid == contact.id }

    fun isContactInChannelList(contact: ContactList.Entry) = channelOfContact(contact) != null

    fun selectTxContact(contact: ContactList.Entry, type: TxSelectionType, reason: String?) {
        // Does nothing when the contact has no channel.
        channelOfContact(contact)?.let { selectTx(it, type, reason) }
    }

    /** Clears TX from the channel when it holds TX. */
    fun unselectTx(channel: ESChatChannel, type: TxSelectionType, reason: String?) {
        Debugger.i(TAG, "unselectTx id=${channel.entry.id} type=$type reason=$reason")
        // Does nothing unless this channel holds TX, so a call for another channel cannot clear
        // the current selection.
        if (txChannel === channel) {
            channel.txState = ESChatChannel.TxState.NOT_SELECTED
            txChannel = null
            callManager.setSelectedGroupTx(null)
            txChangeListeners.forEach { it.onTxChannelChanged(null) }
            notifyChannelUpdated(channel)
        }
    }

    /** Moves TX to the ad hoc channel (made empty when there is none) before an ad hoc call is started. */
    fun selectAdhocChannelForTx() {
        // An existing ad hoc channel is reused with its name and call. Otherwise a new empty one
        // is stored under ADHOC_ID.
        val channel = adhocChannel ?: newAdhocChannel(context.getString(R.string.adhoc_call)).also { channelsById[ADHOC_ID] = it }
        selectTx(channel, TxSelectionType.APP, "select adhoc channel for tx")
    }

    /**
     * Shows the callees of a call that did not start as the ad hoc channel and makes it the TX
     * channel, so that PTT calls them again. Each tag is a user id with its display name.
     */
    fun createAdhocChannel(tags: Array<Pair<Int, String>>) {
        Debugger.i(TAG, "createAdhocChannel count=${tags.size}")
        val ids = tags.map { it.first }.toTypedArray()
        // Example: tags [(5,"A"),(7,"B")] give ids [5,7], isGroupCall true and peerId 5. A single
        // tag gives a peer call to that id. No tags give peerId -1.
        lastCall = LastCall(ids.size > 1, ids, ids.firstOrNull() ?: -1)
        // The display names are joined, for example "A, B".
        val channel = newAdhocChannel(tags.joinToString(", ") { it.second })
        // A call already on the old ad hoc channel moves to the new one, so replacing the channel
        // in the map does not drop the call.
        channelsById[ADHOC_ID]?.call?.let { channel.call = it }
        channelsById[ADHOC_ID] = channel
        selectTx(channel, TxSelectionType.APP, "adhoc channel created")
        listeners.forEach(ShowCancelledAdhocChannelLambda)
    }

    private fun newAdhocChannel(name: String): ESChatChannel {
        // Only id and name are set; the other fields keep the defaults of GroupList.Entry.
        val entry = GroupList.Entry()
        entry.id = ADHOC_ID
        entry.name = name
        return ESChatChannel(entry, null, ESChatChannel.RxState.ENABLED, ESChatChannel.TxState.NOT_SELECTED, null,
            false, false, false, false, false, uiTunables, 0)
    }

    /**
     * Turns receiving on a channel off (the group is blocked) or back on. The ad hoc and unknown
     * channels have no group to block.
     */
    fun transitionRxState(groupId: Int) {
        val channel = channelsById[groupId]
        // A missing channel and a channel without a real group each only notify listeners; neither
        // changes any state.
        when {
            channel == null -> listeners.forEach(SetOnChannelListLambda)
            !channel.isKnown -> listeners.forEach(RemoveFromChannelListLambda)
            else -> {
                // Toggles the block: a blocked group is unblocked, and an unblocked one is
                // blocked.
                val block = !channel.entry.blocked
                Debugger.i(TAG, "transitionRxState id=$groupId blocked=$block")
                // The service is told first; then the local entry and rxState are changed to
                // match.
                common.setDndState(channel.entry, block)
                channel.entry.blocked = block
                channel.rxState = if (block) ESChatChannel.RxState.DISABLED else ESChatChannel.RxState.ENABLED
                notifyChannelUpdated(channel)
            }
        }
    }

    /**
     * Puts a new call on its channel: a group call on the group's channel (or on the unknown
     * channel when the group is not listed), any other call on the ad hoc channel.
     */
    fun addCall(call: CallItem) {
        Debugger.i(TAG, "addCall id=${call.callId}")
        // The observer and the start time are registered before the call is placed on a channel.
        rxPriorityManager.observe(call)
        val group = call.groupEntry
        // Calls without a group entry go to the ad hoc channel.
        if (group != null) {
            addGroupCallToChannel(call, group)
        } else {
            addAdhocCallToChannelList(call)
        }
        val channel = getChannelForCall(call)
        // Matches selectTx: a call on the TX channel becomes the selected call.
        if (channel != null && channel === txChannel) {
            callManager.setSelectedCall(call, false)
        }
        listeners.forEach(AddCallToChannelLambda)
    }

    private fun addGroupCallToChannel(call: CallItem, group: GroupList.Entry) {
        val channel = channelsById[group.id]
        if (channel != null) {
            channel.call = call
        } else {
            // A group that is not in the list gets the single unknown channel. A second such call
            // overwrites UNKNOWN_ID, so only the latest call is kept there.
            val entry = GroupList.Entry()
            entry.id = UNKNOWN_ID
            entry.name = group.name
            val unknown = ESChatChannel(entry, call, ESChatChannel.RxState.ENABLED, ESChatChannel.TxState.NOT_SELECTED, null,
                false, false, false, false, false, uiTunables, 0)
            channelsById[UNKNOWN_ID] = unknown
            // Listeners are asked for a name only when the call's group came with none.
            if (group.name.isNullOrEmpty()) {
                listeners.forEach(AddGroupCallToChannelLambda(unknown))
            }
        }
        listeners.forEach(AddGroupCallToChannelRefreshLambda)
    }

    private fun addAdhocCallToChannelList(call: CallItem) {
        // With no ad hoc channel, the new one is named after the call, or after the ad hoc string
        // when the call has no name. An existing channel keeps its name, and its call is replaced.
        val channel = adhocChannel ?: newAdhocChannel(call.callName ?: context.getString(R.string.adhoc_call))
        channel.call = call
        channelsById[ADHOC_ID] = channel
        listeners.forEach(AddAdhocCallToChannelListLambda)
    }

    /**
     * Takes an ended call off its channel. The ad hoc channel keeps the callees for PTT; it stays
     * listed only while it holds TX.
     */
    fun deleteCall(call: CallItem) {
        Debugger.i(TAG, "deleteCall id=${call.callId}")
        // The observer and the start time are dropped even when no channel holds the call.
        rxPriorityManager.forget(call)
        if (rxCall == call) {
            rxCall = null
        }
        // Returns early when no channel holds the call, so listeners are not notified.
        val channel = getChannelForCall(call) ?: return
        channel.call = null
        // A listed group channel just loses its call and stays. The ad hoc and unknown channels
        // get the extra handling below.
        when {
            channel.isAdhoc -> deleteAdhocChannel(channel, call)
            channel.entry.id == UNKNOWN_ID -> {
                // The unknown channel is removed along with its call, and TX is cleared if it held
                // it.
                channelsById.remove(UNKNOWN_ID)
                if (channel === txChannel) unselectTx(channel, TxSelectionType.APP, "unknown channel call ended")
            }
        }
        listeners.forEach(DeleteCallFromChannelLambda)
    }

    private fun deleteAdhocChannel(channel: ESChatChannel, call: CallItem) {
        // -1 when there is no configuration, so only a participant whose id is -1 would be
        // filtered out as self.
        val selfId = common.configuration?.userId ?: -1
        val ids = call.participants?.filter { it.userId != selfId }?.map(Participant::userId)?.toTypedArray()
        // The participants other than this user become the callees for the next PTT. When none are
        // left, or there is no participant list, lastCall keeps its previous value.
        if (!ids.isNullOrEmpty()) {
            lastCall = LastCall(ids.size > 1, ids, ids.first())
        }
        // An ad hoc channel that holds TX stays listed, so PTT can still call lastCall; otherwise
        // it is removed.
        if (channel !== txChannel) {
            channelsById.remove(ADHOC_ID)
            listeners.forEach(DeleteAdhocChannelLambda)
        }
    }

    /** Dwelling is for a heard call on another channel that may be called, while a dwell time is set. */
    fun shouldDwell(call: CallItem): Boolean {
        val channel = getChannelForCall(call) ?: return false
        // Example: with a 5 s dwell, a call on a listed group other than the TX channel that is
        // not listen-only gives true. A zero dwell, the TX channel itself, the ad hoc or unknown
        // channel, or a listen-only group that cannot initiate gives false.
        return dwellTimeMs > 0 && channel !== txChannel && channel.isKnown &&
            (channel.entry.canInitiate || !channel.entry.listenOnly)
    }

    /**
     * The configured dwell in seconds times 1000, so 5 gives 5000 ms. A missing configuration
     * gives 0, which makes shouldDwell always false.
     */
    private val dwellTimeMs: Long
        get() = (common.configuration?.dwellTimer?.use ?: 0) * 1000L

    /**
     * TX moves to the channel of the heard call for the dwell time; when the time runs out TX goes
     * back to the channel selected before, unless another call is heard.
     */
    fun enableDwell(call: CallItem) {
        val channel = getChannelForCall(call) ?: return
        // The return channel is an existing defaultChannel when dwells chain, otherwise the
        // current TX. With neither, no dwell starts.
        val back = defaultChannel ?: txChannel ?: return
        Debugger.i(TAG, "enableDwell id=${channel.entry.id} back to ${back.entry.id}")
        // The previous dwell timer is cleared, so only one dwell timer runs.
        dwellChannel?.timer?.clear()
        dwellChannel?.timer = null
        defaultChannel = back
        dwellChannel = channel
        selectTx(channel, TxSelectionType.APP, "dwell")
        // selectTx has just set SELECTED; this overwrites it to mark TX as temporary.
        channel.txState = ESChatChannel.TxState.DWELL_TIMER_ACTIVE
        // The timer is stored on the channel, so updateGroups carries it over and
        // disableDwellWithDefault can clear it.
        channel.timer = DwellTimer(EnableDwellLambda(this, back)).apply {
            durationMs = dwellTimeMs
            start()
        }
        notifyChannelUpdated(channel)
    }

    /** Stops dwelling and sets the widget title back to its default (no talker). */
    fun disableDwellWithDefault() {
        dwellChannel?.let {
            it.timer?.clear()
            it.timer = null
            // A dwell channel that still shows DWELL_TIMER_ACTIVE becomes SELECTED if it holds TX
            // and NOT_SELECTED otherwise. Other states are left unchanged.
            if (it.txState == ESChatChannel.TxState.DWELL_TIMER_ACTIVE) {
                it.txState = if (it === txChannel) ESChatChannel.TxState.SELECTED else ESChatChannel.TxState.NOT_SELECTED
            }
            notifyChannelUpdated(it)
        }
        // Cleared even when no dwell ran, so the next enableDwell takes the current TX as its
        // return channel.
        dwellChannel = null
        defaultChannel = null
        channelTitleListeners.forEach(DisableDwellLambda)
    }

    fun addEmergencyListener(listener: EmergencyListener) = emergencyListeners.add(listener)

    fun removeEmergencyListener(listener: EmergencyListener) = emergencyListeners.remove(listener)

    /** Holding a finger on a channel for the hold time acknowledges the emergency on it. */
    fun launchEmergencyTimer(holdTimeMs: Int, acknowledge: Boolean, channel: ESChatChannel) {
        // A pending hold timer is cancelled, so only the latest press can count.
        emergencyRxButtonTimer?.let { cancelTimer(it) }
        val task = EmergencyRxButtonPressTimerTask(channel, acknowledge)
        emergencyRxButtonTimer = task
        // Scheduled with the session controller for holdTimeMs.
        ESChatServiceConnection.getCoreManager()?.sessionController?.storeWithTimeout(task, holdTimeMs.toLong())
    }

    fun cancelTimer(task: EmergencyRxButtonPressTimerTask) {
        ESChatServiceConnection.getCoreManager()?.sessionController?.store?.cancelTimer(task)
    }

    inner class EmergencyRxButtonPressTimerTask(val channel: ESChatChannel, val acknowledge: Boolean) : BaseStateOperation() {
        override fun expired() {
            Debugger.i(TAG, "emergency rx button held id=${channel.entry.id}")
            // Cleared first so that a later press starts fresh. With acknowledge false, the hold
            // only ends the timer.
            emergencyRxButtonTimer = null
            if (acknowledge) {
                emergencyListeners.forEach { it.onAcknowledgeEmergency(channel) }
            }
        }
    }

    /**
     * Null when there is no configuration, and then the channel has no long-press handling.
     */
    override fun createTouchListener(channel: ESChatChannel): EmergencyRxLongPressListener? =
        common.configuration?.let { EmergencyRxLongPressListener(channel, it, this) }

    /**
     * Ranks the calls heard at the same time and keeps the widget title (channel name and talker)
     * of the call that holds the floor.
     */
    inner class RxPriorityManager {
        val outer: ChannelListUseCase
            get() = this@ChannelListUseCase

        /** The talker of the heard call, shown as the widget title. */
        var index = ""

        /** The name of the channel of the heard call. */
        var channelName = ""

        /** When each call (by call id) started, for ranking calls of equal score. */
        val startTimes = HashMap<Int, Long>()

        /**
         * One observer per call id, so observing the same call twice adds only one listener.
         */
        private val observers = HashMap<Int, CallObserver>()

        /** Emergency calls first, then the TX channel's call, then by the group's priority. */
        fun priorityScore(call: CallItem): Int {
            // Example: priority 3 on the TX channel scores 1003, or 11003 with an active
            // emergency. A call with no group starts from 0.
            var score = call.groupEntry?.priority ?: 0
            if (getChannelForCall(call)?.let { it === txChannel } == true) score += 1000
            if (call.isEmergencyActive) score += 10000
            return score
        }

        /** The channel of the call with the highest score, or null when no call is running. */
        fun getHighestPriorityCall(): ESChatChannel? {
            // The Ref lets the callback write the best channel; it stays null when no call is
            // running.
            val best = Ref.ObjectRef<ESChatChannel?>()
            callManager.forEachCall(GetHighestPriorityCallLambda(this, best))
            return best.element
        }

        /** The running calls, highest score first and the earlier call first on equal scores. */
        fun rankedCalls(): List<CallItem> =
            (callManager.calls ?: emptyArray()).sortedWith(RxPriorityComparator(0, this).then(RxPriorityComparator(1, this)))

        /**
         * Clears the title data; ImplicitDwellCallback calls it when a released talker's time in
         * the title is over.
         */
        fun reset() {
            index = ""
            channelName = ""
        }

        fun observe(call: CallItem) {
            // The start time is overwritten if the call is observed again, but its listener is
            // added only once.
            startTimes[call.callId] = System.currentTimeMillis()
            if (!observers.containsKey(call.callId)) {
                val observer = CallObserver(call)
                observers[call.callId] = observer
                listener.addCallListener(call, observer)
            }
        }

        fun forget(call: CallItem) {
            startTimes.remove(call.callId)
            // The listener is removed only if one was registered.
            observers.remove(call.callId)?.let { listener.removeCallListener(call, it) }
        }

        /** Follows the floor and the emergency state of one call. */
        inner class CallObserver(val call: CallItem) : CallListener() {
            val outer: RxPriorityManager
                get() = this@RxPriorityManager

            /**
             * Keeps the talker in the title for the dwell time after the floor goes idle.
             */
            private var implicitDwell: DwellTimer? = null

            override fun onFloorTaken(participant: Participant, persistent: Boolean, rxSelected: Boolean, txSelected: Boolean) {
                // A new talker cancels this call's pending idle timer.
                implicitDwell?.clear()
                implicitDwell = null
                val best = rankedCalls().firstOrNull()
                Debugger.s("CHLUC.RXPM", "floorTaken ${participant.name} best=${best?.callId} this=${call.callId}")
                // This call takes the title if it ranks first, if nothing is ranked or if no call
                // is being heard. A lower-ranked call leaves rxCall with the call that holds it.
                if (best == null || best == call || rxCall == null) {
                    rxCall = call
                    // The channel name is the listed channel's name, else the call's name, else an
                    // empty string.
                    channelName = getChannelForCall(call)?.name ?: call.callName ?: ""
                    index = ContactNameFormatter.getParticipantName(participant) ?: ""
                    channelTitleListeners.forEach(ResumePausedDwellTimerLambda(this))
                    // A dwell starts only when the heard call is on another channel where dwelling
                    // is allowed.
                    if (shouldDwell(call)) {
                        enableDwell(call)
                    }
                }
            }

            override fun onFloorIdle() {
                // Only the call shown in the title starts the idle timer.
                if (rxCall != call) return
                // The talker stays in the title for the dwell time after the floor is released.
                implicitDwell?.clear()
                implicitDwell = DwellTimer(ImplicitDwellCallback(this)).apply {
                    durationMs = dwellTimeMs
                    start()
                }
            }

            override fun onCallEnded(reason: Int) {
                implicitDwell?.clear()
                implicitDwell = null
                // deleteCall also calls forget, which removes this observer from the call.
                deleteCall(call)
            }

            override fun onEmergency() = emergencyListeners.forEach { it.onEmergencyCall() }

            override fun onEmergencyCancel() = emergencyListeners.forEach { it.onEmergencyCancel() }

            override fun onEmergencyError() = emergencyListeners.forEach { it.onEmergencyError() }

            override fun onEmergencyEscalated() = emergencyListeners.forEach { it.onEmergencyEscalate() }
        }
    }

    /** Runs when the time a released talker stays in the title is over: the title goes back to idle. */
    inner class ImplicitDwellCallback(val owner: RxPriorityManager.CallObserver) : Function1<DwellTimer, Unit> {
        override fun invoke(timer: DwellTimer) {
            // rxCall is cleared only if it is still this call, so a newer talker is kept. reset
            // clears the title fields either way.
            if (rxCall == owner.call) {
                rxCall = null
            }
            owner.outer.reset()
            channelTitleListeners.forEach(ImplicitDwellTimerLambda(this))
        }
    }

    companion object {
        private const val TAG = "CHLUC"

        /** The most calls that are received at the same time. */
        const val RX_QUEUE_CAPACITY = 4

        /**
         * Negative ids, so the removal pass in updateGroups skips these channels.
         */
        const val ADHOC_ID = -3
        const val UNKNOWN_ID = -2

        /**
         * The preference key for the id of the TX channel chosen by the user; selectTx writes it.
         */
        private const val TX_CHANNEL_KEY = "TxChannel"
    }
}
