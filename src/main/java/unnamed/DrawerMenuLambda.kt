/*
 * Fills in one drawer tab's state for caseIndex 0–5 (contacts, channels, groups, messages, maps,
 * recents) and numbers the visible tabs through a shared Ref.IntRef counter. Each case decides
 * visibility from the ViewPagerManager and stores the id, string and drawable resources in
 * scrollX, height and width. It then writes the counter's value from before any increment into
 * scrollY. Because the counter is shared, calling the instances in order 0 to 5 gives visible tabs
 * consecutive positions. A hidden tab gets the position the next visible tab will use, without
 * consuming it.
 */
package unnamed

import app.drawer.dsl.TabLayoutState
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.managers.DrawerMenusContext
import kotlin.jvm.internal.Ref

/**
 * drawerItem must be a DrawerMenusContext and counter a Ref.IntRef, and both are cast on every
 * invoke.
 */
class DrawerMenuLambda(
    val caseIndex: Int,
    val drawerItem: Any,
    val counter: Any
) : (TabLayoutState) -> Unit {
    override fun invoke(tab: TabLayoutState) {
        val drawerMenus = this.drawerItem as DrawerMenusContext
        val counter = this.counter as Ref.IntRef
        val viewPagerManager = drawerMenus.viewPagerManager
        when (this.caseIndex) {
            0 -> {
                val isVisible = viewPagerManager.hasFragment(0)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_contacts
                tab.height = R.string.contacts_tab
                tab.width = R.drawable.contacts_tab_icon_drawer
                // Worked example: with the counter at 0, a visible contacts tab gets scrollY 0 and
                // leaves the counter at 1. If the tab is hidden, it still gets scrollY 0 and the
                // counter stays 0.
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            1 -> {
                // Channels and groups look for the values 6 and 7 among tabTypes, while the other
                // cases ask hasFragment with an index.
                val isVisible = viewPagerManager.tabTypes.containsValue(6)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_channels
                tab.height = R.string.channels_tab
                tab.width = R.drawable.channels_tab_icon_drawer
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            2 -> {
                val isVisible = viewPagerManager.tabTypes.containsValue(7)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_groups
                tab.height = R.string.groups_tab
                tab.width = R.drawable.group_tab_icon_drawer
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            3 -> {
                val isVisible = viewPagerManager.hasFragment(2)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_messages
                tab.height = R.string.messages_tab
                tab.width = R.drawable.messages_tab_icon_drawer
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            4 -> {
                val isVisible = viewPagerManager.hasFragment(3)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_maps
                tab.height = R.string.map_tab
                tab.width = R.drawable.map_tab_icon_drawer
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            5 -> {
                val isVisible = viewPagerManager.hasFragment(4)
                tab.visible = isVisible
                tab.scrollX = R.id.nav_recents
                // When drawerFlag is set, the recents slot shows the in-call title and icon
                // instead, while its id and visibility test stay the same.
                if (drawerMenus.drawerFlag) {
                    tab.height = R.string.in_call_screen
                    tab.width = R.drawable.call_tab_icon
                } else {
                    tab.height = R.string.recents_tab
                    tab.width = R.drawable.recents_tab_icon_drawer
                }
                val currentCount = counter.element
                if (isVisible) {
                    counter.element = currentCount + 1
                }
                tab.scrollY = currentCount
            }
            else -> throw NullPointerException()
        }
    }
}
