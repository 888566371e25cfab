package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import com.milalia.eptt.android.model.ESChatChannel

/**
 * What the channel context menu items are worked out from: the connection, the channel and
 * enabled, which is true for a search result row (whose items are all disabled).
 */
class ChannelMenuState(val common: ConnectionFacade, val channel: ESChatChannel, val enabled: Boolean)
