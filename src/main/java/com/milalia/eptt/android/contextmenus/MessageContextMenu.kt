/*
 * Builds the context menu for a chat message: a delete item and a mark-as-read item.
 */
package com.milalia.eptt.android.contextmenus

import app.chat.ESChatMessageMetaData
import app.base.ui.dsl.contextMenu
import app.base.ui.dsl.menuItem
import com.bluebirdcorp.eptt.android.R

@JvmField
val messageContextMenu = {message: ESChatMessageMetaData -> contextMenu {
    menuItem {
        itemId = R.id.delete_message
        titleResId = R.string.delete_conversation_title
    }
    // Only this item depends on the message: it is enabled just while status equals 0, and delete
    // sets no condition.
    menuItem {
        itemId = R.id.mark_as_read
        titleResId = R.string.mark_as_read
        enabled = message.status == 0
    }

}}
