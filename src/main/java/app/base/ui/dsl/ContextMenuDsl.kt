/*
 * A small Kotlin builder for context menus: contextMenu runs its block on a fresh list and wraps
 * the items, and menuItem hands its block to addMenu.
 */
package app.base.ui.dsl

import app.presenter.menu.contextmenu.ContextMenuList
import app.presenter.menu.contextmenu.ContextMenus
import com.milalia.eptt.android.contextmenus.dsl.ESChatContextMenuBuilder

/**
 * Builds a context menu: each menuItem in the block adds one item, in order.
 */
fun contextMenu(block: ContextMenuList.() -> Unit): ContextMenus = ContextMenus(ContextMenuList().apply(block).items)

fun ContextMenuList.menuItem(block: ESChatContextMenuBuilder.() -> Unit) = addMenu { it.block() }
