/*
 * Holds only the listener for selection changes; while it is null, nobody is told of a change.
 */
package app.ptt.android.core.call.contacts

import com.milalia.eptt.core.common.ContactList

/**
 * The contacts selected for a call; the listener (the map screen) learns every change.
 */
class ContactsSelection {
    var listener: Listener? = null

    interface Listener {
        fun onContactsChanged(contacts: ArrayList<ContactList.Entry>)
    }
}
