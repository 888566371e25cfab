/*
 * Renders a group list in a RecyclerView in which an optional divider row separates the regular
 * group rows from the search-result rows below it. updateValues replaces the rows and finds the
 * divider, and updateResults drops the divider and the results once the search text is cleared.
 * Binding attaches the row handlers: a search result's add button pushes an LmEntry to every
 * lmListener, and a group row toggles its activation and notifies both listener lists. The
 * csmAttached and selectedGroup state is changed by selectGroup, setCsmAttached and
 * setSelectedGroup, and each of those calls triggers a full rebind.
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

import app.chat.adapter.GroupFavoriteClickListener
import app.error.text.ContactNameFormatter
import app.group.ui.GroupIconProvider
import app.ptt.util.LogUtil
import app.util.events.SynchronizedList

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.jcommon.Debugger

/**
 * The listener passed in the constructor is only queried, for the star rules; the events from rows
 * are broadcast to listeners and lmListeners.
 */
class GroupListAdapter(
    private val listener: GroupListListener,
    private val groupMemberUtil: GroupIconProvider
) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface GroupListListener {
        fun isSelectable(): Boolean
        fun onActivatedChanged(hasSelection: Boolean)
        fun onGroupActivated(entry: GroupList.Entry, activated: Boolean)
        fun onSelectorAttached()
        fun onItemSelected(position: Int)
        fun showContextMenu(
            menu: ContextMenu?,
            entry: GroupList.Entry,
            isSearchResultEntry: Boolean
        )

        fun onGroupStarred(entry: GroupList.Entry, starred: Boolean)
        fun getListManagerVersion(): Int
        fun isDefaultCallee(entry: GroupList.Entry): Boolean

    }

    /**
     * The ordinals of these constants are compared with view-type ints when binding and when
     * building context menus, so the order of the constants matters.
     */
    @Keep
    enum class ViewType {
        DIVIDER, SEARCH_RESULT, GROUP_ENTRY
    }

    /**
     * On a search result's add click, each listener gets addEntry, then submitChanges, then
     * onItemToggled, in that order.
     */
    interface ListManagementListener {
        fun addEntry(entry: ListManagementResponse.LmEntry)
        fun onItemToggled()
        fun submitChanges()
    }

    val listeners = SynchronizedList<GroupListListener>()
    val lmListeners = SynchronizedList<ListManagementListener>()

    /**
     * Rows in display order, including any divider and search results, because the item count is
     * its size; updateValues replaces it as a whole.
     */
    @JvmField
    var entries = mutableListOf<GroupList.Entry>()
    private var selectedGroup: GroupList.Entry? = null
    private var csmAttached = false
    /**
     * Copy of the entries after the divider; emptied when the search text is cleared.
     */
    var searchResults: ArrayList<GroupList.Entry> = ArrayList()
    /**
     * Index of the first entry with id -1, or null when there is none.
     */
    var dividerPosition: Int? = null

    override fun getItemCount() = entries.size

    inner class GroupListViewHolder(
        val itemLayout: ConstraintLayout
    ) : RecyclerView.ViewHolder(itemLayout), View.OnCreateContextMenuListener {

        var viewType = -1

        override fun onCreateContextMenu(
            menu: ContextMenu?,
            view: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // No menu is shown when the holder has no valid position.
            getEntry()?.let { entry ->
                listeners.forEach {
                    val isSearchResultEntry = getItemViewType(adapterPosition) ==
                            ViewType.SEARCH_RESULT.ordinal
                    it.showContextMenu(menu, entry, isSearchResultEntry)
                }
            }
        }

        /**
         * Guards against the -1 position of a holder that is no longer bound, and against entries
         * that have since shrunk.
         */
        fun getEntry(): GroupList.Entry? {
            if (adapterPosition >= 0 && adapterPosition < entries.size) {
                return entries[adapterPosition]
            }
            return null
        }
    }

    /**
     * With the divider at 3, position 3 is the divider, 5 is a search result and 2 is a plain row;
     * with no divider, divPos is -1, so every position falls through to the last branch.
     */
    override fun getItemViewType(position: Int): Int {
        val divPos = dividerPosition ?: -1

        return when {
            (position == divPos) -> ViewType.DIVIDER.ordinal
            (position > divPos && divPos > -1) -> ViewType.SEARCH_RESULT.ordinal
            else -> ContactListAdapter.ViewType.CONTACT_ENTRY.ordinal
        }
    }

    /**
     * Any type other than divider or search result inflates group_list_item, and each layout's
     * root must be a ConstraintLayout for the cast to hold.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = when (viewType) {
            ContactListAdapter.ViewType.DIVIDER.ordinal -> R.layout.contact_list_divider_item
            ContactListAdapter.ViewType.SEARCH_RESULT.ordinal -> R.layout.contact_list_search_item
            else -> R.layout.group_list_item
        }
        val itemLayout =
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as ConstraintLayout
        return GroupListViewHolder(itemLayout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var viewHolder = holder as GroupListViewHolder

        viewHolder.viewType = getItemViewType(position)
        // Indexes entries directly, so the divider row also reads its entry here.
        val entry = entries[position]
        // Stays as the "n/a" text when the group type matches no branch below.
        var groupDescription = holder.itemLayout.context.getString(R.string.na);

        LogUtil.logValue(
            StringBuilder().append(hashCode()).append("  bind id=").append(entry.id)
                .append(',').append("channelNumber="), entry.channelNumber, "GLA"
        )

        when (viewHolder.viewType) {
            ViewType.DIVIDER.ordinal -> {
                // dividers have nothing to bind
            }
            ViewType.SEARCH_RESULT.ordinal -> {
                val tvUsername = holder.itemLayout.findViewById<TextView>(R.id.tv_username_search)
                tvUsername?.let {
                    // The alias is appended only when present; for example, name "Ops" with alias
                    // "X" shows "Ops" followed by aliasPrefix and "X".
                    val alias = if (entry.externalAlias.isNullOrEmpty()) "" else
                        ContactNameFormatter.aliasPrefix + entry.externalAlias
                    tvUsername.text = entry.getName() + alias
                }

                val addButton = holder.itemLayout.findViewById<ImageButton>(R.id.addContactButton)
                addButton?.let {
                    // The handler captures this row's entry, and each list-management listener
                    // receives its own new LmEntry that carries only the id and name.
                    it.setOnClickListener { v: View? ->
                        lmListeners.forEach {
                            val listEntry = ListManagementResponse.LmEntry().apply {
                                this.id = entry.id
                                this.name = entry.name
                            }
                            it.addEntry(listEntry)
                            it.submitChanges()
                            it.onItemToggled()
                        }
                        // One full refresh runs after all listeners have handled the add.
                        notifyDataSetChanged()
                    }
                }
            }
            ViewType.GROUP_ENTRY.ordinal -> {
                val itemLayout = holder.itemLayout
                when {
                    // Recycled rows may still hold a handler from an earlier bind, so it is
                    // cleared explicitly while csmAttached is set.
                    csmAttached -> {
                        itemLayout.setOnClickListener(null)
                    }
                    else -> {
                        itemLayout.setOnClickListener {
                            Debugger.i("GLA", "tapped a group item")
                            // The state is flipped before the callbacks, so they receive the new
                            // activation value.
                            itemLayout.isActivated = !itemLayout.isActivated
                            lmListeners.forEach {
                                it.onItemToggled()
                            }
                            listeners.forEach {
                                it.onGroupActivated(entry, itemLayout.isActivated)
                                it.onActivatedChanged(itemLayout.isActivated)
                            }
                        }
                    }
                }
                // The context menu stays available whether or not csmAttached is set.
                itemLayout.setOnCreateContextMenuListener(holder)
                // Restores the activation on every bind, so a recycled view does not keep another
                // row's highlight; a row is not activated when no group is selected.
                itemLayout.isActivated = (entry.id == (selectedGroup?.id ?: false))

                itemLayout.findViewById<ImageView>(R.id.fav_star_groups)?.let {
                    it.setOnClickListener(
                        GroupFavoriteClickListener(
                            holder,
                            entry
                        )
                    )
                }
                itemLayout.findViewById<ImageView>(R.id.iv_group_presence)?.let {
                    it.background = groupMemberUtil.getGroupIcon(entry)
                }
                itemLayout.findViewById<TextView>(R.id.tv_group_name)?.let {

                    val alias = if (entry.externalAlias.isNullOrEmpty()) "" else
                        ContactNameFormatter.aliasPrefix + entry.externalAlias
                    it.text = entry.getName() + alias
                }
                itemLayout.findViewById<TextView>(R.id.tv_group_type)?.let {
                    // Types 0 and 6 share the personal text; any other value outside 0-6 leaves
                    // "n/a".
                    when (entry.groupType) {
                        0, 6 -> {
                            groupDescription = it.context.getString(R.string.personal_group)
                        }
                        1 -> {
                            val owner = entry.getOwner()

                            // an empty owner falls back to the "n/a" text
                            groupDescription = it.context.getString(
                                R.string.member_group, if (owner.isNotEmpty()) owner else groupDescription
                            )
                        }
                        2 -> {
                            groupDescription = it.context.getString(R.string.enterprise_group)
                        }
                        3 -> {
                            groupDescription = it.context.getString(R.string.broadcast_group)
                        }
                        4 -> {
                            groupDescription = it.context.getString(R.string.dispatch_group)
                        }
                        5 -> {
                            groupDescription = it.context.getString(R.string.surveillance_group)
                        }

                    }
                    it.text = groupDescription
                }
                itemLayout.findViewById<ImageView>(R.id.fav_star_groups)?.let {

                    // The star is shown only when the list manager version is at least 3 and
                    // csmAttached is not set.
                    if (listener.getListManagerVersion() >= 3 && !csmAttached) {
                        it.visibility = View.VISIBLE
                        // A group that is both the default callee and a favorite shows the
                        // default-callee star, and the entry is looked up from the holder's
                        // current position.
                        val favoriteImageResource = when {
                            viewHolder.getEntry()?.let { groupEntry ->
                                listener.isDefaultCallee(groupEntry)
                            } == true ->
                                R.drawable.ic_star_default_callee
                            viewHolder.getEntry()?.favorite == true -> R.drawable.ic_star_full
                            else -> R.drawable.ic_star_empty
                        }
                        it.setImageResource(favoriteImageResource)
                    } else {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Matches by channelNumber rather than id and stores the adapter's own instance; csmAttached
     * is set even when no entry matches.
     */
    fun selectGroup(group: GroupList.Entry) {
        val selectedGroup = entries.find { it.channelNumber == group.channelNumber }
        selectedGroup?.let {
            Debugger.i("GLA", "select group ${selectedGroup?.channelNumber}")
            Debugger.s(
                "GLA", "select group id=${group.id} name=${group.name} " +
                        "chanNum=${group.channelNumber}"
            )
            notifyDataSetChanged()
            this.selectedGroup = it
        }
        setCsmAttached(true)
    }

    /**
     * Turning this off notifies every listener and clears the selection; in both cases a full
     * rebind refreshes the click handlers and the stars for the new flag.
     */
    fun setCsmAttached(attached: Boolean) {
        LogUtil.logBoolean("csmAttached ", attached, "GLA")
        this.csmAttached = attached

        if (!csmAttached) {
            listeners.forEach {
                it.onSelectorAttached()
            }
            setSelectedGroup(null)
        }

        notifyDataSetChanged()
    }

    /**
     * The group is stored as given, with no check that it is in entries.
     */
    fun setSelectedGroup(group: GroupList.Entry?) {
        notifyDataSetChanged()
        selectedGroup = group
    }

    /**
     * Row whose long press selection the list shows; set from the channel index the group search
     * reports.
     */
    @JvmField
    var longPressSelection = -1

    /**
     * Takes the filtered groups as the rows. A divider entry (id -1) in the list starts the search
     * results, which then render below it.
     */
    fun updateValues(groups: GroupList) {
        // Keeps only the GroupList.Entry items, in a fresh mutable list.
        entries = groups.entries.filterIsInstance<GroupList.Entry>().toMutableList()
        val divider = entries.indexOfFirst { it.id == -1 }
        dividerPosition = if (divider > -1) divider else null
        // For example, five entries with the divider at 2 give dividerPosition 2 and searchResults
        // holding entries 3 and 4.
        searchResults = if (divider > -1) ArrayList(entries.subList(divider + 1, entries.size)) else ArrayList()
        notifyDataSetChanged()
    }

    /**
     * A cleared search text drops the search result rows.
     */
    fun updateResults(filter: String?) {
        // Does nothing for a non-empty filter or when there is no divider.
        if (filter.isNullOrEmpty() && dividerPosition != null) {
            // With the divider at 2, only entries 0 and 1 remain.
            dividerPosition?.let { entries = entries.subList(0, it).toMutableList() }
            dividerPosition = null
            searchResults.clear()
            notifyDataSetChanged()
        }
    }
}
