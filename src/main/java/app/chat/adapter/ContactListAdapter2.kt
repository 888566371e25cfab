/*
 * Shows a selectable list of contact entries in a RecyclerView, each row with a presence or
 * blocked icon and a formatted user name. The selection is kept in selectedEntries, next to
 * entries. A row click in the ViewHolder toggles that row's entry in the selection, notifies the
 * listener and redraws every row. onBindViewHolder then sets each row's activated state from the
 * selection. Callers fill entries directly; nothing here notifies the adapter when entries
 * changes.
 */
package app.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ui.status.ContactNameFormatter
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.core.common.ContactList.Entry

class ContactListAdapter2 : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; getItemCount, binding and click handling all index it by position.
     */
    val entries = ArrayList<Entry>()
    /**
     * Entries are matched by equality through contains and remove, so two equal entries share one
     * selection state.
     */
    val selectedEntries = ArrayList<Entry>()
    var listener: Listener? = null

    /**
     * Called after every row click, first onItemToggled, then onSelectionUpdated with the
     * adapter's own selectedEntries list rather than a copy.
     */
    interface Listener {
        fun onItemToggled()
        fun onSelectionUpdated(selectedEntries: ArrayList<Entry>)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.contact_list_item, parent, false) as ConstraintLayout
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val entry = entries[position]
        // The activated state is recomputed on each bind so a recycled row does not keep the
        // highlight of the row it showed before.
        viewHolder.layout.isActivated = selectedEntries.contains(entry)
        // Icon order: blocked wins, then hasPresence goes through the state table, else the blue
        // icon unless presence is 2, which also uses the table; e.g. blocked with hasPresence true
        // still shows user_blocked.
        if (entry.blocked) {
            val icView = viewHolder.layout.findViewById<ImageView>(R.id.iv_presence)
            icView?.setBackgroundResource(R.drawable.user_blocked)
        } else if (entry.hasPresence) {
            viewHolder.setPresenceIcon(entry.presence)
        } else {
            if (entry.presence != 2) {
                val icView = viewHolder.layout.findViewById<ImageView>(R.id.iv_presence)
                icView?.setBackgroundResource(R.drawable.user_blue)
            } else {
                viewHolder.setPresenceIcon(entry.presence)
            }
        }
        val tvView = viewHolder.layout.findViewById<TextView>(R.id.tv_username)
        tvView?.text =
            ContactNameFormatter.INSTANCE.getExternalUsername(entry, viewHolder.layout.context)
    }


    /**
     * The click listener is attached once per holder, not per bind, so it reads adapterPosition at
     * click time.
     */
    inner class ViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        init {
            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The row flips its own state at once; the notifyDataSetChanged below rebinds
                    // it from selectedEntries, which agrees whenever the entry was found.
                    layout.isActivated = !layout.isActivated
                    // adapterPosition is -1 (RecyclerView.NO_POSITION) while the row has no valid
                    // position; such a click changes no selection but still notifies the listener.
                    val entry = if (adapterPosition < 0 || adapterPosition >= entries.size) {
                        null
                    } else {
                        entries[adapterPosition]
                    }
                    if (entry != null) {
                        if (selectedEntries.contains(entry)) {
                            selectedEntries.remove(entry)
                        } else {
                            selectedEntries.add(entry)
                        }
                    }
                    listener?.onItemToggled()
                    listener?.onSelectionUpdated(selectedEntries)
                    // Rebinds every row, not only the clicked one.
                    notifyDataSetChanged()
                }
            })
        }

        /**
         * A presence value missing from userIconsByState leaves the current icon unchanged; when
         * found, the resource id is also stored as the view's tag.
         */
        fun setPresenceIcon(presence: Int) {
            ContactNameFormatter.userIconsByState[presence]?.let {
                layout.findViewById<ImageView?>(R.id.iv_presence)?.let { iv: ImageView ->
                    iv.setBackgroundResource(it)
                    iv.tag = it
                }
            }
        }
    }

}
