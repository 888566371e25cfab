/*
 * An ArrayList of List.Entry items that treats entries as equal by id and reports single-item
 * changes to listeners. The overridden mutators rebuild entryIds, the set of ids now held, after
 * each change, and contains reads only that set, so add and add(index) reject an entry whose id is
 * already present. Bulk adds, removeAt and removeAll change the list and the id set without
 * notifying anyone.
 */
package com.milalia.eptt.android.util.datastructures

import app.drawer.dsl.ViewUtils
import app.util.events.SynchronizedList
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger

open class ArrayListObservable<T>: ArrayList<T>() where T : List.Entry {
    val listeners = SynchronizedList<Listener<T>>()
    var entryIds: HashSet<Int> = hashSetOf()

    interface Listener<T> {
        fun onAdded(element: T)
        fun onRemoved(element: T)
        fun onCleared()
    }

    override fun add(element: T): Boolean {
        // A contact entry that signals a reset empties the list first
        if (element is ContactList.Entry && ViewUtils.isRadioContact(element)) {
            this.clear()
        }
        // The duplicate check goes by id: with ids 1 and 2 held, adding another entry with id 2
        // returns false and notifies no one.
        return (if (!contains(element)) super.add(element) else false)
            .also { success ->
                if (success) {
                    listeners.forEach {
                        it.onAdded(element)
                    }
                    // Rebuild the id index used by contains()
                    entryIds = this.map { it.id }.toHashSet()
                }
            }
    }

    override fun add(index: Int, element: T) {
        if (!this.contains(element)) {
            super.add(index, element)
            listeners.forEach {
                it.onAdded(element)
            }
            entryIds = this.map { it.id }.toHashSet()
        }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return super.addAll(index, elements).also {
            // Bulk additions are not reported to the listeners
            this.forEach {
                listeners.forEach { }
            }
            entryIds = this.map { it.id }.toHashSet()
        }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return super.addAll(elements).also {
            // Bulk additions are not reported to the listeners
            this.forEach {
                listeners.forEach { }
            }
            entryIds = this.map { it.id }.toHashSet()
        }
    }

    /**
     * add also calls this; entryIds is emptied along with the list, so contains reports false
     * until the next add rebuilds it.
     */
    override fun clear() {
        super.clear()
        entryIds.clear()
        if (this.size == 0) {
            Debugger.i("ALO", "red leader all clear")
            listeners.forEach {
                it.onCleared()
            }
        }
    }

    override fun contains(element: T): Boolean {
        // Entries are compared by id only
        return entryIds.contains(element.id)
    }

    /**
     * Unlike contains, this uses the entries' own equality rather than their id.
     */
    override fun indexOf(element: T): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: T): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: T): Boolean {
        // Looks up the stored entry by id, so that stored instance, not the argument, is removed
        // and passed to onRemoved.
        val childContact = this.find { it.id == element.id }
        return (childContact != null && super.remove(childContact)).also {
            childContact?.let { entry ->
                listeners.forEach {
                    it.onRemoved(entry)
                }
            }
            entryIds = this.map { it.id }.toHashSet()
        }
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index).also { entryIds = this.map { e -> e.id }.toHashSet() }
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        // Matching uses the argument collection's contains, not the id, and no listener is
        // notified.
        return super.removeAll(elements).also { entryIds = this.map { e -> e.id }.toHashSet() }
    }
}
