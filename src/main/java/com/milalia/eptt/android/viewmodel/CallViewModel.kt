/*
 * Keeps the push-to-talk screen state: what the user has selected on each screen, which call
 * initiator a PTT press uses, which mode (start a call, floor control or none) applies, and which
 * button state to show. Selection changes, view state changes, TX channel changes and call events
 * all end in the same steps: updateMode recomputes the mode, then emitPttPressableState derives
 * the button state on the main thread and passes it to pttButtonUseCase. Call events and PTT
 * presses reach this class through two singleton objects whose viewModel field the init block
 * points at the current instance. Each live call gets a PerCallListener stored in activeCalls, so
 * the same instance can be unregistered when the call ends or the view model is cleared.
 */
package com.milalia.eptt.android.viewmodel

import app.ptt.android.core.call.contacts.ContactsSelection
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.CallItem
import app.audio.routing.CallListener
import app.audio.routing.CallEventListener as CallObserver
import app.audio.routing.ServiceListener
import app.base.TimedCallEntry
import app.error.text.ContactNameFormatter
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.call.ListenerUseCase
import app.call2.CallEventSource
import app.call2.CallInitiator
import app.call2.ContactCallInitiator
import app.call2.OriginateChannelCall
import app.call2.OriginateDefaultCalleeCall
import app.call2.OriginateGroupCall
import app.call2.OriginateGroupMemberCall
import app.call2.OriginateRecentCall
import app.config.ConfigurationManager
import app.call.events.CallEndedEvent
import app.ui.status.CallAlertEvent
import app.ui.status.PermissionMessages
import app.ui.status.DialogEvent
import app.ui.status.PttButtonStates
import app.ui.status.SingleEvent
import app.drawer.dsl.ViewUtils
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.viewState.AppViewStateManager
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.core.common.CallEndReason
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Besides holding screen selections, it registers itself as a listener for configuration,
 * default-callee, view state and (only with the alternate feature) TX channel changes. The init
 * block subscribes to these, and onCleared unsubscribes from them.
 */
