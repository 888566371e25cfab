/*
 * Shows a panel of map settings (three mode buttons, traffic and 3D toggles, a clustering slider
 * and a close button) and sends each user change to the controller of a MapViewModel it shares
 * with the map screen. The steps run in lifecycle order. onCreateView inflates the binding and
 * onViewCreated fetches the view model. onActivityCreated fills the companion-object button and
 * icon maps and wires the listeners. onResume then draws the controls from the current view state
 * and starts observing. The button and icon maps are static, so every instance shares them;
 * onDestroyView empties the button maps, but the icons stay loaded.
 */
package com.milalia.eptt.android.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import app.map.model.MapConfigStateEvent
import app.ui.binding.MapBindingBase
import app.ui.listeners.MapConfigObserver
import app.ui.listeners.MapConfigRefreshObserver
import app.ui.listeners.MapConfigUpdateObserver
import app.ui.listeners.ParentFragmentObserver

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.googlemap.domain.MapView
import com.milalia.eptt.android.googlemap.viewmodel.ButtonStateEnum
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.android.viewState.ViewState

import kotlin.math.roundToInt

class MapConfigurationFragment : BaseFragment(ViewState.MapViewState.INSTANCE), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned in onCreateView; because it is lateinit, reading it before then throws.
     */
    lateinit var binding: MapBindingBase

    lateinit var mapViewModel: MapViewModel

    private val mapConfigObserver = MapConfigObserver<Any>(this)

    private val mapConfigRefreshObserver = MapConfigRefreshObserver<Any>(this)

    /**
     * Touch start and stop need no handling, because the zoom level is pushed on every progress
     * change instead.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * This also fires when refreshControls sets the progress in code (fromUser false), and that
     * case is not filtered, so a refresh writes the value back. For example, a stored percentage
     * of 0.3 gives progress 70, and 1 - 70/100 sends 0.3 again. A user progress of 25 sends a zoom
     * level of 0.75.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        mapViewModel.controller.state.setZoomLevel(/* The seekbar runs opposite to setClusteringZoom(),
                                                * so the value is reversed. */ 1F - ((progress.toFloat()) / 100F))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast throws if the fragment has no context at this point.
        val context = context as Context

        // The buttons are registered again on every call because onDestroyView clears these maps.
        // refreshControls, toggleDetail and onDestroyView all rely on these entries.
        modeButtons[MapView.Mode.STANDARD] = binding.mapModeButtonStandard
        modeButtons[MapView.Mode.SATELLITE] = binding.mapModeButtonSatellite
        modeButtons[MapView.Mode.TERRAIN] = binding.mapModeButtonTerrain

        detailButtons[MapView.Details.TRAFFIC] = binding.mapDetailsButtonTraffic
        detailButtons[MapView.Details.THREE_D] = binding.map3dButton

        // Icons load only while the shared maps are empty, so later instances reuse the drawables
        // from the first context. Only modeOffIcons is checked because all four maps are filled
        // together. getDrawable can return null, which is why the map values are nullable.
        if (modeOffIcons.size <= 0) {
            modeOffIcons[MapView.Mode.STANDARD] = context.getDrawable(R.drawable.maps_toggle_mode_standard_off)
            modeOffIcons[MapView.Mode.SATELLITE] = context.getDrawable(R.drawable.maps_toggle_mode_satellite_off)
            modeOffIcons[MapView.Mode.TERRAIN] = context.getDrawable(R.drawable.maps_toggle_mode_terrain_off)

            modeOnIcons[MapView.Mode.STANDARD] = context.getDrawable(R.drawable.maps_toggle_mode_standard_on)
            modeOnIcons[MapView.Mode.SATELLITE] = context.getDrawable(R.drawable.maps_toggle_mode_satellite_on)
            modeOnIcons[MapView.Mode.TERRAIN] = context.getDrawable(R.drawable.maps_toggle_mode_terrain_on)

            detailsOffIcons[MapView.Details.TRAFFIC] = context.getDrawable(R.drawable.maps_toggle_details_traffic_off)
            detailsOffIcons[MapView.Details.THREE_D] = context.getDrawable(R.drawable.maps_toggle_details_3d_off)

            detailsOnIcons[MapView.Details.TRAFFIC] = context.getDrawable(R.drawable.maps_toggle_details_traffic_on)
            detailsOnIcons[MapView.Details.THREE_D] = context.getDrawable(R.drawable.maps_toggle_details_3d_on)
        }

        // All five buttons share one listener, and onClick tells them apart by view id.
        binding.mapModeButtonStandard.setOnClickListener(this)
        binding.mapModeButtonSatellite.setOnClickListener(this)
        binding.mapModeButtonTerrain.setOnClickListener(this)

        binding.mapDetailsButtonTraffic.setOnClickListener(this)
        binding.map3dButton.setOnClickListener(this)

        binding.close.setOnClickListener(this)

        binding.clusterZoom.setOnSeekBarChangeListener(this)
    }

    /**
     * Returning without calling super means this fragment adds no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        return
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.map_configuration_frag,
            container, false
        )
        // This makes LiveData expressions in the layout follow the view lifecycle rather than the
        // fragment's.
        binding.lifecycleOwner = viewLifecycleOwner

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (parentFragment != null) {
            // removeObserver matches by equality, so the same instances registered in onResume()
            // are passed here.
            mapViewModel.mapViewState.removeObserver(mapConfigObserver)
            mapViewModel.buildingsEnabled.removeObserver(mapConfigRefreshObserver)
        }

        // These maps are static, so clearing them drops references to the destroyed views. Until
        // onActivityCreated refills them, refreshControls and toggleDetail have no buttons to
        // iterate.
        modeButtons.clear()
        detailButtons.clear()
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the controls catch up with any changes made while the
        // panel was paused.
        refreshControls()

        if (parentFragment != null) {
            // Mode state is observed with the parent's view lifecycle, buildings with this
            // fragment's. The same instances are reused, so a repeated resume adds no new observer.
            mapViewModel.mapViewState.observe(requireParentFragment().viewLifecycleOwner, mapConfigObserver)
            mapViewModel.buildingsEnabled.observe(viewLifecycleOwner, mapConfigRefreshObserver)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (parentFragment != null) {
            // The view model is scoped as the map screen scopes its own (to the map's parent), so
            // the map screen and this panel share one MapViewModel. Without a parent, mapViewModel
            // stays uninitialised and any later access throws.
            mapViewModel = ViewModelProvider(requireParentFragment().requireParentFragment(), eschatViewModelFactory).get(MapViewModel::class.java)
        }
    }

    /**
     * Updates button imagery and state.
     */
    fun refreshControls() {
        // The current map view state. Its clustering percentage, mode and details map drive every
        // control below.
        val availableButtons = mapViewModel.controller.context.context.mapView
        // 1 to 0 slider changes.
        binding.clusterZoom.progress = (100F - (availableButtons.clusteringZoomPercentage.toFloat() * 100F)).roundToInt()

        val enabledMode = availableButtons.mode
        val enabledDetails = availableButtons.details

        // Exactly one mode button ends up selected: the one matching the current mode. No branch
        // here produces HIDDEN, but the when must still cover it.
        for (mode in modeButtons.keys) {
            if (modeButtons[mode] != null) {
                val enabledState = if (enabledMode == mode) ButtonStateEnum.ENABLED else ButtonStateEnum.DISABLED

                val button: Button = modeButtons[mode] as Button
                when (enabledState) {
                    ButtonStateEnum.DISABLED -> applyButtonState(button, modeOffIcons[mode], enabledState)
                    ButtonStateEnum.ENABLED -> applyButtonState(button, modeOnIcons[mode], enabledState)
                    ButtonStateEnum.HIDDEN -> button.visibility = View.INVISIBLE
                }
            }
        }

        for (detail in detailButtons.keys) {
            if (detailButtons[detail] != null) {
                // A detail that is missing from the map, or mapped to false, counts as DISABLED
                // because of the == true comparison.
                val enabledState = if (enabledDetails[detail] == true) ButtonStateEnum.ENABLED else ButtonStateEnum.DISABLED
                val button: Button = detailButtons[detail] as Button

                when (enabledState) {
                    ButtonStateEnum.DISABLED -> applyButtonState(button, detailsOffIcons[detail], enabledState)
                    ButtonStateEnum.ENABLED -> applyButtonState(button, detailsOnIcons[detail], enabledState)
                    ButtonStateEnum.HIDDEN -> button.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Applies visibility, text color, and drawable for the supplied state.
     * @param button Button to apply properties to.
     * @param drawable Optional resource for the icon to draw.
     * @param state enum.
     */
    fun applyButtonState(button: Button, drawable: Drawable?, state: ButtonStateEnum) {
        // Only ENABLED and DISABLED set the icon, the selection and the text colour. HIDDEN
        // changes visibility alone and leaves the previous icon and selection on the button.
        when (state) {
            ButtonStateEnum.DISABLED -> {
                button.visibility = View.VISIBLE
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
                button.isSelected = false
                button.setTextColor(resources.getColor(R.color.white, null))
            }
            ButtonStateEnum.ENABLED -> {
                button.visibility = View.VISIBLE
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
                button.isSelected = true
                button.setTextColor(resources.getColor(R.color.eschat_blue, null))
            }
            ButtonStateEnum.HIDDEN -> {
                button.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Enables or disables the supplied detail.
     * @param detail to enable/disable.
     */
    fun toggleDetail(detail: MapView.Details) {
        // The button's selected flag is the source of truth here. It is flipped first, and then
        // the flags of all registered detail buttons are read back.
        if (detailButtons[detail] != null) {
            detailButtons[detail]?.let { detailButtons[detail]?.isSelected = !(it.isSelected) }
        }

        // The whole detail set is sent, not just the toggled detail. For example, with traffic
        // selected and 3D not, tapping 3D sends {TRAFFIC=true, THREE_D=true}. With no registered
        // buttons, the map sent is empty.
        mapViewModel.controller.state.setDetailsVisibility(detailButtons.entries.associateTo(HashMap<MapView.Details, Boolean>()) { (k, v) -> k to (v.isSelected) })
    }

    override fun onClick(v: View) {
        // Mode clicks go to the controller and do not restyle any button here; the selected mode
        // button changes only when refreshControls runs again. Ids with no branch are ignored.
        when (v.id) {
            R.id.map_mode_button_standard -> mapViewModel.controller.setMode(MapView.Mode.STANDARD)
            R.id.map_mode_button_satellite -> mapViewModel.controller.setMode(MapView.Mode.SATELLITE)
            R.id.map_mode_button_terrain -> mapViewModel.controller.setMode(MapView.Mode.TERRAIN)
            R.id.map_details_button_traffic -> toggleDetail(MapView.Details.TRAFFIC)
            R.id.map_details_button_3d -> toggleDetail(MapView.Details.THREE_D)
            R.id.close -> mapViewModel.controller.state.hideControls()
        }
    }

    companion object {
        @JvmField
        val defaultConfig = MapConfigStateEvent(
            MapView.Mode.STANDARD, mapOf(MapView.Details.TRAFFIC to true, MapView.Details.THREE_D to false)
        )

        /**
         * The icon maps are filled by the first onActivityCreated and never cleared, so they
         * outlive any single fragment instance.
         */
        val modeOffIcons: HashMap<MapView.Mode, Drawable?> = HashMap()
        val modeOnIcons: HashMap<MapView.Mode, Drawable?> = HashMap()
        val detailsOffIcons: HashMap<MapView.Details, Drawable?> = HashMap()
        val detailsOnIcons: HashMap<MapView.Details, Drawable?> = HashMap()

        /**
         * The button maps point at one view hierarchy at a time: onActivityCreated refills them
         * and onDestroyView empties them.
         */
        val modeButtons: HashMap<MapView.Mode, Button> = HashMap()
        val detailButtons: HashMap<MapView.Details, Button> = HashMap()
    }
}
