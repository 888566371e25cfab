/*
 * Displays contact entries in a RecyclerView, optionally split by a divider row into a contact
 * section and a search-result section below it. setFullListData and setFilteredListData fill the
 * single entries list and set dividerPosition, and getItemViewType derives each row's kind from
 * its position relative to that divider. onCreateViewHolder inflates a layout per kind, and
 * onBindViewHolder fills in highlight, presence icon, name and favorite star from the entry. Row
 * clicks change the shared selectedEntries list, rebind the affected rows, report whether anything
 * is selected to the listener and notify every registered action listener. Long-presses hand
 * context menu building to the registered menu listeners.
 */
package com.milalia.eptt.android.adapter

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.ContactFavoriteClickListener
import app.drawer.dsl.ViewUtils
import app.ui.status.ContactNameFormatter
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.util.datastructures.ArrayListObservable
import com.milalia.eptt.core.common.ContactList

/**
 * viewMode decides the favorite star: values of 3 or more show default-callee, full or empty
 * stars, and lower values show a transparent star.
 */
class ContactListAdapter(
    val listener: ContactListListener,
    private val viewMode: Int
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Of these callbacks, binding consults isDefaultCallee to choose the star, and every row click
     * ends with setCallViewVisible, true while at least one entry is selected.
     */
    interface ContactListListener {
        fun isDefaultCallee(entry: ContactList.Entry): Boolean
        fun setCallViewVisible(active: Boolean)
        fun onPositionClicked(rawType: Int)
        fun onFavoriteChanged(entry: ContactList.Entry, active: Boolean)
    }

    /**
     * Tapping the add button in a search row calls onAddContact and then onAddCompleted on each
     * listener in turn; onItemToggled follows every row click.
     */
    interface ContactActionListener {
        fun onAddContact(entry: ContactList.Entry)
        fun onAddCompleted()
        fun onItemToggled()
    }

    /**
     * Each listener receives the same menu, the long-pressed entry, the live selection list and
     * whether that row lies in the search-result section.
     */
    interface ContextMenuListener {
        fun populateContextMenu(
            menu: ContextMenu?,
            anchor: ContactList.Entry,
            selectedEntries: ArrayList<ContactList.Entry>,
            isSearchResult: Boolean,
        )
    }
    
    /**
     * Kinds of rows; their ordinals serve as the RecyclerView view types.
     */
    @Keep
    enum class ViewType { DIVIDER, SEARCH_RESULT, CONTACT_ENTRY }

    val actions = SynchronizedList<ContactActionListener>()
    val menuListeners = SynchronizedList<ContextMenuListener>()

    /**
     * The only backing list for all rows, including the divider entry itself; adapter positions
     * index straight into it, so the item count is its size.
     */
    val entries = ArrayList<ContactList.Entry>()
    val searchResults = ArrayList<ContactList.Entry>()

    /**
     * Index of the divider row in entries, or null when there is no search section; the click
     * handler and getItemViewType also treat -1 as no divider.
     */
    var dividerPosition: Int? = null

    /**
     * Rows are highlighted when their entry is in this list, so every change to it is followed by
     * notifyItemChanged for the affected rows.
     */
    val selectedEntries = ContactListArrayObservable()

    /**
     * One holder class serves all three row kinds; the root view must be a ConstraintLayout, as
     * onCreateViewHolder casts to it.
     */
    inner class ContactListViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout),
        View.OnCreateContextMenuListener {

        // Filled in by onBindViewHolder; stays -1 until the holder is first bound.
        var viewType: Int = -1

        init {
            val clickListener = View.OnClickListener {
                // Toggle entry selection
                val divider = dividerPosition
                // This branch handles a click on a search-result row: a divider exists and the
                // position lies below it inside entries.
                if (divider != null && divider != -1 && adapterPosition > divider && adapterPosition > -1 &&
                    adapterPosition < entries.size
                ) {
                    val clicked = entries[adapterPosition]
                    if (selectedEntries.contains(clicked)) selectedEntries.remove(clicked)
                    else selectedEntries.add(clicked)

                    this@ContactListAdapter.notifyItemChanged(adapterPosition)
                    // Iterates over a copy so removals don't disturb the loop. Example: selection
                    // {A at row 1, B at row 5}, divider at 3, click C at row 6: C is added, then A
                    // and B are removed, leaving C as the only selected entry.
                    for (element in selectedEntries.toList()) {
                        if (element.id != clicked.id) selectedEntries.remove(element)
                        this@ContactListAdapter.notifyItemChanged(this@ContactListAdapter.indexOf(element))
                    }
                } else {
                    // Toggle the clicked entry; a click above the divider drops selected search results
                    if (adapterPosition > -1 && adapterPosition < entries.size && adapterPosition != divider) {
                        val clicked = entries[adapterPosition]
                        if (selectedEntries.contains(clicked))
                            selectedEntries.remove(clicked)
                        else
                            selectedEntries.add(clicked)

                        this@ContactListAdapter.notifyItemChanged(adapterPosition)
                    }

                    // Example: divider at 3, click on row 1, so rows 4 and up are deselected and
                    // rebound; together with the branch above, a click never leaves contacts and
                    // search results selected together.
                    if (divider != null && adapterPosition < divider) {
                        entries.forEachIndexed { idx, element ->
                            if (idx > divider) {
                                selectedEntries.remove(element)
                                this@ContactListAdapter.notifyItemChanged(idx)
                            }
                        }
                    }
                }
                listener.setCallViewVisible(!selectedEntries.isEmpty())
                actions.forEach { it.onItemToggled() }
            }
            layout.setOnClickListener(clickListener)
            layout.setOnCreateContextMenuListener(this)
        }

        // Nothing is offered when the holder has no valid position, because entry is then null.
        override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            val item = this.entry
            if (item != null) menuListeners.forEach {
                it.populateContextMenu(
                    menu = menu, anchor = item, selectedEntries = selectedEntries,
                    isSearchResult = this@ContactListAdapter.getItemViewType(adapterPosition) == ViewType.SEARCH_RESULT.ordinal
                )
            }
        }

        // adapterPosition is -1 while the holder is not bound to a position, which gives null
        // here.
        val entry: ContactList.Entry?
            get() = if (adapterPosition >= 0 && adapterPosition < entries.size) entries[adapterPosition] else null

        // The entry is captured at bind time, so a rebind installs a new listener with the new
        // entry.
        inner class AddContactClickListener(private val holder: ContactListViewHolder, private val entry: ContactList.Entry) : View.OnClickListener {
            override fun onClick(view: View) {
                this@ContactListAdapter.actions.forEach {
                    it.onAddContact(entry)
                    it.onAddCompleted()
                }
            }
        }
    }

    /**
     * Clears the current selection before adding an entry for which shouldClear() holds.
     */
    class ContactListArrayObservable : ArrayListObservable<ContactList.Entry>() {

        /**
         * Adding a radio contact, as judged by ViewUtils.isRadioContact, replaces any existing
         * selection; other entries are appended to it. Only add is overridden here.
         */
        override fun add(element: ContactList.Entry): Boolean {
            if (ViewUtils.isRadioContact(element) && this.size > 0) this.clear()
            return super.add(element)
        }

    }

    /**
     * Uses the entry's id as the item id; positions outside entries give -1.
     */
    override fun getItemId(position: Int): Long {
        return if ((position > -1) && (position < entries.size))
            entries[position].id.toLong()
        else
            -1
    }

    /**
     * Example: with the divider at 3, row 3 is DIVIDER, rows 4 and up are SEARCH_RESULT and rows 0
     * to 2 are CONTACT_ENTRY; with no divider every row is CONTACT_ENTRY.
     */
    override fun getItemViewType(position: Int): Int {
        val divider = dividerPosition ?: -1
        return when {
            position == divider -> ViewType.DIVIDER.ordinal
            position > divider && divider > -1 -> ViewType.SEARCH_RESULT.ordinal
            else -> ViewType.CONTACT_ENTRY.ordinal
        }
    }

    override fun getItemCount(): Int = entries.size

    /**
     * Divider rows are left exactly as inflated; only search and contact rows are filled in.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val holder = viewHolder as ContactListViewHolder
        holder.viewType = this.getItemViewType(position)
        val item = entries[position]

        // Sets the activated state, which the row's background can react to, to show selection.
        fun toggleBackground(itemLayout: ConstraintLayout, activated: Boolean) {
            // Update background state
            itemLayout.isActivated = activated
        }

        when (holder.viewType) {
            ViewType.DIVIDER.ordinal -> Unit
            ViewType.SEARCH_RESULT.ordinal -> {
                toggleBackground(holder.layout, selectedEntries.contains(item))
                holder.layout.findViewById<TextView>(R.id.tv_username_search)?.text =
                    ContactNameFormatter.INSTANCE.getExternalUsername(item, holder.layout.context)

                holder.layout.findViewById<ImageButton>(R.id.addContactButton)?.setOnClickListener(
                    holder.AddContactClickListener(holder, item)
                )
            }
            ViewType.CONTACT_ENTRY.ordinal -> {
                holder.layout.findViewById<View>(R.id.fav_star)
                    ?.setOnClickListener(ContactFavoriteClickListener(item, holder))

                toggleBackground(holder.layout, selectedEntries.contains(item))

                // Order of precedence: blocked first, then reported presence (value 2 is used even
                // without hasPresence), and otherwise the radio icon.
                if (item.blocked) {
                    holder.layout.findViewById<ImageView>(R.id.iv_presence)?.run {
                        setBackgroundResource(R.drawable.user_blocked)
                        tag = holder.layout.context.resources.getString(R.string.tag_presence_Blocked)
                    }
                } else if (item.hasPresence || item.presence == 2) {
                    // When userIconsByState has no icon for the value, the background keeps
                    // whatever it had before.
                    ContactNameFormatter.userIconsByState[item.presence]?.let { icon ->
                        holder.layout.findViewById<ImageView>(R.id.iv_presence)?.run {
                            setBackgroundResource(icon)
                            tag = icon
                        }
                    }

                    // Replaces the icon id tag set just above with a text description. Example:
                    // presence 3 gives the DnD string, and values outside 0 to 8 give Unknown.
                    holder.layout.findViewById<ImageView>(R.id.iv_presence)?.tag =
                        when (item.presence) {

                            0 -> holder.layout.context.resources.getString(R.string.tag_presence_Unavailable)
                            1 -> holder.layout.context.resources.getString(R.string.tag_presence_Available)
                            2 -> holder.layout.context.resources.getString(R.string.tag_presence_InCall)
                            3 -> holder.layout.context.resources.getString(R.string.tag_presence_DnD)
                            4 -> holder.layout.context.resources.getString(R.string.tag_presence_NotResponding)
                            5 -> holder.layout.context.resources.getString(R.string.tag_presence_Silent)
                            6 -> holder.layout.context.resources.getString(R.string.tag_presence_UrgentCommOnly)
                            7 -> holder.layout.context.resources.getString(R.string.tag_presence_CircuitCall)
                            8 -> holder.layout.context.resources.getString(R.string.tag_presence_SignedOut)
                            else -> holder.layout.context.resources.getString(R.string.tag_presence_Unknown)
                        }
                } else {
                    holder.layout.findViewById<ImageView>(R.id.iv_presence)?.setBackgroundResource(R.drawable.user_blue)
                    holder.layout.findViewById<ImageView>(R.id.iv_presence)
                        ?.let { it.tag = holder.layout.context.resources.getString(R.string.tag_presence_Radio) }
                }

                holder.layout.findViewById<TextView>(R.id.tv_username)?.text =
                    ContactNameFormatter.INSTANCE.getExternalUsername(item, holder.layout.context)

                // The !! requires every contact row layout to contain fav_star.
                val favoriteStar = holder.layout.findViewById<ImageView>(R.id.fav_star)!!
                if (viewMode >= 3) {
                    // Only INVISIBLE is turned back to VISIBLE; a GONE star stays hidden.
                    if (favoriteStar.visibility == View.INVISIBLE) favoriteStar.visibility = View.VISIBLE
                    val drawable = when {
                        // Default callee takes priority over favorite, and each branch sets the
                        // tag so it names the image that is shown.
                        holder.entry?.let(listener::isDefaultCallee) ?: false -> {
                            favoriteStar.tag = holder.layout.context.resources.getString(R.string.tag_favStar_DefaultCallee)
                            R.drawable.ic_star_default_callee
                        }
                        holder.entry?.favorite ?: false -> {
                            favoriteStar.tag = holder.layout.context.resources.getString(R.string.tag_favStar_Full)
                            R.drawable.ic_star_full
                        }
                        else -> {
                            favoriteStar.tag = holder.layout.context.resources.getString(R.string.tag_favStar_Empty)
                            R.drawable.ic_star_empty
                        }
                    }
                    favoriteStar.setImageResource(drawable)
                } else {
                    // Below viewMode 3 the star is transparent but still tagged as empty.
                    favoriteStar.tag = holder.layout.context.resources.getString(R.string.tag_favStar_Empty)
                    favoriteStar.setImageResource(R.drawable.ic_star_transparent)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Any unknown view type falls back to the contact row layout.
        val layout = when (viewType) {
            ViewType.DIVIDER.ordinal -> R.layout.contact_list_divider_item
            ViewType.SEARCH_RESULT.ordinal -> R.layout.contact_list_search_item
            else -> R.layout.contact_list_item
        }

        return LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
            .let { ContactListViewHolder(it as ConstraintLayout) }
    }

    // Empty list gives 0; otherwise the position of the entry with the same id, or -1
    fun indexOf(contactEntry: ContactList.Entry): Int {
        // takeIf turns an empty list into null so the elvis gives 0; otherwise indexOfFirst
        // matches by id and gives -1 when nothing matches.
        return entries
            .takeIf(ArrayList<ContactList.Entry>::isNotEmpty)?.withIndex()
            ?.indexOfFirst { (_, entry) -> entry.id == contactEntry.id }
            ?: 0
    }

    /**
     * Shows the whole contact list, with no search result section.
     */
    fun setFullListData(contactList: ContactList) {
        // A null entries list leaves the adapter empty, and items that are not ContactList.Entry
        // are skipped. The selection is left as it is.
        entries.clear()
        contactList.entries?.forEach { if (it is ContactList.Entry) entries.add(it) }
        // Without a divider, every row binds as a contact entry.
        dividerPosition = null
        notifyDataSetChanged()
    }

    /**
     * Shows the filtered contacts; a divider entry (id -1) in the list starts the search results.
     */
    fun setFilteredListData(contactList: ContactList) {
        entries.clear()
        contactList.entries?.forEach { if (it is ContactList.Entry) entries.add(it) }
        // Only the first entry with id -1 counts as the divider. Example: [A, B, divider, C] gives
        // dividerPosition 2, so C is a search result. Any later entry with id -1 binds as a search
        // row.
        val divider = entries.indexOfFirst { it.id == -1 }
        dividerPosition = if (divider > -1) divider else null
        notifyDataSetChanged()
    }
}
