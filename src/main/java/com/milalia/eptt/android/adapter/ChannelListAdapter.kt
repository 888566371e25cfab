/*
 * Feeds a RecyclerView with channel rows. setListData sorts the incoming channels by channel
 * number into entries and rebuilds the map from channel id to position. getItemViewType picks a
 * divider, search-result or group layout for each position, and onBindViewHolder fills each row
 * from its ESChatChannel. Taps in a row and context-menu requests go to every registered
 * ChannelActionListener, and row clicks also reach the single ListManagementListener.
 * updateChannel redraws one row by channel id, so setListData must have run for that id to be
 * known.
 */
package com.milalia.eptt.android.adapter

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.ChannelClickListener
import app.ptt.util.LogUtil
import app.domain.channels.EmergencyRxLongPressListener
import app.error.text.ContactNameFormatter
import app.presenter.menu.contextmenu.ContextItem
import app.util.CallStateResources
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.jcommon.Debugger

/**
 * Row content and click wiring happen in onBindViewHolder; the lookup helpers below rely on
 * entries and positionByChannelId staying in step.
 */
class ChannelListAdapter : RecyclerView.Adapter<ChannelListAdapter.ChannelListViewHolder>() {

    companion object {
        private const val CLASS_TAG = "CHLA"
    }

    @Keep
    enum class ViewType {
        DIVIDER,
        SEARCH_RESULT,
        GROUP_ENTRY
    }

