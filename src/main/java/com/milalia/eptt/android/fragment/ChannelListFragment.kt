/*
 * Shows the channel list in a RecyclerView and routes each user action on it (RX and TX buttons,
 * taps, long presses, swipes, context menu, search) to view models and use cases. onCreateView
 * builds the adapter and the swipe helper. onViewCreated must run after it: it fetches view models
 * scoped to the parent fragment, subscribes to their LiveData, and registers this fragment as
 * listener on the adapter, the swipe callback and the menu presenter. Channel data flows from
 * channelListViewModel.channelMap into the adapter, while search text goes through
 * applySearchFilter into filterUseCase and comes back as a channel refresh.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.chat.swipe.ChannelSwipeCallback
import app.chat.swipe.ChannelSwipeListener
import app.error.text.ContactNameFormatter
import app.viewmodel.ListManagerViewModel
import app.viewmodel.ChannelMapSwitchMap
import app.viewmodel.SharedFragmentViewModel
import app.callpanel.receivers.ChannelDialogPresenter
import app.call.ConnectionFacade
import app.call.ListenerUseCase
import app.ui.listeners.ChannelConfigObserver
import app.ui.listeners.ChannelCountObserver
import app.ui.listeners.ChannelEntryObserver
import app.ui.listeners.SearchResultsObserver2
import app.ui.listeners.ChannelSearchObserver
import app.ui.listeners.ChannelStateObserver
import app.ui.binding.ChannelListBinding
import app.drawer.dsl.ViewUtils
import app.messaging.model.MessagingEvent

import app.map.model.MapViewModel2
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.adapter.ChannelListAdapter
import com.milalia.eptt.android.contextmenus.channelListContextMenu
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.ext.navigateToCreateGroupFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.util.view.LinearLayoutManagerWithSmoothScroller
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.ChannelListViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger

import javax.inject.Inject

/**
 * Implements the adapter, swipe, refresh and dialog callbacks itself, so a single instance is the
 * listener for all of them; the base class is constructed with the channel-list view state.
 */
