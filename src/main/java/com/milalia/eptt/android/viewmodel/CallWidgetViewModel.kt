/*
 * Feeds a call widget through two LiveData streams, callStatus and statusText, built from the
 * calls held by the call controller and from channel and configuration callbacks. Each tracked
 * call gets a CallObserver, stored in the observers map, whose call, floor and emergency callbacks
 * either go through emitCallStatusEvent or write the LiveData directly. The CalleeCallbacks
 * singleton forwards controller-level events to whichever instance was constructed most recently.
 * updateTitle records the last talker, which onFloorIdle later reads back. Listener registrations
 * made in init and by each CallObserver are undone in onCleared, and in onCallEnded when the call
 * is still listed.
 */
package com.milalia.eptt.android.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.config.ConfigurationManager
import app.error.text.ContactNameFormatter
import app.audio.routing.CallEventListener
import app.audio.routing.CallItem
import app.audio.routing.CallListener
import app.drawer.dsl.ViewUtils
import app.call.events.CallStatusEvent
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.model.State
import com.milalia.eptt.core.common.CallState
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements CoroutineScope so callbacks arriving on any thread can move their LiveData writes
 * onto the main thread with launch; the three listener interfaces let it react to configuration,
 * transmit-channel and title changes.
 */
class CallWidgetViewModel(
    private val context: Context,
    private val common: ConnectionFacade,
    private val callManager: DefaultCalleeController,
    private val channels: ChannelListUseCase,
    private val configurationManager: ConfigurationManager,
    private val dialogFactory: DialogFactory

) : ViewModel(), CoroutineScope, ConfigurationManager.ConfigListener, ChannelListUseCase.TxChangeListener, ChannelListUseCase.ChannelTitleListener {

    /**
     * Cancelled in onCleared, after which any launch requested by a late callback is cancelled at
     * once instead of touching the LiveData.
     */
    private val job = SupervisorJob()

    /**
     * Every launch shares one supervisor parent, so a failing child does not cancel the others,
     * and runs on the main thread, where LiveData.value may be set directly.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Starts as false so observers get a defined value before setRetryState is first called.
     */
    val retryState = MutableLiveData<Boolean>().apply { value = false }
    val callStatus = MutableLiveData<CallStatusEvent>()
    val statusText = MutableLiveData<String>()
    /**
     * Holds the talker string from the latest updateTitle; onFloorIdle splits it on a colon into
     * alias and name, so an empty value means no talker is remembered.
     */
    private var lastTalker = ""

    /**
     * One observer per call; observeCall checks the map first, so a call seen twice keeps its
     * first CallObserver and does not register a second emergency listener.
     */
    private val observers = HashMap<CallItem, CallListener>()

    init {
        Debugger.i(TAG, "init")
        // Channel listeners are added only while the alternate feature is on;
        // onConfigurationChanged adds or removes them later as the flag changes.
        if (common.isAlternateFeatureEnabled) {
            channels.channelTitleListeners.add(this)
            channels.txChangeListeners.add(this)
        }
        configurationManager.addListener(this)
        observeActiveCalls()

        // CalleeCallbacks holds a single reference, so constructing another instance redirects all
        // controller callbacks to it; onCleared leaves this field as it is.
        CalleeCallbacks.activeViewModel = this
    }

    override fun onCleared() {
        // Cancelling first drops any pending main-thread updates before the listeners are
        // detached.
        job.cancel()
        channels.channelTitleListeners.remove(this)
        channels.txChangeListeners.remove(this)
        observers.forEach { (observedCall, observer) ->
            channels.removeEmergencyListener(observer as CallObserver)
            observedCall.removeListener(observer)
        }
        observers.clear()
        configurationManager.removeListener(this)
        super.onCleared()
    }

    fun observeActiveCalls() {
        // With no calls the loop is skipped, but a status event is emitted either way so the
        // widget gets an initial state.
        if (callManager.callCount > 0) {
            callManager.calls?.forEach { observeCall(it) }
        }
        emitCallStatusEvent(reason = "fetchActiveCalls")
    }

    fun setRetryState(retry: Boolean) {
        // Writes the flag to the channel use case and posts it, so this can be called from any
        // thread; the LiveData value changes later on the main thread.
        channels.emergencyCallCancelled = retry
        retryState.postValue(retry)
    }

    fun observeCall(call: CallItem) {
        if (!observers.containsKey(call)) {
            observers[call] = CallObserver(call)
        }
        observers[call]?.let { call.session.addListener(it, 0) }
        emitCallStatusEvent(index = call.callId, reason = "call started")

        // A locally raised emergency clears the retry flag.
        if (call.isLocalEmergency) {
            setRetryState(false)
        }
    }

    /**
     * An index of -1 marks an event not tied to one call. Trying wins over granted: with both true
     * the state is WaitingForFloor, and with neither, resolveCallState picks Emergency or Idle
     * from the current calls.
     */
    fun emitCallStatusEvent(
        index: Int = -1,
        trying: Boolean = false,
        granted: Boolean = false,
        reason: String
    ) {
        // All reads and the LiveData write happen inside the coroutine on the main thread, so the
        // event reflects the calls as they are when it runs, not when it was requested.
        launch {
            Debugger.i(
                TAG,
                "emitCallStatusEvent trying=$trying,activeObservers=${callStatus.hasActiveObservers()}," +
                    "observers=${callStatus.hasObservers()},reason=$reason"
            )
            // With the alternate feature the title is the transmit channel's; otherwise it is the
            // first call's title, falling back to the trying or not-available string when there is
            // no first call or it has no title.
            val channelTitle =
                if (common.isAlternateFeatureEnabled) channels.txChannelTitle else (
                    callManager.firstCall?.let {
                        ViewUtils.getCallTitle(it, context)
                            ?: context.getString(if (trying) R.string.trying else R.string.na)
                    } ?: context.getString(if (trying) R.string.trying else R.string.na)
                    )
            // The call count is the size of the controller's call list, or zero when that list is
            // null.
            val status = CallStatusEvent(
                index,
                channelTitle,
                countCalls(this@CallWidgetViewModel),
                if (trying) {
                    State.WaitingForFloor
                } else if (granted) {
                    State.Granted
                } else {
                    resolveCallState(
                        this@CallWidgetViewModel
                    )
                },
                trying,
                false,
                reason,
                32
            )
            callStatus.value = status
        }
    }

    /**
     * Created once per call by observeCall; it registers itself as an emergency listener when
     * built and unregisters in onCallEnded or, through the map, in onCleared.
     */
    inner class CallObserver(private val call: CallItem) : CallListener(),
        ChannelListUseCase.EmergencyListener {

        /**
         * Starts at -1 so the first reported state emits unless it is itself -1; repeats of the
         * same state are then suppressed.
         */
        private var lastCallState: Int = -1

        init {
            channels.addEmergencyListener(this)
        }

        override fun onAcknowledgeEmergency(channel: ESChatChannel) {
            // only acknowledge when the channel belongs to this call
            channel.call?.let {
                if (it == call) {
                    Debugger.i(
                        TAG,
                        "acknowledge emergency success group name = ${channel.entry.name}"
                    )
                    call.acknowledgeEmergency()
                } else {
                    Debugger.i(TAG, "acknowledge emergency fail wrong call")
                }
            }
            emitCallStatusEvent(call.callId, reason = "ackEmergency")
        }

        override fun onEmergencyCall() {
            emitCallStatusEvent(call.callId, reason = "emergencyCall")
        }

        override fun onEmergencyCancel() {
            emitCallStatusEvent(call.callId, reason = "emergencyCancel")
        }

        override fun onEmergencyError() {
            emitCallStatusEvent(call.callId, reason = "emergencyError")
        }

        override fun onEmergencyEscalate() {
            emitCallStatusEvent(call.callId, reason = "emergencyEscalate")
        }

        override fun onCallStateChange(newState: Int) {
            Debugger.s(TAG, "stateChanged ${CallState.getName(newState)}")
            if (lastCallState != newState) {
                // State 1 is reported as trying, and a call with floor state 2 is reported as
                // granted.
                emitCallStatusEvent(
                    index = call.callId,
                    reason = "call state changed to ${CallState.getName(newState)}",
                    trying = newState == 1,
                    granted = call.floorState == 2
                )
                // Stored only after emitting; a repeated state skips the event but still reaches
                // the dialog check below.
                lastCallState = newState
            }
            // The alerting dialog is dismissed only when callMode is 1 and callState is 3.
            if (call.callMode == 1) {
                if (call.callState == 3) {
                    dialogFactory.dismissDialog("TAG_ALERT_CALL_ALERTING")
                }
            }
        }

        override fun onFloorGrant(index: Int) {
            Debugger.i(TAG, "floorGrant $index")
            // Both launches run on the main dispatcher in launch order, so the status text is set
            // before the status event is queued.
            launch {
                statusText.value = context.getString(R.string.call_widget_tx)
            }
            launch {
                emitCallStatusEvent(
                    index = call.callId,
                    granted = true,
                    reason = "floorGrant"
                )
            }
        }

        override fun onFloorIdle() {
            Debugger.i(TAG, "floorIdle")
            // Example: a lastTalker of "A:Bob" gives alias A and name Bob, so the idle text names
            // Bob and the event title is A; an empty lastTalker gives null.
            val result =
                lastTalker.takeIf { it.isNotEmpty() }?.split(":")
            Debugger.s(TAG, "floorIdle result=$result")
            // Both parts must be non-empty, so "Bob" alone or ":Bob" fall to the plain idle
            // branch.
            if (result != null && result.size >= 2 && result[0].isNotEmpty() && result[1].isNotEmpty()
            ) {
                val alias = result[0]
                val name = result[1]
                launch {
                    Debugger.s(TAG, "floorIdle last $name was talking")
                    statusText.value = context.getString(
                        R.string.call_widget_idle_last,
                        name
                    )
                    // Built directly instead of through emitCallStatusEvent so that the title is
                    // the remembered alias rather than the channel or call title.
                    callStatus.value = CallStatusEvent(
                        call.callId,
                        alias,
                        countCalls(this@CallWidgetViewModel),
                        resolveCallState(this@CallWidgetViewModel),
                        false,
                        false,
                        "floorIdle user was talking",
                        48
                    )
                }
            } else {
                // only update status text to idle if we're not in an emergency state
                if (!hasEmergencyCall(this@CallWidgetViewModel)) {
                    launch {
                        Debugger.i(TAG, "emit floor idle")
                        statusText.value = context.getString(R.string.call_widget_idle)
                    }
                    emitCallStatusEvent(call.callId, reason = "floorIdle")
                }
            }
        }

        override fun onFloorDeny() {
            emitCallStatusEvent(call.callId, reason = "floorDeny")
        }

        override fun onFloorRevoke() {
            emitCallStatusEvent(call.callId, reason = "floorRevoke")
        }

        override fun onFloorTaken(
            participant: Participant,
            emergency: Boolean,
            userInitiated: Boolean,
            canceled: Boolean
        ) {
            Debugger.s(TAG, "floorTaken ${participant.name} $emergency $userInitiated")
            // only update status text to the talker if we're not in an emergency state
            if (!hasEmergencyCall(this@CallWidgetViewModel) && userInitiated) {
                val name = ContactNameFormatter.getParticipantName(participant)
                launch {
                    Debugger.i(TAG, "emit user talking")
                    statusText.value = context.getString(R.string.call_widget_rx, name)
                }
                launch {
                    callStatus.value = CallStatusEvent(
                        call.callId,
                        run {
                            // In alternate mode the title is the group entry's name, followed by
                            // the alias prefix and external alias when one is set; a non-group
                            // call or a missing entry gives an empty title.
                            if (common.isAlternateFeatureEnabled) {
                                if (call.isGroupCall && call.groupEntry != null) {
                                    val entry = call.groupEntry
                                    val prefix =
                                        if (entry?.externalAlias.isNullOrEmpty()) "" else "${ContactNameFormatter.aliasPrefix}${entry?.externalAlias}"
                                    entry?.let {
                                        return@run "${it.name}$prefix"
                                    }
                                }
                                ""
                            } else {
                                // Otherwise the title comes from the controller's first call, not
                                // from this observer's call, with the not-available string as
                                // fallback.
                                callManager.firstCall?.let {
                                    return@run ViewUtils.getCallTitle(
                                        it,
                                        context
                                    ) ?: context.getString(R.string.na)
                                }
                                context.getString(R.string.na)
                            }
                        },
                        countCalls(this@CallWidgetViewModel),
                        resolveCallState(this@CallWidgetViewModel),
                        false,
                        call.isEmergencyActive,
                        "floorTaken",
                        16
                    )
                }
            }
        }

        override fun onCallEnded(reason: Int) {
            // The ended event is requested before the observer is detached, so it still carries
            // this call's id.
            emitCallStatusEvent(call.callId, reason = "ended")
            channels.removeEmergencyListener(this)
            Debugger.i(TAG, "ended")

            // remove observer for the ended call
            val call = callManager.calls?.firstOrNull { it == this.call }
            call?.let {
                val observer = observers[this.call]
                observer?.let {
                    if (this.call.hasListener(it)) {
                        this.call.removeListener(it)
                        observers.remove(this.call)
                        return
                    }
                }
            }
        }
    }

    /**
     * Single process-wide bridge from controller events to the current view model; while
     * activeViewModel is null every callback does nothing and shouldAutoSelect returns true.
     */
    object CalleeCallbacks : CallEventListener() {
        var activeViewModel: CallWidgetViewModel? = null

        override fun shouldAutoSelect(call: CallItem): Boolean {
            Debugger.s(TAG, "call call=${call.callName},vm=$activeViewModel")
            activeViewModel?.observeCall(call)
            // Returns false only when common.ready is exactly true; a null view model or a
            // connection that is not ready yields true.
            return activeViewModel?.common?.ready != true
        }

        override fun onCallsChanged() {
            Debugger.i(
                TAG,
                "emergencyCallCanceled set emergency retry state to false"
            )
            // Any change in the call list clears the retry flag and refreshes the status.
            activeViewModel?.setRetryState(false)
            activeViewModel?.emitCallStatusEvent(reason = "emergencyCallCanceled")
        }

        override fun onFloorChanged(active: Boolean, index: Int, canceled: Boolean) {
            // The parameters are ignored; the event carries index -1.
            activeViewModel?.emitCallStatusEvent(reason = "call canceled")
        }
    }

    /**
     * An empty talker posts the idle text; a non-empty talker updates the text only when expired
     * is true. lastTalker is stored in every case, so onFloorIdle sees the latest value even when
     * no text changed.
     */
    override fun updateTitle(talker: String, expired: Boolean) {
        Debugger.s(TAG, "onDwellStateChange talker=$talker,expired=$expired")
        Debugger.i(TAG, "onDwellStateChange")
        // when there's no talker then it's idling
        if (talker.isEmpty()) {
            Debugger.i(TAG, "emit idle")
            // postValue here and value inside launch below both deliver the text on the main
            // thread.
            statusText.postValue(context.getString(R.string.call_widget_idle))
            emitCallStatusEvent(reason = "onDwellStateChange")
        } else if (expired) {
            launch {
                Debugger.i(TAG, "emit user talking")
                statusText.value = context.getString(R.string.call_widget_rx, talker)
            }
            emitCallStatusEvent(reason = "onDwellStateChange")
        }

        lastTalker = talker
    }

    override fun onTxChannelChanged(channel: ESChatChannel?) {
        Debugger.i(TAG, "onTxChange")
        Debugger.i(TAG, "onTxChange ${channel?.name}")
        emitCallStatusEvent(reason = "onTxChange")
    }

    /**
     * Keeps the channel-listener registration in step with the alternate feature flag, using the
     * same test as init.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        if (common.isAlternateFeatureEnabled) {
            channels.channelTitleListeners.add(this)
            channels.txChangeListeners.add(this)
        } else {
            channels.channelTitleListeners.remove(this)
            channels.txChangeListeners.remove(this)
        }
    }

    companion object {
        private const val TAG = "CWVM"

        /**
         * Treats a call as emergency when its floor state is 2, which is a different test from
         * resolveCallState, which reads isEmergencyActive.
         */
        private fun hasEmergencyCall(cwvm: CallWidgetViewModel): Boolean {
            return cwvm.callManager.calls?.any { it.floorState == 2 } ?: false
        }

        fun countCalls(cwvm: CallWidgetViewModel): Int = cwvm.callManager.calls?.size ?: 0

        fun resolveCallState(cwvm: CallWidgetViewModel): State {
            // check if call state is equal to emergency call
            Debugger.i(
                "CMUC",
                "isEmergencyCallActive:emy call status ${cwvm.callManager.calls?.any { it.isEmergencyActive }}"
            )

            // A null call list counts as no emergency, giving Idle.
            val isEmergencyActive = cwvm.callManager.calls?.any { it.isEmergencyActive } ?: false
            return if (isEmergencyActive) State.Emergency else State.Idle
        }
    }
}
