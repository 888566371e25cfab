/*
 * Filters a group list by the current filter string and appends remote search results after a
 * divider row. It also tracks the delayed remote search timer. When the timer expires it clears
 * itself and passes the filter string it was created with to the single listener.
 */
package app.call

import app.audio.routing.BaseStateOperation
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger

/**
 * Search state of the group list: the filter text, the pending remote search timer, the local
 * matches and the groups the list manager found. The group list view model filters each new list
 * through it and hears from its listener when a search timer expires.
 */
class GroupSearchState {

    interface GroupSearchListener {
        fun onGroupSelected(index: Int)
        fun onFilterExpired(filterStringIn: String)
    }

    /**
     * A single slot; setListener replaces any earlier listener.
     */
    private var listener: GroupSearchListener? = null

    var filterString: String? = null

    /**
     * Local groups that matched the last filter; the list fragment drops them on each new query.
     */
    val groupEntries = ArrayList<GroupList.Entry>()

    /**
     * Groups found by the list manager's remote search, shown below the local matches.
     */
    val searchResults = ArrayList<GroupList.Entry>()

    /**
     * True while remote search is allowed for the current query.
     */
    var filterPending = false

    var timerTask: GroupListSearchTimerTask? = null

    /**
     * Placeholder entry that marks the divider row between local groups and search results; its id
     * of -1 keeps it apart from real groups.
     */
    val dividerEntry: GroupList.Entry = GroupList.Entry().apply {
        name = "--DIVIDER"
        id = -1
    }

    /**
     * As an inner class, the timer can clear the outer timerTask and reach the outer listener. It
     * reports its own filter string, which may differ from filterString by then.
     */
    inner class GroupListSearchTimerTask(val filterString: String) : BaseStateOperation() {
        override fun expired() {
            Debugger.i("GSS", "GroupListSearchTimerTask expired. filterString=$filterString")
            timerTask = null
            listener?.onFilterExpired(filterString)
        }
    }

    fun setListener(listener: GroupSearchListener) {
        this.listener = listener
    }

    /**
     * Cancels a search still waiting on its delay; nothing is cancelled while the service is
     * unbound.
     */
    fun cancelFilterTimer() {
        timerTask?.let { task ->
            if (ESChatServiceConnection.bound) {
                // If any link in the service chain is null, the cancel is skipped.
                ESChatServiceConnection.service?.service?.core?.sessionController?.store?.cancelTimer(task)
            }
        }
        // timerTask is dropped even when nothing was cancelled.
        timerTask = null
    }

    /**
     * The groups whose name holds the filter string (ignoring case), then, when the list manager
     * found any, the divider entry and those results. With no filter the whole list is kept and
     * earlier search results are dropped.
     */
    fun filter(groups: GroupList): GroupList {
        val filter = filterString
        groupEntries.clear()
        // A null entries array yields no local matches, and objects that are not GroupList.Entry
        // are skipped.
        groups.entries?.forEach { entry ->
            if (entry is GroupList.Entry &&
                (filter.isNullOrEmpty() || entry.name?.contains(filter, ignoreCase = true) == true)) {
                groupEntries.add(entry)
            }
        }
        if (filter.isNullOrEmpty()) {
            searchResults.clear()
        }
        val shown = ArrayList<GroupList.Entry>(groupEntries)
        if (searchResults.isNotEmpty()) {
            shown.add(dividerEntry)
            // Results already among the local matches by id are left out, so each group shows
            // once. Example: local ids 1, 2 and results 2, 5 give 1, 2, divider, 5.
            shown.addAll(searchResults.filter { result -> groupEntries.none { it.id == result.id } })
        }
        // The result is a new list sized to the shown rows; the input list is never changed.
        return GroupList(shown.size).apply {
            shown.forEachIndexed { index, entry -> entries[index] = entry }
        }
    }
}
