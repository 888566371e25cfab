/*
 * Turns a tap on a contact row's star into one favorite request for the bound adapter's listener,
 * carrying the opposite of the entry's favorite flag as read at tap time.
 */
package app.chat.adapter

import android.view.View
import com.milalia.eptt.android.adapter.ContactListAdapter
import com.milalia.eptt.core.common.ContactList

/**
 * The star of a contact row: a tap asks the row adapter's listener to flip the contact's favorite
 * state.
 */
class ContactFavoriteClickListener(
    private val entry: ContactList.Entry,
    private val holder: ContactListAdapter.ContactListViewHolder,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A row no longer bound to a ContactListAdapter makes the tap do nothing.
        val adapter = holder.bindingAdapter as? ContactListAdapter ?: return
        adapter.listener.onFavoriteChanged(entry, !entry.favorite)
    }
}
