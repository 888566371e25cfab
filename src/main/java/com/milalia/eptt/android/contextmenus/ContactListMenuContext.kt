package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.core.common.ContactList
import java.util.ArrayList

/**
 * What the contact list context menu items are worked out from: the connection, the default
 * callee, the channels, the pressed contact, the other selected contacts and enabled, which is
 * true for a search result row (whose items are mostly disabled).
 */
class ContactListMenuContext(
    val common: ConnectionFacade,
    val defaultCallee: DefaultCalleeUseCase,
    val channels: ChannelListUseCase,
    val contact: ContactList.Entry,
    val otherSelections: ArrayList<ContactList.Entry>,
    val enabled: Boolean,
)
