/*
 * Clears the map by hiding the self pin and then the pins of every context, and finally resets the
 * cluster manager.
 */
package com.milalia.eptt.android.fragment

import com.milalia.eptt.android.googlemap.domain.MapContextEnum

class MapFragmentDeleteMarkers1(private val fragment: MapFragment) : () -> Unit {
    override fun invoke() {
        fragment.mapViewModel.pinLiveData.value?.let {
            fragment.hideSelfPin(it, true)
        }
        MapContextEnum.values().forEach { mapContext ->
            fragment.hidePins(mapContext.context.pins.values)
        }
        fragment.clusterManagerController.reset()
    }
}
