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
        val removed = super.remove(element)
        // Listeners are told when the removal leaves the set empty
        if (removed && this.isEmpty()) {
            listeners.forEach {
                it.onEmpty()
            }
        }
        // Removal runs before the check, so removing the last entry triggers onEmpty.
        return removed
    }

    override fun removeAll(elements: Collection<ContactList.Entry>): Boolean {
        val removed = super.removeAll(elements)
        if (removed && this.isEmpty()) {
            listeners.forEach {
                it.onEmpty()
            }
        }
        return removed
    }
}
