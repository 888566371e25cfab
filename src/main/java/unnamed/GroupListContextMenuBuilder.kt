/*
 * Decides, for one item of a group's context menu, its menu id, its title and whether it can be
 * picked, using the GroupListMenuContext given as menuContext. The enabled flag depends on three
 * sources: the context's enabled field, feature and user checks on common, and the group's own
 * fields. Several items form pairs with opposite conditions. Remove and delete are split on who
 * owns the group, and set and remove default callee are split on whether this group is the current
 * default callee.
 */
package unnamed

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.contextmenus.GroupListMenuContext
import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder
import com.milalia.eptt.android.contextmenus.hasDefaultCalleeParams

/**
 * Configures one item of the group list context menu; [caseIndex] selects which one.
 */
class GroupListContextMenuBuilder(
    val caseIndex: Int,
    val menuContext: Any
) : kotlin.Function1<ESChatContextMenuBuilder, Unit> {
    /**
     * The cast fails with ClassCastException when menuContext is not a GroupListMenuContext; a
     * caseIndex outside 0 to 7 throws NullPointerException.
     */
    override fun invoke(builder: ESChatContextMenuBuilder) {
        val menuContext = this.menuContext as GroupListMenuContext
        // Starts true and is only ever turned off; cases 0 to 5 copy it into builder.enabled once
        // all their checks have run, while cases 6 and 7 set builder.enabled directly.
        var enabled = true
        when (caseIndex) {
            0 -> {
                builder.itemId = R.id.send_group_message
                builder.titleResId = R.string.messages
                // Any one of the three conditions disables the item, so the group must have
                // rxMessages set for it to stay enabled.
                if (menuContext.enabled || !menuContext.common.isFeatureAvailable() || !menuContext.group.rxMessages) {
                    enabled = false
                }
                builder.enabled = enabled
            }
            1 -> {
                builder.itemId = R.id.show_on_map
                builder.titleResId = R.string.show_on_map
                if (menuContext.enabled || !menuContext.common.isMapsEnabled() || !menuContext.group.hasLocation) {
                    enabled = false
                }
                builder.enabled = enabled
            }
            2 -> {
                if (menuContext.enabled || !menuContext.common.isFeatureEnabled(22)) {
                    enabled = false
                }
                builder.enabled = enabled
                builder.itemId = R.id.block_calls
                // The title flips on group.blocked, so the same item id shows either unblock calls
                // or block calls.
                builder.titleResId = if (menuContext.group.blocked) R.string.unblock_calls else R.string.block_calls
            }
            3 -> {
                builder.itemId = R.id.remove_group
                builder.titleResId = R.string.remove_group
                // Remove stays available only to users who do not own the group: if getOwner()
                // equals getUsername(), the item is disabled, the reverse of the delete case
                // below.
                if (menuContext.enabled || !menuContext.common.isFeatureEnabled(4) || !menuContext.group.editorOption || menuContext.group.getOwner() == menuContext.common.getUsername()) {
                    enabled = false
                }
                builder.enabled = enabled
            }
            4 -> {
                builder.itemId = R.id.hide_group
                builder.titleResId = R.string.hide_group
                if (menuContext.enabled || !menuContext.common.isFeatureEnabled(4) || !menuContext.group.visibilityOption || menuContext.common.isDutyMode()) {
                    enabled = false
                }
                builder.enabled = enabled
            }
            5 -> {
                builder.itemId = R.id.delete_group
                builder.titleResId = R.string.delete_group
                // Delete needs the current user to own the group, so for any one group at most one
                // of remove and delete is enabled.
                if (menuContext.enabled || !menuContext.common.isFeatureEnabled(4) || menuContext.group.getOwner() != menuContext.common.getUsername()) {
                    enabled = false
                }
                builder.enabled = enabled
            }
            6 -> {
                builder.itemId = R.id.set_default_callee
                builder.titleResId = R.string.set_default_callee
                // Both default-callee items share this guard; once it passes, the current default
                // callee decides between them.
                if (menuContext.enabled || !hasDefaultCalleeParams(menuContext.common)) {
                    builder.enabled = false
                } else {
                    val defaultCalleeId = menuContext.defaultCallee.getDefaultCallee()
                    // Example: if the default callee's id equals group.id, set is disabled and
                    // remove (next case) is enabled; with no default callee or another id, set is
                    // enabled and remove is not.
                    builder.enabled = defaultCalleeId == null || defaultCalleeId.id != menuContext.group.id
                }
            }
            7 -> {
                builder.itemId = R.id.remove_default_callee
                builder.titleResId = R.string.remove_default_callee
                if (menuContext.enabled || !hasDefaultCalleeParams(menuContext.common)) {
                    builder.enabled = false
                } else {
                    val defaultCalleeId = menuContext.defaultCallee.getDefaultCallee()
                    // The null check comes first, so a missing default callee disables removal
                    // instead of failing on .id.
                    builder.enabled = defaultCalleeId != null && defaultCalleeId.id == menuContext.group.id
                }
            }
            else -> throw NullPointerException()
        }
    }
}
