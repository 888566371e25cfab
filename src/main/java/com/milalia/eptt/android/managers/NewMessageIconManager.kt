package com.milalia.eptt.android.managers

import app.audio.routing.EventCallbacks
import app.drawer.dsl.TabSwitchListener
import app.util.events.SynchronizedList
import com.milalia.eptt.jcommon.Debugger

/**
 * Passes the unopened message count on to the registered listeners
 */
class NewMessageIconManager : EventCallbacks() {

    val callbacks = SynchronizedList<TabSwitchListener>()

    override fun onStatus(
        newMessageCount: Int,
        unopenedCount: Int,
        totalCount: Int
    ) {
        Debugger.i("NMIM", "update newMessageCount=$newMessageCount unopenedCount=$unopenedCount totalCount=$totalCount")

        if (unopenedCount > 0) {
            callbacks.forEach {
                it.onTabChanged(unopenedCount)
            }
        }
    }
}
