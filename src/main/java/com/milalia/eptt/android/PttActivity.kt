/*
 * Hosts the app's single screen, whose fragment container moves from a splash screen through
 * consent and activation (or the OAuth screen) to the tabbed main screen, and holds the call
 * overlays on top of it. Those moves are driven by initStateObserver and by onRegistered. signOut
 * re-attaches the observer and onRegistered detaches it, and the signingOut flag makes the pair
 * run in order. Intents reach the activity through IntentHandler.Callback and snackbar actions
 * through SnackBarUtil.CallController; calls, messages and activation are handed to the use cases
 * and ViewModels. onCreate wires LiveData observers and registrations that onDestroy undoes, and
 * onResume re-runs the intent handling, the permission check and any pending reactivation each
 * time the screen comes back.
 */
package com.milalia.eptt.android

import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import app.drawer.dsl.CallNavigator
import android.view.WindowInsets
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import app.call.events.CallEndedEvent
import app.call.events.CallStatusEvent
import app.call.events.ErrorEvent
import app.config.ConfigurationManager
import app.drawer.dsl.OrientationController
import app.drawer.dsl.OrientationListener
import app.drawer.dsl.ViewUtils
import app.drawer.dsl.ViewUtils.logInfo
import app.error.text.ErrorTextKt
import app.intent.IntentHandler
import app.intent.IntentMessageData
import app.messaging.model.MessagingEvent
import app.tunables.TunableConfig
import app.ui.binding.SurveillanceOverlayBinding
import app.ui.observers.ProvisionStartRunnable
import app.ui.observers.VolumeSettingObserver
import app.ui.status.SnackBarUtil
import unnamed.DialogResultObserver
import app.viewmodel.InCallViewModel2
import app.viewmodel.SharedMessageViewModel
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.audiopath.widget.AudioPathModeResolver
import app.call.GroupDndUseCase
import app.view.state.ViewStateMaps
import b.a.a.a.permission.PermissionHelper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bluebirdcorp.eptt.android.R
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.milalia.eptt.android.androidfeatures.AndroidFeatureManager
import com.milalia.eptt.android.androidfeatures.AndroidFeatureManagerListener
import app.ui.base.InjectableActivity
import com.milalia.eptt.android.call.MessageTarget
import b.a.a.a.permission.PermissionRequest
import com.milalia.eptt.android.dialog.DialogFactory
import app.dispatch.DispatcherProvider
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DialogUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.fragment.ActFragment
import com.milalia.eptt.android.fragment.ActivationFragment
import com.milalia.eptt.android.fragment.ConsentFragment
import com.milalia.eptt.android.fragment.MessageComposeFragment
import com.milalia.eptt.android.fragment.PTTButtonSettingFragment
import com.milalia.eptt.android.fragment.SplashFragment
import com.milalia.eptt.android.fragment.TabFragment
import com.milalia.eptt.android.fragment.ViewImageFragment
import com.milalia.eptt.android.helper.OrientationMonitor
import com.milalia.eptt.android.managers.ViewPagerManager
import app.viewmodel.ActivationViewModel
import com.milalia.eptt.android.permissions.PermissionFactory
import com.milalia.eptt.android.service.ESChatService
import com.milalia.eptt.android.settings.SettingsFragment
import app.call.MessageUseCase
import com.milalia.eptt.android.util.emergency.AmrEmergencyEvent
import com.milalia.eptt.android.util.ext.add
import com.milalia.eptt.android.util.ext.popAllFragmentsInBackStack
import com.milalia.eptt.android.util.ext.isFragmentAtTopOfStack
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.ext.navigateToOAuthFragment
import com.milalia.eptt.android.util.ext.navigateToEmailSupportFragment
import com.milalia.eptt.android.util.ext.replace
import com.milalia.eptt.android.util.ext.showToast
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.viewState.AppViewStateManager
import com.milalia.eptt.android.viewmodel.CallViewModel
import com.milalia.eptt.android.viewmodel.CallWidgetViewModel
import com.milalia.eptt.android.viewmodel.InitViewModel
import com.milalia.eptt.android.viewmodel.PttActivityViewModel
import com.milalia.eptt.android.viewmodel.RecentsListViewModel
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ErrorCode
import com.milalia.eptt.core.common.SessionState
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The lateinit collaborators below are read from onCreate on, right after super.onCreate, so they
 * must be assigned by then or the first read throws UninitializedPropertyAccessException.
 */
