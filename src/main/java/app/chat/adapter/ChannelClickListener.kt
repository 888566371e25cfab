/*
 * Handles a tap on a channel row by copying the channel's id and name into a new list management
 * entry and passing it to the listener of the row's current adapter.
 */
package app.chat.adapter

import android.view.View
import com.milalia.eptt.android.adapter.ChannelListAdapter
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.core.common.ListManagementResponse

/**
 * The add button of a channel search result: the group found is handed to the list management
 * listener of the row's adapter, to be added to the channel list.
 */
class ChannelClickListener(
    private val holder: ChannelListAdapter.ChannelListViewHolder,
    private val channel: ESChatChannel,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Does nothing when the holder is not bound to a ChannelListAdapter, for example after the
        // row leaves the list.
        val adapter = holder.bindingAdapter as? ChannelListAdapter ?: return
        val entry = ListManagementResponse.LmEntry()
        entry.id = channel.entry.id
        entry.name = channel.entry.name
        // The entry is dropped when no listener is set.
        adapter.listManagementListener?.onListEntryChanged(entry)
    }
}