class CallViewModel(
    private val originateCallContacts: ContactCallInitiator,
    val originateCallChannels: OriginateChannelCall,
    val originateCallGroups: OriginateGroupCall,
    val originateCallGroupMembers: OriginateGroupMemberCall,
    val originateCallRecents: OriginateRecentCall,
    val originateCallClassicMode: OriginateDefaultCalleeCall,
    private val groupListUseCase: GroupDndUseCase,
    private val pttButtonUseCase: PttButtonUseCase,
    private val configManager: ConfigurationManager,
    val originateCallMaps: CallEventSource,
    private val callManager: DefaultCalleeController,
    private val defaultCallee: DefaultCalleeUseCase,
    val channels: ChannelListUseCase,
    val listener: ListenerUseCase,
    private val commonUseCase: ConnectionFacade,
    private val contactListUseCase: ContactListUseCase,
    private val dialogFactory: DialogFactory,
    private val pttButtonState: PttButtonStates,
    private val viewStateManager: AppViewStateManager,
) : ViewModel(), ConfigurationManager.ConfigListener, DefaultCalleeUseCase.CalleeListener, ChannelListUseCase.TxChangeListener, CoroutineScope, AppViewStateManager.ViewStateListener {


    /**
     * CallEventListener.showDialog posts alert and incoming-call dialogs here when a call needs
     * the user's attention.
     */
    val dialogEvents = SingleEvent<DialogEvent>()

    /**
     * Read by updateMode. When true, a call that could be started no longer gives CallStartMode
     * through the first branch. With the alternate feature and a TX channel that has no call, it
     * gives CallStartMode through the second branch.
     */
    var callWidgetExpanded = false
    /**
     * The label is used only in log lines. updateMode and setMapContext write the mode, and
     * PttPressHandler starts a call only in CallStartMode.
     */
    sealed class Mode2(val label: String) {
        object NoneMode : Mode2("None")
        object FloorControlMode : Mode2("FloorControlMode")
        object CallStartMode : Mode2("CallStartMode")
    }

    /**
     * Branches are tried in order, so the view state decides first. Screens with no initiator of
     * their own, such as the call detail screen, fall through to the channel initiator when the
     * alternate feature is on, and to the default-callee initiator otherwise.
     */
    fun getCurrentOriginateCall(): CallInitiator = when {
        viewStateManager.state is ViewState.ContactListViewState -> originateCallContacts
        viewStateManager.state is ViewState.ChannelListViewState -> originateCallChannels
        viewStateManager.state is ViewState.GroupListViewState -> originateCallGroups
        viewStateManager.state is ViewState.GroupMembersViewState -> originateCallGroupMembers
        viewStateManager.state is ViewState.RecentsListViewState -> originateCallRecents
        viewStateManager.state is ViewState.MapViewState -> originateCallMaps
        commonUseCase.isAlternateFeatureEnabled() -> originateCallChannels
        else -> originateCallClassicMode
    }

    /**
     * Copies the selection into a new array, so later changes to the selection do not show up in
     * the returned value.
     */
    fun getSelectedContacts(): Array<ContactList.Entry> = originateCallContacts.selectedContacts.toTypedArray()

    /** The selected contacts as the map screen follows them; its listener hears every change. */
    val contactsSelection = ContactsSelection()

    /**
     * Sends the listener a copy of the selection, so it cannot change the initiator's set. Nothing
     * happens when no listener is attached.
     */
    private fun notifyContactsChanged() {
        contactsSelection.listener?.onContactsChanged(ArrayList(originateCallContacts.selectedContacts))
    }

    /**
     * True only for exactly one selected contact that ViewUtils counts as a radio contact.
     * addSelectedEntry uses it to replace that contact, emitPttPressableState uses it to pick the
     * remote green state, and PttPressHandler uses it to call the contact directly.
     */
    fun isSingleContactSelected(): Boolean {
        return with(originateCallContacts.selectedContacts) {
            size == 1 && ViewUtils.isRadioContact(first())
        }
    }

    /**
     * Mirrors originateCallRecents.selectedRecent. It is read for the TX channel choice, the
     * recents listen-only check, the recents mode rule and building an ad hoc channel.
     */
    private var selectedRecent: TimedCallEntry? = null

    /**
     * A contact is removed from the set. A group or group member entry clears the single selection
     * whichever entry was passed. Any other entry changes nothing, but the mode and button state
     * are still recomputed.
     */
    fun removeSelectedEntry(entry: List.Entry) {
        // Captured only so the log can show the size before and after.
        val before = originateCallContacts.selectedContacts.size
        when (entry) {
            is ContactList.Entry -> originateCallContacts.selectedContacts.remove(entry)
            is GroupList.Entry -> originateCallGroups.selectedGroup = null
            is GroupMemberList.Entry -> originateCallGroupMembers.selectedMember = null
        }
        // Only contact changes are reported to the map selection listener.
        if (entry is ContactList.Entry) notifyContactsChanged()
        // The mode is recomputed before the button state is emitted, because the emitted state
        // reads the initiator and the view state that the mode also depends on.
        updateMode("remove entry")
        emitPttPressableState("removeSelectedEntry")

        Debugger.i("CVM",
            "removeSelectedEntry id=${entry.id},pttPressable=${getCurrentOriginateCall().isPttPressable2()},originateCallContacts.selectedContactsSize={$before->${
                originateCallContacts.selectedContacts.size
            }},originateCallGroups.selectedGroup=${originateCallGroups.selectedGroup}")
    }

    /**
     * Does something only with the alternate feature. It makes the selected recent's channel the
     * user's TX channel, but only if that channel has a call. It does nothing when there is no
     * recent, no group id or no channel with that id.
     */
    private fun selectRecentChannel() {
        // select recents channel
        if (commonUseCase.isAlternateFeatureEnabled()) {
            val groupId = selectedRecent?.groupId
            if (groupId != null) {
                val channel = channels.channelsById[groupId]
                if (channel?.hasCall() == true) {
                    channels.selectTx(
                        channel, ChannelListUseCase.TxSelectionType.USER, null
                    )
                }
            }
        }
    }

    /**
     * Set to true for each new call in shouldAutoSelect, and to callManager.isCallActive() when a
     * call ends.
     */
    var callActiveState = MutableLiveData(false)
    /**
     * Posted as true when a selected incoming call clears the contact selection on the contact
     * list.
     */
    var selectionCleared = MutableLiveData<Boolean>()
    /**
     * Posted as true when a selected group call arrives while the group list is shown.
     */
    var groupCallStarted = MutableLiveData(false)

    /**
     * Fed only when alertEventsEnabled and the alternate feature are both on; otherwise alerts go
     * to dialogEvents.
     */
    val alertEvents = SingleEvent<CallAlertEvent>()

    /**
     * The new context is given to the map initiator first, so the map's contact contexts can be
     * checked before the mode is chosen.
     */
    fun setMapContext(value: MapContextEnum) {
        // Kept only for the log line.
        val before = mode
        originateCallMaps.mapContext = value

        // A geo selection (the map's contact contexts) always starts a new call and first clears
        // any group TX channel.
        // Otherwise an active call means floor control.
        mode = if (value == MapContextEnum.CONTACTS || value == MapContextEnum.ALL_CONTACTS) {
            // The TX clear runs on whichever initiator the current view state picks, and only when
            // a TX channel is set.
            if (channels.txChannel != null) {
                Debugger.i(
                    "CVM",
                    "clear tx from group channel because geo selection is active lastSelectedTxOnGeoSelectValid <- null"
                )
                getCurrentOriginateCall().clearTxBeforeAdhocCall()
            }
            Mode2.CallStartMode
        } else {
            when {
                (callManager.isCallActive()) -> {
                    Debugger.i("CVM", "mode is floor control because we are in a call")
                    Mode2.FloorControlMode
                }
                else -> {
                    Debugger.i(
                        "CVM", "default is call start mode txChannel=${channels.txChannel} last=null"
                    )
                    Mode2.CallStartMode
                }
            }
        }

        // This is true when the alternate feature is on, or when no call is active. In classic
        // mode during a call, the button state is left unchanged here.
        if (commonUseCase.isAlternateFeatureEnabled() || (!commonUseCase.isAlternateFeatureEnabled() && !callManager.isCallActive())) {
            emitPttPressableState("map context changed to ${originateCallMaps.mapContext}")
        }

        // Logs the stored context before it is overwritten below, so the line reads old -> new.
        Debugger.s("CVM", "mapContext $mapContext -> $value ${before.label} -> ${mode.label}")

        // This private field is used only for the log line above.
        mapContext = value
    }

    /**
     * replaceExisting applies only to contacts. A group or member entry always replaces the single
     * selection.
     */
    fun addSelectedEntry(entry: List.Entry, replaceExisting: Boolean = false) {
        val isContactList = entry is ContactList.Entry
        when {
            isContactList -> {
                // A radio contact selected alone is replaced by the next contact instead of
                // joining a group. With {R} selected, adding C gives {C}. With {A} selected,
                // adding R gives {A, R}.
                if (replaceExisting || isSingleContactSelected()) {
                    originateCallContacts.selectedContacts.clear()
                }
                originateCallContacts.selectedContacts.add(entry as ContactList.Entry)
                notifyContactsChanged()
            }
            entry is GroupList.Entry -> originateCallGroups.selectedGroup = entry
            entry is GroupMemberList.Entry -> {
                // Both fields get the member. removeSelectedEntry clears only selectedMember, so
                // member keeps the last one, and onFloorChanged reads member when it builds an ad
                // hoc channel.
                originateCallGroupMembers.selectedMember = entry
                originateCallGroupMembers.member = entry
            }
        }
        updateMode("add entry")
        emitPttPressableState("addSelectedEntry")

        Debugger.i(
            "CVM", ("addSelectedEntry " + "id=${entry.id}," + "pttPressable=${getCurrentOriginateCall().isPttPressable2()}," + "currentView=${viewStateManager.state.name}" + "entry=${entry.id}," + "contact=$isContactList," + "group=${entry is GroupList.Entry}," + "rem=$replaceExisting," + "selectedEntries=${originateCallContacts.selectedContacts}," + "selectedGroupMember=${
                originateCallGroupMembers.selectedMember?.username
            }," + "originateCallGroups.selectedGroup=${originateCallGroups.selectedGroup?.name}")
        )
    }

    /**
     * A shortcut through addSelectedEntry, so the mode and button state are updated the same way.
     */
    fun selectGroup(group: GroupList.Entry, replaceExisting: Boolean = false) = addSelectedEntry(group, replaceExisting)

    /**
     * A shortcut that clears the group selection through removeSelectedEntry.
     */
    fun clearSelectedGroup(group: GroupList.Entry) = removeSelectedEntry(group)

    /**
     * Position 0 clears contacts and position 1 clears the group. Any other position clears
     * nothing, but the mode and button state are still recomputed.
     */
    fun clearSelection(currentTabPosition: Int) {
        // Captured only so the log can show the size before and after.
        val before = originateCallContacts.selectedContacts.size

        when (currentTabPosition) {
            //contact tab
            0 -> {
                originateCallContacts.selectedContacts.clear()
                notifyContactsChanged()
            }
            // group tab
            1 -> originateCallGroups.selectedGroup = null
        }

        Debugger.i("CVM",
            "clearSelection: originateCallContacts.selectedContacts={$before->${
                originateCallContacts.selectedContacts.size
            }},originateCallGroups.selectedGroups=${originateCallGroups.selectedGroup}")
        updateMode("clear selections")
        emitPttPressableState("clearSelection")
    }

    /**
     * Runs the body in a coroutine on the main dispatcher and returns its Job. Rules are tried in
     * this order: call detail screen, group members screen, a single radio contact on the contact
     * list, then listen-only, then the floor state of existing calls. The result is passed on only
     * if it is not null.
     */
    fun emitPttPressableState(reason: String?): Job = launch {
        // Collects the reason behind each chosen branch, so the notifyState log shows why a state
        // was picked.
        var why = "viewState=${viewStateManager.state.name} $reason"

        val pttState = when {
            viewStateManager.state == ViewState.CallDetailViewState.INSTANCE -> {
                val focusedCall = pttButtonUseCase.getFocusedCall()
                // A focused call with floor state 0 and a pending request counts as listen-only,
                // and this check comes before the per-priority floor state.
                val isListenOnly = focusedCall != null && focusedCall.getFloorState() == 0 && focusedCall.hasPendingRequest()

                when {
                    isListenOnly -> {
                        why += " focused call isListenOnly=true"
                        pttButtonState.monitorOnly
                    }
                    // The state map is keyed by floor state. With no focused call the key is null,
                    // so this branch is taken only if the map holds a null key.
                    pttButtonUseCase.getStateMap()[pttButtonUseCase.getFocusedCall()?.getFloorState()] != null -> {
                        why += " floorState of focused call at call detail screen i=${pttButtonUseCase.getFocusedCall()?.getCallId()}"
                        pttButtonUseCase.getStateMap()[pttButtonUseCase.getFocusedCall()?.getFloorState()]
                    }
                    else -> {
                        why += " default"
                        pttButtonState.greenIdle
                    }
                }
            }
            // A member that is not listen-only gives green. A null member falls through to the
            // group: listen-only gives monitorOnly, a group that can initiate gives green, and
            // anything else gives grey.
            viewStateManager.state == ViewState.GroupMembersViewState.INSTANCE -> {
                when {
                    originateCallGroupMembers.selectedMember?.listenOnly == false -> pttButtonState.greenIdle
                    originateCallGroups.selectedGroup?.listenOnly == true -> pttButtonState.monitorOnly
                    originateCallGroups.selectedGroup?.canInitiate == true -> pttButtonState.greenIdle
                    else -> pttButtonState.greyIdle
                }
            }
            // The identity check holds only when the contact list picked the contact initiator, so
            // a radio contact elsewhere does not get the remote state.
            getCurrentOriginateCall() === originateCallContacts && isSingleContactSelected() -> {
                why += " radio entry selected"
                pttButtonState.greenIdleRemote
            }
            else -> {
                // Listen-only is decided per screen: a selected non-adhoc recent whose group is
                // listen-only, or a selected listen-only group. Channels and all other screens
                // never count as listen-only.
                val listenOnly = when (viewStateManager.state) {
                    ViewState.RecentsListViewState.INSTANCE -> {
                        when (val recent = selectedRecent) {
                            null -> {
                                false
                            }
                            else -> {
                                val isAdhocRecent = ViewUtils.isAdhocCall(recent)
                                val result: Boolean? = when {
                                    isAdhocRecent -> false
                                    else -> {
                                        groupListUseCase.getGroupByGid(recent.groupId)?.let { group ->
                                            Debugger.i("CVM", "listenOnly=${group.listenOnly}")
                                            group.listenOnly
                                        }
                                    }
                                }
                                // A group that is not found gives null, which counts as false
                                // here, the same as an ad hoc recent.
                                result == true
                            }
                        }
                    }
                    ViewState.ChannelListViewState.INSTANCE -> false
                    ViewState.GroupListViewState.INSTANCE -> {
                        originateCallGroups.selectedGroup?.listenOnly == true
                    }
                    else -> false
                }
                when {
                    listenOnly -> {
                        why += " listen only selected"
                        pttButtonState.pushToMonitor
                    }
                    else -> {
                        // all() on an empty list is true, so having no calls counts as "only
                        // priority zero". A null list gives false. For example, floor states [0,
                        // 2] give false, and [0, 0] give true.
                        val onlyPriorityZeroCalls = pttButtonUseCase.getCallSource().getCalls()?.all { it.getFloorState() == 0 } == true
                        when {
                            // Two call sources are checked: the button use case's calls for
                            // non-zero floor states, and callManager for whether any call exists
                            // at all.
                            !onlyPriorityZeroCalls && callManager.getCalls()?.isNotEmpty() == true -> {
                                when {
                                    pttButtonUseCase.getStateMap()[pttButtonUseCase.getFocusedCall()?.getFloorState()] != null -> {
                                        why += " floor state of focused call focused=i=${pttButtonUseCase.getFocusedCall()?.getCallId()}"
                                        pttButtonUseCase.getStateMap()[pttButtonUseCase.getFocusedCall()?.getFloorState()]
                                    }
                                    else -> {
                                        why += " reuse"
                                        // Keeps whatever state the button already shows, instead
                                        // of working out a new one.
                                        pttButtonUseCase.uiState.value
                                    }
                                }
                            }
                            else -> {
                                why += " isPttPressable=${getCurrentOriginateCall().isPttPressable2()}"
                                when {
                                    getCurrentOriginateCall().isPttPressable2() -> pttButtonState.greenIdle
                                    else -> pttButtonState.greyIdle
                                }
                            }
                        }
                    }
                }
            }
        }

        // A null state, from the state map lookup or the reused value, sends nothing, so the
        // button keeps its last state.
        pttState?.let { pttButtonUseCase.notifyState(it, "CVM.emitPttPressableState $why") }
    }

    /**
     * Each access builds a new Job joined with the main dispatcher, so every launch in this class
     * runs its body on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.Main

    /**
     * The button-state coroutine is dispatched to the main thread. When this method is called on
     * the main thread, the coroutine runs after it returns, so it reads the selectedRecent
     * assigned below.
     */
    fun setSelectedRecent(recent: TimedCallEntry?) {
        originateCallRecents.selectedRecent = recent
        emitPttPressableState("selected recent changed}")

        selectedRecent = recent

        Debugger.s("CVM", "recent selection changed $selectedRecent -> $recent")

        // Runs after selectedRecent is assigned, because selectRecentChannel reads the new
        // recent's group id.
        selectRecentChannel()
        // The mode is recomputed after the TX channel may have changed, because the recents rule
        // compares against the TX channel.
        updateMode("recent selection changed")
    }

    /**
     * The first branch applies when the initiator can start a call, the call widget is collapsed
     * and the call detail screen is not shown. Otherwise the mode comes from the TX channel or
     * from active calls. After choosing, the alternate feature pushes the chosen TX call into the
     * core call manager.
     */
    fun updateMode(reason: String?) {
        val before = mode
        mode = when {
            getCurrentOriginateCall().canStartCall2() && !callWidgetExpanded && viewStateManager.state != ViewState.CallDetailViewState.INSTANCE -> {

                when (viewStateManager.state) {
                    ViewState.RecentsListViewState.INSTANCE -> {
                        when {
                            commonUseCase.isAlternateFeatureEnabled() -> {
                                val recentGroupId = selectedRecent?.groupId
                                when (recentGroupId) {
                                    // With the alternate feature on the recents screen, the
                                    // recent's group id is matched against the TX channel's entry
                                    // id. Group 7 with TX entry 7 gives FloorControlMode, and
                                    // group 8 gives CallStartMode.
                                    channels.txChannel?.entry?.id -> {
                                        Mode2.FloorControlMode
                                    }
                                    else -> when {
                                        commonUseCase.isAlternateFeatureEnabled() -> Mode2.CallStartMode
                                        !callManager.isCallActive() -> Mode2.CallStartMode
                                        else -> Mode2.FloorControlMode
                                    }
                                }
                            }
                            else -> when {
                                commonUseCase.isAlternateFeatureEnabled() -> Mode2.CallStartMode
                                !callManager.isCallActive() -> Mode2.CallStartMode
                                else -> Mode2.FloorControlMode
                            }
                        }
                    }
                    else -> {
                        when {
                            // With the alternate feature this is always CallStartMode. In classic
                            // mode an active call turns it into FloorControlMode.
                            commonUseCase.isAlternateFeatureEnabled() -> Mode2.CallStartMode
                            !callManager.isCallActive() -> Mode2.CallStartMode
                            else -> Mode2.FloorControlMode
                        }
                    }
                }
            }

            else -> {

                when {
                    // With the alternate feature and no TX channel, both hasCall comparisons are
                    // false, so the result falls to NoneMode.
                    commonUseCase.isAlternateFeatureEnabled() && channels.txChannel?.hasCall() == false && callWidgetExpanded -> Mode2.CallStartMode
                    commonUseCase.isAlternateFeatureEnabled() && channels.txChannel?.hasCall() == true -> Mode2.FloorControlMode
                    // In classic mode, only an active call gives FloorControlMode here; otherwise
                    // the mode is NoneMode.
                    !commonUseCase.isAlternateFeatureEnabled() && callManager.isCallActive() -> Mode2.FloorControlMode
                    else -> Mode2.NoneMode
                }
            }
        }

        // Only the alternate feature syncs the core's selected TX call. Call start mode outside
        // the map clears it. Any other case sets it to the TX channel's call, but only if that
        // channel has a call.
        if (commonUseCase.isAlternateFeatureEnabled()) {
            if (mode == Mode2.CallStartMode && viewStateManager.state != ViewState.MapViewState.INSTANCE) {
                // Nothing is changed while the service is not bound or its core is missing.
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let {
                        Debugger.i("CVM", "setSelectedCallTx -> null")
                        it.callManager.selectedTxCall = null
                    }
                }
            } else {

                Debugger.i("CVM", "updateMode TX channel is set ${channels.hasSelectedTx()}")

                // When there is no TX channel, or its channel has no call, the core's selected TX
                // call is left as it was.
                channels.txChannel?.let { channel ->
                    Debugger.i("CVM", "updateMode TX channel inCall=${channel.hasCall()}")
                    // update by channel selection
                    if (channel.hasCall() && ESChatServiceConnection.bound) {
                        ESChatServiceConnection.service?.service?.core?.let {
                            Debugger.i("CVM", "setSelectedCallTx -> index=${channel.call?.getCallId()}")
                            Debugger.s("CVM", "setSelectedCallTX -> $channel")
                            it.callManager.selectedTxCall = channel.call
                        }
                    }
                }
            }
        }

        Debugger.i("CVM", "updateMode ${before.label} -> ${mode.label}," + "canStartCall=${getCurrentOriginateCall().canStartCall2()}," + "originateCall=${getCurrentOriginateCall()}," + "txChannel=${channels.txChannel?.hasCall()}," + "callWidgetExpanded=$callWidgetExpanded," + "callScreen=${viewStateManager.state == ViewState.CallDetailViewState.INSTANCE}," + "reason=$reason")
    }

    /**
     * Starts as CallStartMode and keeps that value until the first updateMode or setMapContext
     * call, because init does not recompute it.
     */
    var mode: Mode2 = Mode2.CallStartMode

    /**
     * Posted when a call ends and when the floor changes, so the screen can show how the call
     * ended.
     */
    val callState = MutableLiveData<CallEndedEvent>()

    val flagState = MutableLiveData<Boolean>()

    /**
     * Receives EmergencyReason strings: STARTED for a new local emergency call, and CANCELED on
     * every call list change.
     */
    val emergencyReason = MutableLiveData<String>()

    /**
     * Assigned in init from configuration, defaulting to false. onConfigurationChanged posts only
     * real changes.
     */
    val surveillanceCallEnabled: MutableLiveData<Boolean>
    /**
     * Assigned in init from configuration, defaulting to 100. It is updated only while
     * surveillance calls are enabled.
     */
    val surveillanceCallBrightness: MutableLiveData<Int>

    private var mapContext: MapContextEnum = MapContextEnum.NONE

    /**
     * Receives the group use case's list each time the group list changes.
     */
    val groupList = MutableLiveData<GroupList>()

    /**
     * A recent call to write a message to; the activity opens the compose screen for it.
     */
    val composeEvent = MutableLiveData<CallHistEntry>()

    /**
     * True keeps the surveillance overlay fully dark whatever the brightness setting.
     */
    val forceBlankScreen = MutableLiveData<Boolean>()

    /**
     * Stores each call's listener so the same instance can be passed to removeCallListener.
     * Entries are added in init and in shouldAutoSelect, removed on call end, pruned in
     * onFloorChanged and dropped in onCleared.
     */
    private val activeCalls = HashMap<CallItem, CallListener>()

    /**
     * One is created per call and registered with the listener use case. It updates the shared
     * view model's state when that call ends or changes state.
     */
    class PerCallListener(val viewModel: CallViewModel, val call: CallItem) : CallListener() {
        // Order matters here. The active flag is refreshed and this listener is unregistered and
        // dropped before the button state is emitted, the end event is posted and the mode is
        // recomputed, so those later steps no longer see this call.
        override fun onCallEnded(reason: Int) {
            Debugger.w("CVM", "ended: reason=$reason")
            viewModel.callActiveState.postValue(viewModel.callManager.isCallActive())
            // Looks up the stored instance, because removeCallListener needs the listener that was
            // registered.
            viewModel.activeCalls[call]?.let { viewModel.listener.removeCallListener(call, it) }
            viewModel.activeCalls.remove(call)
            viewModel.emitPttPressableState("ended")

            viewModel.callState.postValue(
                CallEndedEvent(reason,
                    PermissionMessages.isInterruptingAction(call, reason),
                    false,
                    call.isGroupCall(),
                    null,
                    null,
                    null,
                    viewModel.contactListUseCase,
                    viewModel.groupListUseCase,
                    call,
                    false)
            )

            // The mode is recomputed last, so it sees the call manager after this call has ended.
            viewModel.updateMode("call ended")
        }

        // Reacts only when the call mode is 1 and the group id is 3. In that case it dismisses the
        // two alert dialogs by tag and does nothing else.
        override fun onCallStateChange(reason: Int) {
            if (call.getCallMode() == 1 && call.getGroupId() == 3) {
                // Only dismiss dialogs
                viewModel.dialogFactory.dismissDialogs("TAG_ALERT_CALL_ALERTING", "TAG_ALERT_CALL_BEING_ALERTED")
            }
        }
    }

    /**
     * A singleton, so only one view model receives call events at a time, whichever was created
     * last. Handlers that need the view model do nothing while it is null.
     */
    object CallEventListener : CallObserver() {
        /**
         * Set by the view model's init block.
         */
        var viewModel: CallViewModel? = null

        /**
         * Runs in this order: an optional screen wake, alert or incoming dialogs for call mode 1,
         * state updates for the new call, then the return value. It returns true unless
         * commonUseCase.ready is true. With no view model, null != true, so it also returns true.
         */
        override fun shouldAutoSelect(call: CallItem): Boolean {
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.let { manager ->
                    if (manager.configuration?.headsetSoundProfile?.wakeLock?.use == true) {
                        manager.mainScreenTurnOn()
                        manager.undoMainScreenTurnOn()
                    }
                }
            }

            // For call mode 1, a selected call posts an alert event only if both
            // alertEventsEnabled and the alternate feature are on; otherwise it shows the alert
            // dialog. A call that is not selected shows the incoming call dialog instead.
            if (call.getCallMode() == 1) {
                Debugger.i("CVM", "handleAlertCall")
                if (call.isSelected()) {
                    viewModel?.let {
                        if (it.alertEventsEnabled) {
                            if (it.commonUseCase.isAlternateFeatureEnabled()) {
                                it.alertEvents.postValue(CallAlertEvent(call))
                            } else {
                                showDialog(DialogEvent.CallAlertDialogEvent(call))
                            }
                        } else {
                            showDialog(DialogEvent.CallAlertDialogEvent(call))
                        }

                    }
                } else {
                    showDialog(DialogEvent.IncomingCallEvent(call))
                }
            }

            viewModel?.let { viewModel ->
                viewModel.callActiveState.postValue(true)

                // On the contact list, a selected call that is not a group call (or a group
                // call whose group type is 6) clears the contact selection and signals it. Other
                // selected group calls move TX to their group instead.
                if ((!call.isGroupCall() || (viewModel.viewStateManager.state == ViewState.ContactListViewState.INSTANCE && call.getGroupEntry()?.groupType == 6)) && call.isSelected() && viewModel.viewStateManager.state == ViewState.ContactListViewState.INSTANCE) {
                    viewModel.originateCallContacts.selectedContacts.clear()
                    viewModel.selectionCleared.postValue(true)
                } else {
                    // A selected group call moves TX to its group when the alternate feature is
                    // on. The group list screen is told the call started.
                    if (call.isGroupCall() && call.isSelected()) {
                        // jumps to the new channel that has been selected
                        if (viewModel.commonUseCase.isAlternateFeatureEnabled()) {
                            call.getGroupEntry()?.let {
                                viewModel.channels.selectTxForGroup(it, ChannelListUseCase.TxSelectionType.USER, "select for mo group call")
                            }
                        }

                        if (viewModel.viewStateManager.state == ViewState.GroupListViewState.INSTANCE) viewModel.groupCallStarted.postValue(true)
                    }
                }

                // Registers a new per-call listener and stores it under the call, so it can be
                // unregistered later.
                viewModel.activeCalls[call] = PerCallListener(viewModel, call).also {
                    viewModel.listener.addCallListener(call, it)
                }

                Debugger.s("CVM", "new call i=${call.getCallId()},t=${call.getCallName()}")

                // Recomputed after the call is tracked, so the mode reflects the new call.
                viewModel.updateMode("new call")

                if (call.isLocalEmergency()) viewModel.emergencyReason.postValue(EmergencyReason.STARTED.reason)
            }

            // When the view model is missing or not ready, it returns true.
            return viewModel?.commonUseCase?.ready != true
        }

        /**
         * Posts CANCELED on every call list change, whichever calls remain.
         */
        override fun onCallsChanged() {
            viewModel?.let {
                it.emergencyReason.postValue(EmergencyReason.CANCELED.reason)
            }
        }

        /**
         * Republishes the group use case's current list on each change.
         */
        override fun onGroupListChanged() {
            viewModel?.let { it.groupList.postValue(it.groupListUseCase.groupList) }
        }

        /**
         * First it prunes the tracked calls to those the core still reports. With the alternate
         * feature and the channel selector off, it builds an ad hoc channel from the current
         * screen's selection. Last, it posts a call state from the current initiator and refreshes
         * the button.
         */
        override fun onFloorChanged(forGroup: Boolean, reason: Int, ear: Boolean) {
            Debugger.w("CVM", "callCanceled: reason=$reason")

            Debugger.s("CVM", "handleCallCanceled forGroup=$forGroup," + "reason=${CallEndReason.getName(reason)}," + "ear=$ear")

            viewModel?.let { viewModel ->
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let {
                        val calls = it.callManager.getCalls()
                        if (calls != null) {
                            // Keeps only calls the core still lists. Keys {A, B} against calls [B,
                            // C] removes A and leaves {B}. A null list drops every tracked call.
                            viewModel.activeCalls.keys.removeAll(viewModel.activeCalls.keys - calls)
                        } else {
                            viewModel.activeCalls.clear()
                        }
                    }
                }

                if (viewModel.commonUseCase.isAlternateFeatureEnabled() &&
                    !viewModel.channels.isSelectorEnabled()) {

                    this.viewModel?.let { viewModel ->
                        if (viewModel.viewStateManager.state == ViewState.ContactListViewState.INSTANCE && viewModel.getSelectedContacts().isNotEmpty()) {
                            // Each selected contact becomes a pair of id and the name
                            // ContactNameFormatter builds from the username, first name and last
                            // name.
                            val tags = viewModel.getSelectedContacts().map { contact ->
                                contact.id to
                                        ContactNameFormatter.formatName(contact.username,
                                            contact.firstName,
                                            contact.lastName)
                            }
                            viewModel.channels.createAdhocChannel(tags.toTypedArray())
                        } else {
                        val recent = viewModel.selectedRecent
                        if (viewModel.viewStateManager.state == ViewState.RecentsListViewState.INSTANCE && recent != null && ViewUtils.isAdhocCall(recent)) {
                            // filter out yourself
                            viewModel.selectedRecent?.let {
                                // With no configuration the user id is -1, so only a participant
                                // with id -1 would be dropped.
                                val selfId = viewModel.configManager.getConfiguration()?.userId ?: -1
                                val tags = it.participants.filterNot { it.userId == selfId }
                                    .map { contact ->
                                        contact.userId to
                                                ContactNameFormatter.formatName(contact.username,
                                                    contact.firstName,
                                                    contact.lastName)
                                    }
                                viewModel.channels.createAdhocChannel(tags.toTypedArray())
                            }
                        } else {
                            // On the map, the initiator's contact entries become the channel
                            // members. Nothing is created when there are none.
                            if (viewModel.viewStateManager.state == ViewState.MapViewState.INSTANCE && viewModel.originateCallMaps.contactEntries.isNotEmpty()) {
                                viewModel.originateCallMaps.contactEntries.map {
                                    it.id to
                                            ContactNameFormatter.formatName(it.username,
                                                it.firstName,
                                                it.lastName)
                                }.apply {
                                    viewModel.channels.createAdhocChannel(this.toTypedArray())
                                }
                            } else {
                                // On the group members screen it uses member, not selectedMember,
                                // so it builds the channel from the member addSelectedEntry last
                                // set.
                                if (viewModel.viewStateManager.state == ViewState.GroupMembersViewState.INSTANCE) {
                                    viewModel.originateCallGroupMembers.member?.let {
                                        viewModel.channels.createAdhocChannel(
                                            arrayOf(it.userId to ContactNameFormatter.formatName(it.username,
                                                it.firstName,
                                                it.lastName)))
                                    }
                                }
                            }
                        }
                    }
                    }
                }

                // Whichever initiator the current view state picks builds the event from the floor
                // change's group flag, reason and ear flag.
                viewModel.callState.postValue(
                    viewModel.getCurrentOriginateCall().createCallParams(forGroup, reason,
                        ear,
                        true))

                viewModel.emitPttPressableState("handleCallCanceled")
            }
        }

        /**
         * Only logs the three values; no state changes.
         */
        override fun onStatusChanged(i: Int, e: Int, x: String?) {
            Debugger.e("CVM", "error: i=$i, e=$e, x=$x")
        }

        /**
         * Does nothing when no view model is attached. postValue lets call callbacks post from any
         * thread.
         */
        fun showDialog(dialogEvent: DialogEvent) {
            viewModel?.let { viewModel ->
                viewModel.dialogEvents.postValue(dialogEvent)
            }
        }
    }

    @Keep
    enum class EmergencyReason(val reason: String) {
        STARTED("STARTED"), CANCELED("CANCELED")
    }

    /**
     * Handles PTT press confirmation. The return value tells the caller whether a call was
     * started.
     */
    object PttPressHandler : ServiceListener() {
        var viewModel: CallViewModel? = null

        /**
         * Returns false when no view model is attached.
         */
        override fun onConfirm(floorRequested: Boolean): Boolean {
            var result = false
            viewModel?.let {
                // Recomputed first, so the start decision below uses the current selection and
                // view state.
                it.updateMode("ptt press floorRequested=$floorRequested")

                val canStartCall = it.mode == Mode2.CallStartMode && it.getCurrentOriginateCall().canStartCall2()

                Debugger.i("CVM", "pttButtonPress floorRequested=$floorRequested " + "originateCall=${it.getCurrentOriginateCall()}," + "mode=${it.mode.label}," + "canStartCall=${canStartCall}," + "inbackground=${it.commonUseCase.ready}")

                // A call is started only in CallStartMode, with a startable initiator, and while
                // commonUseCase.ready is not true.
                if (canStartCall && !it.commonUseCase.ready) {
                    // A single radio contact on the contact list is called directly through
                    // callManager. That always counts as started. Any other case uses the
                    // initiator's own startCall result.
                    if (it.getCurrentOriginateCall() === it.originateCallContacts && it.isSingleContactSelected()) {
                        it.callManager.originateContactCall(it.originateCallContacts.selectedContacts.first())
                        result = true
                    } else {
                        result = it.getCurrentOriginateCall().startCall()
                    }
                }
                // Runs whether or not a call was started, so the button reflects the press
                // outcome.
                it.emitPttPressableState("pttButtonPress")
            }
            return result
        }
    }

    /**
     * Starts as UnknownViewState and then mirrors each view state change.
     */
    val viewStateLive = MutableLiveData<ViewState>()
    /**
     * This class only appends to the history, once per view state change.
     */
    val viewStateHistory = ArrayList<ViewState>()

    /**
     * Runs after the properties declared above it, but before alertEventsEnabled gets its
     * initializer. The static handlers are pointed here before listeners are registered and
     * existing calls are wrapped, and the initial button state is emitted last.
     */
    init {
        surveillanceCallEnabled = MutableLiveData(commonUseCase.getConfiguration()?.enableSurveillanceCall?.use
            ?: false)
        surveillanceCallBrightness = MutableLiveData(commonUseCase.getConfiguration()?.surveillanceCallBrightness?.use
            ?: 100)

        viewStateLive.value = ViewState.UnknownViewState.INSTANCE

        // the static call handlers forward their events to this view model
        PttPressHandler.viewModel = this
        CallEventListener.viewModel = this

        defaultCallee.listeners.add(this)
        configManager.addListener(this)
        viewStateManager.listeners.add(this)
        if (commonUseCase.isAlternateFeatureEnabled()) {
            channels.txChangeListeners.add(this)
        }

        // Calls reported here get a listener that is stored in activeCalls.
        callManager.forEachCall { call ->
            activeCalls[call] = PerCallListener(this, call).also {
                listener.addCallListener(call, it)
            }
        }

        emitPttPressableState("CallViewModel created")
    }

    /**
     * Read by CallEventListener when an alert call arrives. This class only gives it its default
     * false.
     */
    var alertEventsEnabled = false

    /**
     * On the recents screen, the recent's channel is selected before updateMode, so the recents
     * mode rule compares against the new TX channel.
     */
    override fun onViewStateChanged(viewState: ViewState) {
        if (viewState == ViewState.RecentsListViewState.INSTANCE) {
            selectRecentChannel()
        }

        updateMode("view state change")

        viewStateLive.value = viewState
        viewStateHistory.add(viewState)

        // Same rule as in setMapContext: in classic mode during a call, the button state is left
        // alone.
        if (commonUseCase.isAlternateFeatureEnabled() || (!commonUseCase.isAlternateFeatureEnabled() && !callManager.isCallActive())) {
            emitPttPressableState("viewState changed to ${viewState.name}")
        }
    }

    /**
     * Sets the button directly from the new TX channel, but only while there is no received call.
     * An ad hoc channel with no call and network type not 0 gives remote green, any other channel
     * gives green, and a null channel gives grey.
     */
    override fun onTxChannelChanged(channel: ESChatChannel?) {
        updateMode("tx change")
        // avoid state propagation if we are in a call and a new rx has been received
        if (channels.rxCall == null) {
            if (channel != null) {
                if (channel.isAdhoc() && !channel.hasCall() && channel.entry.networkType != 0) {
                    pttButtonUseCase.notifyState(pttButtonState.greenIdleRemote, "tx set to remote contact")
                } else {
                    pttButtonUseCase.notifyState(pttButtonState.greenIdle, "tx set set to eschat group")
                }
            } else {
                pttButtonUseCase.notifyState(pttButtonState.greyIdle, "tx removed")
            }
        }
    }

    /**
     * Undoes what init registered and unregisters every per-call listener, so the use cases do not
     * keep calling into a cleared instance.
     */
    override fun onCleared() {
        super.onCleared()

        viewStateManager.listeners.remove(this)

        defaultCallee.listeners.remove(this)
        configManager.removeListener(this)

        if (commonUseCase.isAlternateFeatureEnabled()) {
            channels.txChangeListeners.remove(this)
        }

        // Cleared only if it still points here, so a newer instance's registration is kept.
        if (PttPressHandler.viewModel === this) PttPressHandler.viewModel = null

        for ((call, callListener) in activeCalls) {
            listener.removeCallListener(call, callListener)
        }
        activeCalls.clear()
    }

    /**
     * TX change listening follows the feature flag on every configuration change. Surveillance
     * values are posted only when they differ from the current LiveData values.
     */
    override fun onConfigurationChanged(conf: Configuration?) {
        if (commonUseCase.isAlternateFeatureEnabled()) {
            channels.txChangeListeners.add(this)
        } else {
            channels.txChangeListeners.remove(this)
        }

        Debugger.i("CVM", "config=${conf != null}")

        conf?.let {
            Debugger.i("CVM", "enableSurv=${it.enableSurveillanceCall.use}," + "${surveillanceCallEnabled.value}," + "bright=${conf.surveillanceCallBrightness.use}," + "${surveillanceCallBrightness.value}")

            if (surveillanceCallEnabled.value != it.enableSurveillanceCall.use) {
                surveillanceCallEnabled.postValue(it.enableSurveillanceCall.use)
            }
            // Brightness is updated only while surveillance calls are enabled. For example,
            // enabled with 60 configured and 100 held posts 60, but when disabled the brightness
            // stays as it was.
            if (it.enableSurveillanceCall.use && surveillanceCallBrightness.value != conf.surveillanceCallBrightness.use) {
                surveillanceCallBrightness.postValue(it.surveillanceCallBrightness.use)
            }
        }
    }

    /**
     * The new callee is only logged. The button state is refreshed under the same rule as view
     * state changes.
     */
    override fun onDefaultCalleeChanged(nextChannel: List.Entry?) {
        Debugger.i("CVM", "onDefaultCalleeChange: " + "id=${nextChannel?.id}," + "pttPressable=${getCurrentOriginateCall().isPttPressable2()}")
        if (commonUseCase.isAlternateFeatureEnabled() || (!commonUseCase.isAlternateFeatureEnabled() && !callManager.isCallActive())) {
            emitPttPressableState("onDefaultCalleeSet")
        }
    }
}
