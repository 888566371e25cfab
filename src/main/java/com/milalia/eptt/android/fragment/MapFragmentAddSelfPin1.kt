/*
 * Creates or refreshes the map marker for the self pin held in the view model's pinLiveData, and
 * returns at once when that LiveData holds no pin. When the pin has a valid location and no marker
 * yet, a marker is added at aLocation with the renderer's selected icon and talking z offset, and
 * it is stored on the pin. When a marker already exists, it is moved and restyled in place.
 * Finally the marker's visibility follows hasValidLocation, so an invalid fix hides the marker but
 * keeps it.
 */
package com.milalia.eptt.android.fragment

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.milalia.eptt.jcommon.Debugger

class MapFragmentAddSelfPin1(private val fragment: MapFragment) : () -> Unit {
    override fun invoke() {
        val pin = fragment.mapViewModel.pinLiveData.value ?: return
        if (pin.hasValidLocation()) {
            // Declared as var because the let lambda below assigns it.
            var marker: Marker? = pin.marker
            if (marker == null) {
                fragment.run {
                    pin.aLocation?.let {
                        // With no googleMap, marker stays null and pin.marker is set to null, so
                        // the next invocation tries to add it again.
                        marker = googleMap?.addMarker(
                            MarkerOptions()
                            .flat(false)
                            .position(LatLng(it.latitude, it.longitude))
                            .icon(clusterRenderer?.getSelectedClusterIcon(pin))
                            .zIndex(clusterRenderer?.getTalkingOffset(pin) ?: 0f)
                        )
                    }
                    pin.marker = marker
                    Debugger.i("MF", "addSelfPin " + pin.participant.name)
                }
            } else {
                // Update the pin to the latest geolocation fix
                fragment.run {
                    pin.aLocation?.let {
                        marker?.isFlat = false
                        marker?.position = LatLng(it.latitude, it.longitude)
                        marker?.setIcon(clusterRenderer?.getSelectedClusterIcon(pin))
                        // With no cluster renderer the z index falls back to 0.
                        marker?.zIndex = clusterRenderer?.getTalkingOffset(pin) ?: 0f
                    }
                }
            }
        }
        // Runs even when the location is invalid, which hides any existing marker.
        pin.marker?.isVisible = pin.hasValidLocation()
    }
}
