/*
 * Shows the contact list in a RecyclerView and keeps its selection, search text and network-type
 * filter in step with view models shared through the parent fragment. onCreateView builds the
 * binding and adapter, seeds the adapter with the selection already held by callViewModel, and
 * fetches the view models; onViewCreated then attaches LiveData observers and registers this
 * fragment as a listener on the adapter, and onDestroyView unregisters it. Selection changes
 * arrive through onAdded and onRemoved, which switch the filter and update the call selection. The
 * options-menu SearchView feeds queryFilter, delayed while typing and immediate on submit, and
 * menuHandler is given this fragment as its view for the long-press context menu.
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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.map.model.MapViewModel2
import app.messaging.model.MessagingEvent
import app.ui.listeners.AdhocCallStartedObserver
import app.ui.listeners.ConfigurationObserver
import app.ui.listeners.ContactCountObserver
import app.ui.listeners.ContactListClearObserver
import app.ui.listeners.ContactSearchObserver
import app.observers.GroupListObserver
import app.ui.listeners.ContactSearchResultsObserver
import app.ui.listeners.FilteredContactObserver
import app.ui.listeners.FullContactListObserver
import app.observers.SelectedContactsObserver
import app.callpanel.receivers.ContactListPresenter
import app.ui.binding.ContactsListBinding
import app.call.ConnectionFacade
import app.drawer.dsl.ViewUtils
import app.viewmodel.ListManagerViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.adapter.ContactListAdapter
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.util.datastructures.ArrayListObservable
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.ContactListViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.jcommon.Debugger
import javax.inject.Inject

/**
 * Implements several listener interfaces so the adapter, presenter, observable selection list and
 * swipe container can all call back into one object; initialViewState defaults to the shared
 * INSTANCE.
 */
