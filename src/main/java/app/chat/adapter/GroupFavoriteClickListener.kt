/*
 * Turns a tap on a group row's star into an onGroupStarred call to every listener of the bound
 * adapter, carrying the opposite of the entry's favorite flag as read at tap time.
 */
package app.chat.adapter

import android.view.View
import com.milalia.eptt.android.adapter.GroupListAdapter
import com.milalia.eptt.core.common.GroupList

/**
 * The star of a group row: each tap asks the row adapter's listeners to flip the group's favorite
 * state.
 */
class GroupFavoriteClickListener(
    private val holder: GroupListAdapter.GroupListViewHolder,
    private val entry: GroupList.Entry,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A row with no bound GroupListAdapter ignores the tap.
        val adapter = holder.bindingAdapter as? GroupListAdapter ?: return
        adapter.listeners.forEach { it.onGroupStarred(entry, !entry.favorite) }
    }
}
