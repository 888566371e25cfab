/*
 * Configures one recents-list context menu item per variant. Each branch sets the builder's item
 * id and title resource, then computes builder.enabled from the recent call held in the
 * RecentsListMenuContext target. Group calls and calls passing isOne2OneOrOne2ManTerminator follow
 * separate condition chains. Group chains check that the group exists, and the other chains check
 * for a contact or contact participant. Variants 0 to 8 cover remove default callee, playback, add
 * to contact list, messages, show on map, block, unblock, alert call and set default callee, and
 * any other variant throws NullPointerException.
 */
package unnamed

import app.drawer.dsl.ViewUtils

import com.milalia.eptt.android.contextmenus.RecentsListMenuContext
import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder
import com.milalia.eptt.android.contextmenus.hasContact
import com.milalia.eptt.android.contextmenus.hasContactParticipant
import com.milalia.eptt.android.contextmenus.hasDefaultCalleeParams
import com.milalia.eptt.android.contextmenus.hasGroup
import com.milalia.eptt.android.contextmenus.isBlocked
import com.milalia.eptt.android.contextmenus.isDefaultCallee
import com.milalia.eptt.android.contextmenus.isLocationShared
import com.milalia.eptt.android.contextmenus.isNotActive
import com.milalia.eptt.android.contextmenus.isRxMessagesEnabled
import com.milalia.eptt.android.contextmenus.isOne2OneOrOne2ManTerminator
import com.milalia.eptt.android.contextmenus.recentsListContextMenu

import kotlin.jvm.internal.Lambda

class ContextMenuItemLambda(val variant: Int, val target: Any?) : Lambda<Unit>(1), Function1<ESChatContextMenuBuilder, Unit> {
    /**
     * target must be a RecentsListMenuContext, and the cast is repeated on every read, so a wrong
     * type throws ClassCastException at the first use inside invoke.
     */
    private val context: RecentsListMenuContext
        get() = target as RecentsListMenuContext

