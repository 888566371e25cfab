/*
 * Turns call, floor, channel and configuration events into the PTT button's displayed state and
 * publishes it through uiState. The two singleton listeners handle service events (button press
 * and release, call auto-selection, floor changes) and reach the use case through their owner
 * field, which init sets to the latest constructed instance. Each call gets one PttCallListener,
 * created in shouldAutoSelect and kept in callListeners by callId; it maps floor events to states.
 * updateCurrentCall detaches or reattaches these listeners around the focused call, and
 * processCallEnded drops them. Every state change goes through notifyState.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.MutableLiveData
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.ListenerUseCase
import app.call2.OriginateRecentCall
import app.config.ConfigurationManager
import app.config.ConfigurationManager.ConfigListener
import app.ui.status.PttButtonStates
import app.audio.routing.CallEventListener
import app.audio.routing.CallItem
import app.audio.routing.CallListener
import app.audio.routing.ServiceListener
import app.dispatch.DispatcherProvider
import app.drawer.dsl.ViewUtils
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.viewState.AppViewStateManager
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.core.common.CallEndReason
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Business logic for Ptt Button
 */
class PttButtonUseCase(
        private val callManager: DefaultCalleeController,
        private val defaultCallee: DefaultCalleeUseCase,
        private val commonUsc: ConnectionFacade,
        private val channels: ChannelListUseCase,
        configManager: ConfigurationManager,
        private val pttButtonState: PttButtonStates,
        private val threadDispatcher: DispatcherProvider,
        private val listener: ListenerUseCase,
        private val appViewStateManager: AppViewStateManager,
        private val originateCallRecents: OriginateRecentCall,
) : ChannelListUseCase.TxChangeListener, ConfigListener, CoroutineScope {

    /**
     * Each access builds a new SupervisorJob on the io dispatcher, so each launch gets its own
     * parent job and a failure in one never cancels another.
     */
    override val coroutineContext: CoroutineContext get() = SupervisorJob() + threadDispatcher.io()

    /**
     * Set only by updateCurrentCall; press, release and floor-idle handling check its pending
     * request.
     */
    private var currentCall: CallItem? = null
    /**
     * Keyed by callId so each call gets at most one listener; entries are added in
     * shouldAutoSelect and removed in processCallEnded.
     */
    private val callListeners = HashMap<Int, PttCallListener>()
    /**
     * Floor state codes mapped to button states: 2 shows granted and 3 taken, matching the checks
     * in onFloorIdle and canRetry; 0 and 4 share green idle, 1 and 5 share taken-release.
     */
    private val stateByCode = mapOf(
        2 to pttButtonState.floorGranted,
        0 to pttButtonState.greenIdle,
        3 to pttButtonState.floorTaken,
        1 to pttButtonState.floorTakenReleasePtt,
        4 to pttButtonState.greenIdle,
        5 to pttButtonState.floorTakenReleasePtt
    )

    /**
     * Current PTT button UI state; observers are notified whenever a new state is set.
     */
    val uiState = MutableLiveData<PttState>()

    /**
     * UI state of the PTT button
     */
    class PttState(val debug: String, val label: Int, val background: Int) {
        // Value equality over all three fields, so two separately built states with the same debug
        // text, label and background compare equal.
        override fun equals(other: Any?) = when {
            this === other -> true
            other is PttState
                    && debug == other.debug
                    && label == other.label
                    && background == other.background -> true
            else -> false
        }

        // Folds the same three fields with multiplier 31, keeping equal states' hashes equal.
        override fun hashCode(): Int = (debug.hashCode() * 31 + label) * 31 + background
        override fun toString(): String = "PttState(debug=$debug, label=$label, background=$background)"
    }

    /**
     * UNDISPATCHED runs the body at once on the caller's thread; postValue then hands the value to
     * the main thread, where only the last value posted before delivery reaches observers.
     */
    fun notifyState(state: PttState, reason: String) {
        launch(start = CoroutineStart.UNDISPATCHED) {
            Debugger.i(PBUC, "ptt button ui state -> ${state.debug} $reason")
            uiState.postValue(state)
        }
    }

    /**
     * For a non-null call, detaches listeners from every other call that still has one. For
     * example, with listeners on calls 1 and 2, focusing call 2 detaches call 1's. For null,
     * listeners missing from their calls are added back to the session.
     */
    fun updateCurrentCall(call: CallItem?) {
        if (call != null) {
            callListeners.values.filter { it.call.callId != call.callId }.filter { it.call.hasListener(it) }.forEach { it.call.removeListener(it) }
        } else {
            callListeners.values.filter { !it.call.hasListener(it) }.forEach { it.call.session.addListener(it, 0) }
        }
        currentCall = call
    }

    /**
     * Only a receiving channel or no channel changes the button; any other tx channel leaves the
     * current state.
     */
    override fun onTxChannelChanged(channel: ESChatChannel?) {
        when {
            // floor state 3: the call is receiving
            channel?.call?.let { it.floorState == 3 } == true -> notifyState(pttButtonState.floorTaken, "tx changed to a channel that is receiving")
            channel == null -> notifyState(pttButtonState.greyIdle, "tx changed to none")
            else -> {
            }
        }
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        // Idle when there is a default callee outside alternate feature, an active call, or a selected tx channel
        // in alternate feature; otherwise none
        Debugger.i(PBUC, "setConfig")
        // Reads the instance stored in PttServiceListener.owner rather than this; it is the most
        // recently constructed use case.
        PttServiceListener.owner?.let {
            it.notifyState(if ((!it.commonUsc.isAlternateFeatureEnabled && it.defaultCallee.hasDefaultCallee()) || it.callManager.isCallActive ||
                    (it.commonUsc.isAlternateFeatureEnabled && it.channels.hasSelectedTx())) it.pttButtonState.greenIdle else it.pttButtonState.greyIdle, "PBUC.setConfig")
        }
        // Keeps tx-change subscription in step with the feature flag after each configuration
        // change.
        when (commonUsc.isAlternateFeatureEnabled) {
            true -> channels.txChangeListeners.add(this)
            false -> channels.txChangeListeners.remove(this)
        }
    }

    /**
     * Publishes this instance to both singleton listeners before registering for tx and
     * configuration changes.
     */
    init {
        PttServiceListener.owner = this
        PttCallEventListener.owner = this
        if (commonUsc.isAlternateFeatureEnabled) {
            channels.txChangeListeners.add(this)
        }
        configManager.addListener(this)
    }

    companion object {
        private const val PBUC = "PBUC"
        /**
         * Cleans up only when the call is still among callManager's calls and its stored listener
         * is attached; a null call only logs.
         */
        fun processCallEnded(pbuc: PttButtonUseCase, call: CallItem?) {
            Debugger.i(PBUC, "processCallEnded")
            call?.let { c ->
                pbuc.callManager.calls?.firstOrNull { it == c }
                    ?.let {
                        pbuc.callListeners[call.callId]?.also { pttListener ->
                            if (call.hasListener(pttListener)) {
                                call.removeListener(pttListener)
                                pbuc.callListeners.remove(call.callId)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Singleton that only acts once init has set owner.
     */
    object PttCallEventListener : CallEventListener() {
        var owner: PttButtonUseCase? = null

        /**
         * Creates the call's listener on first sight, then adds it to the session on every call.
         * Returns true when the connection is not ready, including when there is no owner.
         */
        override fun shouldAutoSelect(call: CallItem): Boolean {
            owner?.let { o ->
                if (!o.callListeners.containsKey(call.callId)) o.callListeners[call.callId] = o.PttCallListener(call)
                o.callListeners[call.callId]?.also { listener -> call.session.addListener(listener, 0) }
            }
            return owner?.commonUsc?.ready != true
        }

        /**
         * Passes a null call, so processCallEnded only logs here.
         */
        override fun onFloorChanged(granted: Boolean, why: Int, likeXmt: Boolean) {
            owner?.let {
                processCallEnded(it, null)
            }
        }
    }

    object PttServiceListener : ServiceListener() {
        var owner: PttButtonUseCase? = null

        /**
         * Handles a press. With the alternate feature, it shows taken-release only when a tx
         * channel is selected and otherwise leaves the state. Without it, it shows waiting if the
         * first call has a pending request, else taken-release. Returns whether the focused call
         * has a pending request, and false without an owner.
         */
        override fun onConfirm(likeXmt: Boolean): Boolean {
            Debugger.i(PBUC, "pttButtonPress floorRequested=$likeXmt")
            owner?.let { o ->
                val _pttButtonState = when {
                    o.commonUsc.isAlternateFeatureEnabled -> if (o.channels.hasSelectedTx()) o.pttButtonState.floorTakenReleasePtt else null
                    else -> if (o.callManager.firstCall?.hasPendingRequest() == true) o.pttButtonState.waiting
                    else o.pttButtonState.floorTakenReleasePtt
                }
                _pttButtonState?.let {
                    o.notifyState(it, "PBUC.pttButtonPress")
                }
                return o.currentCall != null && o.currentCall!!.hasPendingRequest()
            }
            return false
        }

        /**
         * Handles a release; the return value, like shouldAutoSelect's, is true whenever the
         * connection is not ready.
         */
        override fun canRetry(): Boolean {
            Debugger.i(PBUC, "pttButtonRelease bg=" + owner?.commonUsc?.ready)
            owner?.let { o ->
                val hasReceiveCall = o.callManager.calls?.any { it.floorState == 3 } == true
                // The first matching branch wins, so a receiving call (floor state 3) shows TAKEN
                // ahead of any pending request.
                val state = when {
                    hasReceiveCall -> o.pttButtonState.floorTaken
                    o.commonUsc.isAlternateFeatureEnabled ->
                        if (o.channels.hasSelectedTx() && o.currentCall?.hasPendingRequest() != true) o.pttButtonState.greenIdle else null
                    o.currentCall?.hasPendingRequest() == true -> o.pttButtonState.waiting
                    o.callManager.firstCall?.hasPendingRequest() == true -> o.pttButtonState.waiting
                    // For example, one call with a pending request and no selected tx shows
                    // waiting.
                    o.callManager.callCount == 1
                            && (o.callManager.calls?.firstOrNull()?.hasPendingRequest() ?: false)
                            && !o.channels.hasSelectedTx() -> o.pttButtonState.waiting
                    // A null state leaves the button as it was.
                    o.callManager.isCallActive -> o.pttButtonState.greenIdle
                    else -> null
                }
                state?.let {
                    o.notifyState(it, "PBUC.pttButtonRelease")
                }
            }
            return owner?.commonUsc?.ready != true
        }
    }

    /**
     * The tag includes the callId, so call 7 logs as "PBUC.7".
     */
    private inner class PttCallListener(val call: CallItem) : CallListener() {
        private val tag = "$PBUC.${call.callId}"

        /**
         * Revoke and deny both show taken-release.
         */
        override fun onFloorRevoke() {
            Debugger.i(tag, "floor revoke")
            notifyState(pttButtonState.floorTakenReleasePtt, "$tag.floorRevoke")
        }

        override fun onFloorGrant(source: Int) {
            Debugger.i(tag, "floor grant $source")
            notifyState(pttButtonState.floorGranted, "$tag.floorGrant")
        }

        override fun onFloorDeny() {
            Debugger.i(tag, "floor deny")
            notifyState(pttButtonState.floorTakenReleasePtt, "$tag.floorDeny")
        }

    override fun onFloorTaken(participant: Participant, isEmergency: Boolean, isSelf: Boolean, canPreempt: Boolean) {
        Debugger.s(tag, "floor taken ${participant.name}, override=$isEmergency")

        // && binds tighter than ||: with the alternate feature on, only the user's own take
        // updates the button; with it off, every take does.
        if (commonUsc.isAlternateFeatureEnabled && isSelf || !commonUsc.isAlternateFeatureEnabled) {
            // A non-emergency take always shows TAKEN.
            val takenState = if (isEmergency) {
                // The service holds no floor override mode, so the mode is unknown: for an
                // emergency take, an override mode of 0 or an unknown one leaves the button IDLE;
                // any other mode shows TAKEN.
                val overrideMode: Int? = null
                if ((overrideMode ?: 0) == 0) pttButtonState.greenIdle else pttButtonState.floorTaken
            } else pttButtonState.floorTaken
            notifyState(takenState, "$tag.floorTaken")
        }
    }

        /**
         * Delegates listener cleanup for this call to the shared companion helper.
         */
        override fun onCallEnded(reason: Int) {
            Debugger.i(tag, "ended ${CallEndReason.getName(reason)}")
            processCallEnded(this@PttButtonUseCase, call)
        }

        /**
         * Without the alternate feature, only this call's pending request decides: waiting, else
         * green idle.
         */
        override fun onFloorIdle() {
            Debugger.i(tag, "floor idle isTxSet=${channels.hasSelectedTx()},currentRxCallSet=${channels.rxCall != null}")
            val _defaultPermissions = if (commonUsc.isAlternateFeatureEnabled) {
                when {
                    // Order matters: a call with floor state 2 anywhere shows GRANT before the tx,
                    // rx and pending checks.
                    callManager.calls?.firstOrNull { it.floorState == 2 } != null -> pttButtonState.floorGranted
                    channels.hasSelectedTx() && !call.hasPendingRequest() -> pttButtonState.greenIdle
                    channels.rxCall != null -> pttButtonState.floorTaken
                    // This call's pending request counts only without a selected tx; the next
                    // branch covers the focused call's request when a tx is selected.
                    call.hasPendingRequest() && !channels.hasSelectedTx() -> pttButtonState.waiting
                    currentCall != null && currentCall!!.hasPendingRequest() && channels.hasSelectedTx() -> pttButtonState.waiting
                    // On the recents list, a listen-only group selected there shows waiting
                    // instead of idle.
                    appViewStateManager.state == ViewState.RecentsListViewState.INSTANCE -> {
                        val recent = originateCallRecents.selectedRecent
                        val listenOnly = if (recent != null && ViewUtils.isGroupCall(recent)) {
                            // The cast throws if getGroupByGid returns null for the recent's
                            // group.
                            val entry = originateCallRecents.groups.getGroupByGid(recent.groupId) as GroupList.Entry
                            Debugger.i("CVM", "listenOnly=${entry.listenOnly}")
                            entry.listenOnly
                        } else false
                        // With no selected recent or a non-group recent, listenOnly is false and
                        // the tx selection decides green or grey.
                        if (listenOnly) pttButtonState.waiting
                        else if (channels.hasSelectedTx()) pttButtonState.greenIdle else pttButtonState.greyIdle
                    }
                    else -> if (channels.hasSelectedTx()) pttButtonState.greenIdle else pttButtonState.greyIdle
                }
            } else if (call.hasPendingRequest()) pttButtonState.waiting else pttButtonState.greenIdle
            notifyState(_defaultPermissions, "$tag.floorIdle")
        }
    }

    /**
     * The call the PTT button acts on, as the call detail page set it last.
     */
    fun getFocusedCall(): CallItem? = currentCall

    /**
     * The button state for each floor state code.
     */
    fun getStateMap(): Map<Int, PttState> = stateByCode

    /**
     * Where the calls the button considers come from.
     */
    fun getCallSource(): DefaultCalleeController = callManager
}
