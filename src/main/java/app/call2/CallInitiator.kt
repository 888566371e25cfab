/*
 * Decides whether a push-to-talk call may start, and starts it, in one of two modes chosen by
 * commonUseCase.isAlternateFeatureEnabled(): a channel mode that calls on the selected TX channel,
 * or a default-callee mode. startCall first asks originateCallToSelectedEntries, which returns
 * false here so that subclasses can take over, and then runs the path for the current mode. The
 * checks canStartCall2 and isPttPressable2 follow the same split, reading channel state from
 * channelListUseCase and call state from callManager. Every collaborator is a field-injected
 * lateinit property, so injection must finish before any method runs, or the first access throws.
 */
package app.call2

import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.contacts.isAvailable
import app.call.events.CallEndedEvent
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger
import javax.inject.Inject

abstract class CallInitiator {

    @Inject
    lateinit var commonUseCase: ConnectionFacade

    @Inject
    lateinit var defaultCallee: DefaultCalleeUseCase

    @Inject
    lateinit var callManager: DefaultCalleeController

    @Inject
    lateinit var contactListUseCase: ContactListUseCase

    @Inject
    lateinit var channelListUseCase: ChannelListUseCase

    @Inject
    lateinit var groupListUseCase: GroupDndUseCase

    /**
     * The second argument is fixed to false, where the contact subclass passes
     * PermissionMessages.isInterruptingAction, and every list and use-case slot is null;
     * subclasses override this to fill those slots.
     */
    open fun createCallParams(
            isTxInRxQueue: Boolean,
            callCount: Int,
            bothChannelsSelectedSilencedDueToRxInProgress: Boolean,
            isEmergency: Boolean) =
            CallEndedEvent(
                    callCount,
                    false,
                    bothChannelsSelectedSilencedDueToRxInProgress,
                    isTxInRxQueue,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    isEmergency
            )

    /**
     * When the alternate feature is on, the else branch can never be true, so the result is just
     * canStartCallChannelMode(). When it is off, canStartCallChannelMode() returns false, so the
     * result is the default-callee check alone.
     */
    open fun canStartCall2(): Boolean {
        return if (canStartCallChannelMode()) {
            true
        } else {
            !commonUseCase.isAlternateFeatureEnabled() &&
                    !callManager.isCallActive &&
                    defaultCallee.hasDefaultCallee()
        }
    }

    /**
     * Needs a selected TX channel that has no call, whose entry can initiate, and a free slot:
     * callCount must be below RX_QUEUE_CAPACITY, so a callCount equal to the capacity fails. The
     * feature flag is tested last, so the channel checks and the log line run even in
     * default-callee mode.
     */
    private fun canStartCallChannelMode(): Boolean {
        Debugger.i(TAG, "canStartCallChannelMode $logString")
        val canStartOnTx = channelListUseCase.hasSelectedTx() &&
                channelListUseCase.txChannel?.hasCall() == false &&
                channelListUseCase.txChannel?.entry?.canInitiate == true &&
                callManager.callCount < ChannelListUseCase.RX_QUEUE_CAPACITY
        return commonUseCase.isAlternateFeatureEnabled() && canStartOnTx
    }

    /**
     * A getter, so each read recomputes every value. It repeats the checks from
     * canStartCallChannelMode rather than sharing their results.
     */
    private val logString get() = buildString {
        append("txChannel=")
        append(channelListUseCase.txChannel)
        append(',')
        append("isTxSet=")
        append(channelListUseCase.hasSelectedTx())
        append(',')
        append("isTxNotActive=")
        append(channelListUseCase.txChannel?.hasCall() == false)
        append(',')
        append("txCanInitiate=")
        append(channelListUseCase.txChannel?.entry?.canInitiate == true)
        append(',')
        append("availableCallSlots=")
        append(callManager.callCount < ChannelListUseCase.RX_QUEUE_CAPACITY)
    }

    /**
     * A null calls list counts as having room. A pending call blocks only while the dedicated UI
     * is visible: with visible=false and a pending call, the result still depends only on the size
     * check.
     */
    protected fun canOriginateAdhocCall(isDedicatedUiVisible: Boolean) =
        callManager.calls.let { it == null || it.size < ChannelListUseCase.RX_QUEUE_CAPACITY } &&
                !(isDedicatedUiVisible && callManager.hasPendingCall())

