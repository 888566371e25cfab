/*
 * Applies a filtered ContactList to the contact list adapter, asks the default callee use case to
 * check again, and scrolls the list to the first selected entry.
 */
package app.ui.listeners

import androidx.lifecycle.Observer
import com.milalia.eptt.android.fragment.ContactListFragment
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger

class FilteredContactObserver(private val fragment: ContactListFragment) : Observer<Any> {
    override fun onChanged(o: Any?) {
        val contactList = o as ContactList
        Debugger.i("COLF", "filteredContactList")
        fragment.viewAdapter.setFilteredListData(contactList)
        // Notify default callee use case to detect default callee
        fragment.defaultCalleeUsc.checkDefaultCallee()

        // scroll to top of selected entry
        val selectedEntries = fragment.viewAdapter.selectedEntries
        // Scrolls only when something is selected. The scroll is posted to the list view, so it
        // runs later from that view's message queue rather than inside this callback.
        if (selectedEntries.isNotEmpty()) {
            val selectedEntry = fragment.viewAdapter.selectedEntries.first()
            val index = fragment.viewAdapter.indexOf(selectedEntry)
            fragment.binding.rvList.post(ScrollToPositionTask(fragment, index))
        }
    }
}
