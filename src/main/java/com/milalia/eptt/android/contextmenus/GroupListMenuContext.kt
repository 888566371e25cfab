package com.milalia.eptt.android.contextmenus

import app.call.ConnectionFacade
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.GroupList

/**
 * What the group list context menu items are worked out from: the connection, the group, the
 * default callee and enabled, which is true for a search result row (whose items are all
 * disabled).
 */
class GroupListMenuContext(
    val common: ConnectionFacade,
    val group: GroupList.Entry,
    val defaultCallee: DefaultCalleeUseCase,
    val enabled: Boolean,
)
