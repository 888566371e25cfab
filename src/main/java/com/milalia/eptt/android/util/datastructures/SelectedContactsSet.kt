package com.milalia.eptt.android.util.datastructures

import app.util.events.SynchronizedList
import com.milalia.eptt.core.common.ContactList

class SelectedContactsSet: HashSet<ContactList.Entry>() {
    val listeners = SynchronizedList<Listener>()

    interface Listener {
        fun onEmpty()
    }

    /**
     * Uses the entries' own equality and hash, with no comparison by id.
     */
    override fun contains(element: ContactList.Entry): Boolean {
        return super.contains(element)
    }

    override fun remove(element: ContactList.Entry): Boolean {
        // Listeners are told when the set is already empty before the removal
        if (this.isEmpty()) {
            listeners.forEach {
                it.onEmpty()
            }
        }
        // Removal runs after the check, so removing the last entry does not trigger onEmpty.
        return super.remove(element)
    }

    override fun removeAll(elements: Collection<ContactList.Entry>): Boolean {
        if (this.isEmpty()) {
            listeners.forEach {
                it.onEmpty()
            }
        }
        return super.removeAll(elements)
    }
}
