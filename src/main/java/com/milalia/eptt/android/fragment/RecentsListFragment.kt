/*
 * Shows the recent-call list in a RecyclerView and routes the user's actions on it to other
 * screens and to the background service. onCreateView takes RecentsListViewModel, TabViewModel and
 * MapViewModel2 from the parent fragment, builds the RecentsAdapter and observes recentsLiveData.
 * onViewCreated then registers this fragment with the adapter and the menu handler, so it relies
 * on onCreateView having set viewAdapter. Deletes, reloads of partial entries and look-ups go
 * through ESChatServiceConnection only while it is bound. The view model's topDbId and
 * selectedDbId are read and written through the listener getters and setters at the end of the
 * class.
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
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NullCallHistEntry
import app.base.SingleTypeDevice
import app.base.TimedCallEntry
import app.error.text.ContactNameFormatter as EntryNameHelper
import app.callpanel.receivers.CallReceiverResolver
import app.call.GroupDndUseCase
import app.chat.adapter.RecentsAdapter
import app.map.model.MapViewModel2
import app.ui.status.ContactNameFormatter
import app.messaging.model.MessagingEvent
import app.ui.binding.RecyclerListBinding
import app.ui.listeners.RecentsListObserver
import app.drawer.dsl.ViewUtils
import app.viewmodel.CallPlaybackViewModel
import app.viewmodel.SharedMessageViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.contextmenus.recentsListContextMenu
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.util.datastructures.ArrayListObservable
import com.milalia.eptt.android.util.ext.addAndAddToBackstack
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.RecentsListViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.MessageReceiver
import com.milalia.eptt.jcommon.Debugger
import com.milalia.eptt.jcommon.lists.ListHelper

class RecentsListFragment : BaseFragment(ViewState.RecentsListViewState.INSTANCE), CallReceiverResolver.CallActionHandler,
    RecentsAdapter.RecentsListener {

    /**
     * Last entry passed to onItemActivated, which forwards it to callViewModel as the selected
     * recent.
     */
    private var selectedCall: TimedCallEntry? = null

    /**
     * Kept only so onListChanged can scroll; it stays null until onCreateView has run, and
     * onListChanged does nothing in that case.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Created in onCreateView; the option menu, onViewCreated, onDestroyView and onCallEnded all
     * read it, so none of them may run before the view exists.
     */
    lateinit var viewAdapter: RecentsAdapter
    private lateinit var binding: RecyclerListBinding
    /**
     * Read by getDeviceName; being lateinit, that method throws
     * UninitializedPropertyAccessException if these are not assigned before it runs.
     */
    lateinit var groupListUseCase: GroupDndUseCase
    lateinit var contactListUseCase: ContactListUseCase

    /**
     * Assigned in onCreateView only when a parent fragment exists; the observe call there, and
     * every later use, needs this fragment to be hosted inside a parent fragment.
     */
    lateinit var recentsListViewModel: RecentsListViewModel

    /**
     * Scoped to this fragment and built by eschatViewModelFactory; onReceiversSelected posts the
     * chosen receivers to it before navigating to compose.
     */
    private val messagingViewModel: SharedMessageViewModel by viewModels(
        factoryProducer = { eschatViewModelFactory }
    )

    private lateinit var tabViewModel: TabViewModel
    /**
     * Scoped to this fragment; deleteHistoryItem asks it whether a call has recordings, and
     * onCallEnded loads recordings and history into it before showing PlayBackFragment.
     */
    private val playbackViewModel: CallPlaybackViewModel by viewModels(
        factoryProducer = { eschatViewModelFactory }
    )
    private lateinit var showMapViewModel: MapViewModel2
    /**
     * Gets this fragment as its viewModel in onViewCreated; showContextMenu fills in the entry,
     * contacts and group, which onContextItemSelected then relies on when it hands over the chosen
     * item.
     */
    lateinit var menuHandler: CallReceiverResolver

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("RLF", "onCreateOptionsMenu")
        inflater.inflate(R.menu.menu_recents, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        Debugger.i(
            "RLF", "onPrepareOptionsMenu " +
                    "isVisible=$isVisible isCurrentViewState=${isCurrentViewState()}"
        )
        // Visibility is only recomputed while the fragment is visible or its view state is
        // current. With 3 recents delete_all is shown; with 0 entries, or no LiveData value yet,
        // it is hidden.
        if (isVisible || isCurrentViewState()) {
            menu.findItem(R.id.delete_all)?.let {
                val listCount = recentsListViewModel.recentsLiveData.value?.count() ?: 0
                it.isVisible = listCount > 0
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_all -> {
                // Returns true at once; the OK lambda runs later. It empties the adapter's list
                // before contacting the service, so the screen empties even when the service is
                // unbound, in which case only a toast is shown.
                dialogFactory.showYesCancelDialogWithDefaults(
                    getString(R.string.confirm_delete_all_recents_title),
                    getString(R.string.confirm_delete_all_recents_msg),
                    getString(R.string.ok),
                    {
                        Debugger.i("RLF", "onOptionsItemSelected  : delete_all")
                        viewAdapter.recents.clear()
                        viewAdapter.notifyDataSetChanged()
                        if (ESChatServiceConnection.bound) {
                            ESChatServiceConnection.service
                                ?.service?.core?.recentsManager?.clearRecentCalls()
                        } else {
                            showToast(getString(R.string.call_manager_not_available))
                        }
                    },
                    {
                        Debugger.i("RLF", "onOptionsItemSelected  : delete_all cancelled")
                    },
                    "TAG_DELETE_RECENTS_ALL"
                )
                return true
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment becomes both the menu handler's target and an adapter selection listener;
        // onDestroyView removes the listener, so a destroyed view is not called back.
        observeOffTabNavigation()

        menuHandler.viewModel = this
        viewAdapter.selection.add(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewAdapter.selection.remove(this)
        Debugger.i("RLF", "onDestroyView RLF")
    }

    override fun onResume() {
        super.onResume()
        // Every resume resets the tab title, updates the PTT button and reloads recents; the
        // reload reaches the screen through the recentsLiveData observer set up in onCreateView.
        tabViewModel.title.value = getString(R.string.recent_fragment)
        updatePttButton()

        recentsListViewModel.refreshRecents()
    }

    override fun onGroupCallStarted(
        call: TimedCallEntry,
        peers: Array<MessageReceiver>?,
        group: GroupList.Entry?
    ) {
        // Switch to the map tab
        tabViewModel.tabPosition.value = 3
        // A group call selects its group on the map, and a null group selects nothing. Any other
        // call maps each peer uid to a contact and shows pins for those found.
        if (ViewUtils.isGroupCall(call)) {
            group?.let { showMapViewModel.selectGroup(it) }
        } else {
            // Peers whose uid has no contact entry are dropped. For example, 3 peers with one
            // unknown uid give 2 pins, and null peers give an empty list.
            val contacts = ArrayList<ContactList.Entry>(peers?.size ?: 0).apply {
                peers?.forEach { peer ->
                    val entry = recentsListViewModel.contactListUseCase.getEntry(peer.uid)
                    entry?.let { add(it) }
                }
            }
            showMapViewModel.showContactPins(contacts)
        }
    }

    /**
     * Nothing happens without a context or when getConfiguration returns null, because run is
     * skipped on null. A null call still shows the dialog, but its OK action then does nothing.
     */
    override fun deleteHistoryItem(call: TimedCallEntry?) {
        Debugger.s("RMH", "callItemDeleted call=" + call + " id=" + call?.sequence)
        context?.let { context ->
            var msgTitle: String
            var message: String
            // The dialog text is the playback warning only when that feature is on and the call
            // has recordings; otherwise it is the plain delete warning.
            recentsListViewModel.commonUseCase.getConfiguration()?.run {
                // Feature key 6 enables call playback
                if (featureKeyInts[6] > 0 &&
                    playbackViewModel.hasRecordings(call)
                ) {
                    msgTitle = context.getString(R.string.call_playback_delete_title)
                    message = context.getString(R.string.call_playback_delete_warning)
                } else {
                    msgTitle = context.getString(R.string.recent_delete_title)
                    message = context.getString(R.string.recent_delete_warning)
                }
                dialogFactory.showYesNoCancelDialog(
                    msgTitle,
                    message,
                    context.getString(R.string.ok),
                    {
                        if (call != null) {
                            val seqNum = call.sequence
                            // The stored entry is deleted by its sequence number only while the
                            // service is bound; the local list is still refreshed afterwards.
                            if (ESChatServiceConnection.bound) {
                                ESChatServiceConnection.service
                                    ?.service?.core?.let { manager ->
                                        Debugger.i("RLVM", "deleteRecentCallById $seqNum")
                                        manager.recentsManager?.deleteRecentCall(seqNum)
                                    }
                            }
                            val listSize = viewAdapter.recents.size
                            Debugger.i("RMH", "viewAdapter.recents.size=$listSize")
                            // -1L means no selection, so getSelectedEntryId stops returning the id
                            // of a deleted entry.
                            if (call.sequence == recentsListViewModel.selectedDbId) {
                                // The deleted call was the selected one
                                recentsListViewModel.selectedDbId = -1L
                            }
                            // The reload reaches the adapter through the recentsLiveData observer.
                            recentsListViewModel.refreshRecents()
                        }
                    },
                    context.getString(R.string.cancel),
                    { },
                    "TAG_DELETE_RECENT_CALL"
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Scoped to the parent fragment so the adapter shares the same list
        parentFragment?.let {
            recentsListViewModel = ViewModelProvider(it, eschatViewModelFactory)
                .get(RecentsListViewModel::class.java)
        }
        // attachToRoot is false because the fragment manager attaches binding.root, which
        // onCreateView returns.
        binding = DataBindingUtil.inflate<RecyclerListBinding>(inflater, R.layout.recents_list_frag, container, false)
        binding.lifecycleOwner = viewLifecycleOwner

        // Also taken from the parent, so the tab title, tab position and map selection set here
        // reach anything else that gets these view models from the same parent.
        parentFragment?.let {
            tabViewModel = ViewModelProvider(
                it,
                eschatViewModelFactory
            ).get(TabViewModel::class.java)
            showMapViewModel = ViewModelProvider(
                it,
                eschatViewModelFactory
            ).get(
                MapViewModel2::class.java
            )
        }

        val recents = binding.recyclerView
        viewAdapter = RecentsAdapter(this)
        // Changes to the items do not change the RecyclerView's own size, so it skips re-measuring
        // on updates.
        recents.setHasFixedSize(true)
        recents.layoutManager = LinearLayoutManager(recents.context)
        layoutManager = recents.layoutManager
        ViewUtils.addDividerItemDecoration(recents)
        recents.adapter = viewAdapter

        // The observer gets this fragment and is tied to the view lifecycle, so it stops at
        // onDestroyView and is registered again when the view is recreated.
        recentsListViewModel.recentsLiveData
            .observe(viewLifecycleOwner, RecentsListObserver<Any>(this))

        return binding.root
    }

    /**
     * Forwards the adapter's selection to callViewModel; a null entry clears the selection.
     */
    override fun onEntrySelected(entry: TimedCallEntry?) {
        callViewModel.setSelectedRecent(entry)
    }

    /**
     * Logs the participant count and formatted timestamp, then stores and forwards the entry. A
     * null call logs "null" values and clears the selection.
     */
    fun onItemActivated(call: TimedCallEntry?) {
        val selectedSequence = call
        val partNum = call?.let { it.participants?.size }
        Debugger.i(
            "RLF",
            "onListItemActivated item=$selectedSequence"
        )
        val ts =
            call?.let { ContactNameFormatter.`formatTimestamp$default`(ContactNameFormatter.INSTANCE, it.timestamp, requireContext(), null, 2) }
        val label = "timestamp=$ts, partNum=$partNum"
        Debugger.i("RLV", "onAdapterActivatedAnItem: $label")
        selectedCall = selectedSequence
        callViewModel.setSelectedRecent(selectedCall)
    }

    /**
     * The clicked entry is ignored; any click clears the selected recent.
     */
    fun onItemClicked(entry: TimedCallEntry) {
        callViewModel.setSelectedRecent(null)
    }

    /**
     * Items from other groups return false so other handlers still receive them.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val parentGroup = item.groupId
        // Group 4 holds the items added by populateContextMenu
        if (parentGroup == 4) {
            Debugger.i("RLF", "context menu selected in recents fragment")
            menuHandler.handleMenuItem(item)
            return true
        }
        return false
    }

    /**
     * Invoked by RecentsAdapter
     */
    override fun onListChanged() {
        // Brings position 0 into view after each change the adapter reports.
        if (layoutManager != null)
            layoutManager!!.scrollToPosition(0)
    }

    /**
     * Works on the adapter's selected entry rather than on a parameter; nothing happens when no
     * entry is selected or it has no recordings.
     */
    override fun onCallEnded() {
        Debugger.i("RLF", "onPlayClick()")
        viewAdapter.let { recentsAdapter ->
            val selectedCall = recentsAdapter.selectedEntry
            if (selectedCall != null && playbackViewModel.hasRecordings(selectedCall)) {
                Debugger.i("RLF", "onPlayClick() case 1")
                // A positive participant count with no participants marks a partial entry; if the service is
                // unbound, null is passed to loadRecordings and no history value is posted.
                if (selectedCall.participantCount > 0 && selectedCall.participants == null) {
                    // Entries without participants are reloaded in full from the recents manager
                    val call = if (ESChatServiceConnection.bound) {
                        ESChatServiceConnection.service
                            ?.service?.core?.recentsManager?.getRecentCall(selectedCall.sequence)
                    } else {
                        null
                    }
                    // historyLD is only posted when an entry was obtained, while loadRecordings is
                    // called either way.
                    playbackViewModel.loadRecordings(call)
                    if (call != null) {
                        playbackViewModel.historyLD.postValue(call)
                    }
                } else {
                    playbackViewModel.loadRecordings(selectedCall)
                    playbackViewModel.historyLD.postValue(selectedCall)
                }

                // An existing PlayBackFragment in fragmentContainer is reused; otherwise a new one
                // is created, and either way it is added under the "playback" name.
                val activity = requireActivity()

                val playbackFrag =
                    activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                activity.addAndAddToBackstack(
                    playbackFrag as? PlayBackFragment ?: PlayBackFragment(),
                    "playback"
                )
            } else {
                Debugger.i("RLF", "onPlayClick no recordings to play")
            }
        }
    }

    /**
     * Makes the contact with this id the default callee; an unknown id passes null, the same value
     * onReset passes.
     */
    override fun onCallFailed(contactId: Int) {
        Debugger.i("RLF", "listener setDefaultCalleeContact contactId=$contactId")
        val contactEntry = recentsListViewModel.contactListUseCase.getEntry(contactId)
        Debugger.i(
            "RLVM", "setDefaultCalleeContact" +
                    " entryContact.id=${contactEntry?.id ?: -1} " +
                    " contactId=$contactId"
        )
        recentsListViewModel.defaultCalleeUseCase.setDefaultCallee(contactEntry)
    }


    /**
     * Makes the group with this gid the default callee, or null if no group matches.
     */
    override fun onStateChanged(gid: Int) {
        Debugger.i("RLF", "listener setDefaultCalleeGroup")
        val groupEntry = recentsListViewModel.groupListUseCase.getGroupByGid(gid)
        recentsListViewModel?.defaultCalleeUseCase?.setDefaultCallee(groupEntry)
    }


    fun onCleared() {
    }

    /**
     * Only shows a toast.
     */
    override fun onDismiss() {
        showToast(getString(R.string.adding_contact))
    }

    override fun onReceiversSelected(peers: Array<MessageReceiver>?, group: GroupList.Entry?) {
        // Only peers gives an ad-hoc message event, and only a group gives a group event. When
        // both or neither are given, no event is sent, but navigation below still happens.
        if (peers != null && group == null) {
            Debugger.i("RLF", "sending an adhoc message")
            messagingViewModel.receiverEvents.value = MessagingEvent(
                MessagingDestination.RECENT_LIST, peers
            )
        } else if (group != null && peers == null) {
            Debugger.i("RLF", "sending a group message")
            messagingViewModel.postGroup(
                MessagingEvent(MessagingDestination.RECENT_LIST, group)
            )
        }
        requireActivity().navigateToComposeFragment()
    }

    override fun onReset() {
        Debugger.i("RLF", "listener setDefaultCalleeNull")
        recentsListViewModel?.defaultCalleeUseCase?.setDefaultCallee(null)
    }

    /**
     * Null when no configuration is loaded; getLocalUsername falls back to the unknown string in
     * that case.
     */
    override fun getLocalUserNumber(): Int? =
        recentsListViewModel!!.commonUseCase.getConfiguration()?.userId

    override fun getLocalUsername(): String =
        recentsListViewModel!!.commonUseCase.getConfiguration()?.username ?: getString(R.string.unknown)

    /**
     * These members read and write the view model's two ids: onEntryRemoved stores its argument as
     * topDbId and onEntryCleared stores it as selectedDbId.
     */
    override fun getCurrentCallId(): Long =
        recentsListViewModel!!.topDbId
    override fun getSelectedEntryId(): Long =
        recentsListViewModel!!.selectedDbId

    override fun onEntryRemoved(entryId: Long) {
        recentsListViewModel!!.topDbId = entryId
    }

    override fun onEntryCleared(entryId: Long) {
        recentsListViewModel!!.selectedDbId = entryId
    }

    /**
     * Returns null when the service is unbound or any link in the service chain is missing.
     */
    override fun findEntry(entryId: Long): TimedCallEntry? {
        var callEntry: TimedCallEntry? = null
        if (ESChatServiceConnection.bound) {
            callEntry = ESChatServiceConnection.service
                ?.service?.core?.recentsManager?.getRecentCall(entryId)
        }
        return callEntry
    }

    /**
     * Builds the menu for a long-pressed entry. It takes the full entry, derives the contacts and
     * group to act on, stores all three on menuHandler, then adds the visible items.
     */
    override fun showContextMenu(menu: ContextMenu, callEntry: TimedCallEntry) {
        // Entries without participants are reloaded in full from the recents manager
        var fullCall: TimedCallEntry? = callEntry
        if (callEntry.participants == null) {
            val seq: Long = callEntry.sequence
            fullCall = if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service
                    ?.service?.core?.recentsManager?.getRecentCall(seq)
            } else {
                // When unbound, callerUseCase becomes null, so contacts and group stay null, but
                // the menu is still built from the original callEntry.
                null
            }
        }

        menuHandler.callerUseCase = fullCall
        var contacts: Array<ContactList.Entry>? = null
        // Contacts are only resolved when callerUseCase is a NullCallHistEntry, which is then read
        // as a CallHistEntry; for any other value contacts stays null.
        if (menuHandler.callerUseCase is NullCallHistEntry) {
            val callEntry = menuHandler.callerUseCase as CallHistEntry
            // run returns null early when there is no configuration or contact list, and the menu
            // then gets no contacts.
            contacts = run {
                val configuration: Configuration = menuHandler.cuc.configuration
                    ?: return@run null
                val contactList = menuHandler.conctLUsc.getContactList()
                        ?: return@run null
                val localId = configuration.userId
                val localName = configuration.username
                val calleesExcludingSelf = ArrayList<ContactList.Entry>()
                // The first pass runs only when localId >= 0. With no participants it takes the
                // originator if that is not the local user; otherwise it takes every participant
                // except the local user that maps to a contact.
                var callees: Array<ContactList.Entry>? = if (localId >= 0) {
                    if (callEntry.participants == null || callEntry.participants!!.isEmpty()) {
                        if (callEntry.originator?.let { participant ->
                                !ListHelper.isSameUser(
                                    participant.userId,
                                    participant.username,
                                    localId,
                                    localName
                                )
                            } == true) {
                            val originator =
                                callEntry.originator
                            val originContact = originator?.let { participant ->
                                ListHelper.getContact(
                                    contactList, participant.userId, participant.username)
                            }
                            if (originContact != null)
                                calleesExcludingSelf.add(originContact)
                        }
                        if (calleesExcludingSelf.size > 0) calleesExcludingSelf.toTypedArray() else null
                    } else {
                        // Every participant except the local user
                        callEntry.participants?.let {
                            // With participants local, B and C, where C is not in the contact
                            // list, the result is [B]. An empty result becomes null, which
                            // triggers the fallback below.
                            for (participant in it) {
                                if (ListHelper.isSameUser(
                                        participant,
                                        localId,
                                        localName
                                    )
                                ) continue

                                val contact = ListHelper.getContact(
                                    contactList,
                                    participant.userId,
                                    participant.username
                                )
                                if (contact != null) calleesExcludingSelf.add(contact)
                            }
                        }
                        if (calleesExcludingSelf.size > 0) calleesExcludingSelf.toTypedArray() else null
                    }
                } else {
                    null
                }
                // Fallback for a terminated call: the originator, if it is a valid user with a
                // contact. For an originated call, only when there are exactly 2 participants.
                if (callees == null) {
                    callees = if (!callEntry.mobileOriginated) {
                        // Mobile terminated
                        if (callEntry.originator?.let { origin ->
                                ListHelper.isValidUser(origin.userId, origin.username)
                            } == true) {
                            val originator: CallHistEntry.Participant =
                                callEntry.originator!!
                            val contact: ContactList.Entry? = originator.let { origin ->
                                ListHelper.getContact(
                                        contactList,
                                        origin.userId,
                                        origin.username
                                )
                            }
                            if (contact != null) arrayOf(contact)
                            else null
                        } else {
                            null
                        }
                    } else {
                        // Mobile originated 1:1 call: the other participant
                        if (callEntry.participants != null && callEntry.participants!!.size == 2) {
                            var retContacts: Array<ContactList.Entry>? = null
                            // The first non-null participant whose userId differs from the local
                            // id ends the loop, even if it has no contact. Only userId is compared
                            // here, not username. With participants 10 (local) and 42, the result
                            // is contact 42 if it exists.
                            for (participant in callEntry.participants!!) {
                                if (participant != null) {
                                    if (participant.userId != configuration.userId) {
                                        val consentedContact = participant.let {
                                            ListHelper.getContact(contactList,
                                                    it.userId, it.username)
                                        }
                                        if (consentedContact != null)
                                            retContacts = arrayOf(consentedContact)

                                        break
                                    }
                                }
                            }
                            retContacts
                        } else {
                            null
                        }
                    }
                }
                callees
            }
        }
        menuHandler.contacts = contacts
        // A group is only looked up when the entry is a SingleTypeDevice, using its groupId; any
        // other entry gives null.
        val group: GroupList.Entry? = menuHandler.callerUseCase?.let {
            if (it is SingleTypeDevice) {
                menuHandler.grpListUsc.getGroupByGid(it.groupId)
            } else {
                null
            }
        }
        // The menu items are built from the original callEntry, while the contacts and group come
        // from the reloaded entry.
        menuHandler.selectedGroup = group

        // Only the visible items are added, in context menu group 4
        recentsListContextMenu(
            callEntry, menuHandler.contacts,
            menuHandler.selectedGroup,
            menuHandler.cuc, menuHandler.dcu,
            menuHandler.cluc, menuHandler.pbuc, menuHandler.gluc, menuHandler.callManager,
            menuHandler.cfgUc
        ).items
            .filter { it.show }
            .forEach { menu.add(4, it.id, 0, it.title) }
    }

    /**
     * Names an entry in one of two ways. Names with the "COCL" prefix resolve through the group or
     * an embedded contact id; others are built from the parsed group name and the originator.
     */
    override fun getDeviceName(recentCall: SingleTypeDevice): String {
        var name: String? = null
        val nameJoinWithSpaces = " "
        val hasCocl = "COCL"
        val groupDefault = R.string.group
        val unknownDefault = R.string.unknown

        if (recentCall.groupName?.startsWith(hasCocl) == true) {
            // Only a positive groupId is looked up. A missing group gives an empty name, which
            // sends the code to the contact-id parsing below.
            if (recentCall.groupId > 0) {
                val groupId = recentCall.groupId
                val group = groupListUseCase.getGroupByGid(groupId)
                // External alias appended to the group name
                val nameExtension = if (group?.externalAlias.isNullOrEmpty()) ""
                else EntryNameHelper.aliasPrefix + group?.externalAlias
                name = if (group != null) group.name + nameExtension else ""
            }
            // indexOf returns -1 when there is no '@'. The > 4 check then skips parsing, and it
            // also needs at least one character after the four-character prefix.
            val ownerMax = recentCall.groupName.indexOf('@')
            if (name.isNullOrEmpty()) {
                if (recentCall.groupName?.startsWith(hasCocl) == true && ownerMax > 4) {
                    // The contact id follows the prefix, ending at '%' or '@'
                    var consentedId = recentCall.groupName.substring(4, ownerMax)
                    var contactIdEnd = consentedId.length
                    if (consentedId.contains("%")) contactIdEnd = consentedId.indexOf('%')
                    else if (consentedId.contains("@")) contactIdEnd = consentedId.indexOf('@')
                    // For "COCL123%x@y", '@' is at 9, substring(4, 9) is "123%x", and cutting at
                    // '%' leaves "123", so contact 123 is looked up.
                    consentedId = consentedId.substring(0, contactIdEnd)
                    if (consentedId.length > 0) {
                        try {
                            // Text that is not a number is ignored, so name stays null and becomes
                            // the unknown string.
                            val consentedUserId = Integer.parseInt(consentedId)
                            val contact = contactListUseCase.getEntry(consentedUserId)
                            name = contact?.let { EntryNameHelper.getContactDisplayName(it, false) }
                        } catch (ignore: NumberFormatException) {
                        }
                    }
                }
            }
            if (name == null) name = getString(unknownDefault)
        } else {
            // The group name defaults to the unknown string when parsing yields no name; string
            // holds the localized group label.
            var groupName: String = getString(unknownDefault)
            val string = getString(groupDefault)

            val groupNameString =
                ListHelper.parseName(
                    recentCall.groupName,
                    0
                )
            if (!groupNameString.name.isNullOrEmpty()) groupName = groupNameString.name

            val originName: String? = recentCall.originator?.let {
                it.username
            }
            // With an originator username, "user1" and group "Ops" give "user1 (Ops)", or just
            // "user1" when the group name starts with "COCL". Without one, the result is the
            // label, a space and "Ops", followed by "(owner)" when an owner was parsed.
            name = if (recentCall.originator != null && originName != null) {
                if (!groupName.startsWith(hasCocl)) "$originName ($groupName)"
                else originName
            } else {
                if (groupNameString.owner != null) {
                    "$string$nameJoinWithSpaces$groupName (${groupNameString.owner})"
                } else {
                    "$string$nameJoinWithSpaces$groupName"
                }
            }
        }
        return name
    }

}
