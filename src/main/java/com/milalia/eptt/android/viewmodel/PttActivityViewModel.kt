/*
 * Turns the eptt service's callbacks into LiveData for the main activity's screens. On
 * construction it points three singleton listener objects at this instance and registers itself
 * for configuration changes. Once the service connection is bound, it pushes the current
 * configuration and session state, registers the fixed core and call-manager listener arrays, adds
 * per-feature listeners only for the features the connection reports enabled, and adds the
 * list-management listeners. On unbind it removes all of them, and each configuration change
 * re-applies the default callee, rechecks the features and publishes the new configuration.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import app.config.ConfigurationManager
import app.call.events.CallMessageEvent
import app.call.events.ErrorEvent
import app.drawer.dsl.NewMessageIconController
import app.ui.status.SingleEvent
import app.util.events.Event
import app.call.state.CallState
import app.map.context.MapCallController
import app.audio.routing.CallEventListener
import app.audio.routing.CallItem
import app.audio.routing.GroupListener
import app.audio.routing.ListManagementListener
import app.audio.routing.ListManager
import app.audio.routing.ServiceListener
import app.call.ConfigurationUpdater
import app.call.ConnectionFacade
import app.call.ListenerUseCase
import app.viewmodel.ActivationViewModel
import app.viewmodel.InCallViewModel2
import app.viewmodel.ListManagerViewModel

import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.call.MessageTarget
import com.milalia.eptt.android.util.emergency.AmrEmergencyEvent
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ErrorCode
import com.milalia.eptt.core.common.FeatureKey
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.ListManagementResult
import com.milalia.eptt.jcommon.Debugger

/**
 * Receives configuration changes through ConfigurationManager.ConfigListener, registered in init
 * and removed in onCleared.
 */
