/*
 * A RecyclerView adapter lists contact entries, each with a presence icon and a display name plus
 * an optional external alias, and lets the user tap rows in and out of a selection. The selection
 * is held in itemClickQueue in tap order. After every tap, each registered listener receives that
 * same list, and all rows are rebound so each row's activated state matches the selection. entries
 * is public and is filled from outside this class.
 */
package com.milalia.eptt.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.core.common.ContactList
import app.ui.status.ContactNameFormatter
import app.util.events.SynchronizedList

class AddContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val entries = ArrayList<ContactList.Entry>()
    /**
     * Holds the selected entries in the order they were first tapped; contains and remove use the
     * entries' equals, so equal entries count as one selection.
     */
    private val itemClickQueue = ArrayList<ContactList.Entry>()
    val selectionListeners = SynchronizedList<SelectionListener>()

    fun interface SelectionListener {
        fun onSelectionChanged(selectedEntries: ArrayList<ContactList.Entry>)
    }

    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val contactList = this.entries[position]
        holder as AddContactViewHolder

        // The activated state is restored from the selection on every bind, because a recycled
        // view would otherwise keep another row's state.
        holder.layout.isActivated = itemClickQueue.contains(contactList)

        // A blocked contact always shows the blocked icon, whatever its presence.
        if (contactList.blocked) {
            holder.layout.findViewById<ImageView?>(R.id.iv_presence)?.setBackgroundResource(R.drawable.user_blocked)
        }
        else {
            val icon = ContactNameFormatter.userIconsByState[contactList.presence]
            // When no icon is mapped for the presence, the view keeps the background left by a
            // previous bind of that recycled view.
            if (icon != null) {
                holder.layout.findViewById<ImageView?>(R.id.iv_presence)?.apply {
                    setBackgroundResource(icon)
                    tag = icon
                }
            }
        }

        holder.layout.findViewById<TextView?>(R.id.tv_username)?.let { view ->
            val externalAlias = contactList.externalAlias ?: ""
            view.text = holder.layout.context.run {
                getString(
                        R.string.externalUsername,
                        ContactNameFormatter.INSTANCE.getContactDisplayName(contactList),
                        externalAlias.run {
                            if (isNotEmpty()) getString(R.string.externalIdSeparator) else ""
                        },
                        externalAlias
                )
            }.trim()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            AddContactViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.contact_list_item, parent, false)
                    as ConstraintLayout)

    private inner class AddContactViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val layout = layout

        init {
            val listener = View.OnClickListener {
                // The row is toggled immediately, and the notifyDataSetChanged call below rebinds
                // it from itemClickQueue anyway.
                layout.isActivated = !layout.isActivated

                // adapterPosition is NO_POSITION (-1) while the holder is detached or an update is
                // pending; in that case the range check skips the change, and listeners are still
                // called with the unchanged list.
                val currentItem = if (adapterPosition in 0 until entries.size) entries[adapterPosition] else null
                if(currentItem != null) {
                    if (itemClickQueue.contains(currentItem)) {
                        itemClickQueue.remove(currentItem)
                    } else {
                        itemClickQueue.add(currentItem)
                    }
                }

                selectionListeners.forEach {
                    // Every listener gets the live list rather than a copy, so later taps change
                    // what a listener holds.
                    it.onSelectionChanged(itemClickQueue)
                }

                notifyDataSetChanged()
            }

            layout.setOnClickListener(listener)
        }
    }
}
