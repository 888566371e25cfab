/*
 * Shows one call in detail and is driven by observers. The PTT, call, audio path, off-tab and
 * shared view models push their LiveData into observer classes, which call the update methods
 * here. setCurrentCall is where a call becomes the shown one: it copies the call into pttViewModel
 * and the call view model and rebuilds optionsMenu, and onCreateOptionsMenu then adds the visible
 * entries. userAtInCallScreen follows resume and pause and passes the flag to the activity's view
 * model.
 */
package com.milalia.eptt.android.fragment

import androidx.databinding.DataBindingUtil
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.routing.CallItem
import app.call.ConnectionFacade
import app.call.ListenerUseCase
import app.call.events.InCallScreenState
import app.chat.adapter.CallAdapter
import app.drawer.dsl.CallNavigator
import app.drawer.dsl.ViewUtils
import app.options.menu.OptionsMenu
import app.tunables.TunableConfig
import app.ui.binding.InCallBinding
import app.ui.listeners.EmergencyAckObserver
import app.ui.listeners.EndCallStatusObserver
import app.ui.listeners.InCallMessageReadObserver
import app.ui.listeners.InCallMessageStatusObserver
import app.ui.listeners.InCallRefreshObserver
import app.ui.listeners.InCallRefreshRunnable
import app.ui.listeners.InCallStatusObserver
import app.ui.listeners.PttStateObserver
import app.ui.listeners.SwipedCallObserver
import app.ui.listeners.ViewStateObserver
import app.viewmodel.InCallViewModel
import app.viewmodel.SharedFragmentViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.managers.ViewPagerManager
import com.milalia.eptt.android.model.InCallUiState
import com.milalia.eptt.android.optionmenus.call_view_options_menu
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.PttButtonUseCase
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.jcommon.Debugger
import javax.inject.Inject

/**
 * The call detail page: the talker and floor state of the shown call, its participants, the audio
 * path and message icons, and an options menu to end the call, acknowledge an emergency or block
 * the group. The shown call is the one the call view model reports, or the one swiped to.
 */
class InCallScreenFragment : BaseFragment(ViewState.CallDetailViewState.INSTANCE) {

    companion object {
        private const val TAG = "ICSF"

        /**
         * State the screen starts in before any call event arrives.
         */
        const val INITIAL_STATE = 0

        /**
         * Static accessor for the fragment's by-viewModels instance, which is created on first
         * use.
         */
        @JvmStatic
        fun getViewModel(fragment: InCallScreenFragment): InCallViewModel = fragment.viewModel
    }

    @Inject
    lateinit var listenerUsc: ListenerUseCase

    @Inject
    lateinit var inCallScreenNav: CallNavigator

    @Inject
    lateinit var viewPagerManager: ViewPagerManager

    @Inject
    lateinit var pttButtonUseCase: PttButtonUseCase

    @Inject
    lateinit var commonUseCase: ConnectionFacade

    @Inject
    lateinit var uiTunable: TunableConfig

    /**
     * Scoped to this fragment, so each page has its own instance and its callSession lasts as long
     * as the page.
     */
    val viewModel: InCallViewModel by viewModels { eschatViewModelFactory }

    lateinit var binding: InCallBinding
    lateinit var inCallBorder: RelativeLayout
    lateinit var inCallMessageView: ImageView
    lateinit var callAdapter: CallAdapter
    /**
     * Assigned only in setCurrentCall and updateCallControls. onCreateOptionsMenu checks
     * isInitialized because the menu can be built before any call is shown.
     */
    lateinit var optionsMenu: OptionsMenu

    @JvmField
    var menu: Menu? = null

    /**
     * Kept in step with pttViewModel.currentCall and viewModel.callSession. Change it only through
     * setCurrentCall or clearCurrentCall so the three stay the same.
     */
    @JvmField
    var currentCall: CallItem? = null

    /**
     * Read whenever the options menu is rebuilt, so a change takes effect at the next
     * setCurrentCall or updateCallControls.
     */
    @JvmField
    var callActive = false

