/*
 * Builds the context menu for one member of a group: an alert call item and a remove-from-group
 * item, each enabled by rules drawn from the member, the current user's configuration and the
 * group.
 */
package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import app.error.text.UserInputFilters
import app.base.ui.dsl.contextMenu
import app.base.ui.dsl.menuItem
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import com.milalia.eptt.jcommon.lists.ListHelper

val memberList_context_menu = {memberEntry: GroupMemberList.Entry, cuc: ConnectionFacade, groupEntry: GroupList.Entry -> contextMenu {
    // Without a configuration the user id falls back to -1 and the name to null, and the checks
    // below receive these values as they are.
    val userId = cuc.configuration?.userId ?: -1
    val myname = cuc.configuration?.username
    // Both items also turn off whenever UserInputFilters.isGroupInitiatedCall is true for the
    // group.
    menuItem {
        itemId = R.id.menu_alert_call
        titleResId = R.string.alert_call
        // no alert call to oneself
        enabled = (memberEntry == null || !ListHelper.isSameUser(
            memberEntry.userId,
            memberEntry.username,
            userId,
            myname,
        )) && !UserInputFilters.isGroupInitiatedCall(groupEntry)
    }
    // The owner match ignores case, so an owner of "Ops" and a username of "OPS" count as the
    // same; a visible group counts only with that match.
    menuItem {
        itemId = R.id.remove_contact
        titleResId = R.string.remove_from_group
        // removal needs feature 4 and either an own visible group or group type 0
        enabled = cuc.isFeatureEnabled(4) && (
                (groupEntry.visibilityOption &&
                        groupEntry.owner.equals(myname, ignoreCase = true)) || groupEntry.groupType == 0
                ) && !UserInputFilters.isGroupInitiatedCall(groupEntry)
    }
}}
