/*
 * Mutable holder for one menu item's id, title, enabled flag and action.
 */
package com.milalia.eptt.android.contextmenus.dsl

class ESChatContextMenuBuilder {
    var itemId = 0
    var titleResId = 0
    var enabled = true
    var action: (() -> Unit) = {}
}
