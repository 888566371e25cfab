/*
 * Builds a three-item options menu for a call view, one item setup for each index 0 to 2, all
 * sharing the same call, view state and connection facade.
 */
package com.milalia.eptt.android.optionmenus

import app.audio.routing.CallItem
import app.call.ConnectionFacade
import app.options.menu.OptionsMenu
import app.options.menu.OptionsMenuBuilder
import unnamed.CallViewMenuItemSetup

val call_view_options_menu = { call: CallItem, cuc: ConnectionFacade, callViewState: Boolean -> OptionsMenuBuilder().run {
    addItem(CallViewMenuItemSetup(0, call, callViewState, cuc))
    addItem(CallViewMenuItemSetup(1, call, callViewState, cuc))
    addItem(CallViewMenuItemSetup(2, call, callViewState, cuc))
    OptionsMenu(menus)
} }
