/*
 * Updates the map screen's location button for a geo button state. Talking and Selecting each set
 * their own label and the default tint on the button icon, and then pass the map controller's
 * context to the call view model. Any other value, including null, returns without changing
 * anything.
 */
package app.ui.listeners

import androidx.lifecycle.Observer
import app.map.cluster.PinClusterRenderer
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.fragment.MapFragment
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.jcommon.Debugger

class MapGroupObserver(private val fragment: MapFragment) : Observer<Any> {
    override fun onChanged(o: Any) {
        val gbse = o as MapViewModel.Listener.GeoButtonStateEnum?
        // fails early when the view binding is not initialized yet
        fragment.binding
        Debugger.i("MF", "setGeoButtonState $gbse")
        var icons = PinClusterRenderer.nullInstance.talkingIcons

        // Any state other than Talking or Selecting returns here, before the UI post and before
        // setMapContext.
        when (gbse) {
            MapViewModel.Listener.GeoButtonStateEnum.Talking -> {
            }
            MapViewModel.Listener.GeoButtonStateEnum.Selecting -> {
                icons = PinClusterRenderer.nullInstance.idleIcons
            }
            else -> return
        }

        // The button changes are posted through the context's view. The when is repeated inside
        // because gbse picks the label there.
        fragment.mapViewModel.controller.context.context.post {
            fragment.run {
                when (gbse) {
                    MapViewModel.Listener.GeoButtonStateEnum.Talking -> {
                        btnGoOtherLocation.run {
                            setText(R.string.str_talking)
                            this.icon.setTint(defaultTextColor)
                        }

                    }

                    MapViewModel.Listener.GeoButtonStateEnum.Selecting -> {
                        btnGoOtherLocation.run {
                            setText(R.string.str_selecting)
                            this.icon.setTint(defaultTextColor)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        // Called directly, not inside the posted block, so it runs before the posted label change.
        fragment.callViewModel.setMapContext(fragment.mapViewModel.controller.context)
    }
}