    /**
     * Only mutates the builder passed in. In most branches enabled starts false and is set true
     * only when every condition in the chosen chain holds.
     */
    override fun invoke(builder: ESChatContextMenuBuilder) {
        when (variant) {
            0 -> {
                // The id and title are fixed for each variant, and only enabled depends on the
                // call and use-case state.
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.remove_default_callee
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.remove_default_callee
                val call = context.recentCall
                var enabled = false
                if (ViewUtils.isGroupCall(call)) {
                    if (isNotActive(context.callUseCase) && hasDefaultCalleeParams(context.callUseCase)) {
                        // A missing groupEntry passes -1 as the id checked by isDefaultCallee.
                        if (isDefaultCallee(context.defaultCalleeUseCase, context.groupEntry?.id ?: -1) &&
                            hasGroup(context.groupListUseCase, call.groupId)
                        ) {
                            enabled = true
                        }
                    }
                } else if (isOne2OneOrOne2ManTerminator(call) &&
                    isNotActive(context.callUseCase) &&
                    hasDefaultCalleeParams(context.callUseCase) &&
                    isDefaultCallee(context.defaultCalleeUseCase, ViewUtils.getTargetId(call)) &&
                    hasContact(context.contactListUseCase, ViewUtils.getTargetId(call))
                ) {
                    enabled = true
                }
                builder.enabled = enabled
            }
            1 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.playback
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.playback
                var enabled = false
                // getFeatureValue(6) may return null. Null, or a value of 0 or less, keeps
                // playback disabled, while a value of 1 passes this check.
                val playbackEnabled = context.callUseCase.getFeatureValue(6)
                if (playbackEnabled != null && playbackEnabled.toInt() > 0) {
                    // The ?. chain yields null when the timer or player is null, and null == true
                    // is false, so the item stays disabled.
                    if (context.phoneBookUseCase.getTimer()?.player?.hasRecordedTalkBursts(context.recentCall) == true) {
                        val groupEntry = context.groupEntry
                        // A call with no group entry passes, and only a group entry whose
                        // groupType is 3 is excluded.
                        if (groupEntry == null || groupEntry.groupType != 3) {
                            enabled = true
                        }
                    }
                }
                builder.enabled = enabled
            }
            2 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.add_to_contact_list
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.add_to_contact_list
                val call = context.recentCall
                // Enabled only for calls passing isOne2OneOrOne2ManTerminator, with feature 3
                // enabled, and whose target id is not already a contact.
                builder.enabled = isOne2OneOrOne2ManTerminator(call) &&
                    context.callUseCase.isFeatureEnabled(3) &&
                    !hasContact(context.contactListUseCase, ViewUtils.getTargetId(call))
            }
            3 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.send_message
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.messages
                val call = context.recentCall
                var enabled = false
                // Both paths need feature 7 enabled, isFeatureAvailable and isRxMessagesEnabled.
                // Group calls also need their group present, and other calls need a contact
                // participant.
                if (ViewUtils.isGroupCall(call)) {
                    if (context.callUseCase.isFeatureEnabled(7)) {
                        val contextMenu = recentsListContextMenu
                        if (context.callUseCase.isFeatureAvailable()) {
                            if (isRxMessagesEnabled(context.contactListUseCase, context.groupListUseCase, call) &&
                                hasGroup(context.groupListUseCase, call.groupId)
                            ) {
                                enabled = true
                            }
                        }
                    }
                } else if (context.callUseCase.isFeatureEnabled(7)) {
                    val contextMenu = recentsListContextMenu
                    if (context.callUseCase.isFeatureAvailable()) {
                        if (isRxMessagesEnabled(context.contactListUseCase, context.groupListUseCase, call) &&
                            hasContactParticipant(context.contactListUseCase, call)
                        ) {
                            enabled = true
                        }
                    }
                }
                builder.enabled = enabled
            }
            4 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.show_on_map
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.show_on_map
                val call = context.recentCall
                var enabled = false
                // Same split as messages but gated by feature 1 and isLocationShared instead of
                // message checks.
                if (ViewUtils.isGroupCall(call)) {
                    if (context.callUseCase.isFeatureEnabled(1)) {
                        if (isLocationShared(context.contactListUseCase, context.groupListUseCase, call) &&
                            hasGroup(context.groupListUseCase, call.groupId)
                        ) {
                            enabled = true
                        }
                    }
                } else if (context.callUseCase.isFeatureEnabled(1)) {
                    if (isLocationShared(context.contactListUseCase, context.groupListUseCase, call) &&
                        hasContactParticipant(context.contactListUseCase, call)
                    ) {
                        enabled = true
                    }
                }
                builder.enabled = enabled
            }
            5 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.block_calls
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.block_calls
                val call = context.recentCall
                var enabled = false
                // The group path is entered only while no call is active, so an active group call
                // falls through to the else-if, where isOne2OneOrOne2ManTerminator decides.
                if (ViewUtils.isGroupCall(call) && isNotActive(context.callUseCase)) {
                    if (context.callUseCase.isFeatureEnabled(22) && isNotActive(context.callUseCase)) {
                        // Block is offered only while the call is not yet blocked, and the target
                        // must still exist as a group or contact.
                        if (!isBlocked(context.contactListUseCase, context.recentCall, context.groupListUseCase) &&
                            hasGroup(context.groupListUseCase, call.groupId)
                        ) {
                            enabled = true
                        }
                    }
                } else if (isOne2OneOrOne2ManTerminator(call) && context.callUseCase.isFeatureEnabled(22)) {
                    if (!isBlocked(context.contactListUseCase, context.recentCall, context.groupListUseCase) &&
                        hasContact(context.contactListUseCase, ViewUtils.getTargetId(call))
                    ) {
                        enabled = true
                    }
                }
                builder.enabled = enabled
            }
            6 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.unblock_calls
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.unblock_calls
                val call = context.recentCall
                var enabled = false
                // Same shape as block with the isBlocked test inverted, so for the same state at
                // most one of the block and unblock items is enabled.
                if (ViewUtils.isGroupCall(call) && isNotActive(context.callUseCase)) {
                    if (context.callUseCase.isFeatureEnabled(22)) {
                        if (isBlocked(context.contactListUseCase, context.recentCall, context.groupListUseCase) &&
                            hasGroup(context.groupListUseCase, call.groupId)
                        ) {
                            enabled = true
                        }
                    }
                } else if (isOne2OneOrOne2ManTerminator(call) && context.callUseCase.isFeatureEnabled(22)) {
                    if (isBlocked(context.contactListUseCase, context.recentCall, context.groupListUseCase) &&
                        hasContact(context.contactListUseCase, ViewUtils.getTargetId(call))
                    ) {
                        enabled = true
                    }
                }
                builder.enabled = enabled
            }
            7 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.alert_call
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.alert_call
                // Alert call depends only on isOne2OneOrOne2ManTerminator, with no feature or
                // activity check.
                builder.enabled = isOne2OneOrOne2ManTerminator(context.recentCall)
            }
            8 -> {
                builder.itemId = com.bluebirdcorp.eptt.android.R.id.set_default_callee
                builder.titleResId = com.bluebirdcorp.eptt.android.R.string.set_default_callee
                val call = context.recentCall
                var enabled = false
                if (ViewUtils.isGroupCall(call)) {
                    if (isNotActive(context.callUseCase) && hasDefaultCalleeParams(context.callUseCase)) {
                        // Mirrors variant 0 with the isDefaultCallee test negated, so for the same
                        // callee state the set and remove items are never both enabled.
                        if (!isDefaultCallee(context.defaultCalleeUseCase, context.groupEntry?.id ?: -1) &&
                            hasGroup(context.groupListUseCase, call.groupId)
                        ) {
                            enabled = true
                        }
                    }
                } else if (isOne2OneOrOne2ManTerminator(call) &&
                    isNotActive(context.callUseCase) &&
                    hasDefaultCalleeParams(context.callUseCase) &&
                    !isDefaultCallee(context.defaultCalleeUseCase, ViewUtils.getTargetId(call)) &&
                    hasContact(context.contactListUseCase, ViewUtils.getTargetId(call))
                ) {
                    enabled = true
                }
                builder.enabled = enabled
            }
            else -> throw NullPointerException()
        }
    }
}
