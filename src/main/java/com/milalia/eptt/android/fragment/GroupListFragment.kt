/*
 * Shows the groups in a RecyclerView, where the user can select, star, swipe, search and open
 * context menus on them, and passes those actions on to the shared view models and the chat
 * service. The main view models are fetched from the parent fragment in onViewCreated, which runs
 * after onCreateView, so onCreateView can use only callViewModel and the injected lateinit
 * helpers. LiveData observers push filtered lists, search results and selection changes into the
 * adapter. Search text goes through queryTextChange into viewModel.searchState and may schedule a
 * timed task on the service's session controller. The listeners registered in onViewCreated and
 * onResume are removed again in onDestroyView.
 */
package com.milalia.eptt.android.fragment

import androidx.databinding.DataBindingUtil
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.adapter.GroupListAdapter
import com.milalia.eptt.android.contextmenus.groupListContextMenu
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.ext.navigateToCreateGroupFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.util.view.LinearLayoutManagerWithSmoothScroller
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.GroupListViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.jcommon.Debugger
import app.config.ConfigurationManager
import app.ui.binding.GroupListBinding
import androidx.lifecycle.ViewModelProvider
import app.map.model.MapViewModel2
import app.callpanel.receivers.GroupListPresenter
import app.ui.listeners.GroupCallStartedObserver
import app.ui.listeners.GroupCountObserver
import app.ui.listeners.GroupListEventObserver
import app.ui.listeners.SearchResultsObserver
import app.ui.listeners.SearchTextObserver
import app.chat.swipe.GroupSwipeCallback
import app.chat.swipe.GroupSwipeListener
import app.drawer.dsl.ViewUtils
import app.messaging.model.MessagingEvent
import app.group.ui.GroupIconProvider
import app.viewmodel.ListManagerViewModel
import app.viewmodel.SharedFragmentViewModel

