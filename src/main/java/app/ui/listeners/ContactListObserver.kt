/*
 * Copies each entry of an observed ContactList into the add-contact view model's allContacts,
 * replacing what it held before.
 */
package app.ui.listeners

import androidx.lifecycle.Observer
import com.milalia.eptt.android.fragment.AddContactToGroupFragment
import com.milalia.eptt.core.common.ContactList

class ContactListObserver(private val fragment: AddContactToGroupFragment) : Observer<Any> {
    override fun onChanged(o: Any?) {
        val contactList = o as ContactList
        val addContactViewModel = fragment.addContactViewModel
        // Cleared first so that each emission replaces the list rather than appending to it. An
        // empty ContactList leaves the list empty.
        addContactViewModel.allContacts.clear()

        contactList.entries.forEach {
            addContactViewModel.allContacts.add(it as ContactList.Entry)
        }
    }
}
