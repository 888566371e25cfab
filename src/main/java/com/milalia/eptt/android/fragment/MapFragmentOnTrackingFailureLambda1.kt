/*
 * A deferred call that hides the given pin through hideSelfPin with true.
 */
package com.milalia.eptt.android.fragment

import app.map.context.MapPin

class MapFragmentOnTrackingFailureLambda1(private val pin: MapPin, private val mapFragment: MapFragment) : () -> Unit {
    override fun invoke() {
        mapFragment.hideSelfPin(pin, true)
    }
}
