/*
 * Draws the pin through drawOnMap using MapFragmentShowPinAndDrawLambda1. Then, if the pin has a
 * valid location and the controller state holds no call, all pins of mapContext are fitted on
 * screen.
 */
package com.milalia.eptt.android.fragment

import app.map.context.MapPin

import com.milalia.eptt.android.googlemap.domain.MapContextEnum

import kotlin.jvm.internal.Ref

class MapFragmentShowParticipantPinLambda1(
    private val mapContext: MapContextEnum,
    private val mapFragment: MapFragment,
    private val pin: MapPin
) : () -> Unit {

    override fun invoke() {
        mapFragment.drawOnMap(true, MapFragmentShowPinAndDrawLambda1(mapFragment, Ref.BooleanRef().apply { element = false }, pin))
        // While the controller state holds a call, the camera is left as it is.
        if (pin.hasValidLocation() &&
                mapFragment.mapViewModel.controller.state.call == null) {
            mapFragment.showAllPinsOnScreen(mapContext)
        }
    }
}
