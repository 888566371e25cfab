/*
 * Shows a selectable contact list so the chosen contacts can be added to the group held in
 * selectedGroup. In onViewCreated the fragment makes a new adapter, registers itself as its
 * selection listener, and observes four LiveData streams through observer classes that are handed
 * this fragment. Each selection change replaces selectedContacts. The toolbar menu item then
 * passes that list, with the group, to addContactViewModel and shows a progress dialog. A system
 * back press clears the visibility flag, pops the fragment and selects tab 1.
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
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.call.ListenerUseCase
import app.drawer.dsl.ViewUtils
import app.ui.binding.AddContactToGroupBinding
import app.ui.listeners.AddContactBackClickListener
import app.ui.listeners.AddContactToGroupObserver
import app.ui.listeners.ContactListObserver
import app.ui.listeners.ContactListObserver2
import app.ui.listeners.GroupEntryObserver
import app.viewmodel.AddContactGroupViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.adapter.AddContactsAdapter
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.util.ext.regBackPressListener
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.ContactListViewModel
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger
import javax.inject.Inject

class AddContactToGroupFragment : BaseFragment(ViewState.AddContactToGroupViewState.INSTANCE),
        AddContactsAdapter.SelectionListener {
    /**
     * While this is null, the add action shows the no-contacts dialog and adds nothing, even when
     * contacts are selected.
     */
    var selectedGroup: GroupList.Entry? = null
    lateinit var binding: AddContactToGroupBinding
    lateinit var contactsAdapter: AddContactsAdapter
    lateinit var contactListViewModel: ContactListViewModel
    /**
     * onSelectionChanged swaps in the adapter's list rather than copying it. onViewCreated resets
     * it to empty, so a recreated view starts with no selection.
     */
    var selectedContacts: ArrayList<ContactList.Entry> = arrayListOf()
    /**
     * This model is scoped to this fragment. contactListViewModel is taken from the activity's
     * store in onCreateView, so that one is the same instance the activity's other fragments get.
     */
    val addContactViewModel by viewModels<AddContactGroupViewModel> { eschatViewModelFactory }

    @Inject
    lateinit var listenerUseCase: ListenerUseCase

    /**
     * Both singletons are registered in onViewCreated and removed in onDestroyView. The two calls
     * must stay paired so the listeners do not outlive the view.
     */
    val noSelectionState = AddContactGroupViewModel.GroupMemberListCallback.INSTANCE
    val noSelectionEvent = AddContactGroupViewModel.ListManagementCallback.INSTANCE

    /**
     * The callback is enabled from the start. The visibility flag is set to false before the pop,
     * which reverses the true set in onResume.
     */
    val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Debugger.i("ACTGF"," popping the add contact fragment to previous screen")
            pttActivityViewModel.addContactVisible.value = false
            requireActivity().popFragmentAndNavBack()
            pttActivityViewModel.selectTab(1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate against the fragment, not its view, so it is attached once per
        // fragment instance rather than once per view.
        requireActivity().regBackPressListener(this, backPressedCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops items already in the menu, so only this fragment's menu is shown.
        menu.clear()
        inflater.inflate(R.menu.menu_add_contact_to_group, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment host adds the returned root view itself.
        binding =
            DataBindingUtil.inflate<AddContactToGroupBinding>(inflater, R.layout.add_contact_to_group_fragment, container, false)
        contactListViewModel =
            ViewModelProvider(requireActivity(), eschatViewModelFactory).get(ContactListViewModel::class.java)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listenerUseCase.removeListeners(noSelectionState, noSelectionEvent)
        // A new adapter is made in each onViewCreated, so this fragment must leave the old
        // adapter's listener set.
        contactsAdapter.selectionListeners.remove(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Debugger.i("ACTGF"," onOptionsItemSelected : called in group member list fragment")
        return when (item.itemId) {
            R.id.add_contacts_to_group -> {
                val group = selectedGroup
                // Both a non-empty selection and a group are needed. For example, three selected
                // contacts with a null group still lead to the no-contacts dialog.
                if(selectedContacts.isNotEmpty() && group != null) {
                    addContactViewModel.addMembersToGroup(group,selectedContacts.toTypedArray())
                    dialogFactory.showProgressDialog(null, getString(R.string.adding_to_group), false, "TAG_ADDING_TO_GROUP")
                }
                else {
                    dialogFactory.showNoContactsSelectedDialog()
                }
                // Returning true consumes this item. Any other id returns false, so the host
                // handles it.
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // The fragment asks for an options menu only if it is visible when resumed.
        setHasOptionsMenu(isVisible)
        pttActivityViewModel.addContactVisible.value = true
    }

    override fun onSelectionChanged(selectedEntries: ArrayList<ContactList.Entry>) {
        Debugger.i("ACTGF"," no of contacts selected is ${selectedEntries.size}")
        selectedContacts = selectedEntries
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as AppCompatActivity).run {
            setSupportActionBar(binding.toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.add_contact_frg)
        }

        // Toolbar up-navigation goes through this listener, separately from the system back
        // callback.
        binding.toolbar.setNavigationOnClickListener(AddContactBackClickListener(this))
        contactsAdapter = AddContactsAdapter()
        selectedContacts = arrayListOf()
        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(requireContext())
            ViewUtils.addDividerItemDecoration(this)
            adapter = contactsAdapter
        }
        contactsAdapter.selectionListeners.add(this)
        listenerUseCase.addListeners(noSelectionState, noSelectionEvent)
        // the contacts first: the group's member list, which may come at once, is compared with them
        contactListViewModel.contactListLive
                .observe(viewLifecycleOwner, ContactListObserver(this))
        pttActivityViewModel.groupSelected
                .observe(viewLifecycleOwner, GroupEntryObserver<Any>(this))
        addContactViewModel.contactsResult
                .observe(viewLifecycleOwner, ContactListObserver2<Any>(this))
        addContactViewModel.listActionState
                .observe(viewLifecycleOwner, AddContactToGroupObserver<Any>(this))

    }

    companion object {
        const val DEFAULT_OPTIONS = 0
    }
}
