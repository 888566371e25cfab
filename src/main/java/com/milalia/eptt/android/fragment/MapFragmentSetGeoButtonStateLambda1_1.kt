/*
 * Restyles the map's pins for a geo button state and is run through drawOnMap by
 * MapFragmentSetGeoButtonStateLambda1. The target selection is visible only when the state is
 * SELECTED. Every pin and cluster item is checked against the map's visible region, and icons are
 * built through the shared bitmap cache. With no map or no bounds, nothing is restyled, but the
 * log line still runs.
 */
package com.milalia.eptt.android.fragment

import eptt.client.app.core.common.maps.markers.BuildPins
import app.map.context.MapPin

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.jcommon.Debugger

import java.util.HashMap

class MapFragmentSetGeoButtonStateLambda1_1(
    private val outer: MapFragmentSetGeoButtonStateLambda1
) : () -> Unit {
    override fun invoke() = with(outer.fragment) {
        val map = googleMap
        val context = outer.fragment.mapViewModel.controller.context
        val pins = outer.fragment.mapViewModel.controller.context.context.pins
        val talking: Iterable<Marker>? = getClusterMarkers()
        // The same cache map is passed to every updateMarkerIcon call in this pass.
        val bitmap = outer.bitmapRef.element as HashMap<Any, BitmapDescriptor?>
        val visible = (outer.geoButtonState == MapViewModel.Listener.GeoButtonStateEnum.SELECTED)
        val renderer = clusterRenderer
        val bounds = map?.run { projection }?.visibleRegion?.latLngBounds
        val pinList = mutableListOf<MapPin>()
        bounds?.also {
            if (context != null) {
                if (pins != null) {
                    for ((_, pin) in pins) {
                        val location = BuildPins.toLatLng(pin.aLocation)
                        val inView = pin.hasValidLocation() && location != null && it.contains(location)
                        // With visible true: an in-view pin that is not selected is updated, and
                        // one already selected is skipped. An out-of-view pin that is selected is
                        // updated with inView false, and one not selected is skipped.
                        if ((inView && pin.selected != visible) || (!inView && pin.selected)) {
                            BuildPins.updateMarkerIcon(pin, visible, inView, bitmap, renderer)
                            pinList.add(pin)
                        }
                    }
                }
                // Cluster items are restyled whatever their selection; inView uses the cluster's
                // centre position, and the cluster marker's icon is then rebuilt from its items.
                talking?.forEach { marker ->
                    renderer?.getCluster(marker)?.let { c ->
                        val inView = it.contains(LatLng(c.position.latitude, c.position.longitude))
                        c.items?.forEach { cm ->
                            BuildPins.updateMarkerIcon(cm, visible,
                                inView, bitmap, renderer)
                        }
                        marker.setIcon(renderer.getDescriptorForCluster(c))
                    }
                }
            }
        }
        // pinList counts only individual pins that were updated, not cluster items.
        Debugger.i("MF", "setGeoButtonState state=" + outer.geoButtonState + " pinSize=" + pinList.size)
    }
}
