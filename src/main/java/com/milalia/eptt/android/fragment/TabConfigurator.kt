/*
 * Gives each tab that a TabLayoutMediator creates its icon and content description from a map
 * keyed by position.
 */
package com.milalia.eptt.android.fragment

import app.drawer.dsl.TabItem

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.milalia.eptt.jcommon.Debugger

class TabConfigurator(private val map: Map<Int, TabItem>) :
    TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Positions outside 0 until map.size are ignored. An in-range position with no entry logs
        // a warning with the tab's details.
        if (position >= 0 && position < map.size) {
            map[position]
                ?.run {
                    tab.setIcon(icon)
                    tab.contentDescription = contentDesc
                } ?: Debugger.w("TABFRG", "TabLayoutMediator tabDataItems[$position] null tab=[id=${tab.id} tag=null pos=${tab.position}] thread=${Thread.currentThread()} stack:${Thread.dumpStack()}")
        }
    }
}
