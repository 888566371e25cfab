/*
 * Builds the context menu for one recent call in two forms. `recents_list_context_menu` uses the
 * DSL to declare each item, with its enabled flag computed by the predicate functions below.
 * `recentsListContextMenu` packs its inputs into one `RecentsListMenuContext` and adds nine
 * numbered `ContextMenuItemLambda` entries. Most predicates branch on `ViewUtils.isAdhocCall`. Ad
 * hoc calls look up contacts by participant user id, and other calls look up the group by
 * `groupId`. When the lookup finds nothing, the predicate returns false.
 */
package com.milalia.eptt.android.contextmenus

import app.base.TimedCallEntry
import app.base.ui.dsl.contextMenu
import app.base.ui.dsl.menuItem
import app.presenter.menu.contextmenu.ContextMenuList
import unnamed.ContextMenuItemLambda
import app.call.ConfigurationUpdater
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.call.TalkBurstRecorder
import app.drawer.dsl.ViewUtils
import app.drawer.getFirstOtherParticipantUserId
import app.drawer.isOne2Man
import app.drawer.isOne2One
import app.drawer.isTerminator
import app.presenter.menu.contextmenu.ContextMenus
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.List

/**
 * Each enabled flag is assigned a plain Boolean, so it is computed once while the menu is built
 * and does not track later contact or group changes. The last two arguments are discarded by the
 * underscores.
 */
val recents_list_context_menu: (
        recentCallEntry: TimedCallEntry,
        contactList: Array<ContactList.Entry>?,
        groupEntry: GroupList.Entry?,
        connectionFacade: ConnectionFacade,
        defaultCalleeUseCase: DefaultCalleeUseCase,
        contactListUseCase: ContactListUseCase,
        phoneBookUseCase: TalkBurstRecorder,
        groupListUseCase: GroupDndUseCase,
        callFacade: DefaultCalleeController,
        mClient: ConfigurationUpdater,
) -> ContextMenus = { recentCall, contactList, groupEntry, cuc, dcu, cluc, pbuc, gluc, _, _ ->
    contextMenu {
        menuItem {
            itemId = R.id.add_to_group_list
            titleResId = R.string.add_to_group_list
            // Example: an ad hoc call whose `groupId` is unknown and whose participants include
            // one stored contact is enabled. If the group already exists, or no participant is a
            // contact, it is disabled.
            enabled = !hasGroup(gluc, recentCall.groupId) && ViewUtils.isAdhocCall(recentCall) && hasContactParticipant(cluc, recentCall)
        }

        // No enabled flag is set, so this item keeps whatever default the `menuItem` builder has.
        menuItem {
            itemId = R.id.delete_call
            titleResId = R.string.delete_call
        }

        menuItem {
            itemId = R.id.edit_group_context_menu
            titleResId = R.string.edit_group
            // Requires both a supplied group entry and a call that is not ad hoc. An ad hoc call
            // stays disabled even when `groupEntry` is non-null.
            enabled = (groupEntry != null && !ViewUtils.isAdhocCall(recentCall))
        }

        menuItem {
            itemId = R.id.show_group_location_map
            titleResId = R.string.show_location_map_group

            enabled = (isLocationShared(cluc, gluc, recentCall))
        }

        menuItem {
            itemId = R.id.video_call
            titleResId = R.string.video_call_to
            // Needs `isAlternateFeatureEnabled` to be false and the call shape accepted by
            // `isOne2OneOrOne2ManTerminator`.
            enabled = (isNotActive(cuc) && isOne2OneOrOne2ManTerminator(recentCall))
        }

        menuItem {
            itemId = R.id.audio_call
            titleResId = R.string.call_to
            enabled = (isNotActive(cuc))
        }

        menuItem {
            itemId = R.id.ptt_text_chat
            titleResId = R.string.text_chat
            // Text chat and message history share this rule, so they are always enabled or
            // disabled together.
            enabled = (isRxMessagesEnabled(cluc, gluc, recentCall))
        }

        menuItem {
            itemId = R.id.message_history
            titleResId = R.string.message_history
            enabled = isRxMessagesEnabled(cluc, gluc, recentCall)
        }

        menuItem {
            itemId = R.id.emergency_group_call
            titleResId = R.string.killcall_emergency_group_call_request
            // An unknown contact or group makes `isBlocked` false, so the emergency item is
            // enabled in that case.
            enabled = isBlocked(cluc, recentCall, gluc).not()
        }

        menuItem {
            itemId = R.id.contact_menu
            titleResId = R.string.talkgroup_menu
            // Only the first other participant is checked, even when the ad hoc call has several.
            enabled = ViewUtils.isAdhocCall(recentCall) && hasContact(cluc, recentCall.getFirstOtherParticipantUserId())
        }
    }
}

/**
 * Returns at the first participant found in the contact list. A null or empty participant list
 * yields false.
 */