class GroupListFragment : BaseFragment(ViewState.GroupListViewState.INSTANCE), GroupListAdapter.GroupListListener,
    GroupListPresenter.GroupListView, SwipeRefreshLayout.OnRefreshListener, ConfigurationManager.ConfigListener, GroupListAdapter.ListManagementListener, GroupSwipeListener {

    lateinit var binding: GroupListBinding
    lateinit var sharedFragmentVm: SharedFragmentViewModel
    lateinit var viewModel: GroupListViewModel
    lateinit var showMapViewModel: MapViewModel2
    lateinit var listManagerViewModel: ListManagerViewModel
    lateinit var viewAdapter: GroupListAdapter
    private var configuration: Configuration? = null
    private var createGroupMenuItem: MenuItem? = null
    @JvmField
    var searchMenuItem: MenuItem? = null
    private var clearSelectionVisible = false
    private var clearSelectionMenuItem: MenuItem? = null
    lateinit var menuHandler: GroupListPresenter
    lateinit var swipeCallBack: GroupSwipeCallback
    lateinit var defaultCalleeUsc: DefaultCalleeUseCase
    lateinit var grpMemberUtil: GroupIconProvider

    /**
     * Rebuilds the search state from the query and then refreshes the groups. The limit is passed
     * as the timeout to storeWithTimeout: 0 when a query is submitted and 1500 ms while typing. A
     * null or empty query clears filterString, and other queries are trimmed, so "  ab " becomes
     * "ab".
     */
    fun queryTextChange(query: String?, limit: Long) {
        with(viewModel) {
            // Contact search is on only when the configuration's feature key at index 4 is true.
            // It is off when there is no configuration yet.
            val shouldSearchContact = configurationData.value?.run { featureKeys[4] } ?: false
            searchState.filterString = if (query.isNullOrEmpty()) null else query.trim()
            searchState.groupEntries.clear()
            // Cancels the task from the previous keystroke so that only the newest query can start
            // a timed search.
            if (searchState.timerTask != null) searchState.cancelFilterTimer()
            val filter = searchState.filterString
            // Only filters of three or more characters start a task. For example, "ab" (length 2)
            // refreshes locally with no task, while "abc" schedules one if the feature key allows
            // it.
            if (filter != null && filter.isNotEmpty() && filter.length > 2 && shouldSearchContact) {
                searchState.timerTask = null
                val task = searchState.GroupListSearchTimerTask(filter)
                searchState.timerTask = task
                // When the service is not bound, timerTask is still set but nothing is scheduled.
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let { service ->
                        service.sessionController.storeWithTimeout(task, limit)
                    }
                }
            }
            // Set from the feature flag alone, so it is true even when the filter was too short to
            // schedule a task.
            searchState.filterPending = shouldSearchContact
            // postValue delivers the value on the main thread later, and the SearchTextObserver
            // registered in onViewCreated receives it.
            searchText.postValue(searchState.filterString)
            refreshGroups()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.create_group_menu_item -> {
            requireActivity().navigateToCreateGroupFragment()
            true
        }
        // Clears the selection in three places: the call view model, the adapter's highlight and
        // the visibility of the clear-selection menu item.
        R.id.clear_selection -> {
            callViewModel.clearSelection(1)
            viewAdapter.setSelectedGroup(null)
            onActivatedChanged(false)
            true
        }
        else -> false
    }

    override fun onItemSelected(strId: Int) {
        showToast(getString(strId))
    }

    /**
     * The spinner is stopped at once, so the layout shows no progress while the requested refresh
     * runs.
     */
    override fun onRefresh() {
        binding.refreshLayout.isRefreshing = false
        viewModel.common.requestRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i(TAG, "onCreateOptionsMenu")
        inflater.inflate(R.menu.menu_groups, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<GroupListBinding>(inflater, R.layout.group_list_frag, container, false).apply {
            Debugger.i(TAG, "setup recycler view")
            // The adapter starts with the call view model's current group selected, so the
            // highlight survives the view being recreated.
            viewAdapter = GroupListAdapter(this@GroupListFragment, grpMemberUtil).apply {
                setSelectedGroup(callViewModel.originateCallGroups.selectedGroup)
            }
            recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(recyclerView.context)
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false // No crossfade
            ViewUtils.addDividerItemDecoration(recyclerView)
            recyclerView.adapter = viewAdapter
            // Reading itemTouchHelper here first builds it from swipeCallBack, so swipeCallBack
            // must be injected before onCreateView.
            itemTouchHelper.attachToRecyclerView(recyclerView)
            swipeCallBack.adapter = viewAdapter
        }
        return binding.root
    }

    /**
     * Undoes the registrations from onViewCreated and onResume so that the destroyed view no
     * longer receives adapter or configuration callbacks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewAdapter.listeners.remove(this)
        viewAdapter.lmListeners.remove(this)
        viewModel.common.removeConfigurationListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These view models are scoped to the parent fragment, so sibling fragments under the same
        // parent share the same instances. Without a parent fragment they are never assigned, and
        // the first read of viewModel below throws.
        parentFragment?.apply {
            viewModel = ViewModelProvider(this, eschatViewModelFactory)[GroupListViewModel::class.java]
            listManagerViewModel = ViewModelProvider(this, eschatViewModelFactory)[ListManagerViewModel::class.java]
            showMapViewModel = ViewModelProvider(this, eschatViewModelFactory)[MapViewModel2::class.java]
            sharedFragmentVm = ViewModelProvider(this, eschatViewModelFactory)[SharedFragmentViewModel::class.java]
        }
        viewModel.selectedGroupData.observe(viewLifecycleOwner, { group ->
            Debugger.i(TAG, "onViewCreated viewModel.selectedGroup id=${viewModel.selectedGroupData.value?.id} name=${viewModel.selectedGroupData.value?.name}")
            selectGroup(group)
        })
        viewModel.apply {
            filterText.observe(viewLifecycleOwner, Observer { groupList ->
                viewAdapter.updateResults(groupList)
            })
            // Each new filtered list also rechecks the default callee against the groups now
            // shown.
            filteredGroupList.observe(viewLifecycleOwner, Observer { filteredGroupList ->
                viewAdapter.updateValues(filteredGroupList)
                defaultCalleeUsc.checkDefaultCallee()
            })
            selectorStateData.observe(viewLifecycleOwner, GroupListEventObserver<Any>(this@GroupListFragment))
        }
        binding.refreshLayout.setOnRefreshListener(this)
        viewAdapter.listeners.add(this@GroupListFragment)
        menuHandler.view = this
        swipeCallBack.listener = this
        viewModel.common.addConfigurationListener(this)
        configuration = viewModel.common.configuration
        viewModel.channelIndexData.observe(viewLifecycleOwner, GroupCountObserver<Any>(this))
        viewModel.apply {
            listManagerViewModel.groupResults.observe(viewLifecycleOwner, SearchResultsObserver<Any>(this@GroupListFragment))
            searchText.observe(viewLifecycleOwner, SearchTextObserver<Any>(this@GroupListFragment))
        }
        callViewModel.groupCallStarted.observe(viewLifecycleOwner, GroupCallStartedObserver<Any>(this@GroupListFragment))
        observeOffTabNavigation()
        viewAdapter.lmListeners.add(this)
        // Pull-to-refresh is enabled only when the tab view model allows messaging.
        binding.refreshLayout.isEnabled = tabViewModel.canShowMessaging()
    }

    /**
     * The flag is stored because the menu item may still be null here, and onPrepareOptionsMenu
     * applies the flag when the menu is prepared.
     */
    override fun onActivatedChanged(active: Boolean) {
        clearSelectionVisible = active
        clearSelectionMenuItem?.isVisible = active
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The menu items are updated only while this fragment is visible or is the current view
        // state, so another tab's menu is left alone.
        if (this@GroupListFragment.isVisible || isCurrentViewState()) {
            createGroupMenuItem = menu.findItem(R.id.create_group_menu_item)
            // Uses the same feature key at index 4 that enables contact search in queryTextChange,
            // and hides the item when there is no configuration.
            createGroupMenuItem?.isVisible = configuration?.run { featureKeys[4] } ?: false
            searchMenuItem = menu.findItem(R.id.app_bar_search)
            searchMenuItem?.isVisible = true
            clearSelectionMenuItem = menu.findItem(R.id.clear_selection)
            clearSelectionMenuItem?.isVisible = clearSelectionVisible
            (searchMenuItem?.actionView as? SearchView)?.apply {
                if (this.parent != null) this.removeAllViews() else {
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            Debugger.s(TAG, "QuerySubmit search string =$query")
                            // Searches run only while this list is shown, because the SearchView
                            // can belong to a menu that other fragments use too.
                            if (this@GroupListFragment.isVisible && isCurrentViewState()) {
                                this@GroupListFragment.onItemToggled()
                                // display results immediately
                                queryTextChange(query, 0)
                            }
                            return true
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            Debugger.i(TAG, "QueryChange search string = $newText")
                            if (this@GroupListFragment.isVisible && isCurrentViewState()) {
                                queryTextChange(newText, 1500L)
                            }
                            return true
                        }
                    })
                }
            }
            // Runs the onResume steps again (title, selection and full redraw) each time the menu
            // is prepared.
            onResume()
        }
    }

    /**
     * Sets the tab title and reapplies the selection each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        tabViewModel.title.value = getString(R.string.groups_fragment)
        viewAdapter.lmListeners.add(this@GroupListFragment)
        Debugger.i(TAG, "applyCurrentCsmSelectedChannel id=${viewModel.selectedGroupData.value?.id} name=${viewModel.selectedGroupData.value?.name}")
        // Uses the group already held in selectedGroupData if there is one. Otherwise it asks the
        // channel selector to apply its current channel.
        if (viewModel.isChannelSelectorEnabled()) {
            viewModel.selectedGroupData.value?.let { selectGroup(it) }
                ?: GroupListViewModel.ChannelSelectorListener.applyCurrentSelectedChannel()
        }
        viewAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        searchMenuItem?.let { searchWithQuery(it, ::queryTextChange) }
        // Cancels any pending timed search so that it cannot fire while the fragment is paused.
        viewModel.searchState.cancelFilterTimer()
    }

    override fun getListManagerVersion(): Int = viewModel._version

    /**
     * Compares by id, so separate Entry objects for the same group count as the default callee.
     */
    override fun isDefaultCallee(group: GroupList.Entry): Boolean =
        defaultCalleeUsc.getDefaultGroup()?.id == group.id

    override fun showGroup(group: GroupList.Entry) {
        // Sets the tab position to 3 and hands the group to the map view model.
        tabViewModel.tabPosition.value = 3
        showMapViewModel.selectGroup(group)
    }

    /**
     * Keeps the adapter highlight and the call view model's selection in step, setting both when
     * active and clearing both otherwise.
     */
    override fun onGroupActivated(group: GroupList.Entry, active: Boolean) {
        viewAdapter.setSelectedGroup(if (active) group else null)
        if (active) {
            callViewModel.selectGroup(group)
        } else {
            callViewModel.clearSelectedGroup(group)
        }
    }

    override fun onSelectorAttached() {
        callViewModel.clearSelection(1)
    }

    override fun isSelectable(): Boolean =
        viewModel.isChannelSelectorEnabled()

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Only items added by showContextMenu belong to menu group 2
        if (item.groupId == 2) {
            menuHandler.menuItemSelected(item)
        }
        // Always returns false, so the menu selection is still offered to the other handlers after
        // this one.
        return false
    }

    override fun showContextMenu(menu: ContextMenu?, group: GroupList.Entry, canHideGroup: Boolean) {
        menu?.run {
            // Stores the entry before the menu is built so that menuItemSelected later knows which
            // group the chosen item refers to.
            menuHandler.selectedEntry = group
            groupListContextMenu(menuHandler.common, group, menuHandler.defaultCallee, canHideGroup).items
                .filter { it.show }
                .forEach {
                    // Each visible item is added under menu group 2, which onContextItemSelected
                    // checks, and all items use order 0.
                    add(2, it.id, 0, it.title)
                }
        }
    }

    override fun showGroupUpdate(group: GroupList.Entry) {
        // Posts the group as a messaging event before navigating, so the compose screen can read
        // it from offTabViewModel.
        offTabViewModel.postGroup(MessagingEvent(MessagingDestination.GROUP_CHANNEL_LIST, group))
        requireActivity().navigateToComposeFragment()
    }

    override fun addEntry(entry: ListManagementResponse.LmEntry) {
        showToast(getString(R.string.adding_group))
        listManagerViewModel.addEntry(entry)
        // Moves the entry from this list into the list manager: it is added there and removed
        // here.
        viewModel.removeGroupFromList(entry)
    }

    override fun submitChanges() {
        viewModel.refreshGroups()
    }

    private fun selectGroup(group: GroupList.Entry) {
        Debugger.s(TAG, "selectGroup id=${group.id} name=${group.name}")
        callViewModel.selectGroup(group)
        viewAdapter.selectGroup(group)
        // indexOf uses equals, and a group that is not in the adapter's entries gives -1, so the
        // list does not scroll.
        val index = viewAdapter.entries.indexOf(group)
        if (index >-1){
            try{
                binding.recyclerView.scrollToPosition(index)
            }catch (ex:IndexOutOfBoundsException){
                //ignore invalid position
            }
        }
    }

    override fun onGroupStarred(group: GroupList.Entry, state: Boolean) {
        // Only takes effect when the service is bound and has a contacts cache. Otherwise the star
        // change is dropped.
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.let { service ->
                Debugger.s("GLVM", "setFavoriteContact name=${group.name}, state=$state")
                service.contactsCache?.setGroupEnabled(group, state)
            }
        }
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        this.configuration = configuration
        // Shows the create-group item using the same feature-key rule as onPrepareOptionsMenu, so
        // a configuration change updates a menu that is already shown.
        createGroupMenuItem?.isVisible = configuration?.run { featureKeys[4] } ?: false
    }

    override fun showSelectedGroup(group: GroupList.Entry) =
        viewAdapter.notifyDataSetChanged()

    /**
     * Built lazily, so it uses the swipeCallBack instance that is set when onCreateView first
     * reads it.
     */
    private val itemTouchHelper by lazy { ItemTouchHelper(swipeCallBack) }

    override fun onGroupSwiped(group: GroupList.Entry) {
        // Publishes the swiped group through the shared view model, then hides the clear-selection
        // item.
        sharedFragmentVm.selectedGroupLiveData.value = group
        onActivatedChanged(false)
    }

    /**
     * Unlike the view models above, this one is scoped to this fragment itself, not to its parent.
     */
    val tabViewModel: TabViewModel by viewModels { eschatViewModelFactory }

    companion object {
        private const val TAG = "GLF"
        const val defaultIndex = 0
    }
}