class ContactListFragment(
    val initialViewState: ViewState.ContactListViewState = ViewState.ContactListViewState.INSTANCE
) :
    BaseFragment(initialViewState),
    ArrayListObservable.Listener<ContactList.Entry>,
    SwipeRefreshLayout.OnRefreshListener,
    ContactListPresenter.ContactListView,
    ContactListAdapter.ContextMenuListener,
    ContactListAdapter.ContactListListener,
    ContactListAdapter.ContactActionListener {

    /**
     * Always returns the constructor's state, so BaseFragment sees the state this fragment was
     * built with.
     */
    override val viewState: ViewState
        get() = initialViewState

    override fun showContact(contact: ContactList.Entry) {
        dialogFactory.showContactInfoDialog(contact.id)
    }

    /**
     * Runs as a listener on the adapter's selectedEntries list; the entry is also dropped from
     * callViewModel's selection.
     */
    override fun onRemoved(entry: ContactList.Entry) {
        callViewModel.removeSelectedEntry(entry)

        // Nothing is selected any more
        if (callViewModel.getSelectedContacts().isEmpty()) {
            // applyFilter does nothing if ALL_CONTACTS is already the current filter.
            applyFilter(ContactListUseCase.FilterType.ALL_CONTACTS)
            setCallViewVisible(false)
        }
    }

    /**
     * Assigned in onCreateView; the three listener registrations made on it in onViewCreated are
     * undone in onDestroyView.
     */
    lateinit var binding: ContactsListBinding

    lateinit var viewAdapter: ContactListAdapter

    /**
     * These four are set in onCreateView only when there is a parent fragment; otherwise reading
     * them throws. applyFilter and queryFilter check contactListViewModel with isInitialized, but
     * the lifecycle methods do not.
     */
    lateinit var tabViewModel: TabViewModel
    lateinit var listManagerViewModel: ListManagerViewModel
    lateinit var contactListViewModel: ContactListViewModel
    lateinit var showMapViewModel: MapViewModel2

    @Inject
    lateinit var commonUseCase: ConnectionFacade

    /**
     * Remembers whether the clear-selection item should show, because that item may not exist yet
     * when the value changes; onPrepareOptionsMenu applies it once the item is found.
     */
    private var contactsVisible = false

    /**
     * Both menu items stay null until onPrepareOptionsMenu has run with the fragment resumed or
     * current.
     */
    @JvmField
    var searchMenuItem: MenuItem? = null
    private var clearSelectionItem: MenuItem? = null

    @Inject
    lateinit var menuHandler: ContactListPresenter

    @Inject
    lateinit var defaultCalleeUsc: DefaultCalleeUseCase

    /**
     * Recipients are posted to offTabViewModel, tagged with the CONTACT_LIST destination, before
     * navigating, so the compose screen can pick them up.
     */
    override fun showContactsToMessage(recipients: ArrayList<ContactList.Entry>) {
        offTabViewModel.postContacts(MessagingEvent(MessagingDestination.CONTACT_LIST, recipients))
        requireActivity().navigateToComposeFragment()
    }

    /**
     * Switches to tab index 3 and passes on only contacts with a location; for example, five
     * contacts of which two have hasLocation give two pins.
     */
    override fun showContacts(contacts: ArrayList<ContactList.Entry>) {
        tabViewModel.onTabChanged(3)
        val contactArrayList = contacts.filter { it.hasLocation }
        showMapViewModel.showContactPins(ArrayList(contactArrayList))
    }

    /**
     * Asks for confirmation first; cancel does nothing. On OK the steps run in order: clear the
     * default callee if it is being deleted, drop the contacts from the adapter selection and the
     * call selection, hide the clear-selection item, then ask the view model to delete.
     */
    override fun removeContacts(contacts: Array<ContactList.Entry>) {
        val message = getString(R.string.remove_contacts_dialog_message)
        val title = getString(R.string.remove_contacts)
        dialogFactory.showYesNoCancelDialog(
            title,
            message,
            getString(R.string.ok),
            {
                showToast(getString(R.string.removing_contacts))
                // Matches by id against the current default contact; only one match is needed to
                // clear the default.
                val deletedDefaultCallee = contacts.find {
                    defaultCalleeUsc.getDefaultContact()?.id == it.id
                }
                deletedDefaultCallee?.let {
                    defaultCalleeUsc.setDefaultCallee(null)
                }
                for (u in contacts) {
                    viewAdapter.selectedEntries.remove(u)
                }
                setCallViewVisible(false)
                for (entry in contacts) {
                    callViewModel.removeSelectedEntry(entry)
                }
                contactListViewModel.deleteContacts(contacts)
            }, getString(R.string.cancel), {}, "TAG_REMOVE_CONTACT")
    }

    /**
     * A no-op until contactListViewModel exists, since search callbacks can fire before
     * onCreateView has obtained it. Delay is 1500 while typing and 0 on submit.
     */
    fun queryFilter(query: String?, delay: Long) {
        if (::contactListViewModel.isInitialized) {
            Debugger.s("COLF", "queryFilter filter=$query")
            contactListViewModel.applyFilter(query, delay)
        }
    }

    /**
     * Hands the search item and queryFilter to searchWithQuery, then cancels any pending delayed
     * search so it cannot fire while paused, and closes a dialog tagged CONTACT_INFO.
     */
    override fun onPause() {
        super.onPause()
        searchMenuItem?.let {
            searchWithQuery(it, ::queryFilter)
        }
        contactListViewModel.contactListUseCase.cancelSearchTimer()
        dialogFactory.dismissDialog("CONTACT_INFO")
    }

    /**
     * Sets the tab title, registers for adapter actions, reloads contacts, and invalidates the
     * menu so onPrepareOptionsMenu runs now that isResumed is true.
     */
    override fun onResume() {
        super.onResume()
        tabViewModel.title.value = getString(R.string.contact_fragment)
        viewAdapter.actions.add(this)
        refreshContacts()
        invalidateOptionsMenuSafely()
    }

    /**
     * Resets the filter to all contacts and clears the call selection, passing 0.
     */
    override fun onCleared() {
        Debugger.i("COLF", "onClear")
        applyFilter(ContactListUseCase.FilterType.ALL_CONTACTS)
        callViewModel.clearSelection(0)
    }

    /**
     * Relies on onCreateView having set viewAdapter and the view models. Observers are bound to
     * viewLifecycleOwner so they stop with the view; pull-to-refresh is enabled only when
     * tabViewModel.canShowMessaging() is true.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contactListViewModel.selectedIndex.observe(viewLifecycleOwner, ContactCountObserver<Any>(this))
        callViewModel.selectionCleared.observe(viewLifecycleOwner, ContactListClearObserver<Any>(this))
        contactListViewModel.contactListLive.observe(viewLifecycleOwner, FullContactListObserver(this))
        contactListViewModel.filteredContactList.observe(viewLifecycleOwner, FilteredContactObserver(this))
        contactListViewModel.filterString.observe(viewLifecycleOwner, ContactSearchObserver<Any>(this))
        listManagerViewModel.contactResults.observe(viewLifecycleOwner, ContactSearchResultsObserver<Any>(this))
        contactListViewModel.configurationLive.observe(viewLifecycleOwner, ConfigurationObserver<Any>(this))
        callViewModel.callActiveState.observe(viewLifecycleOwner, AdhocCallStartedObserver<Any>(this))
        viewAdapter.selectedEntries.listeners.add(this)
        viewAdapter.actions.add(this)
        viewAdapter.menuListeners.add(this)
        binding.contactsRefreshContainer.setOnRefreshListener(this)
        menuHandler.view = this
        binding.contactsRefreshContainer.setOnRefreshListener(this)
        callViewModel.flagState.observe(viewLifecycleOwner, SelectedContactsObserver(this))
        binding.contactsRefreshContainer.isEnabled = tabViewModel.canShowMessaging()
        binding.rvList.setOnCreateContextMenuListener(this)
        callViewModel.groupList.observe(viewLifecycleOwner, GroupListObserver(this))
        defaultCalleeUsc.checkDefaultCallee()
        Debugger.i("COLF", "onViewCreated hash=${listManagerViewModel.hashCode()}")
    }

    /**
     * Empties the adapter selection and rebinds every row so selection marks disappear, then
     * clears the shared selection and hides the clear-selection item.
     */
    fun clearSelection() {
        with(viewAdapter) {
            selectedEntries.clear()
            notifyItemRangeChanged(0, entries.size)
        }
        callViewModel.clearSelection(0)
        setCallViewVisible(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("COLF", "onCreateOptionsMenu menu.size=${menu.size()}")
        inflater.inflate(R.menu.menu_contacts, menu)
        Debugger.i("COLF", "onCreateOptionsMenu inflated menu.size=${menu.size()}")
    }

    /**
     * The adapter is created before the view models are fetched below; its selection comes from
     * callViewModel, so selections survive view recreation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<ContactsListBinding>(inflater, R.layout.contact_list_frag, container, false).apply {
            // Set up the contact list
            with(rvList) {
                // Uses -1 when the state store or its state is null.
                val position = commonUseCase.getStateStore()?.state ?: -1
                viewAdapter = ContactListAdapter(this@ContactListFragment, position)
                viewAdapter.selectedEntries.addAll(callViewModel.getSelectedContacts().asList())
                setCallViewVisible(viewAdapter.selectedEntries.isNotEmpty())
                setHasFixedSize(true)
                viewAdapter.setHasStableIds(true)
                layoutManager = LinearLayoutManager(context)
                ViewUtils.addDividerItemDecoration(this)

                adapter = viewAdapter
            }
        }

        // Scoping to the parent fragment lets sibling fragments under the same parent share these
        // instances.
        parentFragment?.let {
            tabViewModel = ViewModelProvider(it, eschatViewModelFactory)[TabViewModel::class.java]
            contactListViewModel = ViewModelProvider(it, eschatViewModelFactory)[ContactListViewModel::class.java]
            listManagerViewModel = ViewModelProvider(it, eschatViewModelFactory)[ListManagerViewModel::class.java]
            showMapViewModel = ViewModelProvider(it, eschatViewModelFactory)[MapViewModel2::class.java]
        }
        return binding.root
    }

    /**
     * Unregisters from the adapter so the destroyed view's fragment is no longer called; a new
     * adapter is built in the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        with(viewAdapter) {
            selectedEntries.listeners.remove(this@ContactListFragment)
            actions.remove(this@ContactListFragment)
            menuListeners.remove(this@ContactListFragment)
        }
    }

    /**
     * The spinner is hidden at once, without waiting for getCommonState to produce a result.
     */
    override fun onRefresh() {
        contactListViewModel.getCommonState()
        binding.contactsRefreshContainer.isRefreshing = false
    }

    fun refreshContacts() {
        contactListViewModel.refreshContactList()
    }

    /**
     * Stores the flag even when the menu item is still null, so onPrepareOptionsMenu can apply it
     * later.
     */
    override fun setCallViewVisible(visible: Boolean) {
        contactsVisible = visible
        clearSelectionItem?.isVisible = visible
    }

    /**
     * Rebinds all rows, since both the old and new default callee rows may change.
     */
    override fun onDefaultCalleeUpdated(contact: ContactList.Entry) {
        viewAdapter.notifyDataSetChanged()
    }

    override fun onFavoriteChanged(contactEntry: ContactList.Entry, state: Boolean) {
        contactListViewModel.setFavorite(contactEntry, state)
    }

    /**
     * notInList is true when the id is missing from the loaded list, or when no list is loaded
     * yet. The filter is switched to the entry's kind: radio if ViewUtils.isRadioContact says so,
     * otherwise standard.
     */
    override fun onAdded(entry: ContactList.Entry) {
        Debugger.s("COLF", "onItemAdded username=${entry.username}")
        val notInList = contactListViewModel.contactListLive.value?.getEntryByUid(entry.id) == null
        if (ViewUtils.isRadioContact(entry)) {
            applyFilter(ContactListUseCase.FilterType.RADIO_CONTACTS)
        } else {
            applyFilter(ContactListUseCase.FilterType.STANDARD_CONTACTS)
        }
        callViewModel.addSelectedEntry(entry, notInList)
    }

    override fun onItemToggled() {
        refreshContacts()
    }

    override fun onAddCompleted() {
        refreshContacts()
    }

    override fun onPositionClicked(strId: Int) {
        showToast(getString(strId))
    }

    /**
     * False when there is no default callee; otherwise compares ids only.
     */
    override fun isDefaultCallee(contactEntry: ContactList.Entry): Boolean {
        val defaultContact = defaultCalleeUsc.getDefaultContact()
        return defaultContact != null && defaultContact.id == contactEntry.id
    }

    /**
     * Copies id, username and names into a list-management entry and sends it to
     * listManagerViewModel, then removes the contact from the use case's entries by id and
     * refreshes, so it leaves the shown list straight away.
     */
    override fun onAddContact(entry: ContactList.Entry) {
        showToast(getString(R.string.adding_contact))
        val contact = ListManagementResponse.LmEntry()
        contact.id = entry.id
        contact.name = entry.username
        contact.first = entry.firstName
        contact.last = entry.lastName
        listManagerViewModel.addEntry(contact)
        // Fails early when the adapter has not been created yet
        viewAdapter
        with(contactListViewModel) {
            // A new filtered list replaces the old one rather than editing it in place.
            contactListUseCase.entries = ArrayList(contactListUseCase.entries.filter { it.id != entry.id })
            refreshContactList()
        }
    }

    /**
     * A null menu is ignored; otherwise building the menu is left to the presenter.
     */
    override fun populateContextMenu(menu: ContextMenu?, contact: ContactList.Entry, others: ArrayList<ContactList.Entry>, showAlert: Boolean) {
        if (menu == null) {
            return
        }
        menuHandler.populateContextMenu(menu, contact, others, showAlert)
    }

    /**
     * Only items in group 1 are handled here; returning false for other groups lets other handlers
     * process them.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.groupId) {
            1 -> {
                Debugger.i("COLF", "onContextItemSelected CONTACT_MENU_ID")
                menuHandler.contextMenuSelected(item)
                true
            }
            else -> false
        }
    }

    /**
     * Setup runs when resumed or when this is the current view state. The query listener is
     * installed only when the SearchView has no parent, and its callbacks require both conditions
     * at once.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (isResumed || isCurrentViewState()) {
            Debugger.s("COLF", "onPrepareOptionsMenu filterString=${contactListViewModel.filterString.value}")
            searchMenuItem = menu.findItem(R.id.app_bar_search).also {
                it?.isVisible = true
            }
            clearSelectionItem = menu.findItem(R.id.clear_selection)
            (searchMenuItem?.actionView as? SearchView)?.let { searchView ->
                if (searchView.parent != null) {
                    searchView.removeAllViews()
                } else {
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        // delayed search while typing
                        override fun onQueryTextChange(query: String): Boolean {
                            Debugger.s("COLF", "onQueryTextChange query=$query")
                            if (isResumed && isCurrentViewState()) {
                                queryFilter(query, 1500L)
                            }
                            return true
                        }

                        // immediate search
                        override fun onQueryTextSubmit(query: String): Boolean {
                            Debugger.s("COLF", "onQueryTextSubmit query=$query")
                            if (isResumed && isCurrentViewState()) {
                                // Refreshes the list before applying the submitted query with no
                                // delay.
                                onItemToggled()
                                queryFilter(query, 0L)
                            }
                            return true
                        }
                    })
                }
            }
            // Applies visibility saved by setCallViewVisible while the item did not exist.
            clearSelectionItem?.isVisible = contactsVisible
        }
    }

    /**
     * Only clear_selection is handled; other items return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.clear_selection -> {
                clearSelection()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Returns early when the requested filter is already active. hasMatches is null when no list
     * is loaded, so the filter then stays unchanged.
     */
    fun applyFilter(filterType: ContactListUseCase.FilterType) {
        if (::contactListViewModel.isInitialized) {
            if (filterType == contactListViewModel.contactListUseCase.filterType) {
                return
            }
            // Only switch to a filter that leaves something to show
            val hasMatches: Boolean? = when (filterType) {
                // Always true here, because a matching current filter has already returned above.
                ContactListUseCase.FilterType.ALL_CONTACTS ->
                    contactListViewModel.contactListUseCase.filterType != ContactListUseCase.FilterType.ALL_CONTACTS
                ContactListUseCase.FilterType.STANDARD_CONTACTS ->
                    contactListViewModel.contactListLive.value?.entries?.any {
                        (it as? ContactList.Entry)?.networkType == 0
                    }
                // Any element that is not a ContactList.Entry compares as null, which is not 0, so
                // it counts as a radio match. For network types 0, 0 and 2, both STANDARD and
                // RADIO can switch; if every type is 0, RADIO cannot.
                ContactListUseCase.FilterType.RADIO_CONTACTS ->
                    contactListViewModel.contactListLive.value?.entries?.any {
                        (it as? ContactList.Entry)?.networkType != 0
                    }
            }
            if (hasMatches == true) {
                with(contactListViewModel) {
                    contactListUseCase.filterType = filterType
                    val value = filterString.value
                    // Re-applies the current search text, trimmed, with null or empty text passed
                    // as "", so switching the filter keeps the search.
                    contactListUseCase.applyFilter(if (value.isNullOrEmpty()) "" else value.trim())
                    refreshContactList()
                }
            }
        }
    }

    companion object {
        const val initialFlag = 0
    }
}
