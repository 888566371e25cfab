package com.milalia.eptt.android.domain

import androidx.annotation.Keep
import app.error.text.ContactNameFormatter
import app.drawer.dsl.ViewUtils
import app.audio.routing.BaseStateOperation
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.DndState
import com.milalia.eptt.jcommon.Debugger
import app.callmanager.CallManager
import app.listmanagement.SetEntryDndTask

class ContactListUseCase {

    @Keep
    enum class FilterType {
        ALL_CONTACTS,
        RADIO_CONTACTS,
        STANDARD_CONTACTS
    }

    interface ContactListListener {
        fun getSortMode(): Int
        fun onSelectionChanged(position: Int)
        fun onSearchExpired(prefetchAheadFilterString: String)
    }

    /**
     * Placeholder entry that marks a divider row; its id of -1 and fixed username keep it apart
     * from entries from the contact list.
     */
    val dividerEntry: ContactList.Entry = ContactList.Entry().apply {
        username = "--DIVIDER"
        id = -1
    }

    var filterType = FilterType.ALL_CONTACTS

    var listener: ContactListListener? = null
    var filterChanged = false

    var entries = ArrayList<ContactList.Entry>()
    var filterString: String? = null
        set(value) {
            Debugger.i("CLUC", "setting filterString=$field")
            // A null assignment is stored as an empty string, so once set the property never reads
            // back as null.
            field = value ?: ""
        }
    var searchTask: SearchTimerTask? = null


    inner class SearchTimerTask(
        var filterString: String?
    ) : BaseStateOperation() {

        override fun expired() {
            Debugger.i("CLUC", "ContactSearchTimerTask expired. filterString=$filterString")
            // A null filter string produces no callback to the listener.
            filterString?.let { listener?.onSearchExpired(it) }
        }
    }

    fun sortList(items: ArrayList<ContactList.Entry>) {

        // Presence values 8 and 0 count as unavailable, unless the entry has no presence at all
        fun ContactList.Entry.isAvailable() = presence != 8 && presence != 0
                || !hasPresence

        // Availability outranks favorite status, which outranks display name; entries equal on
        // both fall through to the name comparison.
        items.sortWith(Comparator { leftEntry, rightEntry ->

            val sortByFavoriteFirst = listener?.getSortMode() ?: 0 >= 3

            when {

                leftEntry.isAvailable() && !rightEntry.isAvailable() -> Int.MIN_VALUE
                !leftEntry.isAvailable() && rightEntry.isAvailable() -> Int.MAX_VALUE

                // Sort by favorite first and non-favorite second
                sortByFavoriteFirst && leftEntry.favorite && !rightEntry.favorite -> Int.MIN_VALUE
                sortByFavoriteFirst && !leftEntry.favorite && rightEntry.favorite -> Int.MAX_VALUE

                else -> {
                    val leftName = ContactNameFormatter.getContactDisplayName(leftEntry, true)
                    val rightName = ContactNameFormatter.getContactDisplayName(rightEntry, true)
                    ViewUtils.compareNames(leftName, rightName)
                }
            }
        })
    }

    fun applyFilter(s: String?) {
        // Empty input clears the filter; other input is trimmed, so "  ab " becomes "ab" and
        // whitespace-only input becomes "".
        val newFilterString = s?.let {
            if (it.isEmpty())
                null
            else
                it.trim()
        }
        filterString = newFilterString
        // Cached entries are dropped so none selected under the old filter remain.
        entries.clear()
    }

    fun scheduleSearch() {
        // Nothing is scheduled while the service is unbound. The search waits 1500 ms, as the
        // channel search does for typed text, so typing collapses into one search.
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.sessionController?.storeWithTimeout(searchTask, 1500L)
        }
    }

    fun matchesFilter(entry: ContactList.Entry) =
        when (filterType) {
            FilterType.ALL_CONTACTS -> true
            FilterType.RADIO_CONTACTS -> ViewUtils.isRadioContact(entry)
            FilterType.STANDARD_CONTACTS -> !ViewUtils.isRadioContact(entry)
        }

    fun getEntry(id: Int): ContactList.Entry? =
        if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.contacts?.getEntryByUid(id)
        else null

    fun getContactList(): ContactList? {
        return if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.contacts
        else null
    }

    fun setDndState(contactEntry: ContactList.Entry, enable: Boolean): Unit? =
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.run {
                val state = DndState(contactEntry, enable)
                // The DND change is queued on the list manager's web service rather than applied on
                // the calling thread.
                val listManager = (core as CallManager).listManager
                listManager.webservice.enqueue(SetEntryDndTask(listManager, state))
                Unit
            }
        } else null

    /**
     * Whether GPS tracking is enabled for this user, as the configuration's feature key 3 says.
     */
    var featureEnabled = false

    /**
     * Cancels a search still waiting on its delay; nothing is cancelled while the service is
     * unbound.
     */
    fun cancelSearchTimer() {
        searchTask?.let { task ->
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.sessionController?.store?.cancelTimer(task)
            }
        }
    }

    /**
     * The contacts of the list that pass the filter type and hold the filter string in their
     * display name, sorted; then, when a remote search found contacts (entries), the divider entry
     * and those contacts.
     */
    fun filter(list: ContactList): ContactList {
        val filter = filterString
        val matches = ArrayList<ContactList.Entry>()
        list.entries?.forEach { entry ->
            if (entry is ContactList.Entry && matchesFilter(entry) && (filter.isNullOrEmpty() ||
                        ContactNameFormatter.getContactDisplayName(entry, true).contains(filter, ignoreCase = true))) {
                matches.add(entry)
            }
        }
        sortList(matches)
        if (entries.isNotEmpty()) {
            matches.add(dividerEntry)
            matches.addAll(entries)
        }
        return ContactList(matches.size).apply {
            matches.forEachIndexed { index, entry -> this.entries[index] = entry }
        }
    }
}
