/*
 * Holds the state behind a group list screen as LiveData fed from listener callbacks: the raw
 * group list, a view of it filtered by the search, the configuration, the selected channel and
 * channel selector events. The two singleton listener objects are bound in init to the most
 * recently created view model. Service list updates are posted into groupListSource, and
 * filteredGroupList re-filters each emission through searchState. Channel selector callbacks set
 * the default callee and the group call's selected group before posting UI state, and the
 * configuration listener is added in init and removed in onCleared.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import app.config.ConfigurationManager
import app.audio.routing.GroupListener
import app.audio.routing.ServiceListener
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.call.GroupSearchState
import app.call2.OriginateGroupCall
import app.ui.status.SingleEvent

import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.jcommon.Debugger

class GroupListViewModel(
    groups: GroupDndUseCase,
    val common: ConnectionFacade,
    private val defaultCallee: DefaultCalleeUseCase,
    private val originateCallGroups: OriginateGroupCall,
    val searchState: GroupSearchState
) : ViewModel(), ConfigurationManager.ConfigListener,
    GroupSearchState.GroupSearchListener {

    @JvmField val groupListSource = MutableLiveData<GroupList>()

    /**
     * Each new value of groupListSource starts a fresh liveData block that emits searchState's
     * filter result. Re-posting the same list, as refreshGroups does, therefore re-applies the
     * current search.
     */
    val filteredGroupList: LiveData<GroupList> = Transformations.switchMap(groupListSource) { groups ->
        liveData {
            emit(searchState.filter(groups))
        }
    }

    val configurationData = MutableLiveData<Configuration>()
    val channelIndexData = MutableLiveData<Int>()
    val filterText = MutableLiveData<String>()

    //channel selector state
    val selectedGroupData = MutableLiveData<GroupList.Entry>()
    val selectorStateData = SingleEvent<ChannelSelectorState>()

    val searchText = MutableLiveData<String>()

    /**
     * Computed once, on first access. It holds the core's contactsCache state, or -1 when the
     * service is unbound, the core is missing or the state is null.
     */
    val _version: Int by lazy {
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.let {
                Debugger.s("GLVM", "getListManagerVersion version=${it.contactsCache?.state}")
                it.contactsCache?.state
            } ?: -1
        } else -1
    }

    /**
     * Only GroupList updates are handled; any other list type returns at once. Before init is
     * called, viewModel is null and nothing is posted.
     */
    object ListUpdateListener : ServiceListener() {
        private var viewModel: GroupListViewModel? = null

        override fun onList(list: List) {
            if (list !is GroupList) return

            viewModel?.run {
                // The current search text is re-posted as filter text ahead of the list itself.
                filterText.postValue(searchText.value)
            }
            viewModel?.run {
                // A clone of the incoming list is posted, not the list itself. If clone() returns
                // null, nothing is posted.
                list.clone()?.let {
                    groupListSource.postValue(it)
                }
            }
        }

        fun init(viewModel: GroupListViewModel) {
            ListUpdateListener.viewModel = viewModel
        }
    }

    /**
     * Relays channel selector events to whichever view model last called init. Until then every
     * callback only logs, except that onStateChanged still calls applyCurrentSelectedChannel.
     */
    object ChannelSelectorListener : GroupListener {

        private var viewModel: GroupListViewModel? = null

        fun init(vm: GroupListViewModel) {
            viewModel = vm
        }

        override fun onGroupSelected(group: GroupList.Entry) {
            Debugger.i("GLVM", "channelSelected group=${group.name} channel=${group.channelNumber}")
            viewModel?.run {
                // Both are assigned synchronously here, while the LiveData updates below are
                // posted. Observers reacting to ChannelSelected therefore already find the callee
                // and call group set.
                defaultCallee.setDefaultCallee(group)
                originateCallGroups.selectedGroup = group
                selectedGroupData.postValue(group)
                selectorStateData.postValue(ChannelSelectorState.ChannelSelected(group))
            }
        }

        override fun onIndexChanged(channel: Int) {
            Debugger.i("GLVM", "invalidChannelSelected channel=$channel")
            viewModel?.run {
                selectorStateData.postValue(ChannelSelectorState.InvalidSelection(channel))
            }
        }

        override fun onStateChanged(isAttached: Boolean) {
            Debugger.i("GLVM", "channelSelectorAttachStateChange isAttached=$isAttached")
            viewModel?.run {
                selectorStateData.postValue(ChannelSelectorState.SelectorAttachedState(isAttached))
            }
            // Runs whether or not a view model is bound. After any attach change, the headset
            // monitor's available channel, if there is one, is replayed through onGroupSelected.
            applyCurrentSelectedChannel()
        }

        fun applyCurrentSelectedChannel() {
            val app = ESChatServiceConnection
            // Does nothing unless the service is bound and its core is present.
            if (app.bound) app.service?.service?.core?.run {
                Debugger.i(
                    "GLVM",
                    "applyCurrentCsmSelectedChannel chanNum=${headsetMonitor.currentChannelNumber} " +
                            "id=${headsetMonitor.availableChannel?.id} name=${headsetMonitor.availableChannel?.name}"
                )
                headsetMonitor.availableChannel?.let(this@ChannelSelectorListener::onGroupSelected)
            }
        }
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        configurationData.postValue(configuration)
    }

    /**
     * True only when the service is bound, the core exists and the headset monitor reports an
     * available receiver. Every other case yields false.
     */
    fun isChannelSelectorEnabled(): Boolean =
        ESChatServiceConnection.let {
            if (!it.bound) return@let null

            it.service?.service?.core?.let { cs ->
                cs.headsetMonitor.hasAvailableReceiver()
            }
        } ?: false

    /**
     * Drops a group the list manager found from the search results once it is being added, so it
     * is not listed twice while the request is pending.
     */
    fun removeGroupFromList(entry: ListManagementResponse.LmEntry) {
        // Matching is by id, so every result sharing that id is dropped. Re-posting the list then
        // makes filteredGroupList filter against the shortened results.
        searchState.searchResults.removeAll { it.id == entry.id }
        refreshGroups()
    }

    fun refreshGroups() {
        Debugger.i("GLVM", "refreshGroups")
        // Reads value, which does not yet show a list still pending from postValue. If no list was
        // ever set, nothing is posted.
        groupListSource.value?.let {
            groupListSource.postValue(it)
        }
    }

    /**
     * Values posted to selectorStateData. Each variant compares equal by its single field, for
     * example two InvalidSelection(3) instances are equal and share hash code 3.
     */
    sealed class ChannelSelectorState {
        class InvalidSelection(val channel: Int) : ChannelSelectorState() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is InvalidSelection) return false
                if (channel != other.channel) return false
                return true
            }

            override fun hashCode(): Int = channel
            override fun toString(): String = "InvalidSelection(channel=$channel)"
        }

        class ChannelSelected(val group: GroupList.Entry) : ChannelSelectorState() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ChannelSelected) return false
                if (group != other.group) return false
                return true
            }

            override fun hashCode(): Int = group.hashCode()
            override fun toString(): String = "ChannelSelected(group=$group)"
        }

        class SelectorAttachedState(val isAttached: Boolean) : ChannelSelectorState() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SelectorAttachedState) return false
                if (isAttached != other.isAttached) return false
                return true
            }

            override fun hashCode(): Int = if (isAttached) 1 else 0
            override fun toString(): String = "SelectorAttachedState(isAttached=$isAttached)"
        }
    }

    /**
     * Receives a channel index from searchState, not a group entry, and only forwards it.
     */
    override fun onGroupSelected(index: Int) {
        channelIndexData.postValue(index)
    }

    override fun onFilterExpired(filterStringIn: String) {
        filterText.postValue(filterStringIn)
    }

    init {
        // infuse viewModel into listManager listener
        ListUpdateListener.init(this)

        // bootstrap group view with group data
        groups.groupList?.let {
            // Seeds the screen if a list is already known. Otherwise the first GroupList from
            // ListUpdateListener fills it.
            groupListSource.postValue(it)
        }

        // to receive broadcast of who has channel selector
        ChannelSelectorListener.init(this)

        //listens for changes on configuration
        common.addConfigurationListener(this)
        // Posts the configuration already held, if any, alongside registering for later changes.
        common.configuration?.let(configurationData::postValue)

        searchState.setListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        common.removeConfigurationListener(this)
    }
}
