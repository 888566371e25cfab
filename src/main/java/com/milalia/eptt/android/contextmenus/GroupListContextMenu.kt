package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import app.presenter.menu.contextmenu.ContextMenus
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.GroupList

/**
 * All eight entries are always added, none disabled, in this fixed order. The group, default
 * callee and multiple-selection arguments are never read.
 */
val group_list_context_menu = {common: ConnectionFacade, group: GroupList.Entry, defaultCallee: DefaultCalleeUseCase, allowMultipleSelections: Boolean -> ContextMenus.build {
    addMenu {
        itemId = R.id.menu_group_members
        titleResId = R.string.group_members
    }
    addMenu {
        itemId = R.id.menu_move
        titleResId = R.string.move
    }
    addMenu {
        itemId = R.id.menu_remove_from_favorites
        titleResId = R.string.remove_from_favorites
    }
    addMenu {
        itemId = R.id.menu_group_details
        titleResId = R.string.group_details
    }
    addMenu {
        itemId = R.id.menu_set_as_favorite
        titleResId = R.string.set_as_default_callee
    }
    addMenu {
        itemId = R.id.menu_set_as_favorite
        titleResId = R.string.remove_default_callee
    }
    addMenu {
        itemId = R.id.menu_assigned_location_setting
        titleResId = R.string.assigned_location_setting
    }
    addMenu {
        itemId = R.id.menu_delete_group
        titleResId = R.string.delete_group
    }
} }