    /**
     * Starts true, so updateFloorStatus falls back to the plain background until an unacknowledged
     * emergency is reported.
     */
    @JvmField
    var isEmergencyAcknowledged = true

    @JvmField
    var currentViewState: ViewState? = null

    private var tabViewModel: TabViewModel? = null

    /**
     * Whether the user is looking at this page; the activity reads it through its view model to
     * handle back presses.
     */
    var userAtInCallScreen = false
        set(value) {
            field = value
            // postValue can be called from any thread. Observers see the new flag on a later
            // main-thread pass, not at once.
            pttActivityViewModel.inCallScreen.postValue(value)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<InCallBinding>(inflater, R.layout.in_call_screen_fragment, container, false)
        inCallBorder = binding.talkerLayout
        inCallMessageView = binding.classicCallIcon
        callAdapter = CallAdapter(uiTunable)
        binding.participantList.layoutManager = LinearLayoutManager(requireContext())
        binding.participantList.adapter = callAdapter
        binding.audioPathIcon.setOnClickListener { showAudioPathWidget() }
        // The title lives in the parent's TabViewModel. With no parent fragment, tabViewModel
        // stays null and updateTitle does nothing.
        parentFragment?.let {
            tabViewModel = ViewModelProvider(it, eschatViewModelFactory)[TabViewModel::class.java]
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Debugger.i(TAG, "onViewCreated")
        // The same call state feeds two separate observers, one for the status and one for the end
        // of the call.
        pttViewModel.callStateLiveData.observe(viewLifecycleOwner, InCallStatusObserver<Any>(this))
        pttViewModel.callStateLiveData.observe(viewLifecycleOwner, EndCallStatusObserver<Any>(this))
        pttViewModel.callLiveData.observe(viewLifecycleOwner, PttStateObserver<Any>(this))
        pttViewModel.emergencyAck.observe(viewLifecycleOwner, EmergencyAckObserver<Any>(this))
        viewModel.inCallState.observe(viewLifecycleOwner, InCallMessageStatusObserver<Any>(this))
        offTabViewModel.selectedMessageLiveData.observe(viewLifecycleOwner, InCallMessageReadObserver<Any>(this))
        audioPathViewModel.activePaths.observe(viewLifecycleOwner, InCallRefreshObserver<Any>(this))
        callViewModel.viewStateLive.observe(viewLifecycleOwner, ViewStateObserver<Any>(this))
        parentFragment?.let {
            ViewModelProvider(it, eschatViewModelFactory)[SharedFragmentViewModel::class.java]
                .groupsLiveData.observe(viewLifecycleOwner, SwipedCallObserver<Any>(this))
        }
        // A call already under way when the page opens is shown at once.
        (currentCall ?: pttViewModel.currentCall)?.let {
            // The call kept on this fragment wins over the one in pttViewModel, so a recreated
            // view keeps showing the call it had.
            setCurrentCall(it)
            updateTitle()
        }
        observeOffTabNavigation()
    }

    override fun onResume() {
        super.onResume()
        userAtInCallScreen = true
        updateTitle()
        updateAudioPathIcon()
        // Asks the shown call for its current state once the page is back in front.
        view?.post(InCallRefreshRunnable(this))
    }

    override fun onPause() {
        super.onPause()
        userAtInCallScreen = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        // clear drops whatever was added before, so after the loop the menu holds only this call's
        // entries.
        menu.clear()
        // Only the entries the call allows are added.
        if (::optionsMenu.isInitialized) {
            optionsMenu.menus.filter { it.show }.forEach { menu.add(it.groupId, it.id, it.order, it.title) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no shown call, every item is left unhandled (false), so other handlers still get a
        // chance at it.
        val call = currentCall ?: return false
        return when (item.itemId) {
            R.id.options_menu_end_call -> {
                Debugger.i(TAG, "end call")
                viewModel.callSession = call
                viewModel.endCall()
                true
            }
            R.id.options_menu_ack_emergency -> {
                Debugger.i(TAG, "acknowledge emergency")
                call.acknowledgeEmergency()
                // Publishing !needsEmergencyAck lets the emergency observer redraw at once. A
                // value of true means the call no longer needs an acknowledgement.
                pttViewModel.emergencyAck.value = !call.needsEmergencyAck()
                true
            }
            R.id.options_menu_block_calls -> {
                // Do not disturb is set on the call's group. A call with no group entry still
                // consumes the tap but changes nothing.
                call.getGroupEntry()?.let { commonUseCase.setDndState(it, true) }
                true
            }
            else -> false
        }
    }

    /**
     * Makes the call the one shown: the view models follow it and its options menu is rebuilt.
     */
    fun setCurrentCall(call: CallItem) {
        currentCall = call
        pttViewModel.currentCall = call
        viewModel.callSession = call
        // Built with the callActive value of this moment, so the menu reflects the active state as
        // it is now.
        optionsMenu = call_view_options_menu(call, commonUseCase, callActive)
        invalidateOptionsMenuSafely()
    }

    fun clearCurrentCall() {
        // Only the call references are dropped. optionsMenu and the title keep the last call until
        // another one is set.
        currentCall = null
        pttViewModel.currentCall = null
        viewModel.callSession = null
    }

    /**
     * The page title is the name of the shown call.
     */
    fun updateTitle() {
        currentCall?.let { call -> tabViewModel?.title?.value = call.getCallName() }
    }

    fun updateAudioPathIcon() {
        if (::binding.isInitialized) {
            // The icon follows whatever icon the audio path view model currently reports.
            binding.audioPathIcon.setImageResource(audioPathViewModel.iconResId)
        }
    }

    /**
     * Shows whether the call is being recorded.
     */
    fun updateCallInfo(call: CallItem) {
        if (currentCall == null) {
            // The first call reported while none is shown becomes the shown call. Later reports
            // leave the current call in place.
            setCurrentCall(call)
        }
        // The recording icon shows only when the service is bound and its core manager has a
        // playback manager. An unbound service hides it.
        val recording = ESChatServiceConnection.bound && ESChatServiceConnection.getCoreManager()?.playbackManager != null
        ViewUtils.setVisible(binding.callRecordingIcon, recording)
    }

    /**
     * An emergency that is not yet acknowledged shows the emergency talker background.
     */
    fun updateEmergencyState(emergencyActive: Boolean, acknowledged: Boolean) {
        // For example, emergencyActive true with acknowledged false gives the emergency
        // background. Any other pair gives the plain one.
        binding.rootLayout.setBackgroundResource(
            if (emergencyActive && !acknowledged) R.drawable.talker_view_emergency else R.drawable.talker_view
        )
    }

    /**
     * Rebuilds the options menu for the call; end call stays offered while the screen still counts
     * the call as active.
     */
    fun updateCallControls(call: CallItem, acknowledged: Boolean) {
        Debugger.i(TAG, "updateCallControls active=$callActive acknowledged=$acknowledged")
        optionsMenu = call_view_options_menu(call, commonUseCase, callActive)
        invalidateOptionsMenuSafely()
    }

    /**
     * Returns "" once the fragment is detached, because getString would throw there.
     */
    fun resolveString(stringId: Int): String = if (isAdded) getString(stringId) else ""

    /**
     * Shows the floor text; a granted floor shows the transmitting talker background.
     */
    fun updateFloorStatus(status: String, callEvent: InCallScreenState) {
        binding.callStatusText.text = status
        // A granted floor wins over an emergency. Otherwise an unacknowledged emergency keeps its
        // background, because neither branch runs.
        if (callEvent.state == InCallUiState.GRANTED) {
            binding.rootLayout.setBackgroundResource(R.drawable.talker_view_grant)
        } else if (!callEvent.emgActive || isEmergencyAcknowledged) {
            binding.rootLayout.setBackgroundResource(R.drawable.talker_view)
        }
    }
}
