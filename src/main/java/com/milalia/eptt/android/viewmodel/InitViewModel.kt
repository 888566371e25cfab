/*
 * Drives the startup screen through keystore, PII consent and device activation, publishing each
 * step as an InitState on LiveData. checkStatus runs on each service bind and on some
 * configuration changes; it requires a keystore key before it looks at consent, and it starts
 * activation once per initial check. The singleton SessionListener turns raw session codes from
 * the service into states for whichever view model it points at, and arms a 30-second timer that
 * posts FAILED unless a later code cancels it. Most reads go through ESChatServiceConnection and
 * do nothing while the service is unbound.
 */
package com.milalia.eptt.android.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.BaseStateOperation
import app.audio.routing.ServiceListener
import app.call.ConnectionFacade
import app.config.ConfigurationManager
import app.drawer.dsl.ViewUtils.logDebug
import app.drawer.dsl.ViewUtils.logInfo
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.SessionState
import com.milalia.eptt.jcommon.Debugger
import keystore.KeyStoreHelper

class InitViewModel(
    private val commonUseCase: ConnectionFacade
) : ViewModel(), ConfigurationManager.ConfigListener {
    /**
     * Equality follows the enum only, so two wrappers of one state are equal with ==, while
     * checkConsent uses === to tell whether a new object was set.
     */
    class InitState(val state: State) {
        @Keep
        enum class State { INITIALIZING, CREATING_KEYSTORE, SHOW_CONSENT, HAS_CONSENT, INACTIVE, ACTIVATING, REGISTERED, FAILED, CORE_STOPPED  }
        override fun equals(other: Any?) = this === other || other is InitState && this.state == other.state
        override fun hashCode() = state.hashCode()
        override fun toString(): String {
            return "InitState(state=$state)"
        }
    }

    /**
     * Reads the flag that setPiiConsent writes; while unbound or without a core it returns false,
     * so an unbound service looks the same as no consent.
     */
    fun hasPiiConsent(): Boolean {
        var consent: Boolean? = null
        if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.let {
                consent = it.coreStateManager.context.getSharedPreferences("eschat-prefs", 0).getBoolean("piiConsent", false)
            }
        return consent ?: false
    }
    /**
     * True when the facade already has a configuration or an intent code is waiting; the logged
     * activation code plays no part in the result.
     */
    fun isUserActivated() : Boolean {
        logInfo(TAG, "isUserActivated: code=${getActivationCode()} intentCode=$intentCode config=${getConfiguration()}")
        return getConfiguration() != null || intentCode != null
    }

    /**
     * Only ever goes from false to true, after which checkKeyStore does nothing.
     */
    private var keyStoreIsReady = false
    /**
     * Limits checkActivation to one run until checkStatus(true) clears it.
     */
    private var hasCheckedActivation = false
    /**
     * Set when checkActivation shows INACTIVE; the next session event either confirms it or drops
     * it.
     */
    private var inactivePending = false
    /**
     * True once any configuration callback arrives, cleared on unbind; activation can only fall
     * back to INACTIVE after one.
     */
    private var rxCfg = false
    private val mutableState = MutableLiveData<InitState>()
    val state : LiveData<InitState> = mutableState
    /**
     * One listener shared by all instances; it reports to the view model last set by init or
     * setJCallbackObserver.
     */
    object SessionListener: ServiceListener()
    {
        var viewModel: InitViewModel? = null
        // s is a raw SessionState code
        override fun onState(s: Int) {
            // Stored before any check so checkStatus sees the latest code even when this event
            // changes no state.
            sessionState = s
            logDebug(TAG, "sessionStateChange: is=${viewModel?.mutableState?.value}, s=${SessionState.getName(s)}")
            // With no state yet, or while the keystore or consent screen shows, codes do not move
            // the screen; only 0 and 14 post INACTIVE then.
            if (viewModel?.mutableState?.value != null && viewModel?.mutableState?.value?.state != InitState.State.CREATING_KEYSTORE && viewModel?.mutableState?.value?.state != InitState.State.SHOW_CONSENT) {
                var inactivePosted = false
                // The pending INACTIVE is posted unless the user now counts as activated and the
                // code is neither 0 nor 1; the flag is cleared either way, so it lasts one event,
                // and a posted INACTIVE replaces the mapped state below.
                if (viewModel?.inactivePending == true) {
                    if (!(viewModel?.isUserActivated() == true && s != 0 && s != 1)) {
                        viewModel?.mutableState?.postValue(InitState(InitState.State.INACTIVE))
                        inactivePosted = true
                    }
                    viewModel?.inactivePending = false
                }

                viewModel?.mutableState?.let { liveData ->
                    val newState = when (s) {
                        // Code 1 gives ACTIVATING either way; the timeout is armed only when the
                        // network callback does not report a connection.
                        1 -> {
                            var isConnected = false
                            if (ESChatServiceConnection.bound)
                                ESChatServiceConnection.service?.service?.core?.let {
                                    isConnected = it.networkMonitor.networkCallback.connected
                                }
                            if (isConnected) {
                                InitState.State.ACTIVATING
                            }
                            else {
                                startActivationTimeout()
                            }
                        }
                        11,
                        12,
                        13 -> {
                            startActivationTimeout()
                        }
                        // Cancelling the timer keeps a late expiry from replacing REGISTERED with
                        // FAILED.
                        4,
                        7,
                        8,
                        9 -> {
                            if (ESChatServiceConnection.bound)
                                ESChatServiceConnection.service?.service?.core?.let {
                                    it.sessionController.store.cancelTimer(expiryListener)
                                }
                            InitState.State.REGISTERED
                        }
                        0 -> InitState.State.CORE_STOPPED
                        // Any other code, such as 2, maps to ACTIVATING without a timer.
                        14 -> InitState.State.INACTIVE
                        else -> InitState.State.ACTIVATING
                    }
                    if (!inactivePosted) {
                        liveData.postValue(InitState(newState))
                    }
                }

            }
            else {
                if (s == 0  ||  s == 14)
                    viewModel?.mutableState?.postValue(InitState(InitState.State.INACTIVE))
            }
        }
        /**
         * Arms 30 000 ms only when no entry exists for expiryListener, so repeated codes do not
         * restart the countdown; it returns ACTIVATING so the when above can use it as the state.
         */
        private fun startActivationTimeout(): InitState.State {
            if (ESChatServiceConnection.bound)
                ESChatServiceConnection.service?.service?.core?.let {
                    val sc = it.sessionController
                    if (!sc.hasEntry(expiryListener)) {
                        it.sessionController.storeWithTimeout(expiryListener, 30 * 1_000L)
                    }
                }
            return InitState.State.ACTIVATING
        }
        /**
         * Expiry reports FAILED to the view model the listener points at when it fires.
         */
        private val expiryListener = object : BaseStateOperation() {
            override fun expired() {
                viewModel?.mutableState?.postValue(InitState(InitState.State.FAILED))
            }
        }
        var sessionState: Int = 0
    }

    /**
     * Passing true lets activation run again; the consent check waits until a keystore key exists.
     */
    fun checkStatus(initial: Boolean = false) {
        if (initial)
            hasCheckedActivation = false
        val s = SessionListener.sessionState
        logDebug(TAG, "check is=${state.value} hasConsent=${hasPiiConsent()} bound=${ESChatServiceConnection.bound}")
        checkKeyStore(s)
        if (keyStoreIsReady) {
            checkConsent()
        }
    }

    /**
     * A set code makes checkActivation reset the connection and activate with it.
     */
    var intentCode: String? = null
        set(id) {
            logInfo(TAG, "intentCode=$id")
            field = id
        }
    var pendingIntentCode: String? = null
        set(id) {
            logInfo(TAG, "pendingIntentCode=$id")
            field = id
        }

    private fun checkKeyStore(sessionState: Int) {
        if (!keyStoreIsReady) {
            logDebug(TAG, "checkKeyStore: is=${state.value}, keyStoreIsReady=$keyStoreIsReady s=${SessionState.getName(sessionState)}")
            if (!keyStoreIsReady) {
                // Null while unbound, which counts as not ready, posts CREATING_KEYSTORE and
                // leaves the check to the next bind.
                var ks: Boolean? = null
                if (ESChatServiceConnection.bound)
                    ESChatServiceConnection.service?.service?.core?.let { // Need this to be available
                        ks = KeyStoreHelper.keyExists()
                    }
                keyStoreIsReady = ks == true
                logDebug(TAG, "checkKeyStore: now keyStoreIsReady=$keyStoreIsReady")
                if (!keyStoreIsReady) {
                    mutableState.postValue(InitState(InitState.State.CREATING_KEYSTORE))
                }
            }
        }
    }

    private fun checkConsent() {
        logDebug(TAG, "checkConsent is=${state.value} hasConsent=${hasPiiConsent()}")
        // The consent state is posted unless the activation check sets a state itself; the
        // activation logic below runs only once consent exists.
        val consentCheckState = state.value
        // postValue is asynchronous, so state.value does not change here; only checkActivation's
        // direct assignment can change it before the identity test below.
        if (!hasPiiConsent()) mutableState.postValue(InitState(InitState.State.SHOW_CONSENT))
        if (hasPiiConsent()) {
            if (!hasCheckedActivation) {
                checkActivation()
                hasCheckedActivation = true
            }
            if (state.value === consentCheckState) {
                mutableState.postValue(InitState(InitState.State.HAS_CONSENT))
            }
            // A running core with a nonzero session is replayed through the listener so the screen
            // catches up; unbound with no state yet shows INITIALIZING.
            val playbackSource = if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core else null
            if (playbackSource != null) {
                val sessionState = playbackSource.sessionState
                if (sessionState != 0) {
                    SessionListener.onState(sessionState)
                }
            }
            else {
                if (state.value == null) {
                    mutableState.postValue(InitState(InitState.State.INITIALIZING))
                }
            }
        }
    }

    private fun checkActivation() {
        // Skipped while already ACTIVATING so a second check does not start activation twice.
        if (state.value?.state != InitState.State.ACTIVATING) {
            if (isUserActivated()) {
                logDebug(TAG, "checkActivation: ready is=${state.value?.state} rxCfg=$rxCfg bound=${ESChatServiceConnection.bound}")
                // Assigned with setValue, which LiveData requires on the main thread, so
                // state.value changes at once and checkConsent sees that a state was chosen.
                mutableState.value = InitState(InitState.State.ACTIVATING)
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let { agent -> // Need this to be available
                        val useCode = intentCode ?: agent.getUserAccount()
                        val reactivate = !agent.isCoreConnected() || intentCode != null
                        logInfo(TAG, "checkActivation: use=$useCode code=${getActivationCode()} intentCode=$intentCode isCoreRunning=${agent.isCoreConnected()}")
                        useCode?.let {
                            if (intentCode != null) {
                                // Resetting first lets the new code replace the current
                                // connection.
                                commonUseCase.resetConnection()
                            }
                            if (reactivate) {
                                commonUseCase.activateDevice(it)
                            }
                        }
                        // Cleared after one attempt while bound; while unbound the code stays for
                        // the next check.
                        intentCode = null
                    }
                }
            }
            else if (rxCfg) {
                mutableState.value = InitState(InitState.State.INACTIVE)
                inactivePending = true
            }
        }
        logDebug(TAG, "checkActivation: is=${state.value?.state} rxCfg=$rxCfg")
    }

    /**
     * UNKNOWN stands for unbound or no account; onConfigurationChanged compares against it.
     */
    fun getActivationCode(): String {
        var code: String? = null
        if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.let { // Need this to be available
                code = it.getUserAccount()
            }
        return code ?: "UNKNOWN"
    }
    fun getConfiguration() = commonUseCase.getConfiguration()

    /**
     * Stores the user's answer on the consent screen where hasPiiConsent reads it. Like that read,
     * it needs the bound service.
     */
    fun setPiiConsent(consent: Boolean) {
        if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.let {
                it.coreStateManager.context.getSharedPreferences("eschat-prefs", 0).edit().putBoolean("piiConsent", consent).apply()
            }
    }

    /**
     * Makes this view model the one the session listener reports to (true), or detaches it (false).
     */
    fun setJCallbackObserver(observe: Boolean) {
        // Detaching stops session events from reaching this instance's state.
        SessionListener.viewModel = if (observe) this else null
    }

    /**
     * Registers as the listener's target and for configuration changes; every bind runs a full
     * recheck and every unbind clears rxCfg.
     */
    init {
        SessionListener.viewModel = this
        commonUseCase.addConfigurationListener(this)
        ESChatServiceConnection.apply {
            runWhenBound(Companion.hashCode(), 0) {
                logDebug(TAG, "init onBind")
                checkStatus(true)
            }
            runWhenUnbound(Companion.hashCode(), 0) {
                logDebug(TAG, "init onUnBind")
                rxCfg = false
            }
        }

    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        Debugger.s(TAG, "onConfigurationChanged: code=${getActivationCode()} intentCode=$intentCode config=$configuration is=${state.value?.state} rxCfg=$rxCfg")
        rxCfg = true
        // A non-null configuration rechecks only from the listed states and only once an account
        // code is known; a null one rechecks only when an intent code is waiting, and with no
        // state yet nothing runs.
        if (configuration != null) {
            state.value?.state?.let { state ->
                when (state) {
                    InitState.State.INITIALIZING,
                    InitState.State.CREATING_KEYSTORE,
                    InitState.State.HAS_CONSENT,
                    InitState.State.INACTIVE,
                    InitState.State.CORE_STOPPED -> {
                        if (getActivationCode() != "UNKNOWN") { // only recheck once an activation code is known
                            checkStatus(true)
                        }
                    }
                    else -> {}
                }
            }
        } else if (intentCode != null) {
            checkStatus(true)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the configuration listener added in init.
        commonUseCase.removeConfigurationListener(this)
    }

    companion object {
        private const val TAG = "IVM"
    }
}
