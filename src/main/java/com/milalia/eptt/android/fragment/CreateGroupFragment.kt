/*
 * Shows a screen for creating a group from a typed name, a chosen group type and contacts picked
 * from a list. Changes to the radio buttons, the name field and the contact selection each call
 * configureSubmitButton, which enables the submit menu item. Submit checks the name against
 * existing groups, then either queues a member-group task or hands the contacts to the contacts
 * cache, and returns to the previous screen. The shared configuration field comes from LiveData
 * and from the configuration listener. Both sources reapply the input filters, and the listener
 * also closes the screen when feature key 4 is off.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.adapter.ContactListAdapter2
import app.config.ConfigurationManager
import app.ui.binding.CreateGroupBaseBinding
import app.ptt.client.android.input.ByteLengthFilter
import app.error.text.UserInputFilters
import app.call.GroupDndUseCase
import app.drawer.dsl.ViewUtils
import app.callmanager.CallManager
import app.listmanagement.CreateMemberGroupTask
import com.milalia.eptt.core.common.List as CoreList
import app.viewmodel.ListManagerViewModel
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.textfield.TextInputEditText
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.util.ext.regBackPressListener
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.ContactListViewModel
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger
import com.milalia.eptt.jcommon.language.LanguageHelper
import javax.inject.Inject

class CreateGroupFragment : BaseFragment(ViewState.CreateGroupViewState.INSTANCE), ContactListAdapter2.Listener,
    ConfigurationManager.ConfigListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both view models are scoped to the activity, so the contact list and the selection are
     * shared with other screens of that activity.
     */
    private lateinit var contactListViewModel: ContactListViewModel
    private lateinit var listManagerViewModel: ListManagerViewModel
    @Inject
    lateinit var groupListUseCase: GroupDndUseCase
    private lateinit var viewAdapter: ContactListAdapter2

    private lateinit var binding: CreateGroupBaseBinding
    /**
     * Tracks the name field's text after each edit, so configureSubmitButton can test for
     * blankness without reading the view.
     */
    private var userInputString: String? = null
    private var submitMenuItem: MenuItem? = null
    private var groupNameInput: TextInputEditText? = null
    private var radioGroup: RadioGroup? = null
    @JvmField
    var configuration: Configuration? = null
    @JvmField
    var isListManagerGroup = false
    private var isEntriesSelected = false
    @JvmField
    var hasRadioBeenSelected = false

    companion object {
        const val DEFAULT_FLAG = 0
    }

    /**
     * Only asks the view model to reload the common state and clears the spinner at once, without
     * waiting for the reload. New data arrives later through the LiveData observers.
     */
    override fun onRefresh() {
        contactListViewModel.getCommonState()
        binding.createGroupRefreshContainer.isRefreshing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback property is already set here because property initializers run when the
        // fragment is constructed, before onCreate.
        requireActivity().regBackPressListener(this, backPressedCallback)
    }

    /**
     * Callback triggered when user presses the back button
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Debugger.i(
                "CGFRAG",
                " popping the add contact fragment to previous screen"
            )
            // Clears the visibility flag that onResume sets, so other observers know the screen is
            // leaving.
            pttActivityViewModel.createGroupVisible.value = false
            requireActivity().popFragmentAndNavBack()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.create_group_menu, menu)
        submitMenuItem = menu.findItem(R.id.create_group_submit_button)?.apply {
            // The item starts disabled. It stays that way until configureSubmitButton runs after
            // the next radio, text or selection change.
            isEnabled = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CreateGroupBaseBinding.inflate(inflater, container, false)
        val recyclerView = binding.createGroupRv

        binding.createGroupRefreshContainer.setOnRefreshListener(this)

        contactListViewModel =
            ViewModelProvider(requireActivity(), eschatViewModelFactory)[ContactListViewModel::class.java]
        listManagerViewModel =
            ViewModelProvider(requireActivity(), eschatViewModelFactory)[ListManagerViewModel::class.java]

        viewAdapter = ContactListAdapter2()
        // Fills the list at once from any value already cached, before the observer registered in
        // onViewCreated delivers updates.
        contactListViewModel.contactListLive.value?.let {
            populateAdapter(it)
        }
        viewAdapter.listener = this

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        ViewUtils.addDividerItemDecoration(recyclerView)
        recyclerView.adapter = viewAdapter

        val toolbar = binding.createGroupToolbar
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.title = context?.getString(R.string.create_group)

        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // The toolbar arrow goes through the activity's back handling, so it ends in
        // backPressedCallback like the hardware back key.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        groupNameInput = binding.createGroupEditText
        radioGroup = binding.radioGroup
        radioGroup?.setOnCheckedChangeListener { _, _ ->
            hasRadioBeenSelected = true
            // The listener ignores its arguments and rereads the member button. Any change among
            // the radio buttons recomputes the group type.
            isListManagerGroup = binding.memberRadioButton.isChecked
            configureSubmitButton()
        }
        groupNameInput?.doAfterTextChanged {
            userInputString = it?.toString()
            configureSubmitButton()
        }

        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.create_group_submit_button) {
            val groupName: String = groupNameInput?.text.toString()

            // Does the group name match any current group?
            configuration?.apply {
                val groupList = groupListUseCase.getGroupList()
                // Builds the fully qualified name from the name and username, for example "Ops"
                // with "alice" gives "Ops%alice" for a member group or "Ops@alice" otherwise.
                val matchesGroup: String = if (isListManagerGroup) {
                    "$groupName%$username"
                } else {
                    "$groupName@$username"
                }

                if (groupList?.entries?.any { it?.fullyQualifiedName == matchesGroup } == true) {
                    context?.apply {
                        dialogFactory.showNoOpDialog(
                            title = context?.getString(R.string.group_name_unavailable_title),
                            message = getString(R.string.group_name_unavailable_msg),
                            tag = "TAG_CREATE_GROUP_ERROR_GROUP_NAME_UNAVAILABLE"
                        )
                    }
                    // On a clash nothing is created and the screen stays open with the dialog.
                    return false
                }
            }

            val userInputString = groupNameInput?.text.toString()
            // Reads the selection that onSelectionUpdated posted into the shared view model.
            val groupEntries: Array<ContactList.Entry>? =
                listManagerViewModel.searchResults.value?.toTypedArray()

            // Creation needs both a non-empty selection and a non-empty name. If either is missing
            // only a warning is logged, but the message and navigation below still run.
            if (groupEntries != null && groupEntries.isNotEmpty() && userInputString.isNotEmpty()) {
                if (isListManagerGroup) {
                    // This is a list manager group
                    val coreManager = ESChatServiceConnection.getCoreManager()
                    coreManager?.contactsCache?.let { lm ->
                        val listManager = (lm.host.core as CallManager).listManager
                        listManager.webservice.enqueue(CreateMemberGroupTask(listManager, groupEntries, userInputString))
                    }
                } else {
                    ESChatServiceConnection.getCoreManager()?.contactsCache?.submitContacts(
                        userInputString, groupEntries
                    )
                }
            } else {
                Debugger.w("LMVM", "fail cant create group. No selected entries")
            }

            // Show the creating group message
            context?.apply {
                this@CreateGroupFragment.showMessage(this.getString(R.string.creating_group))
            }

            // Returns to the previous screen and selects tab 1 whether or not creation was
            // started.
            requireActivity().popFragmentAndNavBack()
            pttActivityViewModel.selectTab(1)
        }
        // Returns false for every item, including submit after it was handled.
        return false
    }

    override fun onResume() {
        super.onResume()
        pttActivityViewModel.createGroupVisible.value = true
    }

    override fun onDestroyView() {
        // Removes the listener that onViewCreated added, so configuration changes stop reaching a
        // destroyed view.
        contactListViewModel.common.removeConfigurationListener(this)
        super.onDestroyView()
    }

    override fun onSelectionUpdated(selectedEntries: ArrayList<ContactList.Entry>) {
        // postValue sets the value asynchronously on the main thread, and the submit handler later
        // reads that value.
        listManagerViewModel.searchResults.postValue(selectedEntries)
        isEntriesSelected = selectedEntries.isNotEmpty()
        configureSubmitButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Takes the current configuration first so the filters set below match it, before the
        // observer supplies later values.
        configuration = contactListViewModel.configurationLive.value
        contactListViewModel.contactListLive.observe(
            viewLifecycleOwner,
            Observer { list -> list?.let { populateAdapter(it) } }
        )
        contactListViewModel.configurationLive.observe(
            viewLifecycleOwner,
            Observer { configuration = it }
        )

        // Listen for configuration updates
        contactListViewModel.common.addConfigurationListener(this)

        Debugger.i(
            "CGFRAG",
            "listManager Module hash ${listManagerViewModel.hashCode()}"
        )
        contactListViewModel.getCommonState()

        // translate characters to fit imposed byte count limits
        setByteLengthFilter()
    }

    /**
     * Enables submit only when a radio button is checked, the name is not blank, at least one
     * entry is selected and feature key 4 is set. For example, "Ops" with one contact, the
     * personal type and key 4 true gives enabled; a null configuration or featureKeys array gives
     * disabled.
     */
    fun configureSubmitButton() {
        val featureKeys: BooleanArray? = configuration?.featureKeys
        val allowLm = (null != configuration) && (null != featureKeys) && featureKeys[4] //"LM"
        submitMenuItem?.isEnabled =
            if (binding.memberRadioButton.isChecked || binding.personalRadioButton.isChecked) {
                !(userInputString.isNullOrBlank() || !isEntriesSelected || !allowLm)
            } else false

        Debugger.i(
            "CGFRAG",
            "configureSubmitButton isEnabled=${submitMenuItem?.isEnabled} hasRadioBeenSelected=$hasRadioBeenSelected userInputString.isNullOrBlank()=${userInputString.isNullOrBlank()} isEntriesSelected=$isEntriesSelected allowLm=$allowLm"
        )

        // Swaps the icon to match the enabled state just computed, so the toolbar shows the
        // result.
        submitMenuItem?.apply {
            setIcon(
                if (isEnabled) R.drawable.create_group_done_enabled else R.drawable.create_group_done_disabled
            )
        }
    }

    /**
     * Picks input limits by the configured encoding. A null or "utf8" encoding (any letter case)
     * gets a byte-length limit, the UTF-8 name filter and a character count limit. Any other
     * encoding gets a key listener for valid characters plus the ISO Latin-1 filter between count
     * limits. It replaces the field's filters each time, so repeated calls do not stack them.
     */
    private fun setByteLengthFilter() {
        with(binding.createGroupEditText) {
            val encoding = configuration?.encoding
            Debugger.i("CGFRAG", "setByteLengthFilter for encoding: $encoding")
            when {
                encoding == null || "utf8".equals(encoding, ignoreCase = true) -> {
                    // UTF8 input is limited by byte count
                    filters = arrayOf(
                        ByteLengthFilter(LanguageHelper.getGroupNameByteMaxLimit()),
                        UserInputFilters.utf8NameFilter,
                        InputFilter.LengthFilter(LanguageHelper.getGroupLenMax())
                    )
                }
                else -> {
                    // Other encodings restrict the allowed characters
                    setKeyListener(UserInputFilters.validCharsKeyListener)
                    filters = arrayOf(
                        InputFilter.LengthFilter(LanguageHelper.getGroupLenMax()),
                        UserInputFilters.isoLatin1NameFilter,
                        InputFilter.LengthFilter(LanguageHelper.getGroupLenMax())
                    )
                }
            }
        }
    }

    /**
     * Filters the entries by network type and sorts them. It then puts the result on a clone of
     * the list and copies it into the adapter, replacing its contents and redrawing the whole
     * list.
     */
    fun populateAdapter(entries: ContactList) {

        val sortedEntriesList = ArrayList<ContactList.Entry>()
        val contactUseCase = contactListViewModel.contactListUseCase

        // Keeps only ContactList.Entry items; other list entry types are dropped.
        val entriesList = entries.entries.filterIsInstance<ContactList.Entry>().toCollection(ArrayList())
        // Only standard contacts (network type 0) are shown; radio contacts are dropped before
        // sorting.
        contactListViewModel.filterByNetworkType(entriesList, sortedEntriesList)
        contactUseCase.sortList(sortedEntriesList)

        val contactListFinal = entries.clone()
        contactListFinal.entries = sortedEntriesList.toTypedArray<CoreList.Entry>()

        viewAdapter.entries.clear()
        contactListFinal.entries.forEach {
            viewAdapter.entries.add((it as ContactList.Entry))
        }
        viewAdapter.notifyDataSetChanged()
    }

    // ConfigListener
    override fun onConfigurationChanged(config: Configuration?) {
        // A null configuration is ignored, and the current one and the UI stay as they were.
        config?.let {
            configuration = it
            setByteLengthFilter()
            configureSubmitButton()
            // When feature key 4 is off, shows a notice if the fragment is still attached to a
            // context. It then leaves the screen and selects tab 1, the same exit used after
            // submit.
            if (!it.featureKeys[4]) {
                // If the List Manager feature has been disabled, end this fragment
                if (configuration?.let { current -> !current.featureKeys[4] } == true
                ) {
                    context?.apply {
                        dialogFactory.showNoOpDialog(
                            title = context?.getString(R.string.feature_unavailable_title),
                            message = getString(R.string.feature_unavailable_msg),
                            tag = "TAG_CREATE_GROUP_ERROR_FK_DISABLED"
                        )
                    }
                }

                activity?.popFragmentAndNavBack()
                pttActivityViewModel.selectTab(1)
            }
        }
    }
}