class ChannelListFragment : BaseFragment(ViewState.ChannelListViewState.INSTANCE),
        ChannelListAdapter.ChannelActionListener,
        SwipeRefreshLayout.OnRefreshListener,
        ChannelDialogPresenter.ChannelDialogListener,
        ChannelListAdapter.ListManagementListener,
        ChannelSwipeListener {

    @Inject
    lateinit var listenerUseCase: ListenerUseCase

    @Inject
    lateinit var common: ConnectionFacade

    @Inject
    lateinit var swipeCallBack: ChannelSwipeCallback

    @Inject
    lateinit var menuHandler: ChannelDialogPresenter

    @Inject
    lateinit var contactUsecase: ContactListUseCase

    /**
     * Set in onViewCreated only when a parent fragment exists; applySearchFilter checks
     * isInitialized first, so a search arriving before that does nothing.
     */
    lateinit var channelListViewModel: ChannelListViewModel
    private lateinit var tabViewModel: TabViewModel
    private lateinit var showMapViewModel: MapViewModel2
    lateinit var listManagerViewModel: ListManagerViewModel
    private lateinit var sharedFragmentVm: SharedFragmentViewModel

    /**
     * Added to listenerUseCase in onViewCreated and removed in onDestroyView; both calls must use
     * this same value.
     */
    private val listenerKey = ChannelListViewModel.MessageUpdateListener

    /**
     * Kept so onPrepareOptionsMenu can expand the search view and restore a saved filter; it is
     * null until the menu has been prepared.
     */
    private var searchMenuItem: MenuItem? = null

    private lateinit var binding: ChannelListBinding
    /**
     * Replaced on every onCreateView; scrollToChannel in the companion reads its entries.
     */
    lateinit var viewAdapter: ChannelListAdapter

    /**
     * Lazy, so swipeCallBack is read only when the value is first taken in onCreateView, not at
     * construction time, when the injected lateinit field is not yet set.
     */
    private val itemTouchHelper = lazy { ItemTouchHelper(swipeCallBack) }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view lifecycle is the owner, so bound LiveData stops delivering once the view is
        // destroyed.
        val b = DataBindingUtil.inflate<ChannelListBinding>(inflater, R.layout.channel_list_frag, container, false).apply {
            lifecycleOwner = viewLifecycleOwner
        }
        b.recyclerView.apply {
            viewAdapter = ChannelListAdapter()
            layoutManager = LinearLayoutManagerWithSmoothScroller(context)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            ViewUtils.addDividerItemDecoration(this)
            adapter = viewAdapter
            itemTouchHelper.value.attachToRecyclerView(this)
        }
        // The swipe callback works on this same adapter instance, so it must be assigned after
        // viewAdapter is created above.
        swipeCallBack.adapter = viewAdapter

        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All five view models come from the parent fragment's store, so fragments under the same
        // parent share the instances; with no parent, none is set and the lateinit reads below
        // throw.
        parentFragment?.also { it ->
            channelListViewModel = ViewModelProvider(it, eschatViewModelFactory).get(ChannelListViewModel::class.java)
            tabViewModel = ViewModelProvider(it, eschatViewModelFactory).get(TabViewModel::class.java)
            showMapViewModel = ViewModelProvider(it, eschatViewModelFactory).get(MapViewModel2::class.java)
            listManagerViewModel = ViewModelProvider(it, eschatViewModelFactory).get(ListManagerViewModel::class.java)
            sharedFragmentVm = ViewModelProvider(it, eschatViewModelFactory).get(SharedFragmentViewModel::class.java)
        }

        // ChannelMapSwitchMap turns each channel map into list data for the adapter; null
        // emissions are skipped, so the adapter keeps its previous list.
        channelListViewModel.channelMap.switchMap(ChannelMapSwitchMap(channelListViewModel)).observe(viewLifecycleOwner, Observer { it ->
            it?.also {
                viewAdapter.setListData(it)
            }
        })

        // Only the one changed id is rebound, not the whole list.
        channelListViewModel.channelUpdate.observe(viewLifecycleOwner, Observer { channelUpdated ->
            Debugger.i("CHLF", "ChannelUpdated id=" + channelUpdated.id)
            viewAdapter.updateChannel(channelUpdated.id)
        })

        // Registers this fragment for row actions and for list-management responses from the
        // adapter.
        viewAdapter.apply {
            listeners.add(this@ChannelListFragment)
            listManagementListener = this@ChannelListFragment
        }

        binding.refreshLayout.setOnRefreshListener(this)

        listenerUseCase.addListener(listenerKey)
        swipeCallBack.apply {
            listener = this@ChannelListFragment
        }

        // Pull-to-refresh depends on canShowMessaging at the moment the view is created.
        binding.refreshLayout.isEnabled = tabViewModel.canShowMessaging()
        // Each observer class receives this fragment, and the reaction to each value lives in that
        // class.
        channelListViewModel.filterInput.observe(viewLifecycleOwner, ChannelSearchObserver<Any>(this))

        channelListViewModel.viewState.observe(viewLifecycleOwner, ChannelStateObserver<Any>(this))

        channelListViewModel.focusedChannel.observe(viewLifecycleOwner, ChannelEntryObserver<Any>(this))

        listManagerViewModel.groupResults.observe(viewLifecycleOwner, SearchResultsObserver2<Any>(this))

        channelListViewModel.configuration.observe(viewLifecycleOwner, ChannelConfigObserver<Any>(this))

        channelListViewModel.selectedIndex.observe(viewLifecycleOwner, ChannelCountObserver<Any>(this))

        // stateCode is treated as the group id, and the event's unopened value is copied into
        // pinned before the list is refreshed. Example: stateCode 12 writes channel 12; stateCode
        // -7 writes channel -3 and also the adhocChannel object.
        offTabViewModel.selectedMessageLiveData.observe(viewLifecycleOwner, Observer { event ->
            val y0 = channelListViewModel
            Debugger.i("CHLVM", "messageReadEvent")
            Debugger.s("CHLVM", "gid=${event.contextInfo.stateCode}")
            val gid = event.contextInfo.stateCode
            // negative group ids belong to the ad-hoc channel
            val id = if (gid < 0) -3 else gid
            // When no channel has that id, the lookup is null and nothing is written, but
            // refreshChannels still runs.
            y0.channels.channelsById[id]?.pinned = event.unopened

            // The ad-hoc channel's count is also overwritten with this event's value when the
            // group id is negative.
            val adhocChannel = if (gid < 0) y0.channels.adhocChannel else null
            adhocChannel?.also {
                Debugger.i("CHLVM", "messageReadEvent : message read event " + event.unopened)
                it.pinned = event.unopened
            }

            // Runs last, so both writes are in place before the list is rebuilt.
            y0.refreshChannels()
        })

        // Dialog results come back through this fragment's ChannelDialogListener callbacks.
        menuHandler.apply {
            listener = this@ChannelListFragment
        }

        // Touch handling in the adapter uses the same channels object that the RX and TX handlers
        // below call.
        viewAdapter.touchListenerProvider = channelListViewModel.channels
        Debugger.i("CHLF", "listManager Module hash " + listManagerViewModel.hashCode())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("CHLF", "onCreateOptionsMenu")
        // Only inflates the menu; visibility and search wiring happen in onPrepareOptionsMenu,
        // which runs every time the menu is prepared.
        inflater.inflate(R.menu.menu_channels, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The test is an OR, so the block runs while the fragment is added even when another view
        // state is current.
        if (isAdded || isCurrentViewState()) {

            Debugger.i("CHLF", "onPrepareOptionsMenu filterString =${channelListViewModel.filter.value}")

            searchMenuItem = menu.findItem(R.id.app_bar_search)
                    ?.apply {
                        isVisible = true
                    }

            menu.findItem(R.id.create_group_menu_item)?.apply {
                // Shown only when a configuration exists and its feature key at index 4 is true; a
                // null configuration hides the item.
                isVisible = common.configuration?.let { it.featureKeys[4] }
                        ?: false
            }

            (searchMenuItem?.actionView as? SearchView)?.apply {
                // Set again on each prepare, so only the latest listener is active.
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        Debugger.i("CHLF", "QuerySubmit search string =$query")
                        // A submit calls onItemToggled and then filters with no delay.
                        if (isAdded && isCurrentViewState()) {
                            onItemToggled()
                            applySearchFilter(this@ChannelListFragment, query, 0L)
                        }
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        Debugger.i("CHLF", "QueryChange search string = $newText")
                        if (isAdded && isCurrentViewState()) {
                            // Change events pass the longer delay, but the local filter and
                            // refreshChannels inside applySearchFilter still run on every
                            // keystroke.
                            applySearchFilter(this@ChannelListFragment, newText, 1500L)
                        }
                        return true
                    }
                })
            }

            // Restores a stored filter: setQuery with submit true calls onQueryTextSubmit above,
            // which starts an immediate search.
            if (!channelListViewModel.filter.value.isNullOrEmpty()) {
                (searchMenuItem?.actionView as? SearchView)?.also {
                    it.isIconified = false
                    searchMenuItem?.expandActionView()
                    it.setQuery(channelListViewModel.filter.value, true)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Returns false even after handling, so the selection is not reported as consumed.
        if (item.itemId == R.id.create_group_menu_item) {
            requireActivity().navigateToCreateGroupFragment()
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        tabViewModel.title.value = getString(R.string.channel_fragment)

        viewAdapter.listeners.add(this)
        // Rebuilds the list from the current view model data each time the fragment resumes.
        refreshChannelList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registrations made in onViewCreated.
        listenerUseCase.removeListener(listenerKey)
        viewAdapter.listeners.remove(this)
    }

    override fun onPause() {
        super.onPause()
        // Drops a pending delayed group search so that it cannot fire while the fragment is
        // paused.
        channelListViewModel.filterUseCase.cancelSearchTask()
    }

    override fun onRefresh() {
        // The spinner stops at once; the refresh request does not wait for any result.
        common.requestRefresh()
        binding.refreshLayout.isRefreshing = false
    }

    override fun onListRefreshRequested() {
        refreshChannelList()
    }

    fun refreshChannelList() {
        channelListViewModel.refreshChannels()
    }

    /**
     * Picks a messaging target for the channel and posts it on offTabViewModel; the compose screen
     * opens at the end even when no branch posted anything.
     */
    private fun openChannelDestination(c: ESChatChannel) {

        val groupEntry = c.entry
        when {
            // The contact found for the entry's uid becomes a one-item contact list; if no contact
            // is found, nothing is posted.
            groupEntry.groupType == 6 -> {
                // Start 1-to-1 messaging fragment
                val participantEntry = contactUsecase.getEntry(groupEntry.uid)
                participantEntry?.also {
                    offTabViewModel.postContacts(MessagingEvent(MessagingDestination.GROUP_CHANNEL_LIST, arrayListOf(it)))
                }
            }
            // Branch order matters: a known channel matched here never reaches the ad-hoc branch.
            c.isKnown -> {
                offTabViewModel.postGroup(MessagingEvent(MessagingDestination.GROUP_CHANNEL_LIST, c.entry))
            }
            c.isAdhoc -> {
                // A call with null participants posts nothing.
                if (c.hasCall()) {
                    // When in a call, message the call's participants
                    c.call?.also {
                        val participantEntries: Array<Participant>? = it.participants
                        if (participantEntries != null) {
                            offTabViewModel.setInCallParticipants(participantEntries)
                        }
                    }
                } else if (callViewModel.viewStateLive.value?.tabState == true) {
                    // Recipients come from the last call: every participant id for a group call,
                    // otherwise only the peer id, each looked up in the core contacts, with
                    // unknown ids dropped. Example: a group call with ids a and b, where only a is
                    // a contact, posts a one-item list.
                    with(offTabViewModel) {
                        channelUseCase.lastCall?.also { lastCall ->
                            if (ESChatServiceConnection.bound) {
                                ESChatServiceConnection.service?.service?.core?.apply {
                                    val participants = (if (lastCall.isGroupCall) lastCall.participantIds
                                    else arrayOf(lastCall.peerId)).mapNotNull { participantId ->
                                        contacts?.getEntryByUid(participantId)
                                    }
                                    // An empty result is only logged.
                                    if (participants.isNotEmpty()) {
                                        postContacts(MessagingEvent(MessagingDestination.CONTACT_LIST,
                                                participants.toCollection(ArrayList())))
                                    } else {
                                        Debugger.w("SharedMessVM", "setMessagingCall skip null/empty $participants")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        requireActivity().navigateToComposeFragment()
    }

    override fun onRxPressed(channel: ESChatChannel) {
        val y0 = channelListViewModel
        val groupId = channel.entry.id
        // True only for id -3 while that channel has a call; in that case the toast is skipped but
        // the RX transition below still runs.
        val toggleAdhoc = (groupId == -3 &&
                (y0.channels.channelsById[groupId]?.hasCall() ?: false))

        if (!toggleAdhoc &&
                common.isFeatureEnabled(22) && !channel.isSpecialGroup) {
            val c = channel.entry
            // The message comes from the blocked flag before the transition. The label is the
            // alias prefix plus the alias, a space, then the name; an empty alias leaves a leading
            // space before the name.
            Toast.makeText(context,
                    getString(if (c.blocked) R.string.enabling_channel
                    else R.string.disabling_channel,
                    "${c.externalAlias.run {
                        if (isNullOrEmpty()) ""
                        else "${ContactNameFormatter.aliasPrefix}${c.externalAlias}"
                    }} ${c.name}"),
                    Toast.LENGTH_SHORT)
                            .show()
        }
        // Runs on every press, whatever the toast condition was.
        channelListViewModel.channels.transitionRxState(channel.entry.id)
    }

    /**
     * Click and open only call onItemToggled; a tap opens a destination through onChannelClick.
     */
    override fun onChannelClicked(channel: ESChatChannel) {
        onItemToggled()
    }

    override fun onChannelOpened(channel: ESChatChannel) {
        onItemToggled()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val w0 = viewAdapter
        // The adapter sets this; data is null when no row is behind the context menu.
        val k1 = w0.selectedChannel

        // Group 2 is the group that onPopulateContextMenu gives each item it adds, so other
        // context menu items fall through with false.
        return if (k1.data != null && item.groupId == 2) {
            Debugger.i("CHLF", " context menu selected in channel fragment")
            menuHandler.onChannelContextMenuSelected(item, k1.data as ESChatChannel)

            true
        } else {
            false
        }
    }

    override fun onChannelLongClick(channel: ESChatChannel) {
        // The tab switches to position 3 even for an unknown channel, which gets a toast instead
        // of a map selection.
        tabViewModel.setTabPosition(3)
        with(showMapViewModel) {
            if (!channel.isKnown) {
                showToast(getString(R.string.cannot_show_on_map))
            } else {
                selectGroup(channel.entry)
            }
        }
    }

    override fun onChannelClick(channel: ESChatChannel) {
        openChannelDestination(channel)
    }

    /**
     * The mail toggle opens the same destination as a row click.
     */
    override fun onMailToggled(channel: ESChatChannel) {
        openChannelDestination(channel)
    }

    override fun onTxPressed(channel: ESChatChannel) {
        val focusedChannelList = channel.entry
        // TX is refused only when the entry is listen-only and cannot initiate; listenOnly true
        // with canInitiate true still selects it.
        if (!focusedChannelList.listenOnly || focusedChannelList.canInitiate) {
            channelListViewModel.channels.selectTxById(focusedChannelList.id,
                    ChannelListUseCase.TxSelectionType.USER, "user pressed TX button")
        } else {
            Toast.makeText(context, getString(R.string.cant_join), Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun onListEntryChanged(entryChanged: ListManagementResponse.LmEntry) {
        showToast(getString(R.string.adding_channel))
        // Once the list manager has the entry, every filter entry with the same id is dropped and
        // the list is refreshed; oldGroup carries only the id and name for this match.
        listManagerViewModel.addEntry(entryChanged)

        val y0 = channelListViewModel
        val oldGroup = GroupList.Entry().apply {
            name = entryChanged.name
            id = entryChanged.id
        }
        with(y0.filterUseCase) {
            // Assigns a new ArrayList instead of removing in place.
            entries = entries.filter { groupEntry -> groupEntry.id != oldGroup.id }.toCollection(ArrayList())
            y0.refreshChannels()
        }
    }

    /**
     * A channel with a call publishes the call to groupsLiveData; only when call is null is the
     * group entry published instead. Setting value directly requires the main thread.
     */
    override fun onChannelSwiped(item: ESChatChannel) {
        Debugger.i("CHLF", " channel list swiped to the right")
        with(sharedFragmentVm) {
            item.call?.also {
                groupsLiveData.value = it
            } ?: item.entry.also {
                selectedGroupLiveData.value = it
            }
        }
    }

    override fun onPopulateContextMenu(menu: ContextMenu?, channel: ESChatChannel, me: Boolean) {
        if (menu != null) {
            // Only items with show true are added, all in group 2 with order 0, so
            // onContextItemSelected can tell them apart.
            channelListContextMenu(menuHandler.common, channel, me).items.filter { it.show }.forEach({ item ->
                menu.add(2, item.id, 0, item.title)
            })
        }
    }

    companion object {

        const val defaultIndex = 0

        /**
         * Previous results are cleared and any pending search task is cancelled before a new one
         * is stored. A remote search also needs the feature key at index 3 in the configuration;
         * for example, "abc" schedules a task while "ab" only filters locally. The method always
         * returns true, so the query listeners report each event as handled.
         */
        fun applySearchFilter(f: ChannelListFragment, searchItem: String?, timeToWait: Long): Boolean {
            if (f::channelListViewModel.isInitialized) {
                val y0 = f.channelListViewModel
                val searchEnabled = y0.configuration.value?.let { it.featureKeys[3] } ?: false

                y0.filterUseCase.apply {
                    // The empty check happens before trimming, so "   " becomes an empty string,
                    // not null, and no remote search runs for it.
                    filterString = if (searchItem.isNullOrEmpty()) null else searchItem.trim()
                    entries.clear()
                    if (searchTask != null) {
                        cancelSearchTask()
                    }
                    val text = filterString
                    // only search remotely for more than two characters
                    if (text != null && text.isNotEmpty() && text.length > 2 && searchEnabled) {
                        val task = this.GroupSearchTimerTask(text)
                        searchTask = task
                        // With no service connection the task is still stored but never scheduled,
                        // so nothing runs until a later filter call. The task runs after
                        // timeToWait milliseconds: text changes wait 1500 ms so typing collapses
                        // into one search, while a submit passes 0 to search at once.
                        registerSearchTask(timeToWait)
                    }
                    // active follows the feature key even when no task was stored.
                    active = searchEnabled
                }

                // postValue delivers the text to filter observers on a later main-loop pass, while
                // refreshChannels runs right away.
                y0.filter.postValue(y0.filterUseCase.filterString)
                y0.refreshChannels()
            }

            return true
        }

        @JvmStatic
        fun scrollToChannel(f: ChannelListFragment, userSelected: ESChatChannel) {
            with (f.viewAdapter) {
                entries.indexOf(userSelected).takeUnless { it < 0 }?.also {
                    try {
                        f.binding.recyclerView.scrollToPosition(it)
                    } catch (e: IndexOutOfBoundsException) {
                        // position is no longer valid in the list
                    }
                }
            }
        }
    }
}
