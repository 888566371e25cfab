package com.milalia.eptt.android.googlemap.domain

import app.map.context.MapContext
import app.map.context.MapPin

/**
 * Copies the selected [MapPin]s of [context] into [result].
 *
 * @property [result] Internal store of retrieved geoselections
 */
class MapContextGeoSelection(
    private val context: MapContext,
    private val result: HashMap<Int, MapPin>,
) : () -> Unit {
    override fun invoke() {
        for ((k, v: MapPin) in context.pins) {
            if (v.selected) {
                // Existing entries in result are kept; a selected pin overwrites any earlier entry
                // with the same key.
                result[k] = v
            }
        }
    }
}