class PttActivityViewModel(
        val listener: ListenerUseCase,
        val defaultCallee: DefaultCalleeUseCase,
        val commonUseCase: ConnectionFacade,
        val configurationUseCase: ConfigurationUpdater,
        uiChannelSelectorObserver: UiChannelSelectorObserver,
        featureManagerListener: NewMessageIconController
) : ViewModel(), ConfigurationManager.ConfigListener  {

    // handle this better
    var active = false

    /**
     * Up to three listeners tied to one feature key; refreshFeatures and applyListeners skip the
     * slots left null.
     */
    data class FeatureKeyListener (
            val core: ServiceListener? = null,
            val callmanager: CallEventListener? = null,
            val channelselector: GroupListener? = null
    )

    /**
     * A singleton, so it serves one view model at a time: init points viewModel at the newest
     * instance. Every callback does nothing while viewModel is null.
     */
    object CoreListener : ServiceListener() {

        var viewModel: PttActivityViewModel? = null

        // region Callbacks

        override fun onConfigChanged(config: Configuration) {
            // The config manager's observer is assigned in the bind block of init.
            viewModel?.configurationUseCase?.configManager?.setConfiguration(config)
        }

        override fun onStart() {
            viewModel?.connected?.postValue(true)
        }

        /**
         * postValue returns Unit, so the fallback log after ?: runs only when viewModel is null.
         */
        override fun onStatus(error: Int, extra: String?) {
            Debugger.e(tag, "CO error e=$error, x=$extra")
            viewModel?.errorEvent?.postValue(ErrorEvent(error, extra))
                ?: Debugger.i(tag, "error: skip null")
        }

        override fun onState(state: Int) {
            // Wraps the raw state code in an Event before posting it.
            viewModel?.sessionState?.postValue(Event(state))
                ?: Debugger.i(tag, "sessionStateChange: skip null")
        }

        // The list manager comes after the bind (once the server names its version): LmoListener
        // hears its answers from then on.
        override fun onDevice(device: ListManager) {
            viewModel?.listener?.addListManagementListener(LmoListener)
        }

        // endregion Callbacks
    }

    /**
     * Both callbacks publish an ErrorEvent: onResult passes the error code and its extra, and
     * onStatus passes the result code with that code's name as the extra.
     */
    object LmoListener : ListManagementListener() {

        var viewModel: PttActivityViewModel? = null

        override fun onResult(error: Int, extra: String?) {
            Debugger.e(tag, "LMO error e=${ErrorCode.getName(error)} extra=$extra")
            viewModel?.lmoError?.postValue(ErrorEvent(error, extra))
        }

        override fun onStatus(result: Int) {
            Debugger.i(tag, "result ${ListManagementResult.getName(result)} ($result)")
            viewModel?.lmoResult?.postValue(ErrorEvent(result, ListManagementResult.getName(result)))
        }

    }

    /**
     * Maps call-manager callbacks onto callState: added gives Incoming, updated gives Active,
     * removed gives Idle, selected gives Connected and a group-list change gives Terminated. The
     * AMR emergency callbacks go to emergencyEvent instead.
     */
    object CallManagerListener : CallEventListener() {

        var viewModel: PttActivityViewModel? = null

        override fun onStatusChanged(call: Int, error: Int, extra: String?) {
            Debugger.e(tag, "call[$call] error: e=$error, x=$extra")
            // The call index is prefixed to the extra, so call 3 with extra "timeout" posts
            // "call[3] timeout", and a null extra gives "call[3] null".
            viewModel?.errorEvent?.postValue(ErrorEvent(error, "call[$call] $extra"))
                ?: Debugger.s(tag, "call[$call] error: skip null")
        }

        override fun onCallAdded(item: CallItem?) {
            // The item may be null and is passed on as it is.
            viewModel?.callState?.postValue(CallState.Incoming(item))
        }

        override fun onCallUpdated(item: CallItem?) {
            viewModel?.callState?.postValue(CallState.Active(item))
        }

        override fun onCallRemoved(item: CallItem?) {
            viewModel?.callState?.postValue(CallState.Idle.INSTANCE)
        }

        override fun onCallSelected(call: CallItem) {
            viewModel?.callState?.postValue(CallState.Connected(call))
        }

        override fun onGroupListChanged() {
            viewModel?.callState?.postValue(CallState.Terminated.INSTANCE)
        }

        override fun onAmrEmergencyRecordCanceled(call: CallItem?) {
            viewModel?.emergencyEvent?.postValue(AmrEmergencyEvent.BurstCanceled)
        }

        override fun onAmrEmergencyRecordComplete(call: CallItem?) {
            viewModel?.emergencyEvent?.postValue(AmrEmergencyEvent.RecordComplete(call))
        }

        override fun onAmrEmergencyDeliveryStarted(call: CallItem?) {
            viewModel?.emergencyEvent?.postValue(AmrEmergencyEvent.BurstDeliveryStarted(call))
        }

        override fun onAmrEmergencyDeliveryComplete(call: CallItem?) {
            viewModel?.emergencyEvent?.postValue(AmrEmergencyEvent.BurstDeliveryComplete(call))
        }

    }

    /**
     * Added to the core on every bind and removed on every unbind, whatever the enabled features
     * are; the constructor's featureManagerListener is the last entry.
     */
    val coreListeners = arrayOf<ServiceListener>(
            CoreListener,
            InitViewModel.SessionListener,
            ActivationViewModel.ActivationListener.INSTANCE,
            CallViewModel.PttPressHandler,
            PttButtonUseCase.PttServiceListener,
            ListManagerViewModel.SearchCallback.INSTANCE,
            featureManagerListener
        )

    // keyed by feature key id
    val featureMap = mapOf(
            11 to FeatureKeyListener(core = ContactListViewModel.ContactListUpdater),
            23 to FeatureKeyListener(core = ChannelListViewModel.ListDataListener, channelselector = uiChannelSelectorObserver),
            12 to FeatureKeyListener(core = GroupListViewModel.ListUpdateListener, channelselector = GroupListViewModel.ChannelSelectorListener),
            13 to FeatureKeyListener(callmanager = RecentsListViewModel.CallManagerObserver),
            1 to FeatureKeyListener(core = MapCallController.ChannelListListener.instance, callmanager = MapCallController.CallStateListener.instance)
    )

    /**
     * Registered and removed together with coreListeners; CallManagerListener is first in the
     * array.
     */
    val callManagerListeners = arrayOf<CallEventListener>(
        CallManagerListener,
        CallViewModel.CallEventListener,
        PttButtonUseCase.PttCallEventListener,
        CallWidgetViewModel.CalleeCallbacks,
        InCallViewModel2.IncomingCallListener.INSTANCE
    )

    //region Livedata

    val sessionState = MutableLiveData<Event<Int>>()
    /**
     * postCallEvent writes to intEvent2 and postSessionEvent to intEvent; both use postValue, so
     * either can be called from any thread.
     */
    val intEvent2 = SingleEvent<Int>()
    fun postCallEvent(event: Int) {
        intEvent2.postValue(event)
    }

    val intEvent = SingleEvent<Int>()
    fun postSessionEvent(event: Int) {
        intEvent.postValue(event)
    }

    val connected = MutableLiveData<Boolean>()

    /**
     * apply sets the start value at construction, so observers read false before anything is
     * posted.
     */
    val micMuted = MutableLiveData<Boolean>().apply { value = false }

    val inCallScreen = MutableLiveData<Boolean>().apply { value = false } // boolean default is false

    /**
     * Reads false while inCallScreen holds no value.
     */
    val isInCallScreen: Boolean
        get() = inCallScreen.value ?: false

    val listening = MutableLiveData<Boolean>().apply { value = false }

    val speakerOn = MutableLiveData<Boolean>().apply { value = false }

    val waiting = MutableLiveData<Boolean>().apply { value = false }

    val callState = SingleEvent<CallState>()

    val groupSelected = SingleEvent<GroupList.Entry>()
    /**
     * A plain field that no observer hears; groupSelected is the observable channel.
     */
    var selectedGroup: GroupList.Entry? = null

    val errorEvent = MutableLiveData<ErrorEvent>()

    val configurationLive = MutableLiveData<Configuration>()

    val lmoError = MutableLiveData<ErrorEvent>()
    val lmoResult = MutableLiveData<ErrorEvent>()

    val busy = MutableLiveData<Boolean>().apply { value = false }

    val notifications = SingleEvent<CallMessageEvent>()

    // Status and warning codes shown as a snackbar, in the form of errorEvent
    val statusEvent = MutableLiveData<ErrorEvent>()
    val warningEvent = MutableLiveData<ErrorEvent>()

    // Steps of the emergency voice burst, posted by CallManagerListener
    val emergencyEvent = MutableLiveData<AmrEmergencyEvent>()

    // The tab (its id in ViewPagerManager) the main screen is asked to show
    val navigateToTab = MutableLiveData<Int>()
    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun selectTab(tab: Int) {
        navigateToTab.value = tab
    }

    // Whom "send message" of an ended call writes to
    val messageTarget = MutableLiveData<MessageTarget>()

    // true asks the host activity to check the run-time permissions again
    val permissionCheck = MutableLiveData<Boolean>()

    // Screens that take the back key first: the drawer, the group members, add-contact and
    // create-group screens
    val drawerOpen = MutableLiveData<Boolean>().apply { value = false }
    val memberScreenVisible = MutableLiveData<Boolean>().apply { value = false }
    val addContactVisible = MutableLiveData<Boolean>().apply { value = false }
    val createGroupVisible = MutableLiveData<Boolean>().apply { value = false }

    // Set by the support e-mail screen once the message went out; the activity shows a toast
    val emailSupportSent = MutableLiveData<Boolean>()

    // Whether the last call ended by being canceled
    var callWasCanceled = false

    /**
     * Shares the constructor's ConnectionFacade, so its flag changes go to the same object the
     * view model uses.
     */
    val audioHelper = AudioHelper(commonUseCase)

    /**
     * The activity's part in audio: whether it is in the background, and the stream its volume
     * keys adjust.
     */
    class AudioHelper(private val commonUseCase: ConnectionFacade) {
        // The same flag the application sets when the activity pauses and resumes
        fun enterBackground() {
            commonUseCase.ready = true
        }

        fun leaveBackground() {
            commonUseCase.ready = false
        }

        // The stream of the current audio route; null while the service is unbound
        fun getStreamType(): Int? =
            if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core?.serviceBridge?.getStreamType() else null
    }

    //endregion Livedata

    init {

        // Everything below runs once per instance.
        Debugger.i(tag, "init")

        // The objects point here before any registration, so callbacks that arrive after the bind
        // reach this instance.
        CoreListener.viewModel = this
        CallManagerListener.viewModel = this
        LmoListener.viewModel = this

        // Paired with removeConfigurationListener in onCleared.
        commonUseCase.addConfigurationListener(this)

        // The companion's hash code is the key for both this block and the unbind block below.
        ESChatServiceConnection.runWhenBound(Companion.hashCode(), Int.MAX_VALUE) {

            Debugger.i(tag, "init onBind")

            configurationUseCase.configManager.let {
                // The observer is assigned before the current configuration is pushed.
                it.observer = configurationUseCase
                // push the current configuration right away
                configurationUseCase.configManager.setConfiguration(
                        if (ESChatServiceConnection.bound) {
                            // Null when the service or any link in the chain is missing.
                            ESChatServiceConnection.service?.service?.core?.configuration
                        } else null
                )
            }

            // Falls back to 0 when unbound or when any link is null; a service without a core, for
            // example, posts Event(0).
            CoreListener.viewModel?.sessionState?.postValue(
                    Event((if (ESChatServiceConnection.bound) {
                        ESChatServiceConnection.service?.service?.core?.sessionState
                    } else null) ?: 0))

            // Fixed listeners first, then the per-feature ones, then the list-management
            // listeners.
            coreListeners.forEach { listener.addCoreListener(it) }
            callManagerListeners.forEach { listener.addCallManagerListener(it) }
            refreshFeatures()
            listener.addListManagementListener(LmoListener)

            // This callback serves list-management results; ListManagerViewModel.SearchCallback
            // sits separately among the core listeners.
            listener.addListManagementListener(ListManagerViewModel.SearchResultCallback.INSTANCE)

        }
        // Undoes the bind block: every featureMap entry goes through applyListeners whether or not
        // its feature is enabled, so every feature listener is removed.
        ESChatServiceConnection.runWhenUnbound(Companion.hashCode(), Int.MAX_VALUE) {
            callManagerListeners.forEach { listener.removeCallManagerListener(it) }
            coreListeners.forEach { listener.removeCoreListener(it) }
            featureMap.forEach { applyListeners(it.value) }
            listener.removeListManagementListener(LmoListener)
            listener.removeListManagementListener(ListManagerViewModel.SearchResultCallback.INSTANCE)
        }
    }

    /**
     * Despite its name it only removes: each non-null listener is taken off the core, call manager
     * or channel selector it belongs to.
     */
    fun applyListeners(listeners: FeatureKeyListener) {
        listeners.core?.let { listener.removeCoreListener(it) }
        listeners.callmanager?.let { listener.removeCallManagerListener(it) }
        listeners.channelselector?.let { listener.removeChannelSelectorListener(it) }
    }

    fun isServiceFlagSet(value: Boolean): Boolean = commonUseCase.isServiceFlagSet()

    fun setListening(b: Boolean) {
        // setValue, so this must be called on the main thread.
        listening.value = b
    }

    /**
     * Asks the connection about each feature key and adds that key's listeners when it is enabled
     * or removes them when it is not. For example, if key 13 is off,
     * RecentsListViewModel.CallManagerObserver is removed from the call manager; if key 23 is on,
     * ChannelListViewModel.ListDataListener is added to the core and uiChannelSelectorObserver to
     * the channel selector. It runs on each bind and on each configuration change.
     */
    fun refreshFeatures() {
        featureMap.forEach { (k, lists) ->
            val isEnabled = commonUseCase.isFeatureEnabled(k)
            // Logs the key's name with its state for each entry.
            Debugger.i(tag, "${FeatureKey.getName(k)} = $isEnabled")
            if (isEnabled) {
                lists.core?.let { listener.addCoreListener(it) }
                lists.callmanager?.let { listener.addCallManagerListener(it) }
                lists.channelselector?.let { listener.addChannelSelectorListener(it) }
            } else {
                applyListeners(lists)
            }
        }
    }

    companion object {
        /**
         * The nested listener objects log under this tag as well.
         */
        private const val tag = "PAVM"
    }

    override fun onCleared() {
        super.onCleared()
        // Stops configuration callbacks for this instance.
        commonUseCase.removeConfigurationListener(this)

        Debugger.i(tag, " PttActivityVM is dead")
    }

    override fun onConfigurationChanged(config: Configuration?) {
        // re-apply the current default callee
        viewModelScope.launch {

            // Sets the default callee to its own current value, inside a coroutine that ends if
            // the view model is cleared.
            defaultCallee.setDefaultCallee(defaultCallee.getDefaultCallee())
        }
        // Feature listeners follow the new configuration right away.
        refreshFeatures()

        if (config != null) {
            viewModelScope.launch {
                // Runs on viewModelScope's main dispatcher, so setValue is legal even when this
                // callback comes from another thread.
                configurationLive.value = config
            }
        } else Debugger.w(tag, "Skip onConfigurationChanged config null")


    }

}
