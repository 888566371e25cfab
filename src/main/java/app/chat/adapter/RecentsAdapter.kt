/*
 * Shows recent calls in a RecyclerView, one row per entry in recents, with a direction icon, a
 * title and a timestamp line. On each bind, the listener's getSelectedEntryId decides which row is
 * activated. activePosition and activeView carry the current activated row between binds and the
 * click handler. A click on an inactive row clears and selects that entry through the listener,
 * swaps activation and rebinds the old and new positions. Long-pressing records the entry in
 * selectedEntry and lets the listener fill the context menu.
 */
package app.chat.adapter

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.base.NullCallHistEntry
import app.base.SingleTypeDevice
import app.base.TimedCallEntry
import app.error.text.ContactNameFormatter
import app.ui.status.ContactNameFormatter as TimeFormatter
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.jcommon.Debugger

class RecentsAdapter(val listener: RecentsListener) : RecyclerView.Adapter<RecentsAdapter.RecentsHolder>() {

    /**
     * Supplies the selection, the local user's identity, entry lookups and device names that
     * binding needs, and receives selection, clearing and context menu events.
     */
    interface RecentsListener {
        fun showContextMenu(menu: ContextMenu, entry: TimedCallEntry)

        fun onEntrySelected(entry: TimedCallEntry?)

        fun onEntryCleared(callId: Long)

        fun onEntryRemoved(callId: Long)

        fun onListChanged()

        fun getSelectedEntryId(): Long

        fun findEntry(cid: Long): TimedCallEntry?

        fun getCurrentCallId(): Long

        fun getLocalUserNumber(): Int?

        fun getLocalUsername(): String

        fun getDeviceName(entry: SingleTypeDevice): String
    }

    val selection = SynchronizedList<RecentsListener>()

    val recents = arrayListOf<TimedCallEntry>()

    /**
     * Maps each direction drawable to the index that bind stores as the icon view's tag.
     */
    val directionIcons = hashMapOf(
        R.drawable.history_originated_green to 0,
        R.drawable.history_terminated_green to 1,
        R.drawable.history_terminated_red to 2
    )

    /**
     * Position and view of the activated row, or -1 and null before any row is activated; both
     * bind and the click handler write them.
     */
    var activePosition = -1
    var activeView: View? = null

    /**
     * Set to the entry under a context menu just before the listener fills that menu.
     */
    var selectedEntry: TimedCallEntry? = null

    /**
     * Timestamp of the newest recent call shown, and of the newest one when the list was last
     * scrolled to the top; -1 until the first list arrives.
     */
    var latestTime = -1L
    var markerTime = -1L

