/*
 * Shows a map overlay of three image buttons that mirror and change state held in a MapViewModel
 * shared with the hosting map. The fragment is a View.OnClickListener and handles all three
 * buttons' clicks. Calls follow the lifecycle in order. onCreateView inflates the binding, and
 * onViewCreated fetches the view model from the parent's parent. onActivityCreated loads the
 * per-state drawables once into companion maps and wires the clicks. Four LiveData observers are
 * registered in onResume and removed in onPause. Clicks compute the next state from the current
 * LiveData value and hand it to the view model's controller. The update functions set each
 * button's visibility and pick its image from the shared maps.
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
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.ui.listeners.GeoButtonObserver2
import app.ui.listeners.GeoButtonStateObserver
import app.ui.listeners.MapButtonsResetObserver
import app.ui.listeners.MapContextObserver2
import app.ui.listeners.ShowAllButtonObserver
import app.ui.listeners.ShowAllObserver
import app.ui.listeners.TrackMeButtonObserver
import app.ui.listeners.TrackMeObserver
import app.ui.binding.ButtonBarBaseBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.googlemap.domain.LocationUseCase
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.android.viewState.ViewState

/**
 * Map overlay holding the geo select, show all and track me buttons.
 */
class MapButtonsFragment : BaseFragment(ViewState.MapViewState.INSTANCE),
    View.OnClickListener {

    companion object {

        /**
         * These companion maps are shared by every instance and outlive any single fragment. They
         * are filled together in onActivityCreated and are only read afterwards.
         */
        val geoButtonDrawables: HashMap<MapViewModel.Listener.GeoButtonStateEnum, Drawable?> =
            HashMap()
        val showAllButtonDrawables: HashMap<MapViewModel.Listener.ShowAllButtonStateEnum, Drawable?> =
            HashMap()
        val trackMeButtonDrawables: HashMap<LocationUseCase.Listener.TrackMeButtonStateEnum, Drawable?> =
            HashMap()

        /**
         * This function is static and takes the fragment explicitly. Only SELECTED and NORMAL show
         * the button. Any other state hides it and leaves its image unchanged.
         */
        @JvmStatic
        fun updateGeoButton(
            self: MapButtonsFragment,
            gbse: MapViewModel.Listener.GeoButtonStateEnum
        ) {
            // Reading the lateinit binding before onCreateView has run throws
            // UninitializedPropertyAccessException.
            val binding = self.binding
            binding.firstButton.apply {
                visibility = when (gbse) {
                    MapViewModel.Listener.GeoButtonStateEnum.SELECTED,
                    MapViewModel.Listener.GeoButtonStateEnum.NORMAL -> View.VISIBLE
                    else -> View.INVISIBLE
                }

                // This reads back the visibility just assigned, so the image is set only for the
                // two visible states.
                if (visibility == View.VISIBLE) {
                    // When the state has no drawable of its own, the DISABLED entry is used; it is
                    // never loaded in onActivityCreated, so that lookup yields null.
                    val defaultOn = geoButtonDrawables[MapViewModel.Listener.GeoButtonStateEnum.DISABLED]

                    setImageDrawable(geoButtonDrawables[gbse] ?: defaultOn)
                }
            }
        }

        /**
         * SHOW_ALL and SHOW_ALL_TALKER show the button, and any other state hides it. Both visible
         * states are loaded, so the SHOW_ALL fallback applies only when the map is empty.
         */
        @JvmStatic
        fun updateShowAllButton(
            self: MapButtonsFragment,
            sabse: MapViewModel.Listener.ShowAllButtonStateEnum
        ) {
            val binding = self.binding
            binding.secondButton.apply {
                visibility = when (sabse) {
                    MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL_TALKER,
                    MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL -> View.VISIBLE
                    else -> View.INVISIBLE
                }

                if (visibility == View.VISIBLE) {
                    val defaultOn = showAllButtonDrawables[MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL]
                    setImageDrawable(showAllButtonDrawables[sabse] ?: defaultOn)
                }
            }

        }
    }

    lateinit var binding: ButtonBarBaseBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Using the view's lifecycle owner means LiveData bound in the layout stops updating when
        // the view is destroyed.
        binding = DataBindingUtil.inflate<ButtonBarBaseBinding>(inflater, R.layout.map_buttons_frag, container, false).apply {
            lifecycleOwner = viewLifecycleOwner
        }

        return binding.root
    }

    /**
     * This is set in onViewCreated. It is read by onResume, onPause and onClick, so those need a
     * parent fragment to have existed at view creation.
     */
    lateinit var mapViewModel: MapViewModel

    /**
     * Each observer is created once per fragment instance and keeps a reference to it. The same
     * objects are added in onResume and removed in onPause, so removal matches registration.
     */
    private val resetObserver = MapButtonsResetObserver<Any>(this)
    private val geoStateObserver = GeoButtonStateObserver<Any>(this)
    private val trackMeButtonObserver = TrackMeButtonObserver<Any>(this)
    private val showAllButtonObserver = ShowAllButtonObserver<Any>(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The view model is scoped as the map that hosts it scopes its own (to the map's parent),
        // so this overlay shares its state; with no parent, mapViewModel stays uninitialised.
        parentFragment?.let {
            // requireParentFragment throws if the parent fragment itself has no parent.
            mapViewModel = ViewModelProvider(it.requireParentFragment(), eschatViewModelFactory).get(MapViewModel::class.java)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the fragment has no context, this cast throws instead of yielding null.
        val context = context as Context

        // The drawables are shared by all instances and loaded only once
        if (0 >= MapButtonsFragment.showAllButtonDrawables.size) {
            // NORMAL and SELECTED get the same drawable, so toggling geo select changes the
            // button's state but not its image.
            MapButtonsFragment.geoButtonDrawables[MapViewModel.Listener.GeoButtonStateEnum.NORMAL] =
                context.getDrawable(R.drawable.maps_btn_ptt)
            MapButtonsFragment.geoButtonDrawables[MapViewModel.Listener.GeoButtonStateEnum.SELECTED] =
                context.getDrawable(R.drawable.maps_btn_ptt)
            MapButtonsFragment.showAllButtonDrawables[MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL] =
                context.getDrawable(R.drawable.maps_btn_see_all_pins)
            MapButtonsFragment.showAllButtonDrawables[MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL_TALKER] =
                context.getDrawable(R.drawable.maps_btn_see_all_pins_and_transmitting)
            // Every track-me state gets an image, so the NORMAL fallback in updateTrackMeButton is
            // reached only when the map is empty.
            MapButtonsFragment.trackMeButtonDrawables[LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL] =
                context.getDrawable(R.drawable.maps_btn_center_self)
            MapButtonsFragment.trackMeButtonDrawables[LocationUseCase.Listener.TrackMeButtonStateEnum.CENTER] =
                context.getDrawable(R.drawable.maps_btn_track_self_if_centered)
            MapButtonsFragment.trackMeButtonDrawables[LocationUseCase.Listener.TrackMeButtonStateEnum.TRACK] =
                context.getDrawable(R.drawable.maps_btn_stop_tracking_self)
        }

        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        binding.apply {
            firstButton.setOnClickListener(this@MapButtonsFragment)

            secondButton.setOnClickListener(this@MapButtonsFragment)

            thirdButton.setOnClickListener(this@MapButtonsFragment)
        }
    }

    override fun onResume() {
        super.onResume()

        parentFragment?.let {
            // Observers are tied to the parent's view lifecycle, not this fragment's. Registering
            // on every resume does not stack, because onPause removes the same instances.
            mapViewModel.contextUpdates.observe(it.viewLifecycleOwner, resetObserver)
            mapViewModel.geoButtonState.observe(it.viewLifecycleOwner, geoStateObserver)
            mapViewModel.trackMeButtonState.observe(it.viewLifecycleOwner, trackMeButtonObserver)
            mapViewModel.showAllButtonState.observe(it.viewLifecycleOwner, showAllButtonObserver)
        }
    }

    /**
     * Left empty, so this overlay contributes no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}

    override fun onPause() {
        super.onPause()

        parentFragment?.let {
            // The same observer instances registered in onResume are removed here.
            mapViewModel.contextUpdates.removeObserver(resetObserver)
            mapViewModel.geoButtonState.removeObserver(geoStateObserver)
            mapViewModel.trackMeButtonState.removeObserver(trackMeButtonObserver)
            mapViewModel.showAllButtonState.removeObserver(showAllButtonObserver)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.geo_select_button -> {
                // This toggles between SELECTED and NORMAL. Any other value, including null,
                // yields null, so the let block is skipped and nothing changes.
                when (mapViewModel.geoButtonState.value) {
                    MapViewModel.Listener.GeoButtonStateEnum.SELECTED ->
                        MapViewModel.Listener.GeoButtonStateEnum.NORMAL
                    MapViewModel.Listener.GeoButtonStateEnum.NORMAL ->
                        MapViewModel.Listener.GeoButtonStateEnum.SELECTED
                    else -> null
                }?.let { gbse ->

                    mapViewModel.controller.setGeoButtonState(gbse)
                    // The new state goes to both the controller and its state object, in that
                    // order.
                    mapViewModel.controller.state.setGeoButtonStateForContext(gbse)
                }
            }
            R.id.show_all_button -> {
                // This delegates entirely to the controller's state. The button's image changes
                // only when showAllButtonState later emits.
                mapViewModel.controller.state.showAll()
            }
            R.id.tri_me_button -> {
                // The cycle runs NORMAL to CENTER, CENTER to TRACK and TRACK to NORMAL. A null
                // value also goes to CENTER. For example, a current value of TRACK gives NORMAL.
                val tmbse = when (mapViewModel.trackMeButtonState.value) {
                    LocationUseCase.Listener.TrackMeButtonStateEnum.TRACK ->
                        LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL
                    LocationUseCase.Listener.TrackMeButtonStateEnum.CENTER ->
                        LocationUseCase.Listener.TrackMeButtonStateEnum.TRACK
                    else ->
                        LocationUseCase.Listener.TrackMeButtonStateEnum.CENTER
                }
                // The button is redrawn locally before the controller is told, so the image
                // changes without waiting for an observer callback.
                updateTrackMeButton(tmbse)

                mapViewModel.controller.setTrackMeButtonState(tmbse)
            }
        }
    }

    /**
     * The when without an else must be exhaustive, which shows the enum has exactly these three
     * values. Each value maps to a tip string.
     */
    fun updateTrackMeButton(tmbse: LocationUseCase.Listener.TrackMeButtonStateEnum) {

        // The tip message is shown only when isVisible holds; the image update below always runs.
        if (isVisible) {
            val tmbseInt = when (tmbse) {
                LocationUseCase.Listener.TrackMeButtonStateEnum.CENTER -> R.string.center_on_me_tip
                LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL -> R.string.normal_tip
                LocationUseCase.Listener.TrackMeButtonStateEnum.TRACK -> R.string.track_me_tip
            }

            val s: String = getString(tmbseInt)
            showMessage(s)
        }

        binding.thirdButton.apply {
            // Unlike the other two buttons, this one is made visible for every state.
            visibility = View.VISIBLE
            setImageDrawable(
                MapButtonsFragment.trackMeButtonDrawables[tmbse]
                    ?: MapButtonsFragment.trackMeButtonDrawables[LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL]
            )
        }
    }
}
