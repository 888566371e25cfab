/*
 * Builds the main tab screen and keeps it in step with the view models. onCreateView inflates the
 * data-bound layout. onViewCreated then sets up the pager adapter, the drawer and the PTT and
 * emergency buttons, registers every observer, and only then asks vpm to set up the pages. The
 * listener and observer classes are handed this fragment, and the public getters and companion
 * helpers expose its binding, pager and view models outside the class. Tab moves all funnel into
 * selectTab, which posts them to the main looper. updateTabMap stores a new icon map in tabItems
 * and rebuilds the tab strip through refreshTabs.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import app.call.ConnectionFacade
import app.call.state.CallState
import app.chat.adapter.ViewStatePagerAdapter
import app.drawer.dsl.CallNavigator
import app.drawer.dsl.TabItem
import app.drawer.dsl.ViewUtils
import app.ui.binding.MainBinding
import app.ui.listeners.DefaultViewObserver
import app.ui.listeners.DeferredTabAction
import app.ui.listeners.DndSwitchListener
import app.ui.listeners.FragmentConfigObserver
import app.ui.listeners.IncomingCallObserver
import app.ui.listeners.LocationSwitchListener
import app.ui.listeners.PttButtonStateObserver
import app.ui.listeners.PttTouchListener
import app.ui.listeners.TabBackCallback
import app.ui.listeners.TabDrawerListener
import app.ui.listeners.TabEventObserver
import app.ui.listeners.TabMapObserver
import app.ui.listeners.TabMenuClickListener
import app.ui.listeners.TabMenuObserver
import app.ui.listeners.TabPageChangeListener
import app.ui.listeners.TabSelectionObserver
import app.ui.listeners.TabStateObserver
import app.ui.listeners.TabSwitchesObserver
import app.ui.listeners.TabTitleObserver
import app.ui.listeners.TabTitleObserver2
import app.viewmodel.InCallViewModel2
import app.viewmodel.SharedFragmentViewModel
import app.viewmodel.SharedMessageViewModel
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.tabs.TabLayoutMediator
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.managers.ViewPagerManager
import com.milalia.eptt.android.settings.SettingsFragment
import com.milalia.eptt.android.util.ext.addAndAddToBackstack
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.GroupListViewModel
import com.milalia.eptt.android.viewmodel.PttActivityViewModel
import com.milalia.eptt.android.viewmodel.PttButtonUseCase
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.jcommon.Debugger

/**
 * The main screen: a toolbar, the tabs and pager whose pages ViewPagerManager builds from the
 * configuration, the navigation drawer with its tab entries, settings, sign-out and the DND and
 * location switches, and the on-screen PTT and emergency buttons. The listeners and observers in
 * app.ui.listeners do the work; this fragment wires them to the view models.
 */
class TabFragment : BaseFragment(ViewState.TabViewState.INSTANCE) {

    /**
     * Set in onCreateView and read by nearly every method; as a lateinit it throws if touched
     * before the view is inflated.
     */
    lateinit var tabBinder: MainBinding
    /**
     * Must be assigned before onViewCreated, which calls vpm.setupFragments; updateCallState reads
     * it as well.
     */
    lateinit var vpm: ViewPagerManager
    lateinit var cwTabNavIn: CallNavigator
    /**
     * Must be assigned before onViewCreated, because setupPttButton observes its uiState.
     */
    lateinit var pttButtonUseCase: PttButtonUseCase
    lateinit var vpAdapter: ViewStatePagerAdapter
    /**
     * Bound to the main looper, so actions posted by selectTab always run on the UI thread after
     * the current message has finished, never inline.
     */
    @JvmField val uiHandler = Handler(Looper.getMainLooper())
    var appSwitcherItem: MenuItem? = null
    /**
     * Null until the first refreshTabs. It is kept so the next rebuild can detach the old mediator
     * before attaching a new one, which leaves only one mediator bound to the tab layout.
     */
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Maps a pager position to its tab entry and is replaced as a whole by updateTabMap. It stays
     * empty until then, and that empty map is what an earlier refreshTabs hands to
     * TabConfigurator.
     */
    private var tabItems: Map<Int, TabItem> = emptyMap()

