/*
 * Relays the call manager's callbacks to a list of listeners. When the connection facade's
 * alternate feature is on, a new call is first put on its channel and then announced.
 * Cancellations and errors are passed on unchanged, in the order the call manager sends them.
 */
package com.milalia.eptt.android.domain.channels.sdklisteners

import app.audio.routing.CallEventListener
import app.audio.routing.CallItem
import app.call.ConnectionFacade
import app.util.events.SynchronizedList
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.jcommon.Debugger

/**
 * Listens to the service's call manager: in channel mode each new call is put on its channel;
 * new calls, cancelled calls and call errors are passed on to the listeners.
 */
class ChannelCallManagerObserver(val channels: ChannelListUseCase, val common: ConnectionFacade) : CallEventListener() {

    interface CallObserverListener {
        fun onNewCall(call: CallItem)
        fun onCallCanceled(endedSelf: Boolean, reason: Int, emergencyAutoRetry: Boolean)
        fun onCallError(index: Int, error: Int, extra: String?)
    }

    /**
     * Every callback below walks this list in order. With no listeners, an event is only logged.
     */
    val listeners = SynchronizedList<CallObserverListener>()

    /** Puts the call on its channel; the call is never claimed here, so the call screen rules stay as they are. */
    override fun shouldAutoSelect(call: CallItem): Boolean {
        Debugger.i(TAG, "new call index=${call.callId}")
        // The call is put on its channel before the listeners are told, so a listener that reads
        // the channel list already finds the call there.
        if (common.isAlternateFeatureEnabled) {
            channels.addCall(call)
        }
        listeners.forEach { it.onNewCall(call) }
        return false
    }

    /** The call manager reports a cancelled call through this callback. */
    override fun onFloorChanged(endedSelf: Boolean, reason: Int, emergencyAutoRetry: Boolean) {
        Debugger.i(TAG, "call canceled reason=$reason")
        listeners.forEach { it.onCallCanceled(endedSelf, reason, emergencyAutoRetry) }
    }

    /** The call manager reports a call error through this callback. */
    override fun onStatusChanged(index: Int, error: Int, extra: String?) {
        Debugger.i(TAG, "call error index=$index,error=$error")
        listeners.forEach { it.onCallError(index, error, extra) }
    }

    companion object {
        private const val TAG = "CHLCMO"
    }
}
