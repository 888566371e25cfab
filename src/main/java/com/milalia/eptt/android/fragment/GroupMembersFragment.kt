package com.milalia.eptt.android.fragment

import androidx.databinding.DataBindingUtil
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.call.ListenerUseCase
import app.chat.adapter.GroupMemberAdapter
import app.chat.swipe.GroupMemberSwipeCallback
import app.chat.swipe.MemberSwipeListener
import app.drawer.dsl.CallNavigator
import app.drawer.dsl.ViewUtils
import app.group.contacts.GroupMemberActions
import app.group.ui.GroupIconProvider
import app.options.menu.CommonUscHolder
import app.presenter.menu.GroupEntryHolder
import app.ui.binding.GroupDetailsBinding
import app.ui.listeners.GroupEntryObserver2
import app.ui.listeners.GroupHeaderObserver
import app.ui.listeners.GroupMembersCallObserver
import app.ui.listeners.GroupMembersDeleteObserver
import app.ui.listeners.GroupMembersObserver
import app.ui.listeners.GroupMembersObserver2
import app.ui.listeners.GroupPresenceObserver
import app.ui.listeners.GroupStateObserver
import app.viewmodel.GroupMembersViewModel
import app.viewmodel.SharedFragmentViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.managers.ViewPagerManager
import com.milalia.eptt.android.util.datastructures.ArrayListObservable
import com.milalia.eptt.android.util.ext.addAndAddToBackstack
import com.milalia.eptt.android.util.ext.regBackPressListener
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import com.milalia.eptt.jcommon.Debugger
import javax.inject.Inject

/**
 * A fragment representing a list of Items.
 */