    /**
     * Scoped to this fragment, whereas the two below come from the activity's store and live as
     * long as the activity does.
     */
    val tabViewModel: TabViewModel by viewModels { eschatViewModelFactory }
    private val sharedFragmentViewModel: SharedFragmentViewModel by activityViewModels { eschatViewModelFactory }
    private val groupListViewModel: GroupListViewModel by activityViewModels { eschatViewModelFactory }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        tabBinder = DataBindingUtil.inflate(inflater, R.layout.tab_frag, container, false)
        // Ties the layout's LiveData bindings to the view's lifecycle, so they stop when the view
        // is destroyed even if the fragment lives on in the back stack.
        tabBinder.lifecycleOwner = viewLifecycleOwner
        return tabBinder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debugger.i(TAG, "onViewCreated args=${arguments?.getString("TABFRGINSTANCE")}")
        (activity as? AppCompatActivity)?.setSupportActionBar(tabBinder.toolbar)
        tabBinder.toolbar.setNavigationIcon(R.drawable.ic_menu)
        tabBinder.toolbar.setNavigationOnClickListener(TabMenuClickListener(this))

        // Created and set before vpm.setupFragments runs at the end of this method.
        vpAdapter = ViewStatePagerAdapter(this)
        getViewPager().adapter = vpAdapter
        getViewPager().registerOnPageChangeCallback(TabPageChangeListener(this))

        setupDrawer()
        setupPttButton()

        // Every observer uses viewLifecycleOwner, so it is removed with the view and not
        // registered twice when the view is recreated from the back stack.
        tabViewModel.fragmentStateLive.observe(viewLifecycleOwner, FragmentConfigObserver<Any>(this))
        tabViewModel.tabIconLive.observe(viewLifecycleOwner, TabMapObserver<Any>(this))
        tabViewModel.defaultViewLive.observe(viewLifecycleOwner, DefaultViewObserver<Int>(this))
        tabViewModel.tabPosition.observe(viewLifecycleOwner, TabSelectionObserver<Int>(this))
        tabViewModel.resetEvent.observe(viewLifecycleOwner, TabEventObserver<Any>(this))
        tabViewModel.title.observe(viewLifecycleOwner, TabTitleObserver<String>(this))
        // The emergency button is visible only while showEmgBtn is set, and the PTT button is
        // hidden whenever disablePttBtn is set.
        tabViewModel.uiTunableState.observe(viewLifecycleOwner) { state ->
            ViewUtils.setVisible(tabBinder.emergencyButton, state.showEmgBtn)
            ViewUtils.setVisible(tabBinder.pttButton, !state.disablePttBtn)
        }
        tabViewModel.tabsVisible.observe(viewLifecycleOwner) { ViewUtils.setVisible(tabBinder.tabLayout, it) }
        // callWidgetViewModel and pttViewModel are inherited from the base class; updateCallState
        // later reads this same callStatus value.
        callWidgetViewModel.callStatus.observe(viewLifecycleOwner, TabStateObserver<Any>(this))
        pttViewModel.incomingCalls.observe(viewLifecycleOwner, IncomingCallObserver<Any>(this))

