package com.milalia.eptt.android.fragment

import com.milalia.eptt.android.googlemap.domain.MapContextEnum

/**
 * Removes the self pin, the pins of every context and all clusters from the map.
 */
class MapFragmentDeleteMarkers1(private val fragment: MapFragment) : () -> Unit {
    override fun invoke() {
        MapFragment.getMapViewModel(fragment).pinLiveData.value?.let {
            MapFragment.hideSelfPin(fragment, it, true)
        }
        MapContextEnum.values().forEach { mapContext ->
            MapFragment.removePins(fragment, mapContext.context.pins.values)
        }
        MapFragment.getClusterManagerController(fragment).clear()
    }
}