    /**
     * In channel mode the button is also pressable while the TX channel already has a call. In
     * default-callee mode any default contact is enough, but a default group must also allow
     * initiation; callManager.isCallActive is not consulted.
     */
    open fun isPttPressable2(): Boolean {
        return if (commonUseCase.isAlternateFeatureEnabled()) {
            canStartCallChannelMode() || channelListUseCase.txChannel?.hasCall() == true
        } else {
            Debugger.i(TAG, "isPttPressable defaultCallee:" +
                    "c=${defaultCallee.getDefaultContact() != null}," +
                    "g=${defaultCallee.getDefaultGroup() != null}," +
                    "canInitiateToDefaultGroup=${defaultCallee.getDefaultGroup()?.canInitiate == true}")
            defaultCallee.getDefaultContact() != null || defaultCallee.getDefaultGroup()?.canInitiate == true
        }
    }

    /**
     * Only a ContactList.Entry default callee can count as available. Availability is then read
     * from getDefaultContact(), not from the value checked here; any other callee type gives
     * false.
     */
    open fun isDefaultCalleeAvailable(): Boolean {
        val defaultCallee = defaultCallee.getDefaultCallee()
        return if (defaultCallee is ContactList.Entry) {
            this.defaultCallee.getDefaultContact()?.isAvailable() == true
        } else {
            false
        }
    }

    /**
     * originateDefaultCall is reached only when a default callee exists and no call is pending;
     * the result tells startCall whether a call was started.
     */
    open fun makeDefaultCalleeCallIfApplicable(): Boolean {
        val result = defaultCallee.hasDefaultCallee() && !callManager.hasPendingCall()
        Debugger.i(TAG, "makeDefaultCalleeCallIfApplicable $result isSet=${defaultCallee.hasDefaultCallee()}," +
                "isAdhocCallActive=${callManager.calls}")
        return if (result) {
            callManager.originateDefaultCall()
            true
        } else {
            false
        }
    }
    /**
     * Returning false makes startCall fall through to the mode-specific path; subclasses override
     * this to originate to their own selection.
     */
    open fun originateCallToSelectedEntries(): Boolean {
        Debugger.i(TAG, "originateCallToSelectedEntries false")
        return false
    }

    /**
     * Returns false when there is no TX channel or it already has a call. isKnown is tested before
     * isAdhoc, so a channel that is both takes the group path. An adhoc channel replays lastCall,
     * using participantIds for a group call and peerId otherwise; if lastCall is missing, or the
     * channel is neither known nor adhoc, nothing is originated and false is returned.
     */
    protected fun originateTxCall(): Boolean {
        Debugger.i(TAG, "originateTxCall ${channelListUseCase.hasSelectedTx()}")
        Debugger.s(TAG, "originateTxCall ${channelListUseCase.txChannel} ${channelListUseCase.lastCall}")
        val channel = channelListUseCase.txChannel
        var result = false
        if (channel != null && !channel.hasCall()) {
            when {

                channel.isKnown -> {
                    callManager.originateGroupCall(channel.entry)
                }

                channel.isAdhoc -> {
                    val adhocParams = channelListUseCase.lastCall ?: return false
                    if (adhocParams.isGroupCall) {
                        callManager.originateAdhocCall(adhocParams.participantIds)
                    } else {
                        callManager.originateAdhocCall(adhocParams.peerId)
                    }
                }

                else -> return false

            }
            result = true
        }
        return result
    }

    /**
     * Only in channel mode with a TX channel selected does this move the TX selection to the adhoc
     * channel; otherwise it does nothing.
     */
    fun clearTxBeforeAdhocCall() {
        if( commonUseCase.isAlternateFeatureEnabled() &&
            channelListUseCase.hasSelectedTx()
        ) {
            Debugger.i(TAG, "Clear TX to start MO adhoc call")
            channelListUseCase.selectAdhocChannelForTx()
        }
    }

    // returns true if started a call
    open fun startCall(): Boolean {
        // The || short-circuits, so when originateCallToSelectedEntries starts a call, neither
        // originateTxCall nor the default-callee call runs.
        return (originateCallToSelectedEntries() ||
         if (commonUseCase.isAlternateFeatureEnabled()) {
            originateTxCall()
         } else {
            makeDefaultCalleeCallIfApplicable()
         }
        ).also { result ->
            Debugger.i(TAG, "startCall $result")
        }
    }


    companion object {
        private const val TAG = "OGC"
    }

}
