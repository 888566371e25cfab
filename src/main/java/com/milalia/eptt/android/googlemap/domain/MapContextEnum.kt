/*
 * Keeps one MapContext per map mode, created once when the enum is initialised, so every user of a
 * constant reads and changes the same context; the methods compare that context with contacts or a
 * group, or load a group into it.
 */
package com.milalia.eptt.android.googlemap.domain

import androidx.annotation.Keep
import app.map.context.MapContext
import app.map.context.MapPin
import com.milalia.eptt.core.common.GroupList

/**
 * An enum class holding a cached [MapContext] object.
 */
@Keep
enum class MapContextEnum(val context: MapContext) {
    ALL_CONTACTS(MapContext()),
    CONTACTS(MapContext()),
    GROUP(MapContext()),
    CURRENT_SELECTED_TX_CALL(MapContext()),
    NONE(MapContext()),
    ;

    fun getDebugInfo(): ArrayList<ArrayList<String>> {
        val info = ArrayList<ArrayList<String>>()
        info.add(arrayListOf("mapContext", "$name ($ordinal)"))
        context.getDebugInfo().let { info.addAll(it) }
        return info
    }

    fun matchesCall(list: ArrayList<MapPin>?): Boolean {
        return matchesContacts(list)
    }

    fun matchesContacts(list: ArrayList<MapPin>?): Boolean {
        // True only when the pin keys and the list's participant userIds form the same set,
        // ignoring order and duplicates: keys {1, 2} match userIds [2, 1, 1]; a null list never
        // matches.
        return list != null && context.pins.keys.containsAll(list
            .map { it.participant.userId }
            .toCollection(ArrayList())) && list
            .map { it.participant.userId }
            .toCollection(ArrayList()).containsAll(context.pins.keys)
    }

    fun matchesGroup(entry: GroupList.Entry?): Boolean {
        return entry != null && context.gid == entry.id
    }

    /**
     * A null entry resets gid to 0 and both flags to false.
     */
    fun setGroup(entry: GroupList.Entry?, purge: Boolean = true) {
        context.apply {
            gid = entry?.id ?: 0
            listenOnly = entry?.listenOnly ?: false
            canInitiate = entry?.canInitiate ?: false
            if (purge) setPins(null)
        }
    }
}
