/*
 * The code turns callbacks from the pager manager, the tab fragment controller, the new-message
 * icon manager and the configuration source into StateFlows and LiveData that the tab and drawer
 * UI observe. In init it registers itself with each source, builds the fragments and applies the
 * current configuration, then shows the first message icon and header. It registers as a
 * configuration listener last, so later configuration changes run refreshUserInfo again.
 * Flow-backed state is written in coroutines on the io dispatcher, and LiveData fields are set
 * with postValue, so the callbacks can arrive on any thread.
 */
package com.milalia.eptt.android.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.chat.swipe.DrawerViewState
import app.chat.swipe.HeaderState
import app.chat.swipe.UiTunableState
import app.chat.swipe.ViewPagerState
import app.call.ConnectionFacade
import app.call.MessageUseCase
import app.config.ConfigurationManager
import app.dispatch.DispatcherProvider
import app.drawer.dsl.DrawerTabMenu
import app.drawer.dsl.NavigationListener
import app.drawer.dsl.SingletonHolder
import app.drawer.dsl.TabFragmentController
import app.drawer.dsl.TabFragmentListener
import app.drawer.dsl.TabItem
import app.drawer.dsl.TabSwitchListener
import app.error.text.ContactNameFormatter
import app.ui.status.SingleEvent
import com.milalia.eptt.android.managers.NewMessageIconManager
import com.milalia.eptt.android.managers.ViewPagerManager
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * [ViewModel] behind the tab pager and the navigation drawer.
 *
 * @param vpm Manager that holds the state of the viewPager fragments
 * @param common Source of the configuration and the session state
 * @param messUsc Source of the new message count shown on the messages tab
 */