class GroupMembersFragment : BaseFragment(ViewState.GroupMembersViewState.INSTANCE),
        ArrayListObservable.Listener<GroupMemberList.Entry>,
    MemberSwipeListener,
    OnRefreshListener,
    GroupMemberAdapter.GroupMemberActionListener {

    companion object {
        private const val defaultSelection = 0
    }

    // read only
    private val groupMembersVm: GroupMembersViewModel by viewModels { eschatViewModelFactory }
    private val selectedEntries = ArrayList<GroupMemberList.Entry>()
    @JvmField
    var groupMembers = ArrayList<GroupMemberList.Entry>()

    @Inject lateinit var swipeCallBack: GroupMemberSwipeCallback
    @Inject lateinit var tabViewModel: TabViewModel
    @Inject lateinit var channelUse: ChannelListUseCase
    @Inject lateinit var commonUsc: ConnectionFacade
    @Inject lateinit var optionsMenu: CommonUscHolder
    @Inject lateinit var memberUsc: GroupMemberActions
    @Inject lateinit var grpListUsc: GroupDndUseCase
    @Inject lateinit var listenerUseCase: ListenerUseCase
    @Inject lateinit var vpm: ViewPagerManager
    @Inject lateinit var menuHandler: GroupEntryHolder
    @Inject lateinit var sharedFragVm: SharedFragmentViewModel
    @Inject lateinit var inCallScreenNav : CallNavigator
    @Inject lateinit var grpMemberUtil: GroupIconProvider

    // local variables
    @JvmField
    var currentGroupEntry : GroupList.Entry? = null
    private var showDeleteIcon: Boolean = false
    private var showAddContactIcon: Boolean = false
    private var currentMenu: Menu? = null
    lateinit var membersAdapter: GroupMemberAdapter
    lateinit var grpMemberBinding : GroupDetailsBinding
    @JvmField
    var isSelectionMode : Boolean = false

    // state and error listeners
    private val stateListener : GroupMembersViewModel.ViewStateKind = GroupMembersViewModel.ViewStateKind;
    private val errorListener : GroupMembersViewModel.ErrorKind = GroupMembersViewModel.ErrorKind;

    // back press handling
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            //clear the live data list at the view model
            groupMembersVm.membersLive.value = ArrayList()

            showDeleteIcon = false
            selectedEntries.clear()
            groupMembers.clear()

            // Drops the open group from the call screen's selection before the members list is
            // cleared a second time and the user is routed away.
            currentGroupEntry?.let { callViewModel.removeSelectedEntry(it) }

            // Cleared again after the selection is removed, so observers see an empty list once
            // the call screen no longer holds this group.
            groupMembersVm.membersLive.value = ArrayList()

            // Resets the flag set in onViewCreated so the view pager stops treating the member
            // screen as shown.
            vpm.setGroupMembersFlag(false)
            inCallScreenNav.backOutMemberScreen()

        }
    }

    /**
     * Reloads members and triggers the refresher, then stops the spinner at once rather than
     * waiting for the load to finish.
     */
    override fun onRefresh() {
        groupMembersVm.loadGroupMembers()
        groupMembersVm.commonUseCase.requestRefresh()
        grpMemberBinding.membersRefreshLayout.isRefreshing = false
    }

    override fun onSwipeLeft() {
    }

    fun onSwipeRight() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registers the callback with this fragment as owner, so back presses are handled only
        // while this fragment's lifecycle allows it.
        requireActivity().regBackPressListener(this, backPressedCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        Debugger.i("GMF"," menu options in Group Members list fragment")
        // Skips inflation when the fragment is detached; currentMenu then stays null and
        // onPrepareOptionsMenu does nothing.
        if (!isAdded) return
        inflater.inflate(R.menu.member_screen, menu)
        currentMenu = menu

    }

    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
        // Only items in context menu group 6 are consumed here; other groups return false so other
        // handlers can take them.
        return if (menuItem.groupId == 6) {
            Debugger.i("GMF","context menu selected in groupMemberList fragment")
            true
        } else {
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        grpMemberBinding = DataBindingUtil.inflate<GroupDetailsBinding>(inflater, R.layout.group_members_fragment, container, false)
        // When nested, these view models are taken from the parent fragment, replacing the
        // injected instances so both fragments share one copy.
        parentFragment?.let {
            tabViewModel = ViewModelProvider(it, eschatViewModelFactory).get(TabViewModel::class.java)

            sharedFragVm = ViewModelProvider(it, eschatViewModelFactory).get(SharedFragmentViewModel::class.java)
        }
        return grpMemberBinding.root
    }

    override fun onStart() {
        super.onStart()
        listenerUseCase.addListeners(stateListener,errorListener);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Debugger.i("GMF"," onOptionsItemSelected : called in group member list fragment")

        when (item.itemId) {
            R.id.nav_add_contact_to_group -> {
                // deal with presenting and navigating to the new fragment
                pttActivityViewModel.groupSelected.value = currentGroupEntry

                val activity = requireActivity()
                // Reuses an AddContactToGroupFragment already in the container instead of building
                // a new one.
                val newFragment =
                    // dont recreate this each time
                    activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? AddContactToGroupFragment
                        ?: AddContactToGroupFragment()

                activity.addAndAddToBackstack(
                    newFragment, "add contact to group"
                )

                return true
            }
            R.id.delete_group_members -> {
                // Get items
                val selectedContacts: Collection<GroupMemberList.Entry>? =
                    membersAdapter.groupMembers.takeUnless { it.isEmpty() }

                selectedContacts?.let {
                    // Leaves multi-select mode before deleting so the list returns to normal
                    // display.
                    membersAdapter.multiSelectMode = false
                    // Create array of items
                    val itemArray = it.toTypedArray()
                    // Call deletion method
                    onRemoveContacts(itemArray)
                } ?: dialogFactory.showNoContactsSelectedDialog()
                return true
            }
            else -> return false
        }
    }

    override fun onStop() {
        super.onStop()
        // Matches the visible flag set in onResume and onViewCreated.
        pttActivityViewModel.memberScreenVisible.value = false
        callViewModel.originateCallGroupMembers.selectedMember = null
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Depends on onCreateOptionsMenu having stored the menu; without a current group, both
        // icons keep their present visibility.
        currentMenu?.let { optionsMenu ->

            currentGroupEntry?.let {
                // The add-contact icon follows whether the current group allows adding contacts.
                showAddContactIcon = this.optionsMenu.canAddContact(it)
                Debugger.i("GMF"," onPrepareOptionsMenu showAddContactIcon=$showAddContactIcon")
                currentMenu?.findItem(R.id.nav_add_contact_to_group)?.setVisible(showAddContactIcon)

                Debugger.i("GMF"," onPrepareOptionsMenu showDeleteIcon=$showDeleteIcon")
                currentMenu?.findItem(R.id.delete_group_members)?.setVisible(showDeleteIcon)

            }

        }

    }

    override fun onRemoveContacts(entries: Array<GroupMemberList.Entry>) {
        // The progress dialog is shown even if no group is open, in which case no delete request
        // is sent.
        dialogFactory.showProgressDialog(null, getString(R.string.deleting_contacts), false, "TAG_DELETE_MEMBERS")
        currentGroupEntry?.let {
            Debugger.i("GRPMVM", "deleting contact from group entry")
            groupMembersVm.memberActions.deleteContacts(it, entries)
        }
    }

    override fun onResume() {
        super.onResume()
        tabViewModel.title.value = getString(R.string.group_members_fragment)
        pttActivityViewModel.memberScreenVisible.value = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Debugger.i("GMF","onViewCreated : in Group Members list fragment")
        // Set here as well as in onResume, so the flag is true from the moment the view exists.
        pttActivityViewModel.memberScreenVisible.value = true
        vpm.setGroupMembersFlag(true)
        //register state and error listener
        listenerUseCase.addListeners(stateListener,errorListener)
        membersAdapter = GroupMemberAdapter(menuHandler, memberUsc, commonUsc,grpMemberUtil)

        grpMemberBinding.groupMembersList.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            ViewUtils.addDividerItemDecoration(this)
            adapter = membersAdapter

            // The fragment is told when the adapter's selected members change.
            membersAdapter.selectedMembers.listeners.add(this@GroupMembersFragment)

            swipeCallBack.listener = this@GroupMembersFragment

            grpMemberBinding.membersRefreshLayout.setOnRefreshListener(this@GroupMembersFragment)

            membersAdapter.listener = this@GroupMembersFragment

            // A stored group id of -1 means no group is pending; after one is opened, the key is
            // reset to -1 so it opens only once.
            val lastSeenContact = ViewUtils.getPrefInt(requireContext(), "LAST_SEEN_GROUP_ID", -1)
            if (lastSeenContact != -1) {
                currentGroupEntry = grpListUsc.getGroupByGid(lastSeenContact)
                currentGroupEntry?.let { updateGroupEntry(it) }
                ViewUtils.putPrefInt(requireActivity(), "LAST_SEEN_GROUP_ID", -1)
            }
        }

        //listen to group entry selection event
        sharedFragVm.selectedGroupLiveData.observe(viewLifecycleOwner, GroupEntryObserver2<Any>(this))

        //listen to the members header
        groupMembersVm.headerLive.observe(viewLifecycleOwner, GroupHeaderObserver<Any>(this))

        //listen to live members list
        groupMembersVm.membersLive.observe(viewLifecycleOwner, GroupMembersObserver2<Any>(this))

        grpMemberBinding.groupMembersList.setOnCreateContextMenuListener(this)

        //enable or disable swipe refresh
        grpMemberBinding.membersRefreshLayout.isEnabled = tabViewModel.canShowMessaging()

        //common view model listeners
        pttViewModel.callStateLiveData.observe(viewLifecycleOwner, GroupStateObserver<Any>(this));

        pttViewModel.callStateLiveData.observe(viewLifecycleOwner, GroupMembersCallObserver<Any>(this))

        // subscribing to the  delete contact events
        groupMembersVm.deleteEvent.observe(viewLifecycleOwner, GroupMembersDeleteObserver<Any>(this))

        //get presence live data
        groupMembersVm.presenceLive.observe(viewLifecycleOwner, GroupPresenceObserver<Any>(this))

        //call view model alert events
        callViewModel.alertEvents.observe(viewLifecycleOwner, GroupMembersObserver<Any>(this))
    }

    /**
     * The open group is read from currentGroupEntry, while entry is sent to the adapter and view
     * models; when no group is open, only the select-group prompt is shown.
     */
    fun updateGroupEntry(entry: GroupList.Entry) {
        //retrieve group entry
        currentGroupEntry?.let { cgEntry ->

            setSelectGroupVisible(false)
            //set group icon
            grpMemberBinding.groupIcon.background = grpMemberUtil.getGroupIcon(cgEntry)

            // local var in adapter
            membersAdapter.selectedGroup = entry

            //service view model

            pttActivityViewModel.selectedGroup = entry

            // call Call Viewmodel

            callViewModel.selectGroup(entry)

            // When channels are on, a group that is also a channel is chosen for transmit, marked
            // as an app selection.
            if (tabViewModel.common.isAlternateFeatureEnabled()) {
                val channel = channelUse.mChannelsById[cgEntry.id]
                if (null != channel) {
                    channelUse.selectTx(channel, ChannelListUseCase.TxSelectionType.APP,"viewing group member screen for this channel")
                }
            }

            //set view model
            groupMembersVm.selectedGroup = entry

            // Runs after the view model's selected group is set, so members load for this entry.
            groupMembersVm.loadGroupMembers()

        } ?: setSelectGroupVisible(true)
    }

    /**
     * The select-group text is set each time, even when the view is hidden.
     */
    private fun setSelectGroupVisible(visible: Boolean) {
        grpMemberBinding.loadingText.apply {

            ViewUtils.setVisible(this, visible)
            text = getString(R.string.select_group)
        }
    }

    /**
     * Entering selection mode turns on the delete icon that onPrepareOptionsMenu reads.
     */
    override fun onMultiSelectStarted() {
        isSelectionMode = true
        //perform necessary UI changes
        showDeleteIcon = true
        Debugger.i("GMF","set the action mode on the UI:$showDeleteIcon")
    }

    /**
     * The entry is cast without a check, so anything other than a GroupMemberList.Entry throws
     * ClassCastException.
     */
    override fun onRemoved(entry: GroupMemberList.Entry) {
        val groupMemberEntry = entry as GroupMemberList.Entry
        if (selectedEntries.contains(groupMemberEntry)) {
            selectedEntries.remove(groupMemberEntry)

        }
        // Once nothing is selected, the adapter shows the full member list again.
        if (selectedEntries.isEmpty()) {
            membersAdapter.setGroupMembers(groupMembers)
        }

        //update the call screen
        callViewModel.removeSelectedEntry(groupMemberEntry)

    }

    override fun onAdded(entry: GroupMemberList.Entry) {

        // The entry is cast without a check, so anything other than a GroupMemberList.Entry throws
        // ClassCastException.
        val memberEntry = entry as GroupMemberList.Entry
        // Selection keeps one member at most; a new choice replaces the old one, and the adapter
        // shows only that member.
        selectedEntries.clear()
        selectedEntries.add(memberEntry)

        membersAdapter.setGroupMembers(selectedEntries)

        callViewModel.addSelectedEntry(memberEntry)

    }

    /**
     * A cleared selection shows the whole member list again.
     */
    override fun onCleared() {
        selectedEntries.clear()
        membersAdapter.setGroupMembers(groupMembers)
    }

    override fun onAlertCall(entry : GroupMemberList.Entry) {
        Debugger.i("GMF"," make an alert call")

        Debugger.i("GRPMVM", "starting an alert call ")
        // No call is placed unless the service is bound and its call use case exists; alert events
        // are enabled either way.
        if ( ESChatServiceConnection.bound ) {


            ESChatServiceConnection.service?.service?.core?.let { usc ->
                Debugger.i("CMUC", " originating an alert call to user ${entry.username}")
                // The first argument 1 is the call type passed to originateCall for an alert call.
                usc.callManager.startEntryCall(1, entry)
            }
        }
        callViewModel.alertEventsEnabled = true
    }
}
