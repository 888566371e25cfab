/*
 * Builds the context menu for a contact row and holds two checks around it. isSelectionAllowed
 * decides whether a contact may be selected given the current selection, and
 * hasDefaultCalleeParams reports whether the configuration shows both default callee fields.
 * contactListContextMenu fills a ContextMenuList with eight entries sharing one
 * ContactListMenuContext, while contact_list_context_menu declares eight items through the DSL by
 * id and title.
 */
package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import app.base.ui.dsl.contextMenu
import app.presenter.menu.contextmenu.ContextMenuList
import unnamed.ContactMenuActionLambda
import app.base.ui.dsl.menuItem
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.core.common.ContactList
import java.util.ArrayList

/**
 * True when the contact is absent from otherSelections, or present in a list of at most one entry:
 * contact A against [B] gives true, against [A] gives true, against [A, B] gives false.
 */
fun isSelectionAllowed(contact: ContactList.Entry,otherSelections: ArrayList<ContactList.Entry>): Boolean {
    // && binds tighter than ||, so the size limit only matters once the list already contains the
    // contact.
    return if (!otherSelections.contains(contact) || otherSelections.size <= 1 && otherSelections.contains(
            contact
        )
    ) {
        true
    } else false
}

val contact_list_context_menu = { common: ConnectionFacade, defaultCallee: DefaultCalleeUseCase, channels: ChannelListUseCase, contact: ContactList.Entry, otherSelections: ArrayList<ContactList.Entry>, allowMultipleSelection: Boolean -> contextMenu {
    menuItem {
        itemId = R.id.menu_move
        titleResId = R.string.move
    }
    menuItem {
        itemId = R.id.menu_add_to_group
        titleResId = R.string.add_to_group
    }
    menuItem {
        itemId = R.id.menu_remove_from_feature
        titleResId = R.string.remove_from_favorites
    }
    menuItem {
        itemId = R.id.menu_add_contact
        titleResId = R.string.add_address_book_title
    }
    menuItem {
        itemId = R.id.menu_contact_profile
        titleResId = R.string.contact_profile_title
    }
    menuItem {
        itemId = R.id.menu_all_call_member
        titleResId = R.string.set_as_default_callee
    }
    menuItem {
        itemId = R.id.menu_all_call_member
        titleResId = R.string.remove_default_callee
    }
    menuItem {
        itemId = R.id.menu_remove_contact
        titleResId = R.string.delete_contact_title
    }
}}

/**
 * Both configuration fields must have show equal to true; a null configuration or null field makes
 * that side false, since null == true is false.
 */
fun hasDefaultCalleeParams(common: ConnectionFacade): Boolean {
    return common.configuration?.defaultCalleeId?.show == true &&
            common.configuration?.defaultCalleeType?.show == true
}

/**
 * The context menu of a contact row: contact info, alert call, messages, show on map, block,
 * remove, set and remove default callee; a search result row (isSearchResult) gets most of them
 * disabled.
 */
fun contactListContextMenu(
    common: ConnectionFacade, defaultCallee: DefaultCalleeUseCase, channels: ChannelListUseCase,
    contact: ContactList.Entry, otherSelections: ArrayList<ContactList.Entry>, isSearchResult: Boolean
): ContextMenuList {
    // One context per call, shared by all eight entries, so they all see the same contact,
    // selection list and search-result flag.
    val menuContext = ContactListMenuContext(common, defaultCallee, channels, contact, otherSelections, isSearchResult)
    return ContextMenuList().apply {
        // Indices 0 through 7 inclusive give eight entries in index order, each built by
        // ContactMenuActionLambda from its index and menuContext.
        for (flag in 0..7) {
            addMenu(ContactMenuActionLambda(flag, menuContext))
        }
    }
}