class TabViewModel(
    val vpm: ViewPagerManager,
    tabFragMng: TabFragmentController,
    val common: ConnectionFacade,
    val messUsc: MessageUseCase,
    val dispatcher: DispatcherProvider,
    newMessIcon: NewMessageIconManager
) : ViewModel(), NavigationListener, TabFragmentListener, ConfigurationManager.ConfigListener, TabSwitchListener,
    CoroutineScope {

    /**
     * True only when all three hold: the session state is not 11, 12 or 13, feature 17 is enabled,
     * and bypass is true. For example, session state 12 gives false whatever the other two are.
     */
    fun canShowMessaging(bypass: Boolean = true): Boolean =
        !when (common.sessionState) {
            11, 12, 13 -> true
            else -> false
        } && common.isFeatureEnabled(17) &&
                bypass

    /**
     * Each access builds a new Job on the io dispatcher, so coroutines launched from this scope do
     * not share one parent Job.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + dispatcher.io()

    val busyState = SingleEvent<Boolean>()
    val fragmentState = MutableStateFlow(ViewPagerState())
    /**
     * asLiveData collects the flow only while the LiveData has an active observer, so its value
     * can be null or older than fragmentState.value.
     */
    val fragmentStateLive = fragmentState.asLiveData()
    val defaultViewFlow = MutableStateFlow(0)
    val defaultViewLive = defaultViewFlow.asLiveData()
    val tabIconFlow = MutableStateFlow(mapOf<Int, TabItem>())
    val tabIconLive = tabIconFlow.asLiveData()

    val drawerMenus = MutableLiveData<List<DrawerTabMenu>>()
    val resetEvent = MutableLiveData<SingletonHolder>()

    val uiTunableState = MutableLiveData<UiTunableState>()
    val drawerState = MutableLiveData<DrawerViewState>()

    val tabPosition = SingleEvent<Int>()
    val title = MutableLiveData<String>()
    val tabsVisible = MutableLiveData<Boolean>()
    /** DND and location are switched through the service, as ConnectionFacade reaches it. */
    @JvmField val availabilityUseCase = common
    @JvmField val locationUseCase = common
    val userInfo = MutableLiveData<HeaderState>()

    var currentTab = 0

    init {
        val position = FragmentPosition.CONTACTS
        vpm.vpmListener = this
        tabFragMng.tabFragmentListener = this
        newMessIcon.callbacks.add(this)
        vpm.setupFragments(false)
        tabFragMng.applyConfiguration(tabFragMng.commonUseCase.configuration)
        updateMessagingIcon()
        refreshUserInfo()

        common.addConfigurationListener(this)
    }

    /**
     * The icon flag is whether the count is above zero: a count of 3 shows the icon and 0 clears
     * it. The count is also returned to the caller.
     */
    fun updateMessagingIcon(): Int {
        val newMessCount = messUsc.newMessageCount()
        Debugger.i("TABVM", "setMessagingIcon newMessCount=$newMessCount")
        vpm.updateMessagesIcon(newMessCount > 0)
        return newMessCount
    }

    override fun onServiceStateUpdated() {
        // LiveData notifies observers on every post, even though the same shared instance is
        // posted each time. Several posts made before the main thread runs are merged into one.
        resetEvent.postValue(SingletonHolder.instance)
    }

    @Synchronized
    override fun onTabUpdated(viewPagerState: ViewPagerState) {
        launch(dispatcher.io()) {
            fragmentState.value = viewPagerState
            for ((key, value) in viewPagerState.fragmentConfig) {
                Debugger.i("TABVM", "fragKey=$key : fragment=${value.fragment}")
            }
        }
    }

    override fun onTabChanged(newTabNum: Int) {
        // The flag is the tab number compared with zero: tab 0 clears the icon and tab 2 shows it.
        vpm.updateMessagesIcon(newTabNum > 0)
    }

    override fun onConfigurationChanged(task: Configuration?) {
        refreshUserInfo()
    }

    override fun setEmergencyCallState(uiTunableState: UiTunableState) =
        this.uiTunableState.postValue(uiTunableState)

    override fun setFeatureFlags(drawerState: DrawerViewState) =
        this.drawerState.postValue(drawerState)

    override fun onDrawerMenusChanged(drawerMenus: List<DrawerTabMenu>) = this.drawerMenus.postValue(drawerMenus)

    @Synchronized
    override fun onMenusUpdated(tabIcon: Map<Int, TabItem>) {
        launch(dispatcher.io()) {
            // A null or empty map is ignored, so the last non-empty tab icon map stays in
            // tabIconFlow.
            if (!tabIcon.isNullOrEmpty())
                tabIconFlow.value = tabIcon
        }
    }

    @Synchronized
    override fun onTabSelected(tab: Int) {
        launch(dispatcher.io()) {
            // Because this reads the LiveData view, state is null until that LiveData has been
            // observed, and in that case defaultTab is not changed.
            val state = fragmentStateLive.value
            if (state != null && state.defaultTab != tab) {
                // This changes defaultTab on the object already held, so the StateFlow sees no new
                // value and emits nothing for this change.
                fragmentState.value?.defaultTab = tab
            }
            // This runs on every selection. StateFlow skips equal values, so selecting the same
            // tab twice emits only once.
            defaultViewFlow.value = tab
        }
    }

    /**
     * This reads common.configuration again on each access and is not cached.
     */
    val configuration get() = common.configuration

    /**
     * Returns the pager position of the given tab
     * @return pager position of the given tab
     */
    fun getFragmentIndex(tab: Int): Int = vpm.getTabPosition(tab)

    fun refreshUserInfo() {
        val configuration = common.configuration
        // With no configuration nothing is posted, and the header keeps whatever value it last
        // had.
        if (configuration != null) {
            val name =
                ContactNameFormatter.formatName(
                    configuration.username,
                    configuration.firstname,
                    configuration.lastname
                )
            val customer = configuration.customer
            val dept = configuration.department
            // The header shows the formatted name together with the customer and department fields
            // taken straight from the configuration.
            userInfo.postValue(HeaderState(name, customer, dept))
        }
    }

    fun setTabPosition(position: Int) = tabPosition.postValue(position)

    @Keep
    enum class FragmentPosition {
        CONTACTS,
        CHANNEL,
        MESSAGE,
        MAP,
        RECENT
    }
}
