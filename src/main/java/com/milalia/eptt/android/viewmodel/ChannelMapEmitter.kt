/*
 * Builds the channel map that is emitted to the LiveData scope, narrowing it by the filter use
 * case's filter string when one is set. Each space-separated word keeps a channel if its entry
 * name, owner or customer contains the word, ignoring case, or if its entry sits under a
 * department whose name contains the word. A channel must match every word to stay. When the use
 * case is active and has entries, a divider channel and those entries are added after the matches,
 * numbered above the highest matched channel number. With a null or blank filter, an unfiltered
 * copy is emitted.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.LiveDataScope
import app.viewmodel.ChannelMapSwitchMap
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.model.ESChatChannel
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

suspend fun LiveDataScope<Map<Int, ESChatChannel>>.emitChannelMap(
    channelMap: Map<Int, ESChatChannel>,
    switchMap: ChannelMapSwitchMap
) {
    val filterUseCase = switchMap.channelListViewModel.filterUseCase
    // A new map built from the caller's map; it is replaced by the filtered map only when a filter
    // is set.
    var returnedHashMap: Map<Int, ESChatChannel> = HashMap(channelMap)
    // The listener always gets -1 first. It gets the header's index only if the header block is
    // added later.
    filterUseCase.listener?.onItemSelected(-1)
    val filteredPlusHeaderHashMap = ConcurrentHashMap<Int, ESChatChannel>()
    val filter = filterUseCase.filterString
    if (!filter.isNullOrBlank()) {
        val filteredHashMap = returnedHashMap.toMutableMap()
        val wordMap: MutableMap<Int, ESChatChannel> = LinkedHashMap()
        // Splitting on a single space means a doubled space gives an empty word, which every name
        // contains, so that word narrows nothing.
        filter.split(" ").forEach { value ->
            wordMap.clear()
            val filterMap = mutableMapOf<Int, ESChatChannel>()
            for ((k, v) in filteredHashMap) {
                // A null customer never matches.
                if (v.entry.name.contains(value, true) || v.entry.getName().contains(value, true) ||
                    v.entry.owner.contains(value, true) || (v.entry.customer?.contains(value, true) == true)
                ) {
                    filterMap[k] = v
                }
            }

            // append the filtered search list
            wordMap.putAll(filterMap.toMutableMap())

            // also match the channels of the departments whose name contains the word
            val indexService = if (ESChatServiceConnection.bound) {
                // Department matching runs only while the service connection is bound. Otherwise
                // only the text match counts for this word.
                ESChatServiceConnection.service?.service?.core?.groups
            } else null
            indexService?.departmentList?.departments?.filter {
                it.name.contains(value, true)
            }?.forEach { departmentEntry ->
                val indexServiceToUse = if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.groups
                } else null
                // Department entries are matched to channels by entry id, not by map key.
                indexServiceToUse?.getEntriesUnderDepartment(departmentEntry.dId)?.forEach {
                    val deptFilterMap = mutableMapOf<Int, ESChatChannel>()
                    for ((k, v) in filteredHashMap) {
                        if (v.entry.id == it.id) {
                            deptFilterMap[k] = v
                        }
                    }
                    // wordMap gathers this word's matches. The retainAll below intersects them
                    // with what survived earlier words.
                    wordMap.putAll(deptFilterMap)
                }
            }
            // keep only the channels matched by this word
            filteredHashMap.keys.retainAll(wordMap.keys)
        }

        filteredPlusHeaderHashMap.putAll(filteredHashMap)
        if (!filterUseCase.entries.isEmpty() && filterUseCase.active) {
            // selectedIndex is the count of matches, so the header sits just after them; for
            // example, 5 matches give index 5.
            filterUseCase.selectedIndex = filteredPlusHeaderHashMap.size
            // No matches, or only negative numbers, give 0. For example, a highest number of 7
            // puts the header at 8 and the entries at 9, 10, and so on.
            val highestNumber = (filteredPlusHeaderHashMap.map { element -> element.value.entry.channelNumber }
                .maxOrNull() ?: 0).coerceAtLeast(0)
            val headerChannelNumber = highestNumber + 1
            val headerEntryDividerId = -1
            // The shared divider object has its channel number overwritten on every call.
            val dividerEntry = filterUseCase.dividerChannel
            dividerEntry.entry.channelNumber = headerChannelNumber
            filteredPlusHeaderHashMap.put(
                headerEntryDividerId,
                dividerEntry
            )
            filterUseCase.listener?.onItemSelected(filterUseCase.selectedIndex)
            for ((pseudoIndex, e) in filterUseCase.entries.withIndex()) {
                // An entry whose id equals a matched channel's key replaces that channel in the
                // map.
                val index = Integer.valueOf(e.id)
                // The entries' own channel numbers are changed in place.
                e.channelNumber = headerChannelNumber + pseudoIndex + 1
                filteredPlusHeaderHashMap[index] = ESChatChannel(e, null, null, null, null,
                    false, false, false, false, false, filterUseCase.uiTunables, 1020
                )
            }
        }
        returnedHashMap = filteredPlusHeaderHashMap
    }

    // Emits either the unfiltered copy or the filtered map, with the header block if it was added.
    emit(returnedHashMap)
}
