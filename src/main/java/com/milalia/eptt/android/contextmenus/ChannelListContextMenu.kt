/*
 * Builds channel row context menus in two ways: a DSL lambda that declares four items by id and
 * title string, and channelListContextMenu, which fills a ContextMenuList with one entry per case
 * index, all built around a single ChannelMenuState.
 */
package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import app.presenter.menu.contextmenu.ContextMenuList
import app.base.ui.dsl.contextMenu
import app.base.ui.dsl.menuItem
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.model.ESChatChannel
import unnamed.ChannelContextMenuLambda

/**
 * Items come out in the order declared, and none of them sets enabled here.
 */
val channel_list_context_menu = {common: ConnectionFacade, channel: ESChatChannel, allowMultipleSelection: Boolean -> contextMenu {
    menuItem {
        itemId = R.id.menu_network_status
        titleResId = R.string.lte_network_status
    }
    menuItem {
        itemId = R.id.menu_remote_logging
        titleResId = R.string.lte_remote_logging_title
    }
    menuItem {
        itemId = R.id.menu_print
        titleResId = R.string.lte_print_title
    }
    menuItem {
        itemId = R.id.menu_clear_log
        titleResId = R.string.lte_debug_clear_title
    }
}}

/**
 * The context menu of a channel row: messages, show on map, remove and delete channel; a search
 * result row (isSearchResult) gets them all disabled.
 */
fun channelListContextMenu(common: ConnectionFacade, channel: ESChatChannel, isSearchResult: Boolean): ContextMenuList {
    // Built once per call and handed to every entry, so all four entries read the same connection,
    // channel and search-result flag.
    val state = ChannelMenuState(common, channel, isSearchResult)
    return ContextMenuList().apply {
        // Indices 0 through 3 inclusive give four entries, added in index order, each built by
        // ChannelContextMenuLambda from its index and the shared state.
        for (caseIndex in 0..3) {
            addMenu(ChannelContextMenuLambda(caseIndex, state))
        }
    }
}