fun hasContactParticipant(cluc: ContactListUseCase, recentCall: TimedCallEntry): Boolean {
    val participants = recentCall.participants ?: return false
    for (participant in participants) {
        if (cluc.getEntry(participant.userId) != null) return true
    }
    return false
}

/**
 * Ad hoc calls use the first other participant's `rxMessages` flag, and other calls use the
 * group's flag. A missing entry gives false.
 */
fun isRxMessagesEnabled(cluc: ContactListUseCase, gluc: GroupDndUseCase, recentCall: TimedCallEntry): Boolean {
    if (ViewUtils.isAdhocCall(recentCall)) {
        val contact = cluc.getEntry(recentCall.getFirstOtherParticipantUserId())
        if (contact != null) return contact.rxMessages
    } else {
        val group = gluc.getGroupByGid(recentCall.groupId)
        if (group != null) return group.rxMessages
    }
    return false
}

/**
 * For ad hoc calls, any one participant is enough. With participants A (not a contact) and B (a
 * contact with `hasLocation`), the result is true.
 */
fun isLocationShared(cluc: ContactListUseCase, gluc: GroupDndUseCase, recentCall: TimedCallEntry): Boolean {
    if (ViewUtils.isAdhocCall(recentCall)) {
        val participants = recentCall.participants
        if (participants != null) {
            for (participant in participants) {
                val contact = cluc.getEntry(participant.userId)
                if (contact != null && contact.hasLocation) return true
            }
        }
    } else {
        val group = gluc.getGroupByGid(recentCall.groupId)
        if (group != null) return group.hasLocation
    }
    return false
}

// A one-to-one call, or a one-to-many call that this side did not originate.
fun isOne2OneOrOne2ManTerminator(recentCall: TimedCallEntry): Boolean {
    // The ad hoc check covers both alternatives, so a group call is always false here.
    return ViewUtils.isAdhocCall(recentCall) &&
            (recentCall.isOne2One() || (recentCall.isOne2Man() && recentCall.isTerminator()))
}

fun isNotActive(cuc: ConnectionFacade): Boolean = !cuc.isAlternateFeatureEnabled()

/**
 * A null default callee yields false, so no id ever matches it.
 */
fun isDefaultCallee(dcu: DefaultCalleeUseCase, id: Int): Boolean {
    val entry: List.Entry? = dcu.getDefaultCallee()
    return entry != null && entry.id == id
}

fun hasContact(cluc: ContactListUseCase, id: Int): Boolean = cluc.getEntry(id) != null

fun hasGroup(gluc: GroupDndUseCase, id: Int): Boolean = gluc.getGroupByGid(id) != null

/**
 * Mirrors `isRxMessagesEnabled`, but reads `blocked`. An unknown contact or group counts as not
 * blocked.
 */
fun isBlocked(cluc: ContactListUseCase, recentCall: TimedCallEntry, gluc: GroupDndUseCase): Boolean {
    if (ViewUtils.isAdhocCall(recentCall)) {
        val contact = cluc.getEntry(recentCall.getFirstOtherParticipantUserId())
        if (contact != null) return contact.blocked
    } else {
        val group = gluc.getGroupByGid(recentCall.groupId)
        if (group != null) return group.blocked
    }
    return false
}

/**
 * What the recents context menu items are worked out from: the pressed recent call, its group, the
 * connection and the use cases that know contacts, groups, the default callee and recordings.
 */
class RecentsListMenuContext(
    val recentCall: TimedCallEntry,
    val groupEntry: GroupList.Entry?,
    val callUseCase: ConnectionFacade,
    val defaultCalleeUseCase: DefaultCalleeUseCase,
    val contactListUseCase: ContactListUseCase,
    val phoneBookUseCase: TalkBurstRecorder,
    val groupListUseCase: GroupDndUseCase,
)

/**
 * The context menu of a recent call: remove default callee, playback, add to contacts, messages,
 * show on map, block, unblock, alert call and set default callee, each enabled by its own rule.
 */
val recentsListContextMenu: (
        recentCallEntry: TimedCallEntry,
        contactList: Array<ContactList.Entry>?,
        groupEntry: GroupList.Entry?,
        connectionFacade: ConnectionFacade,
        defaultCalleeUseCase: DefaultCalleeUseCase,
        contactListUseCase: ContactListUseCase,
        phoneBookUseCase: TalkBurstRecorder,
        groupListUseCase: GroupDndUseCase,
        callFacade: DefaultCalleeController,
        mClient: ConfigurationUpdater,
) -> ContextMenuList = { recentCall, _, groupEntry, cuc, dcu, cluc, pbuc, gluc, _, _ ->
    val menuContext = RecentsListMenuContext(recentCall, groupEntry, cuc, dcu, cluc, pbuc, gluc)
    ContextMenuList().apply {
        // The range 0..8 is inclusive, so nine items are added in ascending order, all sharing the
        // same `menuContext` instance.
        for (variant in 0..8) {
            addMenu(ContextMenuItemLambda(variant, menuContext))
        }
    }
}
