package unnamed

import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.contextmenus.ContactListMenuContext
import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder
import com.milalia.eptt.android.contextmenus.hasDefaultCalleeParams
import com.milalia.eptt.android.contextmenus.isSelectionAllowed
import kotlin.jvm.internal.Lambda

/**
 * Each flag from 0 to 7 fills one context-menu item for the selected contact plus otherSelections;
 * other values throw.
 */
class ContactMenuActionLambda(
    private val flag: Int,
    private val `this$0`: ContactListMenuContext
) : Lambda<Unit>(1), (ESChatContextMenuBuilder) -> Unit {
    override fun invoke(b: ESChatContextMenuBuilder) {
        when (flag) {
            0 -> {
                b.itemId = R.id.contact_info
                b.titleResId = R.string.contact_info
                // Contact info is enabled only when the enabled field is false, the reverse of its
                // name, and the selection check passes.
                b.enabled = !`this$0`.enabled && isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
            }
            1 -> {
                b.itemId = R.id.alert_call
                b.titleResId = R.string.alert_call
                b.enabled = isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
            }
            2 -> {
                b.itemId = R.id.send_message
                b.titleResId = R.string.messages
                // Messaging needs send permission and at least one selected entry, the contact or
                // any other selection, that has rxMessages.
                b.enabled = `this$0`.common.isFeatureAvailable() && (`this$0`.contact.rxMessages || `this$0`.otherSelections.any { it.rxMessages })
            }
            3 -> {
                b.itemId = R.id.show_on_map
                b.titleResId = R.string.show_on_map
                // As with messaging, one selection with a location is enough, but the item also
                // needs the enabled field to be false.
                b.enabled = `this$0`.common.isMapsEnabled() && (`this$0`.contact.hasLocation || `this$0`.otherSelections.any { it.hasLocation }) && !`this$0`.enabled
            }
            4 -> {
                b.itemId = R.id.block_calls
                // The title toggles on the primary contact's blocked state only; other selections
                // do not change the label.
                b.titleResId = if (`this$0`.contact.blocked) {
                    R.string.unblock_calls
                } else {
                    R.string.block_calls
                }
                b.enabled = !`this$0`.enabled && `this$0`.common.isFeatureEnabled(22) && isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
            }
            5 -> {
                b.itemId = R.id.remove_contact
                val selectedSize = `this$0`.otherSelections.size
                // The plural title appears only when otherSelections has more than one entry; one
                // or zero other selections keep the singular.
                b.titleResId = if (selectedSize > 1) {
                    R.string.remove_contacts
                } else {
                    R.string.remove_contact
                }
                b.enabled = `this$0`.common.getStateStore() != null && `this$0`.common.isFeatureEnabled(3) && !`this$0`.enabled
            }
            6 -> {
                b.itemId = R.id.set_default_callee
                b.titleResId = if (`this$0`.common.isAlternateFeatureEnabled()) {
                    R.string.set_default_callee_channel
                } else {
                    R.string.set_default_callee
                }
                // Set and remove default callee mirror each other: for channels, set needs the
                // contact outside the channel list, while remove needs it inside, along with
                // feature 4 and not being the own contact.
                b.enabled = if (`this$0`.enabled || !hasDefaultCalleeParams(`this$0`.common)) {
                    false
                } else if (`this$0`.common.isAlternateFeatureEnabled()) {
                    if (`this$0`.channels.containsContact(`this$0`.contact) || !`this$0`.common.isFeatureEnabled(4) || ViewUtils.isOwnContact(`this$0`.contact)) {
                        false
                    } else {
                        isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
                    }
                } else {
                    // With no current default callee, any allowed selection can become one; the
                    // contact that already is the default cannot be set again.
                    val defaultCallee = `this$0`.defaultCallee.getDefaultCallee()
                    if (defaultCallee == null) {
                        isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
                    } else {
                        if (defaultCallee.id == `this$0`.contact.id) {
                            false
                        } else {
                            isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
                        }
                    }
                }
            }
            7 -> {
                b.itemId = R.id.remove_default_callee
                b.titleResId = if (`this$0`.common.isAlternateFeatureEnabled()) {
                    R.string.remove_default_callee_channel
                } else {
                    R.string.remove_default_callee
                }
                b.enabled = if (`this$0`.enabled || !hasDefaultCalleeParams(`this$0`.common)) {
                    false
                } else if (`this$0`.common.isAlternateFeatureEnabled()) {
                    if (`this$0`.channels.containsContact(`this$0`.contact) && `this$0`.common.isFeatureEnabled(4) && !ViewUtils.isOwnContact(`this$0`.contact)) {
                        isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
                    } else {
                        false
                    }
                } else {
                    // Removal is offered only when this contact is the current default callee; a
                    // null default leaves nothing to remove.
                    val defaultCallee = `this$0`.defaultCallee.getDefaultCallee()
                    if (defaultCallee == null) {
                        false
                    } else if (defaultCallee.id == `this$0`.contact.id) {
                        isSelectionAllowed(`this$0`.contact, `this$0`.otherSelections)
                    } else {
                        false
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
