/*
 * Runs a one-shot dwell timer through the bound service's session controller and calls a callback
 * when it expires. start() schedules only from NONE, using durationMs as the timeout and recording
 * startTime. Expiry sets the state to NONE, and clear() cancels the pending timer and also sets
 * NONE.
 */
package com.milalia.eptt.android.model

import androidx.annotation.Keep
import app.audio.routing.BaseStateOperation
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.jcommon.Debugger

/**
 * The callback runs with this timer as its receiver and defaults to doing nothing.
 */
class DwellTimer (expired: DwellTimer.() -> Unit = { }) {
    private val expiredCallback = expired
    // dwellTime duration in ms
    var durationMs: Long = 0L
    // Wall-clock time in milliseconds, set only when scheduling reaches the service; it stays 0
    // until then.
    var startTime: Long = 0L
    var state = State.NONE

    @Keep
    enum class State {
        NONE,
        RUNNING
    }

    // The same listener instance is passed when storing and when cancelling, so cancel targets the
    // timer that started it.
    private val expiryListener: BaseStateOperation = object : BaseStateOperation() {
        override fun expired() {
            // The state is reset first, so the callback may start the timer again.
            state = State.NONE
            expiredCallback(this@DwellTimer)
        }
    }

    // schedules the expiry with the session controller and marks the timer as running
    private val started: Unit
        get() {
            // If the service is unbound, or any link up to core is null, nothing is scheduled and
            // the state stays NONE.
            ESChatServiceConnection.bound
                .takeIf { it }
                ?.let {
                    ESChatServiceConnection.service
                        ?.service
                        ?.core
                        ?.let { daemon ->
                            startTime = System.currentTimeMillis()
                            daemon.sessionController.storeWithTimeout(expiryListener, durationMs)
                            Debugger.i(TAG, "start ${state.name} -> RUNNING")
                            state = State.RUNNING
                    }
                }
        }

    private fun cancel() {
        ESChatServiceConnection.bound
            .takeIf { it }
            ?.let {
                ESChatServiceConnection.service
                    ?.service
                    ?.core
                    ?.let { daemon ->
                        daemon.sessionController.store.cancelTimer(expiryListener)
                    }
            }
    }

    fun clear() {
        Debugger.i(TAG, "clear")
        cancel()
        Debugger.i(TAG, "start ${state.name} -> NONE")
        // The state is reset even when cancel could not reach the service.
        state = State.NONE
    }

    fun start() {
        Debugger.i(TAG, "start ${state.name}")
        // A start while RUNNING is ignored, so it neither restarts nor extends the pending timer.
        if (state == State.NONE) {
            started
        }
    }

    override fun toString(): String {
        return "state=" + state + ',' +
                "started=" + startTime + ',' +
                "remaining=" + 0L
    }

    companion object {
        private const val TAG = "DT"
    }
}
