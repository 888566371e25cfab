/*
 * Shows confirmation dialogs for blocking or unblocking calls from a contact or a group. Each show
 * method formats a localized message and action label and passes them, with a callback that sets
 * DND state on the connection facade, to one shared dialog helper. The callback runs only when the
 * user presses OK.
 */
package com.milalia.eptt.android.domain

import android.content.Context
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.error.text.ContactNameFormatter
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import app.ptt.util.LogUtil

class DialogUseCase(
    val context: Context, val dialogFactory: DialogFactory,
    val commonUseCase: ConnectionFacade, val groupListUseCase: GroupDndUseCase,
    val contactListUseCase: ContactListUseCase
) {

    fun showBlockContactDialog(contact: ContactList.Entry, block: Boolean) {
        val message = context.getString(
            R.string.confirm_block_calls_from,
            ContactNameFormatter.getContactDisplayName(contact, false)
        )
        // The message is the same for block and unblock; only this label follows the block flag.
        val actionLabel =
            context.getString(if (block) R.string.block_calls else R.string.unblock_calls)

        showBlockUnblockContactOrGroupDialog(message, actionLabel) {
            commonUseCase.setDndState(contact, block)
        }
    }

    fun showBlockGroupDialog(group: GroupList.Entry, block: Boolean) {
        val externalAlias = group.externalAlias
        // The external alias is only shown when the group has one
        val alias = if (externalAlias.isNullOrEmpty()) "" else ContactNameFormatter.aliasPrefix + group.externalAlias
        // For example, an alias "X" becomes aliasPrefix + "X" and is passed with the group to
        // appendGroupName; a null or empty alias passes an empty string.
        val groupName =
            LogUtil.appendGroupName(group, StringBuilder(), alias)
        val message = context.getString(R.string.confirm_block_calls_from, groupName)
        val actionLabel =
            context.getString(if (block) R.string.block_calls else R.string.unblock_calls)

        showBlockUnblockContactOrGroupDialog(message, actionLabel) {
            commonUseCase.setDndState(group, block)
        }
    }

    fun showBlockUnblockContactOrGroupDialog(
        message: String, actionLabel: String,
        action: () -> Unit
    ) {
        val positiveLabel = context.getString(R.string.ok)
        val negativeLabel = context.getString(R.string.cancel)
        // Both show methods use this one tag. OK runs the given action and cancel runs an empty
        // callback, so nothing changes unless the user confirms.
        dialogFactory.showYesNoCancelDialog(
            actionLabel,
            message,
            positiveLabel,
            { action() },
            negativeLabel,
            { }, "TAG_BLOCK_CONTACT_OR_GROUP"
        )
    }
}
