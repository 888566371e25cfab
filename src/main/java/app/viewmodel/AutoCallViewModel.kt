package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.CallEventListener
import app.audio.routing.CallItem
import app.audio.routing.CallListener
import app.audio.routing.ServiceListener
import app.call.ListenerUseCase
import app.call.adhoc.AutoCallStopper
import app.call.adhoc.CallManager
import app.util.events.AutoCallTesterState
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.util.datastructures.ModeType
import com.milalia.eptt.core.common.AutoCallState
import com.milalia.eptt.core.common.AutoCallTesterConfig
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger

class AutoCallViewModel(val listUseCase: ListenerUseCase) : ViewModel() {
    val autoCallState = MutableLiveData<AutoCallState>()

    /** Latest group list received from the service */
    val groupList = MutableLiveData<GroupList>()

    /**
     * Forwards group lists to whichever view model is held in the shared companion field, so only
     * one view model at a time receives them; when that field is null, lists are dropped.
     */
    class GroupListObserver : ServiceListener() {
        companion object {
            var viewModel: AutoCallViewModel? = null
            val instance = GroupListObserver()
        }

        override fun onList(list: List) {
            if (list is GroupList) {
                viewModel?.run {
                    // Each mode without a group takes the first entry of the list, if there is one;
                    // a group already chosen is never overwritten.
                    if (defaultMode.group == null && list.entries.isNotEmpty()) {
                        defaultMode.group = list.entries[0] as GroupList.Entry
                    }

                    if (historyMode.group == null && list.entries.isNotEmpty()) {
                        historyMode.group = list.entries[0] as GroupList.Entry
                    }

                    if (recordingMode.group == null && list.entries.isNotEmpty()) {
                        recordingMode.group = list.entries[0] as GroupList.Entry
                    }

                    if (customMode.group == null && list.entries.isNotEmpty()) {
                        customMode.group = list.entries[0] as GroupList.Entry
                    }

                    // postValue lets this run off the main thread; back-to-back posts may reach
                    // observers only as the last one.
                    groupList.postValue(list)
                }
            }
        }
    }

    var activeCall: CallItem? = null

    /**
     * Shares one static instance, so removing it in onCleared detaches every user of that
     * instance.
     */
    class CallStateListener : CallEventListener() {
        companion object {
            var viewModel: AutoCallViewModel? = null
            val instance = CallStateListener()
        }

        override fun onAutoCallState(state: AutoCallState) {
            viewModel?.autoCallState?.postValue(state)
        }

        override fun shouldAutoSelect(call: CallItem): Boolean {
            if (call.isGroupCall) {
                // Stores the call through GroupListObserver's view model field, not this class's
                // own field.
                GroupListObserver.viewModel?.activeCall = call
                // Forget the call once it has been released
                call.session.addListener(CallReleaseListener(), 0)
            }
            // Always returns true, so every call is auto-selected; only talking calls are tracked.
            return true
        }

        class CallReleaseListener : CallListener() {
            override fun onCallEnded(reason: Int) {
                GroupListObserver.viewModel?.activeCall = null
            }
        }
    }

    /**
     * Detaches the shared listeners so the service stops posting to a cleared view model.
     */
    override fun onCleared() {
        super.onCleared()

        listUseCase.removeCoreListener(GroupListObserver.instance)
        listUseCase.removeCallManagerListener(CallStateListener.instance)
    }

    /** Data of the active mode, posted whenever the active mode changes. */
    val activeModeLiveData = MutableLiveData<AutoCallTesterState>()

    companion object{
        fun resetAutoCall(viewModel: AutoCallViewModel, requestFloor: Boolean = true) {
            // DISABLED is posted first, so the UI shows the test stopped even when the service is
            // unbound.
            viewModel.autoCallState.postValue(AutoCallState.DISABLED)

            var state: AutoCallState? = null
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.let {
                    state = (it.callManager.core as CallManager).autoCall.state
                }
            }
            // A null state, meaning unbound or no core manager, also passes the first check, so
            // the isBound check is what stops the post.
            if (state != AutoCallState.DISABLED && ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.let {
                    val callManager = it.callManager.core as CallManager
                    // The stop runs on the call manager's scheduler thread rather than the
                    // caller's.
                    callManager.scheduler.enqueue(AutoCallStopper(callManager))
                }
            }

            // requestFloor(2) runs only when a talking call was captured and not yet released.
            if (requestFloor) viewModel.activeCall?.requestFloor(2)
        }
    }

    // ViewModel methods

    /** Builds the initial state of a given mode from the mode's defaults.
     * A custom mode takes its timing values from the current test configuration, if there is one.
     * @return
     * The initial state of a mode.
     */
    fun createModeData(type: ModeType): AutoCallTesterState {
        val data = AutoCallTesterState(
            type.isDefaultMode,
            null,
            type,
            type.isCustomMode,
            type.startupDelay,
            type.burstsPerCall,
            type.interBurstDelay,
            type.interCallTimeout,
            type.recordTimeout,
            type.autoCallLevel,
            type.recordCalls,
            type.playbackEnabled,
            type.emailCondition,
            type.sendReport
        )

        // if in custom mode, update from service
        if (data.modeType == ModeType.CUSTOM) getAutoCallConfig()?.let {
            // The config fields map onto differently named state fields, for example recordTimeout
            // goes into intervalSec and interBurstDelay into maxAttempts.
            data.run {
                intervalSec = it.recordTimeout  // record TO
                timeoutSec = it.interCallTimeout // inter call to
                attempts = it.burstsPerCall
                priority = it.startupDelay      // start delay
                maxAttempts = it.interBurstDelay // inter burst delay

            }
        } ?: Debugger.i("ACTVM", "updateDataIfCustom: act config null")

        return data
    }

    /** Retrieves the contents of the test configuration.
     * @return
     * Returns an AutoCallTesterConfig object that is the core layer representation of an autocall test
     * or null if one does not exist or the service is not bound.
     */
    fun getAutoCallConfig(): AutoCallTesterConfig? {
        var ret: AutoCallTesterConfig? = null
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.let {
                ret = (it.callManager.core as CallManager).autoCall.config
            }
        }
        return ret
    }

    /**
     * Moves the selected group from the old mode to the new one, so at most one mode holds it
     * after the first switch.
     */
    fun setActiveMode(activeModeIndicated: ModeType) {
        val group = currentMode.group

        // The group is cleared before switching, so picking the mode that is already current keeps
        // the group because it is written back below.
        currentMode.group = null
        currentMode = when (activeModeIndicated) {
            ModeType.DEFAULT -> defaultMode
            ModeType.HISTORY -> historyMode
            ModeType.RECORDING -> recordingMode
            ModeType.CUSTOM -> customMode
        }
        currentMode.run{
            this.group = group
        }
        activeModeLiveData.postValue(currentMode)
    }

    // per-mode data
    val defaultMode = createModeData(ModeType.DEFAULT)
    val historyMode = createModeData(ModeType.HISTORY)
    val recordingMode = createModeData(ModeType.RECORDING)
    val customMode = createModeData(ModeType.CUSTOM)

    // a tab/mode/page selector
    var currentMode = defaultMode
}