        // Runs only after the adapter, drawer and all observers above are in place.
        vpm.setupFragments(false)
        // The result reaches the drawer header through userInfo and TabTitleObserver2;
        // onDrawerOpened asks again each time the drawer opens.
        tabViewModel.refreshUserInfo()
        observeOffTabNavigation()
    }

    /** Back from a screen shown over the tabs with a toolbar of its own: the tabs' toolbar is the action bar again. */
    override fun observeOffTabNavigation() {
        super.observeOffTabNavigation()
        // Only a true value restores the toolbar; a false one leaves the current action bar as it
        // is.
        pttActivityViewModel.busy.observe(viewLifecycleOwner) { back ->
            if (back) (activity as? AppCompatActivity)?.setSupportActionBar(tabBinder.toolbar)
        }
    }

    private fun setupDrawer() {
        // The callback starts disabled and is handed to the drawer listener. Because it is
        // registered with viewLifecycleOwner, the dispatcher drops it when the view is destroyed.
        val backCallback = TabBackCallback(this, false)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        tabBinder.drawerLayout.addDrawerListener(TabDrawerListener(this, backCallback))
        val navigationView = tabBinder.navigationView
        navigationView.setNavigationItemSelectedListener { item -> onDrawerItemSelected(item) }
        // Header 0 holds the labels and switches looked up below; each !! makes a layout without
        // one of them fail here instead of later.
        val header = navigationView.getHeaderView(0)
        val dndLabel = header.findViewById<TextView>(R.id.dndLabel)!!
        val locationLabel = header.findViewById<TextView>(R.id.locationLabel)!!
        header.findViewById<CompoundButton>(R.id.dndSwitch)!!.apply {
            // Checked means available. Only a stored value of 1 unchecks the switch; a missing
            // service or core yields null, which is not equal to 1, so the switch shows checked.
            isChecked = ESChatServiceConnection.service?.service?.core?.coreStateManager?.getStoredDnd() != 1
            dndLabel.text = getString(if (isChecked) R.string.available else R.string.dnd)
            // The listener is attached after the initial state is set, so assigning isChecked
            // above does not reach it.
            setOnCheckedChangeListener(DndSwitchListener(this@TabFragment, dndLabel))
        }
        header.findViewById<CompoundButton>(R.id.locationSwitch)!!.apply {
            isChecked = getCommonUseCase().isLocationFeatureEnabled()
            locationLabel.text = getString(if (isChecked) R.string.location_enabled else R.string.location_disabled)
            setOnCheckedChangeListener(LocationSwitchListener(this@TabFragment, locationLabel))
        }
        tabViewModel.drawerMenus.observe(viewLifecycleOwner, TabMenuObserver<Any>(this, navigationView.menu))
        tabViewModel.drawerState.observe(viewLifecycleOwner, TabSwitchesObserver<Any>(this))
        tabViewModel.userInfo.observe(viewLifecycleOwner, TabTitleObserver2(this,
            header.findViewById(R.id.headerTitle)!!, header.findViewById(R.id.headerSubtitle)!!,
            header.findViewById(R.id.headerStatus)!!))
    }

    private fun setupPttButton() {
        val button = tabBinder.pttButton
        button.setOnTouchListener(PttTouchListener(this))
        pttButtonUseCase.uiState.observe(viewLifecycleOwner, PttButtonStateObserver<Any>(button, PttButtonUpdater(this)))
        // The emergency button works as the emergency key: held, it starts (or cancels) the emergency.
        tabBinder.emergencyButton.setOnTouchListener { _, event ->
            val core = ESChatServiceConnection.service?.service?.core
            // ACTION_CANCEL is handled like a release, so an interrupted gesture also calls
            // cancelEmergencyTimer. Other actions, such as MOVE, do nothing.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> core?.emergencyButtonPress()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> core?.cancelEmergencyTimer()
            }
            // Returning true consumes the DOWN, so the button keeps receiving the UP that follows;
            // its own click handling never runs.
            true
        }
    }

    /**
     * A drawer tab entry carries its pager position as its order; settings and about open their
     * screens and sign-out asks the activity to sign out.
     */
    private fun onDrawerItemSelected(item: MenuItem): Boolean {
        // The drawer is closed first, whichever item was chosen.
        tabBinder.drawerLayout.closeDrawer(GravityCompat.START)
        // Any id not listed here counts as a tab entry. Its mask of 2 makes the move a jump
        // whatever smoothScroll says; for example, an entry with order 3 posts an unsmoothed move
        // to page 3.
        when (item.itemId) {
            R.id.nav_settings -> requireActivity().addAndAddToBackstack(SettingsFragment(), "settings")
            R.id.nav_about -> requireActivity().addAndAddToBackstack(AboutFragment(), "about")
            R.id.nav_sign_out -> (requireActivity() as PttActivity).signOut()
            else -> selectTab(this, item.order, false, 2)
        }
        // Always true, so the tapped item is shown as selected.
        return true
    }

    fun getViewPager(): ViewPager2 = tabBinder.viewPager

    fun getViewModel(): TabViewModel = tabViewModel

    fun getCommonUseCase(): ConnectionFacade = tabViewModel.common

    fun getMainViewModel(): PttActivityViewModel = pttActivityViewModel

    fun getCallStateViewModel(): InCallViewModel2 = pttViewModel

    fun getNavigationViewModel(): SharedMessageViewModel = offTabViewModel

    fun getViewStateViewModel(): SharedFragmentViewModel = sharedFragmentViewModel

    fun getGroupsViewModel(): GroupListViewModel = groupListViewModel

    /** Active while the service holds a call (the activity model's call state is posted by no call event). */
    fun getCallState(): CallState = ESChatServiceConnection.getCoreManager()?.callManager?.calls
        ?.let { calls -> synchronized(calls) { calls.firstOrNull() } }?.let { CallState.Active(it) } ?: CallState.Idle.INSTANCE

    /**
     * True only when the alternate feature is off and getCallState finds a call; with the feature
     * on, it is false even in mid-call.
     */
    fun hasOngoingClassicCall(): Boolean = !getCommonUseCase().isAlternateFeatureEnabled() && !getCallState().isIdle()

    /**
     * Same result as hasOngoingClassicCall.
     */
    fun isOngoingClassicCall(): Boolean = hasOngoingClassicCall()

    /**
     * Searches the fragment's view first and falls back to the drawer's first header when the id
     * is not found there.
     */
    fun findViewById(id: Int): View? = view?.findViewById(id) ?: tabBinder.navigationView.getHeaderView(0)?.findViewById(id)

    fun onDrawerOpened() {
        tabViewModel.refreshUserInfo()
    }

    /**
     * Rebuilds the tab strip over the pager with the icons ViewPagerManager gave.
     */
    fun refreshTabs() {
        // Detaching unhooks the old mediator from the pager and adapter. attach then clears the
        // tab layout and creates one tab per adapter page, each one configured from tabItems.
        tabMediator?.detach()
        tabMediator = TabLayoutMediator(tabBinder.tabLayout, getViewPager(), TabConfigurator(tabItems)).also { it.attach() }
    }

    fun updateTabMap(menuItems: Map<*, *>) {
        // The incoming map is untyped and the cast is unchecked at runtime, so its key and value
        // types are only checked when entries are read.
        @Suppress("UNCHECKED_CAST")
        tabItems = menuItems as Map<Int, TabItem>
        refreshTabs()
    }

    fun refreshCurrentPage() {
        // Only records the pager's current page as the model's currentTab; it neither moves the
        // pager nor reloads the page.
        val position = getViewPager().currentItem
        tabViewModel.currentTab = position
        Debugger.i(TAG, "refreshCurrentPage pos=$position")
    }

    companion object {
        private const val TAG = "TABFRG"

        @JvmField var defaultIndex = 0

        /**
         * Returns the same binding as getBinding.
         */
        @JvmStatic fun getTabBinder(fragment: TabFragment): MainBinding = fragment.tabBinder

        @JvmStatic fun getBinding(fragment: TabFragment): MainBinding = fragment.tabBinder

        /**
         * findItem returns null for an id that is not in the drawer menu, and the non-null return
         * type then throws NullPointerException here.
         */
        @JvmStatic fun getMenuItem(fragment: TabFragment, id: Int): MenuItem = fragment.tabBinder.navigationView.menu.findItem(id)

        /**
         * Moves the pager to [position] on the next main-loop turn. Bit 2 of [mask] means
         * [smoothScroll] was not given and is false.
         */
        @JvmStatic fun selectTab(fragment: TabFragment, position: Int, smoothScroll: Boolean, mask: Int) {
            // A negative position, such as a -1 not-found index, is dropped without posting
            // anything.
            if (position < 0) return
            // For example, (f, 4, true, 0) posts a smooth move to page 4, while mask 2 or
            // smoothScroll false posts a jump. The move runs after the current main-loop message,
            // such as the click that closed the drawer.
            fragment.uiHandler.post(DeferredTabAction(fragment, position, smoothScroll && (mask and 2) == 0))
        }

        /**
         * Alias of selectTab, as is showTab below.
         */
        @JvmStatic fun selectView(fragment: TabFragment, position: Int, smoothScroll: Boolean, mask: Int) =
            selectTab(fragment, position, smoothScroll, mask)

        @JvmStatic fun showTab(fragment: TabFragment, position: Int, smoothScroll: Boolean, mask: Int) =
            selectTab(fragment, position, smoothScroll, mask)

        /**
         * Both this and updateTabs rebuild the tab strip through the instance refreshTabs.
         */
        @JvmStatic fun refreshTabs(fragment: TabFragment) = fragment.refreshTabs()

        @JvmStatic fun updateTabs(fragment: TabFragment) = fragment.refreshTabs()

        /**
         * A call on or off swaps the recents tab with the in-call screen.
         */
        @JvmStatic fun updateCallState(fragment: TabFragment) {
            // A missing status counts as zero active calls, so updateRecentsIcon gets false; one
            // or more active calls passes true.
            val status = fragment.callWidgetViewModel.callStatus.value
            fragment.vpm.updateRecentsIcon((status?.activeCount ?: 0) > 0)
        }
    }
}