    /**
     * Registers itself as the context-menu listener for its whole row, so a long press on the row
     * opens a menu filled by the action listeners.
     */
    inner class ChannelListViewHolder(val layout: ConstraintLayout) :
            RecyclerView.ViewHolder(layout), View.OnCreateContextMenuListener {

        /**
         * Set again on every bind from getItemViewType, so it describes the row's current content
         * rather than the layout it was created with.
         */
        var viewType = -1

        init {
            layout.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(
            contextMenu: ContextMenu?,
            view: View?,
            contextMenuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder is not bound;
            // getChannel then returns null and no menu entries are added.
            getChannel(adapterPosition)?.let { channel ->
                listeners.forEach {
                    it.onPopulateContextMenu(
                        contextMenu, channel,
                        getItemViewType(adapterPosition) == ViewType.SEARCH_RESULT.ordinal
                    )
                }
                // Recorded after all listeners have filled the menu, so a later menu-item handler
                // can read which channel and position the menu belongs to.
                selectedChannel = ContextItem(channel, adapterPosition)
            }
        }
    }
    /**
     * Every callback receives the bound ESChatChannel itself, not a position, so it stays valid
     * after the list is reordered.
     */
    interface ChannelActionListener {
        fun onChannelClicked(entry: ESChatChannel)
        fun onChannelOpened(entry: ESChatChannel)
        fun onTxPressed(entry: ESChatChannel)
        fun onMailToggled(entry: ESChatChannel)
        fun onRxPressed(entry: ESChatChannel)
        fun onPopulateContextMenu(menu: ContextMenu?, entry: ESChatChannel, isSearchResult: Boolean)
    }

    interface ListManagementListener {
        fun onItemToggled()
        fun onListEntryChanged(entry: ListManagementResponse.LmEntry)
        fun onListRefreshRequested()
    }

    interface TouchListenerProvider {
        fun createTouchListener(channel: ESChatChannel): EmergencyRxLongPressListener?
    }

    var listManagementListener: ListManagementListener? = null
    var touchListenerProvider: TouchListenerProvider? = null

    /**
     * Used for formatting names
     */
    var configuration: Configuration? = null

    /**
     * If non-null, indicates where the search results
     * begin (UI specific)
     */
    private var dividerPosition: Int? = null

    /**
     * Backs getItemCount and every bind; setListData replaces its contents in channel-number
     * order.
     */
    val entries = ArrayList<ESChatChannel>()

    val listeners = SynchronizedList<ChannelActionListener>()

    /**
     * Channel whose context menu was opened last.
     */
    var selectedChannel: ContextItem<ESChatChannel> = ContextItem(null, -1)

    /**
     * Maps a channel's entry id to its index in entries. setListData fills it after each refresh,
     * and updateChannel reads it.
     */
    private val positionByChannelId = HashMap<Int, Int>()

    /** Position of the row picked by the group filter, or -1. */
    var longPressSelection = -1

    class ChannelNumberComparator : Comparator<ESChatChannel> {
        override fun compare(left: ESChatChannel?, right: ESChatChannel?): Int {
            // compareValues sorts a null channel number before any non-null one, and a null
            // channel or entry counts as a null number.
            return compareValues(left?.entry?.channelNumber, right?.entry?.channelNumber)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelListViewHolder {
        val layoutId = when (viewType) {
            ViewType.DIVIDER.ordinal -> R.layout.contact_list_divider_item
            ViewType.SEARCH_RESULT.ordinal -> R.layout.contact_list_search_item
            else -> R.layout.channel_list_item
        }

        // Each of the three layouts must have a ConstraintLayout as its root, or this cast throws.
        val layout = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false) as ConstraintLayout

        return ChannelListViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        // With no divider set this is -1, so every position is a group entry. For example, with
        // dividerPosition 4, rows 0 to 3 are group entries, row 4 is the divider and rows 5 and up
        // are search results.
        val divider = dividerPosition ?: -1
        return when {
            position == divider -> ViewType.DIVIDER.ordinal
            position > divider -> when {
                divider > -1 -> ViewType.SEARCH_RESULT.ordinal
                else -> ViewType.GROUP_ENTRY.ordinal
            }
            else -> ViewType.GROUP_ENTRY.ordinal
        }
    }

    override fun onBindViewHolder(holder: ChannelListViewHolder, position: Int) {
        holder.viewType = getItemViewType(position)
        val forwardedDataItem = entries[position]
        when (holder.viewType) {
            ViewType.DIVIDER.ordinal -> {
            }
            // A search-result row shows only a name and two click targets; the name falls back to
            // the unknown string while configuration is null.
            ViewType.SEARCH_RESULT.ordinal -> holder.layout.run {
                findViewById<TextView>(R.id.tv_username_search)?.run {
                    text = when (configuration) {
                        null -> holder.layout.context.getString(R.string.unknown)
                        else -> ContactNameFormatter.getGroupDisplayName(forwardedDataItem.entry)
                    }
                }

                // Calls onItemToggled before the channel listeners, which is the reverse of the
                // group-entry order below.
                findViewById<ConstraintLayout>(R.id.contactSearchResultLayout)?.setOnClickListener {
                    listManagementListener?.onItemToggled()

                    listeners.forEach { it.onChannelClicked(forwardedDataItem) }
                }

                // The holder is passed along with the channel, so the handler receives the row as
                // well as its data.
                findViewById<ImageButton>(R.id.addContactButton)?.setOnClickListener(
                        ChannelClickListener(holder, forwardedDataItem))
            }
            ViewType.GROUP_ENTRY.ordinal -> {
                val entryItem = forwardedDataItem.entry
                holder.layout.run {
                    // Opening a group notifies the action listeners first and then the list
                    // management listener.
                    findViewById<ConstraintLayout>(R.id.item)?.setOnClickListener {
                        listeners.forEach { it.onChannelOpened(forwardedDataItem) }
                        listManagementListener?.onItemToggled()
                    }

                    findViewById<TextView>(R.id.tv_group_name)?.run {
                        text = ContactNameFormatter.getGroupDisplayName(entryItem)
                    }

                    findViewById<ImageView>(R.id.iv_type)?.run {
                        setImageResource(forwardedDataItem.networkIcon)
                        tag = forwardedDataItem.networkIcon
                    }

                    // The mail icon appears only for channels that receive messages; pinned
                    // selects the enabled icon. The tag holds the same resource id, so the shown
                    // drawable can be read back from the view.
                    findViewById<ImageView>(R.id.iv_message)?.run {
                        when {
                            entryItem.rxMessages -> {
                                setImageResource(
                                        when {
                                            forwardedDataItem.pinned -> R.drawable.ic_groupitem_mailenabled
                                            else -> R.drawable.ic_groupitem_maildisabled
                                        }
                                )
                                visibility = View.VISIBLE
                                tag = when {
                                    forwardedDataItem.pinned -> R.drawable.ic_groupitem_mailenabled
                                    else -> R.drawable.ic_groupitem_maildisabled
                                }

                                setOnClickListener {
                                    listeners.forEach {
                                        it.onMailToggled(
                                                forwardedDataItem
                                        )
                                    }
                                }
                            }
                            else -> {
                                // Clearing the image and click target is needed because a recycled
                                // row may still carry the mail icon from a channel that had one.
                                setImageResource(0)
                                visibility = View.INVISIBLE
                            }
                        }
                    }

                    // Without a call, the label is chosen in this order: blocked, then listen
                    // only, then standby. For example, a channel that is both blocked and listen
                    // only shows channel_blocked. With a call, floor state selects the label, and
                    // an active emergency takes precedence in the idle state.
                    findViewById<TextView>(R.id.tv_presence_label)?.run {
                        text = holder.layout.context.getString(
                            forwardedDataItem.call?.let {
                                // 0: idle, 3: receiving, other states come from the label table
                                when (it.floorState) {
                                    0 -> when {
                                        forwardedDataItem.call?.isEmergencyActive == true -> R.string.channel_idle_emergency
                                        forwardedDataItem.timer != null -> R.string.channel_idle_dwell
                                        else -> R.string.channel_idle
                                    }
                                    3 -> when {
                                        it.isSelected -> R.string.channel_rx_selected
                                        forwardedDataItem.storing -> R.string.channel_rx_storing
                                        else -> R.string.channel_rx_receiving
                                    }
                                    else -> CallStateResources.labels[it.floorState]
                                }
                            }
                                ?: when (entryItem.blocked) {
                                    true -> R.string.channel_blocked
                                    else -> when (entryItem.listenOnly) {
                                        true -> R.string.monitor_only
                                        else -> R.string.channel_standby
                                    }
                                })

                        // The text color follows the same fallbacks as the label, except that an
                        // active emergency turns the text red in every floor state.
                        setTextColor(
                            holder.layout.context.getColor(
                                forwardedDataItem.call?.let {
                                    when {
                                        it.isEmergencyActive -> R.color.eschat_red
                                        else -> CallStateResources.colors[it.floorState]
                                    }
                                }
                                    ?: when (entryItem.blocked) {
                                        true -> R.color.channel_blocked
                                        else -> when (entryItem.listenOnly) {
                                            true -> R.color.listen_only
                                            else -> R.color.channel_standby
                                        }
                                    })
                        )
                    }

                    findViewById<ImageView>(R.id.iv_indicator)?.run {
                        background = ContextCompat.getDrawable(context, forwardedDataItem.indicatorDrawable)
                        tag = forwardedDataItem.indicatorDrawable
                    }

                    // The receive spinner is shown only while the channel is highlighted, and is
                    // disabled then.
                    findViewById<ProgressBar>(R.id.pb_rx_waiting)?.run {
                        isEnabled = !forwardedDataItem.highlighted
                        visibility = when (forwardedDataItem.highlighted) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                    }

                    findViewById<ImageButton>(R.id.btn_rx_button)?.run {
                        Debugger.s(CLASS_TAG, "${entryItem.name} rx=${forwardedDataItem.rxState}")
                        // In INITIATE_ONLY the receive button works only while the channel has a
                        // call; in every other receive state it is enabled. Focusability follows
                        // the enabled state.
                        isEnabled = when (forwardedDataItem.rxState) {
                            ESChatChannel.RxState.INITIATE_ONLY -> forwardedDataItem.hasCall()
                            else -> true
                        }
                        isFocusable = isEnabled

                        background = AppCompatResources.getDrawable(
                                context, forwardedDataItem.rxIconId)
                        tag = forwardedDataItem.rxIconId
                        // The special touch listener is attached only during an active emergency
                        // and only if the provider returns one; otherwise any listener left from
                        // an earlier bind of this recycled row is cleared.
                        if (forwardedDataItem.call?.isEmergencyActive == true) {
                            touchListenerProvider?.createTouchListener(forwardedDataItem)?.let {
                                setOnTouchListener(it)
                            }
                        } else {
                            setOnTouchListener(null)
                        }
                        setOnClickListener {
                            listeners.forEach { it.onRxPressed(forwardedDataItem) }
                        }
                    }

                    // The transmit spinner is hidden while the channel is disabled and visible
                    // otherwise.
                    findViewById<ProgressBar>(R.id.pb_tx_waiting)?.run {
                        isEnabled = !forwardedDataItem.disabled
                        visibility = when (forwardedDataItem.disabled) {
                            true -> View.GONE
                            else -> View.VISIBLE
                        }
                    }

                    findViewById<ImageButton>(R.id.btn_tx_button)?.run {
                        // isSelectable is called once for enabled and again for focusable, so both
                        // follow the channel's current state at bind time.
                        isEnabled = forwardedDataItem.isSelectable()
                        isFocusable = forwardedDataItem.isSelectable()
                        Debugger.s(CLASS_TAG, "bind name=${entryItem.name}," +
                                "isEnabled=($isEnabled)")

                        background = AppCompatResources.getDrawable(context, forwardedDataItem.txIconId)
                        tag = forwardedDataItem.txIconId

                        // The click handler is attached only when the button is enabled at bind
                        // time.
                        if (isEnabled) {
                            setOnClickListener {
                                Debugger.s(CLASS_TAG, "Channel TX clicked ${forwardedDataItem.name}")
                                listeners.forEach { it.onTxPressed(forwardedDataItem) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for any out-of-range index, including NO_POSITION, so callers can pass an
     * adapter position without checking it first.
     */
    fun getChannel(position: Int): ESChatChannel? {
        return when (position) {
            in 0 until entries.size -> entries[position]
            else -> null
        }
    }

    fun updateChannel(channelId: Int) {

        LogUtil.logWithNumber("Update channel ", channelId, CLASS_TAG)

        // A channel id not seen by the last setListData is ignored, and no row is redrawn.
        positionByChannelId[channelId]?.let {
            notifyItemChanged(it)
        }
    }

    fun setListData(data: Map<Int, ESChatChannel>) {
        Debugger.i(CLASS_TAG, "setListData")
        val sortedData = ArrayList<ESChatChannel>()
        sortedData.addAll(data.values)

        // Sorting is skipped for zero or one channel, because such a list is already ordered.
        if (sortedData.size > 1) {
            sortedData.sortWith(ChannelNumberComparator())
        }

        // Removing every element of entries from itself empties the list before the sorted
        // channels are added.
        entries.removeAll(entries)
        entries.addAll(sortedData)

        // The whole list is reported as changed, so a list that grew or shrank is counted anew.
        notifyDataSetChanged()

        // The map is filled after the notify call. Ids that were in earlier data stay in the map,
        // because it is only overwritten here and never cleared.
        entries.forEachIndexed { index, channel -> positionByChannelId[channel.entry.id] = index }
    }
}
