/*
 * Loads an observed full ContactList into the contact list adapter and then asks the default
 * callee use case to check again. A null emission is logged as a warning and ignored.
 */
package app.ui.listeners

import androidx.lifecycle.Observer
import com.milalia.eptt.android.fragment.ContactListFragment
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger

class FullContactListObserver(private val fragment: ContactListFragment) : Observer<Any> {

    override fun onChanged(o: Any?) {
        val contactList = o as ContactList?
        Debugger.i("COLF", "observeFullContactList")
        // A null value is possible here because the cast is to a nullable ContactList.
        if (contactList != null) {
            // Fill full list
            fragment.viewAdapter.setFullListData(contactList)

            // Notify default callee use case to detect default callee
            fragment.defaultCalleeUsc.checkDefaultCallee()
        } else {
            Debugger.w("COLF", "observeFullContactList skip null")
        }
    }
}
