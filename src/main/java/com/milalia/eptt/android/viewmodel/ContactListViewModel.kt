package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.config.ConfigurationManager
import app.call.ConnectionFacade
import app.audio.routing.ServiceListener
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.List
import app.callmanager.CallManager
import app.listmanagement.DeleteContactsTask

class ContactListViewModel(
    val contactListUseCase: ContactListUseCase,
    private val channels: ChannelListUseCase,
    val common: ConnectionFacade
) : ViewModel(), ContactListUseCase.ContactListListener, ConfigurationManager.ConfigListener {

    val configurationLive: MutableLiveData<Configuration> = MutableLiveData()

    val contactListLive: MutableLiveData<ContactList> = MutableLiveData()

    // Re-runs the use case filter every time a new contact list is posted
    val filteredContactList: LiveData<ContactList> =
        Transformations.switchMap(contactListLive) {
            liveData {
                // Runs inside a coroutine builder, so each new list gets its own emission and a
                // superseded one is dropped by switchMap.
                emit(contactListUseCase.filter(it))
            }
        }

    val filterString = MutableLiveData<String>()
    val lastFilterString = MutableLiveData<String>()

    val selectedIndex = MutableLiveData<Int>()

    /**
     * Computed once on first access; later changes to the service's cache state are not reflected.
     */
    val version: Int by lazy {
        getSortMode()
    }

    /**
     * Posts the list if it is not null.
     */
    fun postContactList (contactListIn : ContactList?) {
        contactListIn?.let {
            contactListLive.postValue(it)
        }
    }

    /**
     * Posts the current contact list again.
     */
    fun refreshContactList() {
        // Re-posting the same object makes the switchMap run the filter again; nothing happens
        // while no list has been posted.
        contactListLive.value?.let { postContactList(it) }
    }

    init {
        // Registers this instance as the update target; a newer view model replaces it, and
        // updates go only to the latest one.
        ContactListUpdater.viewModel = this
        contactListUseCase.listener = this
        postContactList(contactListUseCase.getContactList())

        common.addConfigurationListener(this)
        // Config may be null before the connection is up; onConfigChanged then supplies it.
        common.configuration?.also(configurationLive::postValue)
    }

    override fun onSearchExpired(filterStringIn: String) {
        filterString.postValue(filterStringIn)
    }

    override fun onSelectionChanged(index: Int) {
        selectedIndex.postValue(index)
    }

    /**
     * Reads the value from the connected service's contacts cache, or -1 when it is not available.
     */
    override fun getSortMode(): Int {
        val serviceExport = if (ESChatServiceConnection.bound) ESChatServiceConnection.service else null
        return serviceExport?.service?.core?.contactsCache?.state ?: -1
    }

    override fun onConfigurationChanged(config: Configuration?) {
        configurationLive.postValue(config)
    }

    internal fun getCommonState() {
        common.requestRefresh()
    }

    /**
     * Copies the entries whose network type is 0 from [source] into the cleared [target].
     */
    fun filterByNetworkType(source: ArrayList<ContactList.Entry>, target: ArrayList<ContactList.Entry>): ArrayList<ContactList.Entry> {
        // Clearing first means the result holds only matches; passing the same list as source and
        // target yields an empty list.
        target.clear()
        for (entry in source) {
            if (entry.networkType == 0) {
                target.add(entry)
            }
        }
        return target
    }

    /**
     * Applies the typed filter to the list at once; the remote search waits for the delay (none
     * for a submitted query) and runs once the filter string is posted.
     */
    fun applyFilter(query: String?, delay: Long) {
        lastFilterString.value = query
        contactListUseCase.applyFilter(query)
        contactListUseCase.cancelSearchTimer()
        if (delay > 0L) {
            contactListUseCase.searchTask = contactListUseCase.SearchTimerTask(query)
            contactListUseCase.scheduleSearch()
        } else {
            query?.let { filterString.postValue(it) }
        }
        refreshContactList()
    }

    /**
     * Queues the removal of the contacts from the contact list on the list manager; nothing is sent
     * while the service is unbound.
     */
    fun deleteContacts(contacts: Array<ContactList.Entry>) {
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.let { core ->
                val listManager = (core.core as CallManager).listManager
                listManager.webservice.enqueue(DeleteContactsTask(listManager, contacts))
            }
        }
    }

    /**
     * Marks or unmarks the contact as a favorite through the contacts cache.
     */
    fun setFavorite(entry: ContactList.Entry, state: Boolean) {
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.contactsCache?.setContactEnabled(entry, state)
        }
    }

    /**
     * Forwards contact list updates from the service to the current view model.
     */
    object ContactListUpdater : ServiceListener() {
        var viewModel: ContactListViewModel? = null

        override fun onList(list: List) {
            (list as? ContactList)?.also {vl ->
                viewModel?.let { vm ->
                    vm.filterString.postValue(vm.lastFilterString.value)
                    // A clone is posted so the view model's copy is not shared with the list the
                    // service keeps updating.
                    vm.postContactList(vl.clone())
                }
            }
        }
    }
}
