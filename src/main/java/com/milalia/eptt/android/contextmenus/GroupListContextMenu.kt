/*
 * Builds the context menu for a group row in two ways: a DSL lambda declaring eight items by id
 * and title string, and groupListContextMenu, which fills a ContextMenuList with eight entries
 * built by GroupListContextMenuBuilder around one shared GroupListMenuContext.
 */
package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import app.presenter.menu.contextmenu.ContextMenuList
import app.base.ui.dsl.contextMenu
import app.base.ui.dsl.menuItem
import unnamed.GroupListContextMenuBuilder
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.GroupList

/**
 * Items come out in the order declared, and none of them sets enabled here.
 */
val group_list_context_menu = {common: ConnectionFacade, group: GroupList.Entry, defaultCallee: DefaultCalleeUseCase, allowMultipleSelections: Boolean -> contextMenu {
    menuItem {
        itemId = R.id.menu_group_members
        titleResId = R.string.group_members
    }
    menuItem {
        itemId = R.id.menu_move
        titleResId = R.string.move
    }
    menuItem {
        itemId = R.id.menu_remove_from_favorites
        titleResId = R.string.remove_from_favorites
    }
    menuItem {
        itemId = R.id.menu_group_details
        titleResId = R.string.group_details
    }
    menuItem {
        itemId = R.id.menu_set_as_favorite
        titleResId = R.string.set_as_default_callee
    }
    menuItem {
        itemId = R.id.menu_set_as_favorite
        titleResId = R.string.remove_default_callee
    }
    menuItem {
        itemId = R.id.menu_assigned_location_setting
        titleResId = R.string.assigned_location_setting
    }
    menuItem {
        itemId = R.id.menu_delete_group
        titleResId = R.string.delete_group
    }
} }

/**
 * The context menu of a group row: messages, show on map, block, remove, hide, delete, set and
 * remove default callee; a search result row (isSearchResult) gets them all disabled.
 */
fun groupListContextMenu(common: ConnectionFacade, group: GroupList.Entry, defaultCallee: DefaultCalleeUseCase, isSearchResult: Boolean): ContextMenuList {
    // Built once per call, so every entry reads the same connection, group, default callee use
    // case and search-result flag.
    val menuContext = GroupListMenuContext(common, group, defaultCallee, isSearchResult)
    return ContextMenuList().apply {
        // Indices 0 through 7 inclusive yield eight entries, added in index order, each given its
        // index and the shared context.
        for (caseIndex in 0..7) {
            addMenu(GroupListContextMenuBuilder(caseIndex, menuContext))
        }
    }
}