    override fun getItemCount() = recents.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecentsHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.recent_list_item, parent, false) as ConstraintLayout

        return RecentsHolder(layout)
    }

    override fun onBindViewHolder(holder: RecentsHolder, position: Int) {
        val entry = recents[position]

        Debugger.s("RLV", "bindActivationState entry.id=${entry.sequence}")
        // Each bind of the selected entry's row marks it active and calls onEntrySelected again,
        // so the listener hears about the selection every time that row is redrawn.
        if (listener.getSelectedEntryId() == entry.sequence) {
            Debugger.i("RLV", "bindActivationState case 1")
            activePosition = holder.adapterPosition
            holder.layout.isActivated = true
            activeView = holder.layout
            listener.onEntrySelected(holder.getEntry())
        } else {
            Debugger.i("RLV", "bindActivationState case 2")
            if (holder.layout.isActivated) {
                holder.layout.isActivated = false
            }
        }

        // Outgoing calls take precedence: an outgoing call also flagged missed still gets the
        // green originated icon, and only incoming missed calls get the red one.
        val direction = if (entry.mobileOriginated) {
            R.drawable.history_originated_green
        } else if (entry.missed) {
            R.drawable.history_terminated_red
        } else {
            R.drawable.history_terminated_green
        }

        val icon = directionIcons[direction]
        holder.layout.findViewById<ImageView?>(R.id.iv_direction)?.apply {
            background = holder.layout.context.getDrawable(direction)
            tag = icon
        }

        holder.layout.findViewById<TextView?>(R.id.tv_name)?.let {
            // Conference entries build a title from their participants, other device entries take
            // the name from the listener, and anything else shows the unknown string.
            val isConf = entry is NullCallHistEntry

            val name: String = if (isConf) {
                // This is a conference

                if (entry.participantCount > 1 &&
                    entry.participants == null
                ) {
                    // When several participants are expected but none are loaded, they are fetched
                    // from the listener's entry with the same sequence and kept on this entry, so
                    // later binds skip the lookup.
                    val callHistEntry = listener.findEntry(entry.sequence)
                    entry.participants = callHistEntry?.participants
                }

                // With no local number known, -1 is compared against participant ids.
                val callLocalUserNumber= listener.getLocalUserNumber() ?: -1
                val context = holder.layout.context

                // A group name wins when the entry is also a SingleTypeDevice.
                when {
                    (entry is SingleTypeDevice) -> {
                        entry.groupName
                    }
                    // Conferences
                    isConf -> {
                        StringBuilder().run {
                            // Only outgoing calls with at least two participants are named after
                            // the people called; the rest are named after their originator.
                            when {
                                (entry.mobileOriginated &&
                                        entry.participantCount >= 2) ->
                                {
                                    // With exactly two, the first non-null participant whose id
                                    // differs from the local number is shown; if none qualifies,
                                    // the title stays empty.
                                    if (entry.participants != null &&
                                        entry.participants!!.size == 2) {
                                        // Exactly two participants: show the one that
                                        // isn't the local user.
                                        for (p in entry.participants!!) {
                                            if (p != null &&
                                                p.userId != callLocalUserNumber) {
                                                append(
                                                    ContactNameFormatter.formatName(
                                                        p.username,
                                                        p.firstName,
                                                        p.lastName
                                                    )
                                                )
                                                break
                                            }
                                        }
                                    } else {
                                        // Otherwise show the number of remote participants.
                                        val kind = entry.participantCount
                                        // One participant is the local user, so kind - 1 counts
                                        // the others: a count of 4 formats the plural string with
                                        // 3, while a count of 2 with an unloaded list formats the
                                        // singular one with 1.
                                        val callsName = if (kind - 1 > 1) {
                                            context.getString(R.string.adhocNames)
                                        } else {
                                            context.getString(R.string.adhocName)
                                        }
                                        val adhocName = String.format(callsName, kind -1)
                                        append(adhocName)
                                    }
                                }
                                // Show the originator, or "unknown" without one.
                                else -> {
                                    // Falls back to the unknown string when either the originator
                                    // or its username is null.
                                    val originator = entry.originator
                                    val originatorName = originator?.username
                                    if (originator != null && originatorName != null) {
                                        append(
                                            ContactNameFormatter.formatName(
                                                originatorName,
                                                originator.firstName,
                                                originator.lastName
                                            )
                                        )
                                    } else {
                                        append(context.getString(R.string.unknown))
                                    }
                                }
                            }
                            this
                        }.toString()

                    }
                    else -> { "" }
                }
            }
            else if (entry is SingleTypeDevice) {
                listener.getDeviceName(entry)
            }
            else {
                holder.layout.context.getString(R.string.unknown)
            }

            it.text = name
        }

        val content = StringBuilder()
        val username = listener.getLocalUsername()
        val originator = entry.originator?.username

        // Only the selected row with more than two participants gets a first line listing them,
        // skipping the local user and the originator by username; participants A (local), B
        // (originator), C and D give "C, D" followed by a newline.
        if (entry.sequence == listener.getSelectedEntryId()) {
            entry.participants?.let {
                if (it.size > 2) {
                    for (part in it) {
                        if (username != part.username && originator != part.username) {
                            content.append(
                                ContactNameFormatter.formatName(
                                    part.username,
                                    part.firstName,
                                    part.lastName
                                )
                            )
                            content.append(", ")
                        }
                    }

                    // These two deletions drop the trailing comma and space left after the last
                    // name.
                    content.deleteCharAt(content.length - 1)
                    content.deleteCharAt(content.length - 1)
                    content.append("\n")
                }
            }
        }

        // The formatted timestamp always ends the text, either alone or below the participant
        // line.
        content.append(TimeFormatter.`formatTimestamp$default`(TimeFormatter.INSTANCE, entry.timestamp,
            holder.layout.context, null, 2))

        holder.layout.findViewById<TextView?>(R.id.tv_timestamp)?.let {
            it.text = content
        }
    }

    inner class RecentsHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout),
        View.OnCreateContextMenuListener {

        init {
            // Clicks on a row whose position no longer maps to an entry, or on the already active
            // row, do nothing.
            layout.setOnClickListener {
                if (getEntry() != null) {
                    val parent = layout
                    if (!parent.isActivated) {
                          val entry = getEntry()
                        entry?.let {
                            // The listener is told to clear this entry's id before being handed
                            // the entry as the new selection.
                            listener.onEntryCleared(it.sequence)
                            listener.onEntrySelected(it)
                            parent.isActivated = true
                            // The previous row is deactivated and its old position rebound before
                            // activePosition is overwritten, then the new position is rebound;
                            // both rebinds recompute activation from getSelectedEntryId.
                            activeView?.isActivated = false
                            activeView = parent
                            if (activePosition != -1) {
                                notifyItemChanged(activePosition)
                            }
                            activePosition = adapterPosition
                            notifyItemChanged(activePosition)
                        }
                    }
                }
            }
            // The holder itself builds the context menu for this row.
            layout.setOnCreateContextMenuListener(this)
        }

        fun getEntry() : TimedCallEntry? {
            var entry: TimedCallEntry? = null

            // adapterPosition is -1 while the holder has no valid position, and the upper check
            // covers a list that has shrunk, so both cases give null instead of throwing.
            if (adapterPosition >= 0 && adapterPosition < recents.size) {
                entry = recents[adapterPosition]
            }

            return entry
        }

        override fun onCreateContextMenu(menu: ContextMenu?,
                                         view: View?,
                                         info: ContextMenu.ContextMenuInfo?) {

            if (menu != null) {
                val entry = getEntry()
                if (entry != null) {
                    // Nothing is recorded or shown when the menu is null or the row has no entry.
                    selectedEntry = entry
                    listener.showContextMenu(menu, entry)
                }
            }
        }
    }
}
