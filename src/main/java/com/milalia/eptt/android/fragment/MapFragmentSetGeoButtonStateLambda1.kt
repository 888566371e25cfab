package com.milalia.eptt.android.fragment

import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel

import kotlin.jvm.internal.Ref

/**
 * Runs the pin restyle through drawOnMap; bitmapRef holds the icon cache shared with the inner
 * lambda.
 */
class MapFragmentSetGeoButtonStateLambda1(
    val bitmapRef: Ref.ObjectRef<out Any?>, val fragment: MapFragment,
    val geoButtonState: MapViewModel.Listener.GeoButtonStateEnum
) : () -> Unit {
    override fun invoke() = fragment.drawOnMap(false, MapFragmentSetGeoButtonStateLambda1_1(this))
}