open class PttActivity : InjectableActivity(),
    IntentHandler.Callback,
    SnackBarUtil.CallController,
    OrientationListener,
    CoroutineScope,
    ConfigurationManager.ConfigListener {

    lateinit var configManager: ConfigurationManager
    lateinit var dialogFactory: DialogFactory
    lateinit var permissionFactory: PermissionFactory
    lateinit var androidFeatureManager: AndroidFeatureManager
    lateinit var uiTunables: TunableConfig
    lateinit var intentProcessor: IntentHandler
    lateinit var commonUseCase: ConnectionFacade

    lateinit var contactListUseCase: ContactListUseCase
    lateinit var groupListUseCase: GroupDndUseCase
    lateinit var messageUseCase: MessageUseCase
    lateinit var callManager: DefaultCalleeController
    lateinit var dialogUseCase: DialogUseCase
    lateinit var appOrienMng: OrientationController
    lateinit var widgetHelper: AudioPathModeResolver
    lateinit var dispatcher: DispatcherProvider
    lateinit var channelListUseCase: ChannelListUseCase
    lateinit var orientationMonitor: OrientationMonitor
    lateinit var viewPagerManager: ViewPagerManager
    lateinit var viewStateManager: AppViewStateManager
    lateinit var inCallScrnNav: CallNavigator

    /** The main screen's pager; the activity's root while the main screen is not shown. */
    val pagerView: View get() = findViewById(R.id.viewPager2) ?: binding.root
    lateinit var eschatContentObserver: VolumeSettingObserver

    /**
     * These five flags mirror LiveData that onCreate observes; onBackPressed reads them to decide
     * whether a back press stays inside the app.
     */
    var drawerOpened = false
    var inCallScreen = false
    var memberScreen = false
    var addContactScreen = false
    var createGroupScreen = false
    /**
     * The code that pttStateCodes maps the latest view state to, or 0 when the map has no entry;
     * onPause stores it as LAST_SEEN_VIEW.
     */
    var lastViewState = 0
    var lastErrorCode = Int.MIN_VALUE
    /**
     * The number of permission rounds in a row in which location came back denied; any round where
     * location is granted, or where all permissions are granted for request 5 or 9, sets it back
     * to 0.
     */
    var locPermDenied = 0
    /**
     * A permission request taken from an intent by onIntentRequestPermissions; checkPermissions
     * sends it once and then clears it, and signOut drops it.
     */
    var pendingRequest: PermissionRequest? = null
    /**
     * True from signOut until the init observer sees state 0, 1, 5 or 8; while it is set, signOut
     * returns at once and onRegistered skips its navigation.
     */
    var signingOut = false
    /**
     * Kept so that onDestroy can unregister the same listener instance that onCreate registered.
     */
    var androidFeatureListener: AndroidFeatureManagerListener? = null

    lateinit var binding: SurveillanceOverlayBinding
    lateinit var audioManager: AudioManager

    val pttActivityViewModel: PttActivityViewModel by viewModels { viewModelFactory }
    val callViewModel: CallViewModel by viewModels { viewModelFactory }
    val callWidgetViewModel: CallWidgetViewModel by viewModels { viewModelFactory }
    val initViewModel: InitViewModel by viewModels { viewModelFactory }
    val activationViewModel: ActivationViewModel by viewModels { viewModelFactory }
    val recentsViewModel: RecentsListViewModel by viewModels { viewModelFactory }
    private val inCallViewModel: InCallViewModel2 by viewModels { viewModelFactory }
    val messageViewModel: SharedMessageViewModel by viewModels { viewModelFactory }

    /**
     * Main-thread handler that delays the provisioning restart and that VolumeSettingObserver uses
     * for its callbacks.
     */
    var handler = Handler(Looper.getMainLooper())
    val snackBarUtil = SnackBarUtil()
    /**
     * Follows activationViewModel.errorState; Int.MIN_VALUE means no value yet, and activate
     * resets it to that when it restarts activation with no configuration.
     */
    var sessionState = Int.MIN_VALUE
    /**
     * The last content of pttActivityViewModel.sessionState, or -1 before the first one arrives;
     * showCallEndedStatus and the reactivation check in onResume read it.
     */
    var lastSessionState = -1

    // Reacts to the init state machine; the ordinals are those of InitViewModel.InitState.State
    val initStateObserver = Observer<InitViewModel.InitState> { initState ->
        Debugger.i(TAG, "initState=${initState.state}")
        // The outer match picks the branch and the inner matches pick the text or action for the
        // exact state inside it. An ordinal that is not listed does nothing.
        when (initState.state.ordinal) {
            // For these states the splash text follows the state when SplashFragment is the
            // current fragment. Any other fragment is only logged, so the splash is never re-added
            // here.
            0, 1, 5 -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                if (fragment != null) {
                    if (fragment is SplashFragment) {
                        Debugger.i(TAG, "updateSplashProgress: s=${initState.state}")
                        val splashBinding = fragment.binding
                        when (initState.state.ordinal) {
                            0 -> splashBinding.progress.text = fragment.getString(R.string.initializing)
                            1 -> splashBinding.progress.text = fragment.getString(R.string.creating_keys)
                            5 -> splashBinding.progress.text = fragment.getString(R.string.signing_in)
                        }
                    } else {
                        Debugger.i(TAG, "updateSplashProgress: skip initState=${initState.state}, f=$fragment")
                    }
                }
                // Any of these states ends a sign-out in progress, so a later signOut is not
                // rejected by its guard and onRegistered is not skipped.
                signingOut = false
                // The OAuth screen is not pushed over the email support screen.
                if (!isFragmentAtTopOfStack("email_support")) {
                    navigateToOAuthScreenIfApplicable(initState, false)
                }
            }
            2 -> {
                // Both the tag check and the type check are needed. A ConsentFragment already in
                // the container, even one not on top of the back stack, is not replaced by a
                // second one.
                if (!isFragmentAtTopOfStack("consent")) {
                    val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (current !is ConsentFragment) {
                        replace(ConsentFragment(), "consent")
                    }
                }
            }
            3 -> {
                // startESChatService is an extension declared inside ESChatServiceConnection, so
                // it can only be called with that object in scope as a receiver.
                with(ESChatServiceConnection) {
                    this@PttActivity.startESChatService(applicationContext)
                }
            }
            4, 7, 8 -> {
                // The activation screen is shown unless email support or activation is already on
                // top. The chat widget is flushed before it is shown, so it starts empty on that
                // screen.
                if (!isFragmentAtTopOfStack("email_support") && !isFragmentAtTopOfStack("activation")) {
                    navigateToActivation()
                    val widget = binding.chatWidget
                    widget.flush()
                    widget.show()
                }
                when (initState.state.ordinal) {
                    7 -> showStatusSnackbar(11)
                    8 -> {
                        if (signingOut) {
                            signingOut = false
                            Debugger.i(
                                TAG,
                                "startCoreWithProvisionConfigOnSignOutIfApplicable isCoreRunning=" +
                                    "${activationViewModel.isActivated()} getProvisionConfig=" +
                                    "${activationViewModel.getProvisionInfo()} getRawConfig=" +
                                    "${activationViewModel.getRawConfig()}",
                            )
                            // On a completed sign-out the core is restarted with the provisioning
                            // config, when that applies, after a short delay instead of inline
                            // inside this observer.
                            // signingOut is cleared first, so this happens once per sign-out.
                            handler.postDelayed(ProvisionStartRunnable(this), 500L)
                        }
                    }
                }
                // Runs for each of states 4, 7 and 8, whether or not the navigation above
                // happened.
                activationViewModel.enableActivationButton(initState)
            }
            // Registration goes through onRegistered, which also detaches this observer so later
            // states no longer drive navigation until signOut re-attaches it.
            6 -> onRegistered()
        }
    }

    /**
     * A new Job is built on each read and combined with the main dispatcher. Coroutines started
     * with launch therefore run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + dispatcher.main()

    /**
     * Opens the compose screen addressed to the first participant of a history entry of call type
     * 1. The participant is resolved through the core's contact list, which is only reachable
     * while the service connection is bound. A different call type, an empty participant list, an
     * unbound service or an unknown user id all end in the invalid-recipient toast.
     */
    private fun composeMessageToCaller(event: CallHistEntry) {
        val participants = event.participants
        val participant = if (event.callType == 1 && !participants.isNullOrEmpty()) {
            participants.first()
        } else {
            null
        }
        if (participant != null) {
            val client = if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core else null
            val entry = client?.contacts?.getEntryByUid(participant.userId)
            if (entry != null) {
                messageViewModel.postContacts(
                    MessagingEvent(MessagingDestination.CONTACT_LIST, arrayListOf(entry)),
                )
                navigateToComposeFragment()
                return
            }
        }
        showToast(getString(R.string.invalid_recipient), 0)
    }

    /**
     * show sets the overlay's visibility. Whether the screen is actually blanked depends on
     * forceBlankScreen or on the emergency sound profile. Window brightness, the overlay's alpha
     * and the system bars all follow that blanking decision.
     */
    fun showSurveillanceView(show: Boolean) {
        Debugger.i(TAG, "showSurveillanceView $show")
        val surveillanceView = binding.surveillanceOverlay
        var blankScreen = show
        // forceBlankScreen set to true keeps the blanking as requested. Otherwise blanking needs
        // the blankScreen.use flag of a sound profile: the initiator profile when any active
        // emergency call is local, and the receiver profile when the emergency calls are all
        // remote.
        if (show && callViewModel.forceBlankScreen.value != true) {
            val emergencyCalls = callManager.getCalls()?.filter { it.isEmergencyActive() }
            // Example: with one active emergency call where isLocalEmergency is true, only
            // emergencyInitiatorSoundProfile.blankScreen.use decides. If it is false or missing,
            // blankScreen becomes false and the screen stays at normal brightness.
            val blankScreenEnabled = if (emergencyCalls != null && emergencyCalls.any { it.isLocalEmergency() }) {
                commonUseCase.getConfiguration()?.emergencyInitiatorSoundProfile?.blankScreen?.use == true
            } else if (emergencyCalls == null) {
                false
            } else {
                commonUseCase.getConfiguration()?.emergencyReceiverSoundProfile?.blankScreen?.use == true
            }
            if (!blankScreenEnabled) {
                blankScreen = false
            }
        }
        // Brightness stays at 100 unless the screen is blanked. A configured surveillance
        // brightness above 100 is ignored and 100 is used instead.
        var brightness = MAX_BRIGHTNESS
        if (blankScreen) {
            val value = callViewModel.surveillanceCallBrightness.value ?: MAX_BRIGHTNESS
            if (value <= MAX_BRIGHTNESS) {
                brightness = callViewModel.surveillanceCallBrightness.value ?: MAX_BRIGHTNESS
            }
        }
        val attributes = window.attributes
        if (blankScreen) {
            // Maps a 0–100 percentage onto the window's 0.0–1.0 brightness scale through the
            // 0–255 scale, so 50 gives 0.5 and 100 gives 1.0. A level of 0 or less becomes
            // 0.004 for the screen, so the display is dimmed but not switched to a zero override,
            // while the button backlight is allowed to reach 0.
            val level = brightness * 2.55f / 255.0f
            attributes.screenBrightness = if (level <= 0) 0.004f else level
            attributes.buttonBrightness = if (level <= 0) 0.0f else level
        } else {
            // -1 on both fields is the window's no-override value, so the system brightness
            // applies again.
            attributes.screenBrightness = -1.0f
            attributes.buttonBrightness = -1.0f
        }
        // Alpha of the black overlay grows as the brightness goes down
        surveillanceView.setBackgroundColor((255 - brightness * 2.55f).toInt() * 0x1000000)
        // The overlay is visible whenever show is true, even when blanking was turned off. In that
        // case brightness is 100, so it is transparent.
        surveillanceView.visibility = if (show) View.VISIBLE else View.GONE
        // Below API 30 the deprecated systemUiVisibility flags are used, because
        // decorView.windowInsetsController exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) {
            // 4102: immersive sticky, fullscreen, hidden navigation
            window.decorView.systemUiVisibility = if (blankScreen) 4102 else 0
        } else {
            val controller = window.decorView.windowInsetsController
            if (controller != null) {
                val types = WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars()
                if (blankScreen) {
                    controller.hide(types)
                    controller.setSystemBarsBehavior(0)
                } else {
                    controller.show(types)
                    controller.setSystemBarsBehavior(2)
                }
            }
        }
    }

    /**
     * Shows a status snackbar for the given state code at the current anchor; the text defaults to
     * empty.
     */
    fun showStatusSnackbar(state: Int, text: String = "") {
        snackBarUtil.showNetworkOffline(null, getSnackbarAnchor(), state, text)
    }

    fun quitApp() {
        Debugger.w(TAG, "quitApp")
        // The core is signed out (without stopping the service) and then the app signs out
        // without the progress dialog, which returns it to activation instead of exiting.
        commonUseCase.signOut(false)
        signOut(false)
    }

    /**
     * Stores the activation code in both ViewModels and decides whether this is a reactivation. It
     * signs out first when the session state is 4 and closes any sign-in, sign-out or auth dialog.
     */
    fun prepareForActivation(activationCode: String) {
        initViewModel.intentCode = activationCode
        activationViewModel.currentActivationCode = activationCode
        val state = commonUseCase.getSessionState() ?: -1
        // && binds before ||, so reactivate is true when the service is unbound or the state is
        // neither 1 nor 0. Example: bound with state 4 gives true; bound with state 1 gives false.
        // A missing state becomes -1, which also gives true.
        activationViewModel.reactivate = !ESChatServiceConnection.bound || state != 1 && state != 0
        logInfo(
            TAG,
            "prepareForActivation: reactivate=${activationViewModel.reactivate}, sessionState=" +
                "${SessionState.getName(state)}, activationPending=${activationViewModel.activationPending}",
        )
        // Session state 4 is signed out with the default progress dialog before activation
        // continues.
        if (state == 4) {
            signOut()
        }
        dismissSigningDialogs(true)
    }

    /**
     * Drops the pending-activation mark and closes the signing dialogs, and the auth failure
     * dialogs when asked to.
     */
    fun clearActivationPending(dismissAuthDialogs: Boolean) {
        activationViewModel.activationPending = false
        dismissSigningDialogs(dismissAuthDialogs)
    }

    /**
     * Called from onResume, from the permissionCheck LiveData and on each app configuration
     * change. An intent's explicit request takes priority over the general feature permissions,
     * and each call sends only one of the two.
     */
    fun checkPermissions() {
        Debugger.i(TAG, "checkPermissions pending=$pendingRequest")
        val factory = permissionFactory
        // The factory's pendingRequest flag is read and cleared under the factory's own lock, so a
        // flag set from another thread between the read and the reset is not lost silently.
        val requested = synchronized(factory) { factory.pendingRequest }
        if (requested) {
            val factoryToReset = permissionFactory
            synchronized(factoryToReset) {
                factoryToReset.pendingRequest = false
            }
        }
        val request = pendingRequest
        if (request != null) {
            permissionFactory.requestPermissionArray(
                request.permissions,
                request.requestCode,
                request.required,
                permissionFactory.isLocationFeatureEnabled,
                permissionFactory.isMessageFeatureEnabled,
            )
            pendingRequest = null
        } else {
            // Without an intent request, the permissions that the enabled features need are
            // requested.
            permissionFactory.requestFeaturePermissions(baseContext)
        }
    }

    /**
     * Starts a reactivation with a new code behind a non-cancelable SIGNING_IN progress dialog.
     * onRegistered or dismissSigningDialogs closes that dialog once the result is known.
     */
    fun doReactivation(reactivationCode: String) {
        ViewUtils.logStatus(TAG, "doReactivation code=$reactivationCode")
        dialogFactory.showProgressDialog(
            getString(R.string.signing_in_title),
            getString(R.string.signing_in_message),
            false,
            "SIGNING_IN",
        )
        // The reactivation code is cleared before checkStatus so the next onResume does not prompt
        // for the same code again.
        initViewModel.pendingIntentCode = null
        prepareForActivation(reactivationCode)
        initViewModel.intentCode = reactivationCode
        initViewModel.checkStatus(true)
    }

    /**
     * Tab indices used by these callbacks: 1 groups, 2 messages, 3 map, 4 recents.
     */
    override fun openMessages() {
        pttActivityViewModel.selectTab(2)
    }

    /**
     * Places the call an intent asked for, after cancelling the notification whose id is the
     * intent's request code.
     */
    override fun startCall(data: IntentMessageData) {
        Debugger.s(TAG, "onIntentStartCall $data")
        getSystemService(NotificationManager::class.java)?.cancel(data.requestCode)
        val group = data.group
        if (group != null) {
            val entry = groupListUseCase.getGroupByGid(group.uid)
            if (entry != null) {
                callManager.originateGroupCall(entry)
            }
        }
        // Users that are null or unknown to the contact list are dropped. If none remain, no ad
        // hoc call is placed.
        val entries = data.users
            ?.mapNotNull { receiver -> receiver?.let { contactListUseCase.getEntry(it.uid) } }
            ?.takeIf { it.isNotEmpty() }
        if (entries != null) {
            callManager.originateAdhocCall(entries.toTypedArray())
        }
    }

    override fun openMap() {
        pttActivityViewModel.selectTab(3)
    }

    /**
     * Handles an activation code from an intent. Depending on the service binding, the session
     * state and whether the code differs from the current one, it starts activation now, defers it
     * to onResume as a reactivation, or ignores it.
     */
    override fun activate(activationCode: String) {
        // Clears the activity's intent, so the next onResume hands null rather than this
        // activation intent to the intent handler.
        setIntent(null)
        val curCode = initViewModel.getActivationCode()
        ViewUtils.logStatus(TAG, "onIntentActivate code=$activationCode, curCode=$curCode")
        dialogFactory.dismissDialogs("NETWORK_OFFLINE", "EID_FAILURE_DIALOG", "ERROR")
        val state = pttActivityViewModel.sessionState.value?.content ?: -1
        val sessionStopped = state == 1 || state == 0
        // Reads the field sessionState, which follows activationViewModel.errorState, not the
        // local state taken from the session LiveData.
        val reactivationAllowed = sessionState == 20 || sessionState == 10 || sessionState == 50 || sessionState == 45
        logInfo(
            TAG,
            "onIntentActivate sessionState=${SessionState.getName(state)}, sessionStopped=$sessionStopped" +
                " reactivationAllowed=$reactivationAllowed bound=${ESChatServiceConnection.bound}" +
                " cfg=${initViewModel.getConfiguration()}",
        )
        if (!ESChatServiceConnection.bound) {
            // With no service bound, the code is only stored and marked pending.
            activationViewModel.activationPending = true
            prepareForActivation(activationCode)
        } else if (sessionStopped && initViewModel.getConfiguration() == null) {
            // A stopped session with no configuration restarts activation from scratch, forgetting
            // the last error state.
            sessionState = Int.MIN_VALUE
            activationViewModel.activationPending = true
            prepareForActivation(activationCode)
        } else if (activationCode != curCode) {
            // A code that differs from the current one is left in pendingIntentCode; the next
            // onResume asks whether to reactivate, or reactivates at once when the session is
            // stopped.
            initViewModel.pendingIntentCode = activationCode
            activationViewModel.currentActivationCode = activationCode
            activationViewModel.activationPending = true
        } else if (sessionStopped && reactivationAllowed) {
            // The same code is accepted again only when the session is stopped and the error state
            // is 20, 10, 50 or 45. Example: bound, state 0, a configuration present, equal code
            // and errorState 20 end here.
            initViewModel.intentCode = activationCode
            activationViewModel.currentActivationCode = activationCode
            activationViewModel.activationPending = true
        } else {
            // Any other repeat of the current code is dropped and its pending mark and dialogs
            // cleared.
            Debugger.w(TAG, "Ignored identical activation")
            clearActivationPending(true)
        }
    }

    /**
     * Called by the call-ended snackbar's send-message action. A group call targets the group id
     * with no users; any other call targets the event's participants with no group.
     */
    override fun onSendMessage(event: CallEndedEvent) {
        if (event.isGroup) {
            pttActivityViewModel.messageTarget.value = MessageTarget(null, event.groupId)
        } else {
            pttActivityViewModel.messageTarget.value = MessageTarget(event.participants.toTypedArray(), null)
        }
        Debugger.w(TAG, "callEnded: send message")
    }

    /**
     * The tab screen has its own snackbar anchor; every other screen uses the activity-level
     * anchor view.
     */
    fun getSnackbarAnchor(): LinearLayout {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        return if (fragment is TabFragment) {
            fragment.tabBinder.snackbarAnchor
        } else {
            findViewById(R.id.snackbar_anchor_activity)
        }
    }

    /**
     * Runs when registration completes, from the init observer or from onResume. It resets the
     * activation state, moves to the tab screen unless the user is on a screen that should
     * survive, stops the init observer and replays a pending emergency snackbar.
     */
    fun onRegistered() {
        // During a sign-out, none of the navigation or activation reset below is done.
        if (!signingOut) {
            dialogFactory.dismissDialogs("SIGNING_IN")
            dismissSigningDialogs(true)
            initViewModel.intentCode = null
            activationViewModel.activationPending = false
            activationViewModel.currentActivationCode = null
            activationViewModel.reactivate = false
            // The last fragment in the manager is treated as the top one only while the back stack
            // is not empty; with an empty back stack nothing is kept.
            val topFragment: Fragment? = if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.fragments.last()
            } else {
                null
            }
            Debugger.i(TAG, "fragment top of stack is $topFragment")
            // Compose, image viewer, image loader, PTT button settings, settings and ActFragment
            // screens are kept, so a re-registration, for example on resume, does not throw the
            // user out of them.
            val keepCurrent = topFragment != null && (
                topFragment is MessageComposeFragment ||
                    topFragment is ViewImageFragment ||
                    topFragment is SupportRequestManagerFragment ||
                    topFragment is PTTButtonSettingFragment ||
                    topFragment is SettingsFragment ||
                    topFragment is ActFragment
                )
            if (!keepCurrent) {
                // TabFragment is only created when no fragment tagged tabs exists, so repeated
                // registrations do not stack tab screens.
                val tabFragmentExists = supportFragmentManager.fragments.firstOrNull { it.tag == "tabs" } != null
                if (!tabFragmentExists) {
                    popAllFragmentsInBackStack()
                    val tabFragment = TabFragment()
                    val args = Bundle()
                    args.putString("TABFRGINSTANCE", "TABFRGINSTANCE")
                    tabFragment.arguments = args
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, tabFragment, "tabs")
                        .commit()
                }
            } else {
                Debugger.i(TAG, "resuming current context $topFragment")
            }
            // After this point only signOut attaches the observer again.
            initViewModel.state.removeObserver(initStateObserver)
            androidFeatureManager.checkFeatures()
        }
        // An emergency snackbar is dismissed and rebuilt from the latest emergency event, so it is
        // anchored to the screen that is current after registration.
        if (snackBarUtil.isEmergencyMode) {
            snackBarUtil.dismiss()
            val event = pttActivityViewModel.emergencyEvent.value
            if (event != null) {
                handleEmergencyEvent(event)
            }
        }
        // Runs even during a sign-out, with a REGISTERED state built here.
        activationViewModel.enableActivationButton(InitViewModel.InitState(InitViewModel.InitState.State.REGISTERED))
    }

    override fun openGroups() {
        pttActivityViewModel.selectTab(1)
    }

    /**
     * Signs the core out with true, stops the service, removes the task and then kills this
     * process, so nothing of the app is left running.
     */
    fun killMe() {
        val api = Build.VERSION.SDK_INT
        val pid = android.os.Process.myPid()
        Debugger.e(TAG, "killMe: $pid, $api")
        activationViewModel.commonUseCase.signOut(true)
        Debugger.i("ESC", "stopService")
        stopService(Intent(applicationContext, ESChatService::class.java))
        finishAndRemoveTask()
        android.os.Process.killProcess(pid)
    }

    /**
     * Opens the thread of a stored message: messages with a positive gid go to the group list, all
     * others to the contact list. An id with no stored message opens the messages tab instead.
     */
    override fun viewMessage(mid: Long) {
        Debugger.i(TAG, "onIntentViewMessageByMid: $mid")
        ViewUtils.cancelNotification(applicationContext)
        val message = messageUseCase.getMessage(mid)
        if (message != null) {
            val destination = if (message.gid > 0) {
                MessagingDestination.GROUP_CHANNEL_LIST
            } else {
                MessagingDestination.CONTACT_LIST
            }
            messageViewModel.postMessageThread(destination, messageUseCase.getDestinationArgs(message))
            navigateToComposeFragment()
        } else {
            openMessages()
        }
    }

    /**
     * Pushes the OAuth screen only on the ACTIVATING state, or whenever forceNav is true, and only
     * when both OAuth codes are present and the OAuth screen is not already on top.
     */
    fun navigateToOAuthScreenIfApplicable(initState: InitViewModel.InitState?, forceNav: Boolean) {
        Debugger.i(TAG, "navigateToOauthScreenIfApplicable initState=$initState force=$forceNav")
        if (initState?.state == InitViewModel.InitState.State.ACTIVATING || forceNav) {
            val deviceCode = activationViewModel.getOauthDeviceCode()
            val userCode = activationViewModel.getOauthUserCode()
            if (!deviceCode.isNullOrEmpty() && !userCode.isNullOrEmpty() && !isFragmentAtTopOfStack("oauth")) {
                Debugger.i(TAG, "navigateToOauthScreenOnActivatingIfApplicable show")
                navigateToOAuthFragment(userCode, deviceCode)
            }
        }
    }

    /**
     * The value 11 is logged as landscape and anything else as portrait. The value itself is
     * applied unchanged.
     */
    override fun onOrientationChanged(orientation: Int) {
        Debugger.i(
            TAG,
            "appOrientation : setting the app orientation=$orientation as " +
                if (orientation == 11) "landscape " else "portrait",
        )
        requestedOrientation = orientation
    }

    /**
     * Emergency recording and transmission progress is shown as an emergency snackbar. Cancel and
     * delivery-complete close the snackbar only when it is not in emergency mode.
     */
    fun handleEmergencyEvent(event: AmrEmergencyEvent) {
        when (event) {
            is AmrEmergencyEvent.BurstCanceled -> {
                Debugger.i(TAG, "AmrEmergencyBurstCanceled")
                if (!snackBarUtil.isEmergencyMode) {
                    snackBarUtil.emergencyMessage = null
                    snackBarUtil.dismiss()
                }
            }
            is AmrEmergencyEvent.RecordStarted -> {
                Debugger.i(TAG, "AmrEmergencyRecordStarted")
                snackBarUtil.showEmergency(getSnackbarAnchor(), getString(R.string.emergency_call_progress))
            }
            is AmrEmergencyEvent.RecordComplete -> {
                Debugger.i(TAG, "AmrEmergencyRecordComplete call=${event.call}")
                snackBarUtil.showEmergency(getSnackbarAnchor(), getString(R.string.emergency_record_complete))
            }
            is AmrEmergencyEvent.BurstDeliveryStarted -> {
                Debugger.i(TAG, "AmrEmergencyBurstDeliveryStarted call=${event.call}")
                snackBarUtil.showEmergency(getSnackbarAnchor(), getString(R.string.emergency_transmitting))
            }
            is AmrEmergencyEvent.BurstDeliveryComplete -> {
                Debugger.i(TAG, "AmrEmergencyBurstDeliveryComplete call=${event.call}")
                if (!snackBarUtil.isEmergencyMode) {
                    snackBarUtil.emergencyMessage = null
                    snackBarUtil.dismiss()
                }
            }
        }
    }

    /**
     * Closes the reactivate, signing-in and signing-out dialogs, and with includeAuthDialogs also
     * the auth failure and untrusted device or server dialogs.
     */
    fun dismissSigningDialogs(includeAuthDialogs: Boolean) {
        dialogFactory.dismissDialogs("REACTIVATE_DIALOG", "SIGNING_IN", "SIGNING_OUT")
        if (includeAuthDialogs) {
            dialogFactory.dismissDialogs("AUTH_FAILURE_DIALOG", "DEVICE_UNTRUSTED_DIALOG", "SERVER_UNTRUSTED_DIALOG")
        }
    }

    /**
     * Sets the busy LiveData to offTabNav; onDestroy sets it to true.
     */
    fun onBackPressRegistered(offTabNav: Boolean) {
        Debugger.i(
            TAG,
            "setOffTabNavigation: offTabNav=$offTabNav navigateToTab=${pttActivityViewModel.navigateToTab.value}",
        )
        pttActivityViewModel.busy.value = offTabNav
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Debugger.i(TAG, "onActivityResult: req= $requestCode , res= $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        // The feature manager sees each result after the fragments have had theirs through super.
        androidFeatureManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each open overlay, flagged screen or back stack entry takes the back press. Only on the bare
     * main screen does back send the task to the background instead of finishing the activity.
     */
    override fun onBackPressed() {
        Debugger.i(
            TAG,
            "onBackPressed ${viewStateManager.state} drawerOpened=$drawerOpened inCallScreen=$inCallScreen" +
                " memberScreen=$memberScreen addContactScreen=$addContactScreen createGroupScrn=$createGroupScreen",
        )
        if (drawerOpened) {
            handleBackNavigation()
        } else if (inCallScreen) {
            handleBackNavigation()
        } else if (memberScreen) {
            handleBackNavigation()
        } else if (addContactScreen) {
            handleBackNavigation()
        } else if (createGroupScreen) {
            handleBackNavigation()
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            handleBackNavigation()
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Hands the back press to the back stack and to the callbacks the fragments registered (an open
     * drawer, the in-call and member screens close themselves that way).
     */
    fun handleBackNavigation() {
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Debugger.i(TAG, "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The order matters. Orientation is applied before the layout is inflated, the binding exists
     * before anything reads it, and each LiveData observer is tied to this activity's lifecycle,
     * so it stops on destroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        logInfo(TAG, "onCreate state=$savedInstanceState this=$this")
        super.onCreate(savedInstanceState)

        // The activity becomes the orientation listener first, so the call below goes to
        // onOrientationChanged and sets requestedOrientation from the allowed orientations.
        appOrienMng.listener = this
        val appOrientation = resources.configuration.orientation
        val finalOrientationValue = appOrienMng.validateOrientation(appOrienMng.getAllowedScreenOrientations())
        appOrienMng.currentOrientation = appOrientation
        val finalOrientation = appOrienMng.mapOrientation(finalOrientationValue)
        Debugger.i(
            "AOM",
            "setDesiredOrientation : appOrientation=$appOrientation -> finalOrientation=$finalOrientation = " +
                if (finalOrientation == 11) "landscape" else "portrait",
        )
        appOrienMng.listener.onOrientationChanged(finalOrientation)

        binding = DataBindingUtil.setContentView(this, R.layout.ptt_act)
        // The service connection is bound right after the layout exists; later code checks
        // ESChatServiceConnection.bound before it uses the core.
        ESChatServiceConnection.bind(this)

        // The splash screen is added only on a fresh start, since after recreation the fragment
        // manager restores its own fragments. An existing SplashFragment is reused rather than
        // duplicated.
        if (savedInstanceState == null) {
            val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? SplashFragment
            add(current ?: SplashFragment(), "splash")
        }

        snackBarUtil.listener = this
        lifecycle.addObserver(application as PttApp)
        // Registered recursively, so nested fragments also reach the view state manager.
        supportFragmentManager.registerFragmentLifecycleCallbacks(viewStateManager.fragmentCallbacks, true)
        inCallViewModel.init()

        // The ViewModels outlive a recreated activity, and LiveData hands its last value to a new
        // observer. Resetting to the Int.MIN_VALUE marker first keeps an old error, status or
        // warning from being shown again; the observers skip that marker.
        pttActivityViewModel.errorEvent.value = ErrorEvent(Int.MIN_VALUE, null)
        pttActivityViewModel.statusEvent.value = ErrorEvent(Int.MIN_VALUE, null)
        pttActivityViewModel.warningEvent.value = ErrorEvent(Int.MIN_VALUE, null)
        pttActivityViewModel.errorEvent.observe(this) {
            if (it.error != Int.MIN_VALUE) {
                showErrorDialog(it.error, it.extra)
            }
        }
        pttActivityViewModel.lmoError.observe(this, DialogResultObserver<ErrorEvent>(0, this))
        pttActivityViewModel.lmoResult.observe(this, DialogResultObserver<ErrorEvent>(1, this))
        callViewModel.composeEvent.observe(this) { composeMessageToCaller(it) }
        pttActivityViewModel.drawerOpen.observe(this) { drawerOpened = it }
        pttActivityViewModel.inCallScreen.observe(this) { inCallScreen = it }

        // The dialog and permission helpers get this activity, and onDestroy sets them back to
        // null.
        dialogFactory.fragmentManager = supportFragmentManager
        dialogFactory.context = this
        permissionFactory.instance = this
        permissionFactory.appOrienMng = this
        androidFeatureManager.setActivity(this)
        val listener = AndroidFeatureManagerListener(this)
        androidFeatureListener = listener
        androidFeatureManager.registerForListener(listener)

        // Observing here lets the init states drive splash, consent, activation and registration
        // until onRegistered removes the observer.
        initViewModel.state.observe(this, initStateObserver)
        pttActivityViewModel.statusEvent.observe(this) {
            if (it.error != Int.MIN_VALUE) {
                showStatusSnackbar(it.error, it.extra ?: "")
            }
        }
        pttActivityViewModel.warningEvent.observe(this) {
            if (it.error != Int.MIN_VALUE) {
                showStatusSnackbar(it.error, it.extra ?: "")
            }
        }
        pttActivityViewModel.memberScreenVisible.observe(this) { memberScreen = it }
        pttActivityViewModel.addContactVisible.observe(this) { addContactScreen = it }
        pttActivityViewModel.createGroupVisible.observe(this) { createGroupScreen = it }
        // sessionState follows errorState, while lastSessionState follows the session LiveData;
        // activate and showCallEndedStatus read them separately.
        activationViewModel.errorState.observe(this) { sessionState = it }
        pttActivityViewModel.sessionState.observe(this) { lastSessionState = it.content }

        // Emergency dialog and display wake-up follow the call status
        val emergencyDialogStatus = ObserveEmergencyDialogStatus(this)
        callWidgetViewModel.callStatus.observe(this) { status ->
            emergencyDialogStatus(status)
        }
        val wakeDisplay = ObserveCallStatusWakeDisplay(this)
        callWidgetViewModel.callStatus.observe(this) { status ->
            wakeDisplay(status)
        }

        Debugger.i(TAG, "setupESChatWidget")
        val setupWidget = { binding.chatWidget.setup(this) }
        setupWidget()
        // The chat widget is set up once now and again on each configuration change.
        pttActivityViewModel.configurationLive.observe(this) { setupWidget() }
        configManager.addListener(binding.chatWidget)
        // lastCallState starts at 0, so a first status whose state ordinal is 0 is not forwarded.
        // Later statuses reach the widget only when the ordinal changes.
        var lastCallState = 0
        fun updateWidget(status: CallStatusEvent) {
            if (status.state.ordinal != lastCallState) {
                lastCallState = status.state.ordinal
                binding.chatWidget.onCallStatus(status)
            }
        }
        // Feeding the current value first and then observing can deliver the same status twice;
        // the ordinal check forwards it only once.
        callWidgetViewModel.callStatus.value?.let { updateWidget(it) }
        callWidgetViewModel.callStatus.observe(this) { updateWidget(it) }
        // The widget's visibility, title and subtitle follow each call status
        val widgetStatus = ESChatWidgetCallStatusHandler(this, kotlin.jvm.internal.Ref.IntRef())
        callWidgetViewModel.callStatus.observe(this) { widgetStatus(it) }

        pttActivityViewModel.emergencyEvent.observe(this) { handleEmergencyEvent(it) }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        intentProcessor.callback = this

        Debugger.i(TAG, "oauth observer set")
        activationViewModel.authRequest.observe(this) { navigateToOAuthScreenIfApplicable(null, true) }
        callViewModel.viewStateLive.observe(this, Observer {
            snackBarUtil.showCurrent(getSnackbarAnchor())
        })
        // Unmapped view states are stored as 0.
        callViewModel.viewStateLive.observe(this) { lastViewState = ViewStateMaps.pttStateCodes[it] ?: 0 }
        callViewModel.callState.observe(this) { showCallEndedStatus(it) }

        // All three observers redraw the overlay with the current enabled flag, so a change of
        // brightness or of the force flag applies at once.
        callViewModel.surveillanceCallEnabled.observe(this) { showSurveillanceView(it) }
        callViewModel.surveillanceCallBrightness.observe(this) {
            showSurveillanceView(callViewModel.surveillanceCallEnabled.value == true)
        }
        callViewModel.forceBlankScreen.observe(this) {
            showSurveillanceView(callViewModel.surveillanceCallEnabled.value == true)
        }

        val resolver: ContentResolver? = contentResolver
        if (resolver != null) {
            // Watches all system settings, including descendant URIs, with the tunables and the
            // main-thread handler; onDestroy unregisters it.
            eschatContentObserver = VolumeSettingObserver(uiTunables, handler)
            resolver.registerContentObserver(Settings.System.CONTENT_URI, true, eschatContentObserver)
        }

        for (fragment in supportFragmentManager.fragments) {
            Debugger.i("PTTFRAGCONFIG", "fragments in PttActivity $fragment")
        }

        // Fatal errors of the service arrive as an intent (ESChatService.killMe), which the intent
        // handler passes to showFatalError.
        commonUseCase.register(this)
    }

    /**
     * Undoes what onCreate registered, in roughly the same groups, before super.onDestroy.
     */
    override fun onDestroy() {
        logInfo(TAG, "onDestroy")
        // Marks the busy LiveData as set while the activity goes away.
        onBackPressRegistered(true)

        permissionFactory.instance = null
        permissionFactory.appOrienMng = null
        permissionFactory.setLifecycle(null)

        val listener = androidFeatureListener
        if (listener != null) {
            androidFeatureManager.unregisterForListener(listener)
        }
        androidFeatureManager.setActivity(null)

        dialogFactory.fragmentManager = null
        dialogFactory.context = null
        // The widget is removed from the configuration manager so it no longer receives
        // configuration changes after the activity is gone.
        configManager.removeListener(binding.chatWidget)

        supportFragmentManager.unregisterFragmentLifecycleCallbacks(viewStateManager.fragmentCallbacks)
        lifecycle.removeObserver(application as PttApp)

        val resolver: ContentResolver? = contentResolver
        resolver?.unregisterContentObserver(eschatContentObserver)
        super.onDestroy()
    }

    /**
     * Both volume keys are consumed and adjust the stream the core's service bridge reports, or
     * stream 0 when the service is unbound, with the system volume UI shown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val client = if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core else null
        val streamType = client?.serviceBridge?.getStreamType() ?: 0
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (ESChatServiceConnection.bound) {
                    // The headset manager stores the volume before raising and again after
                    // lowering; both calls are skipped when the service is unbound.
                    ESChatServiceConnection.service?.service?.core?.headsetManager?.storeCurrentVolume2()
                }
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.headsetManager?.storeCurrentVolume2()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * A new intent for the running activity goes straight to the same intent handler that onResume
     * uses.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentProcessor.handleIntent(intent)
    }

    /**
     * Stores the last view and, for view code 8, the selected group's id, so they can be read
     * again later. The audio helper is then told the app goes to the background.
     */
    override fun onPause() {
        logInfo(TAG, "onPause")
        val viewState = lastViewState
        if (viewState == 8) {
            val group = pttActivityViewModel.selectedGroup
            if (group != null) {
                ViewUtils.putPrefInt(this, "LAST_SEEN_GROUP_ID", group.id)
            }
        }
        ViewUtils.putPrefInt(this, "LAST_SEEN_VIEW", viewState)
        pttActivityViewModel.audioHelper.enterBackground()
        super.onPause()
    }

    /**
     * Besides logging, tracks location denials across rounds, updates location on a grant, resets
     * the location flags on a full grant for request 5 or 9, and then either explains the denied
     * permissions again or stops asking for location.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val allPermsGranted = PermissionHelper.allGranted(grantResults)
        Debugger.w(
            TAG,
            "onRequestPermissionsResult request=$requestCode, permsSize=${permissions.size}, grantsSize=" +
                "${grantResults.size}, result=$allPermsGranted",
        )
        var locPermRequested = false
        var locPermsDeniedInProgress = 0
        var allPermsDeniedInProgress = 0
        // A result of 0 is PackageManager.PERMISSION_GRANTED; any other value counts as denied.
        for (idx in grantResults.indices) {
            Debugger.w(
                TAG,
                "onRequestPermissionsResult: perm=${permissions[idx]}=" +
                    if (grantResults.isNotEmpty()) grantResults[idx].toString() else "null",
            )
            if ("android.permission.ACCESS_FINE_LOCATION" == permissions[idx] ||
                "android.permission.ACCESS_BACKGROUND_LOCATION" == permissions[idx]
            ) {
                // While no location entry has been denied, a granted one keeps the count at 0.
                // After the first denial, every later location entry adds 1, granted or not.
                if (locPermsDeniedInProgress == 0 && grantResults[idx] == 0) {
                    locPermsDeniedInProgress = 0
                } else {
                    locPermsDeniedInProgress++
                }
                locPermRequested = true
            }
            if (grantResults[idx] != 0) {
                allPermsDeniedInProgress++
            }
        }
        if (locPermRequested) {
            // Example: fine location denied in two rounds in a row gives 1 and then 2; a round in
            // which every location entry is granted resets it to 0.
            locPermDenied = if (locPermsDeniedInProgress > 0) locPermDenied + 1 else 0
        }
        Debugger.i(
            TAG,
            "onRequestPermissionsResult requestCode=$requestCode locPermRequested=$locPermRequested" +
                " locPermDenied=$locPermsDeniedInProgress allPermsGranted=$allPermsGranted",
        )
        if (locPermRequested && locPermsDeniedInProgress == 0) {
            // Any round that granted every location entry asks the core manager to update the
            // location.
            ESChatServiceConnection.getCoreManager()?.updateLocation()
        }
        var recheckPermissions = false
        if (requestCode == 5 || requestCode == 9) {
            if (allPermsGranted) {
                permissionFactory.noLocation = false
                permissionFactory.deniedNotified = false
                locPermDenied = 0
                // On API 30 and above, a full grant for request 5 or 9 leads to another feature
                // permission request when no rationale is needed.
                recheckPermissions = Build.VERSION.SDK_INT >= 30
            } else {
                Debugger.w(TAG, "onRequestPermissionsResult: locPermDenied=$locPermDenied")
            }
        }
        // The rationale is skipped, and location is no longer asked for (noLocation), only when
        // location was requested, location was the only thing denied, and it had already been
        // denied in an earlier round (locPermDenied counts this round too).
        val showSettingsUi = locPermRequested && allPermsDeniedInProgress == locPermsDeniedInProgress && locPermDenied > 1
        val deniedPermissions = PermissionHelper.getDeniedPermissions(this, permissions)
        val nothingToExplain = deniedPermissions.isNullOrEmpty() || showSettingsUi
        // Overrides the false set above. Example: in the second round in a row, only fine location
        // is denied; both counts are 1 and locPermDenied is 2, so noLocation becomes true and no
        // rationale is shown.
        permissionFactory.noLocation = showSettingsUi
        if (!nothingToExplain) {
            // Permissions still denied, without the location give-up case, get the rationale or a
            // new request.
            permissionFactory.requestOrShowRationale(permissions, requestCode)
        } else if (recheckPermissions) {
            permissionFactory.requestFeaturePermissions(baseContext)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs the steps that must repeat on each return to the screen: the permission trigger,
     * re-registration handling, audio stream, intent handling, permission check and any
     * reactivation left by activate.
     */
    override fun onResume() {
        super.onResume()
        logInfo(TAG, "onResume bound=${ESChatServiceConnection.bound}")
        ViewUtils.logStatus(TAG, "onResume intent=$intent")
        // The observer added on the last resume goes, so one request checks once.
        pttActivityViewModel.permissionCheck.removeObservers(this)
        pttActivityViewModel.permissionCheck.observe(this) {
            if (it == true) {
                checkPermissions()
            }
        }
        val currentInitState = initViewModel.state.value
        // When already registered, the feature manager is refreshed and onRegistered runs again,
        // so the screen and the emergency snackbar match the registered state.
        if (currentInitState?.state == InitViewModel.InitState.State.REGISTERED) {
            androidFeatureManager.refresh()
            onRegistered()
        }
        initViewModel.setJCallbackObserver(true)
        // Recents are refreshed only while no call is active.
        if (!callManager.isCallActive()) {
            recentsViewModel.refreshRecents()
        }
        pttActivityViewModel.audioHelper.leaveBackground()
        // volumeControlStream gets the helper's stream type, or Int.MIN_VALUE when it has none.
        volumeControlStream = pttActivityViewModel.audioHelper.getStreamType() ?: Int.MIN_VALUE
        intentProcessor.handleIntent(intent)
        // Runs after handleIntent, so a permission request taken from this intent by
        // onIntentRequestPermissions is sent right away.
        checkPermissions()

        ViewUtils.logStatus(
            TAG,
            "checkForReactivation check acode=${activationViewModel.currentActivationCode} icode=${initViewModel.pendingIntentCode}",
        )
        // pendingIntentCode is set by activate when a different activation code arrived.
        val code = initViewModel.pendingIntentCode
        if (code != null) {
            clearActivationPending(true)
            val sessionStopped = lastSessionState == 1 || lastSessionState == 0
            ViewUtils.logStatus(TAG, "checkForReactivation code=$code sessionStopped=$sessionStopped state=$lastSessionState")
            // With the session still running, reactivation asks first. OK reactivates, and cancel
            // forgets the code. With the session in state 1 or 0 it reactivates without asking.
            if (!sessionStopped) {
                dialogFactory.showYesNoCancelDialog(
                    getString(R.string.alert),
                    getString(R.string.reactivate_msg, getString(com.britetia.csmlib.R.string.app_name)),
                    getString(R.string.ok),
                    { doReactivation(code) },
                    getString(R.string.cancel),
                    { initViewModel.pendingIntentCode = null },
                    "REACTIVATE_DIALOG",
                )
            } else {
                doReactivation(code)
            }
        }
    }

    /**
     * For session states 11, 12 and 13 the session status is shown instead of the call result. In
     * state 1, when isServiceFlagSet(true) is false, status 11 is shown. Otherwise end reasons 2
     * and 25 show nothing and every other reason shows an error snackbar.
     */
    fun showCallEndedStatus(event: CallEndedEvent) {
        val state = lastSessionState
        if (state != 13 && state != 11 && state != 12) {
            if (state == 1 && !pttActivityViewModel.isServiceFlagSet(true)) {
                showStatusSnackbar(11)
            } else {
                val endCode = event.reason
                if (endCode != 2 && endCode != 25) {
                    val anchor = getSnackbarAnchor()
                    val text = ErrorTextKt.getCerReasonText(this, event.answered, event.isGroup, event.reason)
                    val call = event.call
                    // The snackbar carries the event, so its send-message action can come back
                    // through onSendMessage with the same call.
                    snackBarUtil.showError(
                        anchor,
                        text,
                        if (call != null) ViewUtils.getCallTitle(call, this) else null,
                        event.sendMessage,
                        event,
                    )
                }
            }
        } else {
            showStatusSnackbar(state)
        }
    }

    /**
     * The app's own configuration listener runs the permission check again on each configuration
     * change.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        checkPermissions()
    }

    /**
     * The dialog for a call that ended because the other side did not respond (5) or the call was
     * dropped (12).
     */
    fun showCallEndDialog(event: CallEndedEvent) {
        // The OK action does nothing beyond closing the dialog.
        dialogFactory.showYesDialog(
            getString(R.string.alert),
            ErrorTextKt.getCerReasonText(this, event.answered, event.isGroup, event.reason),
            getString(R.string.ok),
            {},
            "TAG_END_CALL_DIALOG",
        )
    }

    /**
     * After the device configuration was reset from the OAuth screen, the OAuth sign-in the core was
     * waiting for is dropped with it, and the activation screen is shown.
     */
    fun onDeviceConfigReset() {
        activationViewModel.updateOauthSession(null)
        navigateToActivation()
    }

    /**
     * Error dialogs need a fragment in the container; with none the error is dropped. Codes 0, 10,
     * 20 and 40 sign the app out through quitApp and still show the dialog afterwards.
     */
    fun showErrorDialog(errorCode: Int, errorMsg: String?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) ?: return
        Debugger.e(TAG, "showErrorDialog e=${ErrorCode.getName(errorCode)}, x=$errorMsg, f=$fragment")
        if (fragment is ActivationFragment) {
            dialogFactory.dismissDialogs("SIGNING_IN", "SIGNING_OUT")
            // On the activation screen, error 9 only closes an open config-update-timeout dialog.
            // It goes on to the error dialog when there is none to close.
            if (errorCode == 9 && dialogFactory.dismissIfNeeded("TAG_CONFIG_UPDATE_FAILURE_TIMEOUT")) {
                return
            }
        }
        if (errorCode == 0 || errorCode == 10 || errorCode == 20 || errorCode == 40) {
            quitApp()
        }
        val anchor: View? = getSnackbarAnchor()
        if (anchor != null) {
            // The dialog offers email support, which comes back through onEmailSupport.
            ViewUtils.showDialogWithEmailSupport(errorCode, errorMsg, dialogFactory, this, this, "ERROR")
        }
    }

    /**
     * Recents are refreshed before their tab is selected.
     */
    override fun openRecents() {
        recentsViewModel.refreshRecents()
        pttActivityViewModel.selectTab(4)
    }

    /**
     * Goes to activation, or to the OAuth screen when both OAuth codes are present. The
     * signing-out dialog is closed first in both cases.
     */
    fun navigateToActivation() {
        dialogFactory.dismissDialog("SIGNING_OUT")
        val deviceCode = activationViewModel.getOauthDeviceCode()
        val hasOAuthCodes = !deviceCode.isNullOrEmpty() && !activationViewModel.getOauthUserCode().isNullOrEmpty()
        if (!hasOAuthCodes) {
            // The back stack is cleared, and an ActivationFragment already in the container is
            // reused instead of replaced by a new one.
            popAllFragmentsInBackStack()
            val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? ActivationFragment
            replace(current ?: ActivationFragment(), "activation")
        } else {
            navigateToOAuthScreenIfApplicable(null, true)
        }
    }

    /**
     * Opens the compose screen for an intent: a group with a positive uid, otherwise the users the
     * contact list knows. With neither, it shows the messages tab with sharing instructions. A
     * group or user list that resolves to nothing does nothing.
     */
    override fun sendMessage(data: IntentMessageData) {
        getSystemService(NotificationManager::class.java)?.cancel(data.requestCode)
        val group = data.group
        val receivers = data.users
        if (group != null && group.uid > 0) {
            Debugger.w(TAG, "onIntentComposeMessage group")
            val entry = groupListUseCase.getGroupByGid(group.uid)
            if (entry != null) {
                messageViewModel.postGroup(MessagingEvent(MessagingDestination.GROUP_CHANNEL_LIST, entry))
                navigateToComposeFragment()
            }
        } else if (!receivers.isNullOrEmpty()) {
            Debugger.w(TAG, "onIntentComposeMessage adhoc")
            val entries = receivers.mapNotNull { receiver -> receiver?.let { contactListUseCase.getEntry(it.uid) } }
            if (entries.isNotEmpty()) {
                messageViewModel.postContacts(
                    MessagingEvent(MessagingDestination.CONTACT_LIST, ArrayList(entries)),
                )
                navigateToComposeFragment()
            }
        } else {
            Debugger.w(TAG, "onIntentComposeMessage external share")
            openMessages()
            showToast(getString(R.string.share_message_instructions), 1)
        }
    }

    /**
     * Signs the core out, clears the OAuth session and returns to activation, once per sign-out. A
     * call while signingOut is set returns at once, and the init observer's state-8 branch
     * finishes the sign-out.
     */
    fun signOut(showSigningOutDialog: Boolean = true) {
        if (signingOut) {
            return
        }
        Debugger.i(
            TAG,
            "signOut showSigningOutDialog=$showSigningOutDialog sdkCfg=${activationViewModel.getRawConfig()}" +
                " uiCfg=${configManager.getConfiguration()}",
        )
        dialogFactory.dismissDialogs("SIGNING_IN", "SIGNING_OUT")
        if (showSigningOutDialog) {
            dialogFactory.showProgressDialog(
                getString(R.string.signing_out_title),
                getString(R.string.signing_in_message),
                false,
                "SIGNING_OUT",
            )
        }
        // Recent calls are deleted only when the session being left was an OAuth session.
        val signedOutOfOauthSession = activationViewModel.isOAuthSession() == true
        Debugger.i(TAG, "deletedRecentIfSigningOutOfOauthSession signedOutOfOauthSession=$signedOutOfOauthSession")
        if (signedOutOfOauthSession) {
            recentsViewModel.deleteAllRecentCalls()
        }
        activationViewModel.commonUseCase.signOut(false)
        activationViewModel.updateOauthSession(null)
        // This is set before checkStatus so the observer's state-8 branch sees it and restarts the
        // core with the provisioning config.
        signingOut = true
        pendingRequest = null
        // The observer has to be attached before checkStatus so the states emitted during sign-out
        // reach it and drive the activation navigation. LiveData ignores a repeat observe of the
        // same observer with the same owner.
        initViewModel.state.observe(this, initStateObserver)
        initViewModel.checkStatus(true)
        // The back stack is cleared before activation is shown, so back does not return to screens
        // of the old session.
        popAllFragmentsInBackStack()
        navigateToActivation()
    }

    fun killApp() {
        killMe()
    }

    /**
     * The snackbar's retry action shows the current snackbar again and then runs
     * reconnectCallManager in a coroutine on the main dispatcher.
     */
    override fun onTryAgain() {
        Debugger.w(TAG, "reconnect")
        snackBarUtil.showCurrent(getSnackbarAnchor())
        launch {
            reconnectCallManager()
        }
    }

    // The snackbars call only onTryAgain, onSendMessage and onEmailSupport of their listener.
    override fun onCallEnded() {
    }

    override fun onAlertDismissed() {
    }

    override fun onEmergencyClosed() {
    }

    /**
     * Requests from an intent are stored as required and sent by the next checkPermissions, which
     * onResume runs right after handling the intent.
     */
    override fun onIntentRequestPermissions(perms: Array<String>, requestCode: Int) {
        Debugger.i(TAG, "onIntentRequestPermissions: EXTRA_REQUEST_PERMISSIONS: $requestCode")
        pendingRequest = PermissionRequest(perms, requestCode, true)
    }

    /**
     * Fatal errors from the service are shown as error code 18 with the given message.
     */
    override fun showFatalError(message: String?) {
        showErrorDialog(18, message)
    }

    override fun onEmailSupport() {
        Debugger.w(TAG, "navigateToEmailSupport")
        navigateToEmailSupportFragment()
    }

    companion object {
        private const val TAG = "PTT"
        /**
         * Upper bound of the 0–100 brightness percentage used by showSurveillanceView.
         */
        private const val MAX_BRIGHTNESS = 100
    }
}
