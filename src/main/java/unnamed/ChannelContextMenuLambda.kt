/*
 * Configures one channel context-menu item on an ESChatContextMenuBuilder, chosen by caseIndex: 0
 * send message, 1 show on map, 2 remove channel, 3 delete channel. Each case casts the stored
 * context to ChannelMenuState, writes the item id and title resource, then derives enabled from
 * that state. Every case needs channelMenuState.enabled to be false before it looks at anything
 * else.
 */
package unnamed

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.contextmenus.ChannelMenuState
import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder

/**
 * caseIndex is fixed at construction, and context is held as Any. It must be a ChannelMenuState or
 * the cast in invoke throws ClassCastException.
 */
class ChannelContextMenuLambda(
    val caseIndex: Int,
    val context: Any
) : (ESChatContextMenuBuilder) -> Unit {
    override fun invoke(builder: ESChatContextMenuBuilder) {
        // Indices outside 0..3 throw NullPointerException and leave the builder untouched.
        when (caseIndex) {
            0 -> sendChannelMessageItemBuilder(this.context as ChannelMenuState, builder)
            1 -> showOnMapItemBuilder(this.context as ChannelMenuState, builder)
            2 -> removeChannelItemBuilder(this.context as ChannelMenuState, builder)
            3 -> deleteChannelItemBuilder(this.context as ChannelMenuState, builder)
            else -> throw NullPointerException()
        }
    }

    private fun sendChannelMessageItemBuilder(
        channelMenuState: ChannelMenuState,
        esChatContextMenuItemBuilder: ESChatContextMenuBuilder
    ) {
        esChatContextMenuItemBuilder.itemId = R.id.send_channel_message
        esChatContextMenuItemBuilder.titleResId = R.string.messages
        esChatContextMenuItemBuilder.enabled = !channelMenuState.enabled && channelMenuState.common.isFeatureAvailable() && channelMenuState.channel.entry.rxMessages
    }

    private fun showOnMapItemBuilder(
        channelMenuState: ChannelMenuState,
        esChatContextMenuItemBuilder: ESChatContextMenuBuilder
    ) {
        esChatContextMenuItemBuilder.itemId = R.id.show_on_map
        esChatContextMenuItemBuilder.titleResId = R.string.show_on_map
        esChatContextMenuItemBuilder.enabled = !channelMenuState.enabled && channelMenuState.common.isMapsEnabled && channelMenuState.channel.entry.hasLocation
    }

    private fun removeChannelItemBuilder(
        channelMenuState: ChannelMenuState,
        esChatContextMenuItemBuilder: ESChatContextMenuBuilder
    ) {
        esChatContextMenuItemBuilder.itemId = R.id.remove_channel
        esChatContextMenuItemBuilder.titleResId = R.string.remove_channel
        // Remove needs a session, feature 4, editorOption and a non-adhoc channel, and it is
        // offered only when the current user is not the owner. For example, when owner equals
        // username, remove is disabled while the delete case below can still be enabled.
        esChatContextMenuItemBuilder.enabled = !channelMenuState.enabled &&
                channelMenuState.common.sessionState != null && channelMenuState.common.isFeatureEnabled(4)
                && channelMenuState.channel.entry.editorOption && !channelMenuState.channel.isAdhoc
                && channelMenuState.channel.entry.owner != channelMenuState.common.username
    }

    private fun deleteChannelItemBuilder(
        channelMenuState: ChannelMenuState,
        esChatContextMenuItemBuilder: ESChatContextMenuBuilder
    ) {
        esChatContextMenuItemBuilder.itemId = R.id.delete_channel
        esChatContextMenuItemBuilder.titleResId = R.string.delete_channel
        // Delete shares the session, feature 4 and non-adhoc checks with remove, but it needs
        // owner equal to username or groupType 6, and editorOption is not consulted.
        esChatContextMenuItemBuilder.enabled = !channelMenuState.enabled &&
                channelMenuState.common.sessionState != null && channelMenuState.common.isFeatureEnabled(4) && (channelMenuState.channel.entry.owner == channelMenuState.common.username || channelMenuState.channel.entry.groupType == 6) && !channelMenuState.channel.isAdhoc
    }
}
