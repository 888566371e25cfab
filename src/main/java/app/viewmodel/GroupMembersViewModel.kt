/*
 * The page sets selectedGroup and calls loadGroupMembers. That method posts the header and
 * presence from the cached entry and asks memberActions for the members. The answer comes back
 * through ViewStateKind, which hands a member list to emitGroupMemberList, while ErrorKind turns
 * delete results into deleteEvent. Both objects reach the view model through a static field set in
 * init.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.ListManagementListener
import app.audio.routing.ServiceListener
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.group.contacts.GroupMemberActions
import app.group.ui.GroupIconProvider
import app.ui.status.SingleEvent
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger

/**
 * The members of the group opened on the group members page: its header, its presence, the sorted
 * member list and the outcome of member deletes. The two listener objects are registered with the
 * service by the page and forward to the view model created last.
 */
class GroupMembersViewModel(
    val memberActions: GroupMemberActions,
    private val callManager: DefaultCalleeController,
    private val groupIcons: GroupIconProvider,
    val commonUseCase: ConnectionFacade,
) : ViewModel() {

    /**
     * Set by the page before loadGroupMembers; while it is null, loading and presence updates do
     * nothing.
     */
    var selectedGroup: GroupList.Entry? = null

    val membersLive = MutableLiveData<ArrayList<GroupMemberList.Entry>>()
    val headerLive = MutableLiveData<GroupDesc>()
    val presenceLive = MutableLiveData<GroupList.Entry>()
    val deleteEvent = SingleEvent<StateChange>()

    /**
     * Presence 1, 2 and 4 count as available; the member comparator puts available members first.
     */
    object MemberAvailability {
        // Any other presence value counts as unavailable.
        fun isAvailable(entry: GroupMemberList.Entry): Boolean =
            entry.presence == 1 || entry.presence == 2 || entry.presence == 4
    }

    /**
     * Receives the lists the service sends: a group member list replaces the shown members, and a
     * group list refreshes the open group's presence.
     */
    object ViewStateKind : ServiceListener() {
        var viewModel: GroupMembersViewModel? = null

        override fun onList(list: List) {
            // Lists that arrive before any view model exists are dropped.
            val vm = viewModel ?: return
            // A group list posts the open group's fresh entry, found by id; if the group is no
            // longer listed, nothing is posted. Lists of other kinds are ignored.
            when (list) {
                is GroupMemberList -> vm.emitGroupMemberList(list)
                is GroupList -> vm.selectedGroup?.let { group ->
                    list.getEntryByGid(group.id)?.let { vm.presenceLive.postValue(it) }
                }
            }
        }
    }

    /**
     * Receives list management results: result 0 means the members were deleted, any other result
     * is reported as an error.
     */
    object ErrorKind : ListManagementListener() {
        var viewModel: GroupMembersViewModel? = null

        override fun onResult(result: Int, info: String?) {
            Debugger.i("GRPMVM", "list management result=$result info=$info")
            // With no view model the result is only logged.
            viewModel?.deleteEvent?.postValue(
                if (result == 0) StateChange.EmptyState.INSTANCE else StateChange.IndexedState(result)
            )
        }
    }

    init {
        // Overwrites the link to any earlier view model, which then receives nothing more.
        ViewStateKind.viewModel = this
        ErrorKind.viewModel = this
    }

    /**
     * Shows the open group's name, type and presence and asks the service for its members; with no
     * group open nothing happens.
     */
    fun loadGroupMembers() {
        selectedGroup?.let { group ->
            Debugger.i("GRPMVM", "loadGroupMembers id=${group.id}")
            // postValue may be called from any thread. LiveData delivers on the main thread and
            // keeps only the last value posted before delivery.
            headerLive.postValue(GroupDesc(group.name, GroupList.GroupType.getName(group.groupType)))
            presenceLive.postValue(group)
            // The members arrive later, through ViewStateKind.onList.
            memberActions.showGroupMembers(group)
        }
    }

    /**
     * Posts the members sorted with the available ones first, then by name.
     */
    fun emitGroupMemberList(list: GroupMemberList) {
        // filterIsInstance drops entries of other types, and the copy leaves list.entries
        // unsorted.
        val sortedMembers = ArrayList(list.entries.filterIsInstance<GroupMemberList.Entry>())
        sortedMembers.sortWith(GroupMemberComparator.INSTANCE as Comparator<GroupMemberList.Entry>)
        membersLive.postValue(sortedMembers)
    }
}
