/*
 * Shows a Google map of participant pins inside a parent fragment, drawing them through a
 * ClusterManager and keeping the camera, border, tab title and map buttons in step with the
 * current map context held by the shared MapViewModel. The lifecycle order matters: onCreate
 * initialises the Maps SDK, onViewCreated obtains the view models and attaches a child
 * SupportMapFragment, onResume subscribes to LiveData and requests the map, and onMapReady wires
 * renderer, controller and listeners before publishing googleMap. Every marker change goes through
 * drawOnMap, which runs its block only while the map is ready and otherwise just sets redraw.
 * onMapLoaded and resumeMap then call redrawOnMap, which replays the whole current context, and
 * onPause undoes onResume under the fragment's monitor.
 */
package com.milalia.eptt.android.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import app.ptt.android.core.call.contacts.ContactsSelection
import app.error.text.ContactNameFormatter
import app.ptt.android.core.common.maps.ext.dpToPx
import app.ptt.android.core.common.maps.ext.toBitmapDescriptor
import eptt.client.app.core.common.maps.markers.BuildPins.toLatLng
import app.map.cluster.ClusterPinManager
import app.map.cluster.PinClusterRenderer
import app.map.model.MapConfigStateEvent
import app.map.model.MapViewModel2
import app.map.prefs.LocationHolder
import app.map.context.MapPin
import app.map.cluster2.ClusterMarkerController
import app.map.cluster2.MapMarkerController
import app.ui.binding.MapBaseBinding
import app.drawer.dsl.ViewUtils
import app.ui.listeners.MapTrackingObserver
import unnamed.MapVisibilityObserver

import com.bluebirdcorp.eptt.android.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.googlemap.domain.LocationUseCase
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import com.milalia.eptt.android.googlemap.domain.MapView
import com.milalia.eptt.android.googlemap.domain.TrackingUseCase
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.LocationInfo
import com.milalia.eptt.jcommon.Debugger

import kotlin.math.min

class MapFragment : BaseFragment(ViewState.MapViewState.INSTANCE), ContactsSelection.Listener,
    MapViewModel.Listener, OnMapReadyCallback,
    GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraIdleListener {
    /**
     * All three view models are scoped to the parent fragment in onViewCreated, so sibling
     * fragments under the same parent see the same instances; without a parent fragment they stay
     * unset and the first access throws.
     */
    private lateinit var tabViewModel: TabViewModel
    lateinit var mapViewModel: MapViewModel
    private lateinit var showMapViewModel: MapViewModel2

    /**
     * Filled by setupMapFragment, either with the child fragment restored by the child fragment
     * manager or with a newly added one; getMapAsync in resumeMap is called on it.
     */
    private var supportMapFragment: SupportMapFragment? = null

    /**
     * Assigned only at the end of onMapReady and set back to null in onPause; a non-null value is
     * one half of isMapReady.
     */
    var googleMap: GoogleMap? = null
    /**
     * Created in onMapReady only when a context is available; updateRendererZoom and showContext
     * use safe calls, so a null renderer skips those updates.
     */
    var clusterRenderer: PinClusterRenderer? = null

    /**
     * The fragment's own copy of the camera, refreshed in onCameraIdle; saved through
     * updateCameraState and used as the target for the tracking threshold in
     * setMarkerDependentButtons.
     */
    private var cameraPosition: CameraPosition? = null

    // State
    private var mapLoaded = false
    /**
     * Set together with mapLoaded in onMapLoaded or resumeMap and cleared in onPause; isMapReady
     * also needs it, so a map object that has not finished loading does not count as ready.
     */
    private var mapShown = false
    /**
     * Raised whenever drawOnMap drops a block because the map is not ready; redrawOnMap consumes
     * it and replays the current context.
     */
    private var redraw = false
    /**
     * Set in onMapContextChanged to the map readiness when visible and to true when hidden, and
     * cleared in onPause; apart from that it only appears in log output in this class.
     */
    private var pendingRedraw = false
    /**
     * Arms a single "no locations" toast; armed on every context change and every resume, and
     * disarmed once showNoLocationsMessage shows it.
     */
    private var noLocationsPending = false
    /**
     * Pixel padding passed to newLatLngBounds in showAllPinsOnScreen; computed in resumeMap and
     * left at 0 when Play services are missing.
     */
    private var boundsPadding = 0
    /**
     * Padding for the fallback newLatLngBounds call that supplies explicit width and height;
     * computed in resumeMap from the buttons' position.
     */
    private var boundsPaddingBounded = 0

    // Controllers
    lateinit var mapLocationSource: LocationHolder
    /**
     * Read in onLocationReceived and setMarkerDependentButtons to follow the user's own position
     * and to stop following once the camera is moved away.
     */
    lateinit var trackingUseCase: TrackingUseCase

    // UI Elements
    private lateinit var mapUserInfoWindow: MapMarkerController
    /**
     * Both info-window controllers are built in onMapReady with this fragment and then registered
     * as cluster-manager click and info-window handlers.
     */
    private lateinit var mapClusterInfoWindow: ClusterMarkerController

    /**
     * Built in onMapReady; onCameraIdle forwards to it, which is safe only because the camera-idle
     * listener is registered in the same method.
     */
    private lateinit var clusterManager: ClusterManager<MapPin>
    /**
     * Wraps the cluster manager and renderer; the methods that read markers check isInitialized
     * because they can run before onMapReady.
     */
    lateinit var clusterManagerController: ClusterPinManager

    /**
     * Inflated in onCreateView; setBorderState and resumeMap read it, so they need the view to
     * exist.
     */
    lateinit var binding: MapBaseBinding

    /**
     * Reports the failure text as a toast and hides the self marker without deleting it; drawOnMap
     * then redraws the clusters, or only sets redraw if the map is not ready.
     */
    override fun onLocationFailure(failure: LocationUseCase.Listener.Failure) {
        showToast(getString(failure.uiText), 1)
        val selfPin = mapViewModel.pinLiveData.value
        selfPin?.let {
            drawOnMap {
                hideSelfPin(it, false)
            }
        }
    }

    /**
     * Gets the shared view models before setupMapFragment, since the child map fragment needs the
     * map_container view inflated by onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        parentFragment?.let { scope ->
            tabViewModel = ViewModelProvider(scope, eschatViewModelFactory)
                .get(TabViewModel::class.java)
            mapViewModel = ViewModelProvider(scope, eschatViewModelFactory)
                .get(MapViewModel::class.java)
            showMapViewModel = ViewModelProvider(scope, eschatViewModelFactory)
                .get(MapViewModel2::class.java)
        }
        setupMapFragment()
    }

    /**
     * Only a failed start is reported; success is silent.
     */
    override fun onTrackingStateChanged(success: Boolean) {
        if (!success) {
            showToast(getString(R.string.fail_start_tracking))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned status is ignored here; loadMapResources calls initMapSdk again and loads
        // icons only if it succeeds.
        context?.let {
            initMapSdk(it)
        }
    }

    @Synchronized
    override fun onLocationReceived(
        info: LocationInfo, trackMeState: LocationUseCase.Listener.TrackMeButtonStateEnum
    ) {
        Debugger.i(
            "MF",
            "onTrackingLocation isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw"
        )
        // The holder was registered with setLocationSource in onMapReady, so the map receives the
        // new fix through it.
        mapLocationSource.updateLocation(info)

        // Replaces the self marker without a full cluster redraw; if the map is not ready this
        // only sets redraw.
        addSelfPin()

        // The camera follows the user only while the track-me button is in TRACK.
        if (trackMeState == LocationUseCase.Listener.TrackMeButtonStateEnum.TRACK) {
            // Both validity bits must be present in the bitmask; either one alone leaves the
            // coordinates at Double.MAX_VALUE.
            val validMask = LocationInfo.IS_VALID_LATITUDE or LocationInfo.IS_VALID_LONGITUDE
            var latitude = Double.MAX_VALUE
            val longitude: Double
            if ((info.valid and validMask) == validMask) {
                // Positions arrive as integer millionths of a degree, so 52520000 becomes 52.52.
                latitude = info.latitude / 1E6
                longitude = info.longitude / 1E6
            } else {
                longitude = Double.MAX_VALUE
            }
            trackingUseCase.setLocation(LatLng(latitude, longitude))
            // Centres on the self pin held by the view model, not on the LatLng built above.
            centerOnSelf(mapViewModel.pinLiveData.value)
        }
        // A successful fix dismisses any location-failure dialog shown under this tag.
        dismissDialog("TAG_LOCATION_MANAGEMENT_FAILURE")
    }

    /**
     * Deletes the old self marker before adding the pin again, so a stale marker never stays
     * beside the new one; no cluster redraw is requested.
     */
    private fun addSelfPin() {
        drawOnMap(false) {
            mapViewModel.pinLiveData.value?.let {
                hideSelfPin(it, true)
                addPin(it)
            }
        }
    }

    /**
     * Called from onPause while googleMap is still set, because drawOnMap would otherwise skip the
     * block and only set redraw.
     */
    private fun deleteMarkers() {
        drawOnMap(true) {
            mapViewModel.pinLiveData.value?.let {
                hideSelfPin(it, true)
            }
            clusterManagerController.reset()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("MF", "onCreateOptionsMenu menu.size=" + menu.size())
        inflater.inflate(R.menu.menu_map, menu)
        Debugger.i("MF", "onCreateOptionsMenu inflated menu.size=" + menu.size())
    }

    /**
     * Inside run, cameraPosition, minZoomLevel and maxZoomLevel resolve to the live GoogleMap
     * properties, not the fragment's saved field; with no map only the cluster zoom factor is
     * updated.
     */
    fun updateRendererZoom() {
        clusterRenderer?.clusterZoomFactor = mapViewModel.controller.context.context.mapView.clusteringZoomPercentage
        googleMap?.run {
            clusterRenderer?.zoomLevel = cameraPosition.zoom
            clusterRenderer?.minZoomLevel = minZoomLevel
            clusterRenderer?.maxZoomLevel = maxZoomLevel
        }
    }

    /**
     * The binding uses the view lifecycle owner so its LiveData bindings stop when the view is
     * destroyed, and it is kept for setBorderState and resumeMap.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val binding: MapBaseBinding = DataBindingUtil.inflate(inflater, R.layout.map_frag, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        this.binding = binding
        return binding.root
    }

    /**
     * Copies the camera first, because updateCameraState saves that field and
     * setMarkerDependentButtons compares its target with the tracking threshold; the renderer zoom
     * is refreshed last.
     */
    override fun onCameraIdle() {
        googleMap?.run {
            val position = cameraPosition
            Debugger.s(
                "MF",
                "processCameraPosition lat=${position.target.latitude} lng=${position.target.longitude} zoom=${position.zoom}"
            )
            this@MapFragment.cameraPosition = CameraPosition.builder(position).build()
            updateCameraState()
            setMarkerDependentButtons()
            updateRendererZoom()
        }
        // Lets the cluster manager re-cluster for the new zoom even when googleMap has already
        // been cleared.
        clusterManager.onCameraIdle()
    }

    /**
     * Runs once per getMapAsync request. The cast throws if the fragment has no context, and
     * loadMapResources fills the static icon and border caches before the renderer needs them.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        loadMapResources(context as Context)
        val uiSettings = googleMap.uiSettings
        uiSettings.isMapToolbarEnabled = false
        val uiSettings2 = googleMap.uiSettings
        uiSettings2.isMyLocationButtonEnabled = false
        // A missing style resource leaves the default style in place instead of failing map setup.
        try {
            googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    context, R.raw.map_style
                )
            )
        } catch (ignore: Resources.NotFoundException) {
        }

        // Moves a child view found by id 1 in the map fragment's view, padding it 10 dp from the
        // top and 9 dp from the right and pinning it to the top end when its parent is a
        // RelativeLayout.
        supportMapFragment?.let { mapFragment ->
            mapFragment.view
                ?.findViewById<View>(1)
                ?.let { mapControls ->
                    mapControls.setPadding(0, mapFragment.dpToPx(10), mapFragment.dpToPx(9), 0)
                    (mapControls.layoutParams as? RelativeLayout.LayoutParams)?.run {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                }
        }
        googleMap.setLocationSource(mapLocationSource)
        googleMap.setOnMapLoadedCallback(this)
        // The controllers are created before the cluster manager so they can be registered as its
        // listeners below.
        mapUserInfoWindow = MapMarkerController(this)
        mapClusterInfoWindow = ClusterMarkerController(this)
        // The later call with the marker manager replaces this adapter; the marker manager then
        // delegates to the adapters set on the cluster and item marker collections.
        googleMap.setInfoWindowAdapter(mapUserInfoWindow)
        val clusterManager = ClusterManager<MapPin>(context, googleMap)
        this.clusterManager = clusterManager
        context?.let {
            clusterRenderer = PinClusterRenderer(it, googleMap, clusterManager)
        }
        clusterManager.setRenderer(clusterRenderer)
        googleMap.setOnCameraIdleListener(this)
        // Marker and info-window clicks go to the cluster manager, which sends them to the cluster
        // or item listeners registered below.
        googleMap.setOnMarkerClickListener(clusterManager)
        googleMap.setOnInfoWindowClickListener(clusterManager)
        googleMap.setInfoWindowAdapter(clusterManager.markerManager)
        clusterManager.setOnClusterClickListener(mapClusterInfoWindow)
        clusterManager.setOnClusterInfoWindowClickListener(mapClusterInfoWindow)
        clusterManager.clusterMarkerCollection.setInfoWindowAdapter(mapClusterInfoWindow)
        clusterManager.setOnClusterItemClickListener(mapUserInfoWindow)
        clusterManager.setOnClusterItemInfoWindowClickListener(mapUserInfoWindow)
        clusterManager.markerCollection.setInfoWindowAdapter(mapUserInfoWindow)
        // Built only after the renderer has been attached, since it takes both the manager and the
        // renderer.
        clusterManagerController = ClusterPinManager(this.clusterManager, clusterRenderer)
        googleMap.setContentDescription(getString(R.string.appium_map))
        // Published only after all wiring is done, so no drawOnMap call sees a map without
        // renderer, listeners and controller.
        this.googleMap = googleMap
        // Restores the saved camera of the current context and applies its map mode and details;
        // it also triggers a controller refresh.
        moveCameraToMapContext()
        Debugger.i("MF", "onMapReady")
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Items are made visible when the fragment is shown or on tablets; this method never hides
        // them.
        if (isVisible || isTablet()) {
            menu.findItem(R.id.map_context)?.run { isVisible = true }
            menu.findItem(R.id.map_refresh)?.run { isVisible = true }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.map_context) {
            mapViewModel.controller.state.enableShowAll()
        } else if (id == R.id.map_refresh) {
            showToast(getString(R.string.refreshing_pins))
            mapViewModel.controller.refresh()
        }
        // Always returns false, so the selection still goes through normal menu processing after
        // it is handled here.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Every observer added in onResume is removed here; without this, each resume would add
        // another observer and handlers would fire several times.
        mapViewModel.listener = null

        mapViewModel.contextChanged.removeObservers(viewLifecycleOwner)
        mapViewModel.contextFlow.removeObservers(viewLifecycleOwner)
        mapViewModel.contextSelected.removeObservers(viewLifecycleOwner)
        mapViewModel.pinLiveData2.removeObservers(viewLifecycleOwner)
        mapViewModel.currentContext.removeObservers(viewLifecycleOwner)
        mapViewModel.borderState.removeObservers(viewLifecycleOwner)
        mapViewModel.showAllPins.removeObservers(viewLifecycleOwner)
        mapViewModel.contextRequested.removeObservers(viewLifecycleOwner)

        mapViewModel.mapViewState.removeObservers(viewLifecycleOwner)
        mapViewModel.trackMeButtonState.removeObservers(viewLifecycleOwner)
        mapViewModel.showAllEnabled.removeObservers(viewLifecycleOwner)
        mapViewModel.controlsVisible.removeObservers(viewLifecycleOwner)

        // Shares the monitor used by the @Synchronized methods so teardown cannot interleave with
        // drawing or location handling.
        synchronized(this) {
            activity?.run {
                // Undoes the keep-screen-on flag added in resumeMap.
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            mapViewModel.controller.state.pause()
            mapViewModel.controller.state.stop()
            // The camera is saved before googleMap is nulled. In the reverse order,
            // saveCameraPosition would receive a null map.
            updateCameraState()

            // Removes markers while the map is still ready; once mapShown and googleMap are
            // cleared below, later drawOnMap calls only set redraw until the next load.
            deleteMarkers()
            pendingRedraw = false
            mapLoaded = false
            mapShown = false
            redraw = false
            googleMap = null
        }
    }

    /**
     * Marks the map usable on its first load, then replays any drawing skipped before it was
     * ready.
     */
    override fun onMapLoaded() {
        Debugger.i("MF", "onMapLoaded")
        if (!mapLoaded) {
            mapLoaded = true
            mapShown = true
        }
        redrawOnMap()
    }

    override fun onResume() {
        super.onResume()
        // The listener and observers attached here are removed again in onPause.
        mapViewModel.listener = this

        mapViewModel.contextChanged.observe(viewLifecycleOwner) {
            onMapContextChanged(it)
        }
        mapViewModel.contextFlow.observe(viewLifecycleOwner) {
            showContext(it)
        }
        mapViewModel.contextSelected.observe(viewLifecycleOwner) {
            // A selected context only has its markers removed; its pins stay in the context.
            clearLocations(it, false)
        }
        mapViewModel.pinLiveData2.observe(viewLifecycleOwner) {
            centerOnSelf(it)
        }
        mapViewModel.currentContext.observe(viewLifecycleOwner) {
            showContextPins(it)
        }
        mapViewModel.borderState.observe(viewLifecycleOwner) {
            setBorderState(it)
        }
        mapViewModel.showAllPins.observe(viewLifecycleOwner) {
            showAllPinsOnScreen(it)
        }
        mapViewModel.contextRequested.observe(viewLifecycleOwner) {
            // A requested context has its markers removed and its pins cleared as well.
            clearLocations(it, true)
        }
        mapViewModel.mapViewState.observe(viewLifecycleOwner) {
            applyMapConfigState(it)
        }
        // The buttons themselves are drawn by the child MapButtonsFragment.
        mapViewModel.trackMeButtonState.observe(viewLifecycleOwner, MapTrackingObserver<Any>(this))
        // The contexts and configuration panels are shown and hidden through these flags.
        mapViewModel.showAllEnabled.observe(viewLifecycleOwner, MapVisibilityObserver<Any>(1, this))
        mapViewModel.controlsVisible.observe(viewLifecycleOwner, MapVisibilityObserver<Any>(0, this))
        // resumeMap runs last, after the controller is bound and the observers are in place to
        // receive what it triggers.
        mapViewModel.controller.bindController()
        resumeMap()
    }

    /**
     * Reuses a map fragment that the child fragment manager restored after recreation, so a second
     * map is never added to map_container; the commit is asynchronous.
     */
    private fun setupMapFragment() {
        loadMapResources(context as Context)
        childFragmentManager.run {
            val map = this.findFragmentById(R.id.map_container)
            if (map == null) {
                val mapFragment = SupportMapFragment()
                supportMapFragment = mapFragment
                beginTransaction().run {
                    add(R.id.map_container, mapFragment, null)
                    commit()
                }
            } else {
                supportMapFragment = map as SupportMapFragment
            }
        }
        // Makes this fragment receive onContactsChanged from the contacts selection.
        callViewModel.contactsSelection.listener = this
    }

    /**
     * Ignored when the fragment is not visible. Otherwise it sets the renderer's context and zoom
     * factor, title and border, then adds the self pin before showContextPins so one cluster
     * redraw covers both.
     */
    @Synchronized
    fun showContext(mapContext: MapContextEnum) {
        if (isVisible) {
            Debugger.i("MF", "showContext mapContext=$mapContext size=${mapContext.context.pins.size}")
            clusterRenderer?.let {
                // If the context has no map view, the cluster zoom defaults to 0.8.
                it.clusterZoomFactor = mapContext.context?.mapView?.clusteringZoomPercentage ?: 0.8F
                it.mapContext = mapContext
            }
            updateTabTitle(mapContext)
            // The context at ordinal 3 gets a TALKING border when the self pin is talking and CALL
            // otherwise; all other contexts get NONE.
            val borderStateEnum = when (mapContext.ordinal) {
                3 -> {
                    val selfPin = mapViewModel.pinLiveData.value
                    if (selfPin != null && selfPin.talking) MapViewModel.Listener.BorderStateEnum.TALKING
                    else MapViewModel.Listener.BorderStateEnum.CALL
                }
                else -> MapViewModel.Listener.BorderStateEnum.NONE
            }
            setBorderState(borderStateEnum)
            addSelfPin()
            showContextPins(mapContext)
            updateRendererZoom()
            // Hands the same context to the call view model.
            callViewModel.setMapContext(mapContext)
        }
    }

    /**
     * Falls back to the NONE drawable; before loadMapResources has filled the cache, both lookups
     * miss and the background becomes null.
     */
    fun setBorderState(borderState: MapViewModel.Listener.BorderStateEnum) {
        binding.mapBorder.run {
            background = borderDrawables[borderState] ?: borderDrawables[MapViewModel.Listener.BorderStateEnum.NONE]
        }
    }

    /**
     * Handles the result of the Play services error dialog started with the same request code; on
     * success it attaches the map and resumes it, otherwise it checks again, which can show the
     * dialog again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                setupMapFragment()
                resumeMap()
            } else {
                checkPlayServices()
            }
        }
    }

    private fun updateTabTitle(mapContext: MapContextEnum) {
        // Runs only while visible and map-ready; otherwise the tab title is left unchanged.
        if (isVisible && isMapReady()) {
            val title = when (mapContext.ordinal) {
                0 -> getString(R.string.all_contacts)
                1 -> getString(R.string.selectd_contacts)
                // For ordinal 2 the title is the group name plus the alias prefix and external
                // alias, e.g. name "Ops" with alias "X" gives "Ops" + aliasPrefix + "X"; an
                // unknown group falls back to the generic string.
                2 -> {
                    mapViewModel.controller.state
                        .getGroupEntry(mapContext.context.gid)
                        ?.let { group ->
                            val alias = if (!group.externalAlias.isNullOrEmpty()) {
                                ContactNameFormatter.aliasPrefix + group.externalAlias
                            } else {
                                ""
                            }
                            "${group.name}$alias"
                        }
                        ?: getString(R.string.selectd_group)
                }
                // For ordinal 3 the callee name is prefixed with ":" and falls back to an empty
                // string when there is no context or no call.
                3 -> {
                    val calleeStr = context?.let { ctx ->
                        mapViewModel.controller.state.call?.let { ":" + ViewUtils.getName(it) }
                    } ?: ""
                    getString(R.string.context_in_call, calleeStr)
                }
                else -> getString(R.string.map_fragment)
            }
            // The title goes to the shared TabViewModel, not to this fragment's views.
            tabViewModel.title.value = title
        }
    }

    /**
     * Adds every pin inside one drawOnMap, so the clusters are redrawn once after the loop and not
     * per pin.
     */
    @Synchronized
    fun showContextPins(mapContext: MapContextEnum) {
        if (isVisible) {
            Debugger.i("MF", "showContextPins mapContext=$mapContext size=${mapContext.context.pins.size}")
            drawOnMap(true) {
                for (pin in mapContext.context.pins.values) {
                    val added = addPin(pin)
                    // A false result from addPin is only logged; the loop continues with the
                    // remaining pins.
                    if (!added) {
                        Debugger.w("MF", "showPin hide invalid location ${pin.participant.name}")
                    }
                }
            }
            // The "no locations" toast appears only when an empty context meets an armed
            // noLocationsPending.
            if (mapContext.context.pins.size <= 0) {
                showNoLocationsMessage()
            }
            setMarkerDependentButtons()
        }
    }

    /**
     * One-shot: the toast is shown at most once per arming.
     */
    private fun showNoLocationsMessage() {
        if (noLocationsPending) {
            showToast(getString(R.string.noLocations))
            noLocationsPending = false
        }
    }

    /**
     * When visible, it clears the drawn markers and moves the camera to the new context's saved
     * view; when hidden, it only records a pending redraw. In both cases the next empty result may
     * show the toast.
     */
    @Synchronized
    fun onMapContextChanged(mapContext: MapContextEnum) {
        Debugger.i("MF", "mapContextChanged mapContext=$mapContext isVisible=$isVisible pending=$pendingRedraw")
        if (isVisible) {
            pendingRedraw = isMapReady()
            drawOnMap(true) {
                clusterManagerController.reset()
            }
            moveCameraToMapContext()
        } else {
            pendingRedraw = true
        }
        noLocationsPending = true
    }

    /**
     * The camera jumps without animation to the context's stored lat, lng and zoom. The controller
     * is refreshed even when no map is held.
     */
    private fun moveCameraToMapContext() {
        googleMap?.run {
            val cameraState = mapViewModel.controller.context.context.mapView
            Debugger.s(
                "MF",
                "moveCameraToMapContext ${mapViewModel.controller.context} ${cameraState.lat} ${cameraState.lng} ${cameraState.zoom}"
            )
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                LatLng(cameraState.lat, cameraState.lng), cameraState.zoom
            )
            moveCamera(cameraUpdate)
            applyMapConfigState(MapConfigStateEvent(cameraState.mode, cameraState.details))
        }
        mapViewModel.controller.refresh()
    }

    /**
     * Called on every resume and after a successful Play services resolution. It checks Play
     * services, computes the bounds paddings, requests or reuses the map, resumes controller state
     * and keeps the screen on.
     */
    private fun resumeMap() {
        Debugger.i("MF", "resumeMap isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw")
        val play = checkPlayServices()
        noLocationsPending = true
        // INVISIBLE keeps the buttons' layout space while hiding them when Play services are
        // missing.
        binding.buttonsFragment.visibility =
            if (play) View.VISIBLE else View.INVISIBLE
        if (play) {
            // Padding is the pin drawable's height, capped at 40% of screen height; e.g. a 120 px
            // pin on a 2000 px screen gives min(120, 800) = 120. It is 0 until the idle icons are
            // loaded.
            boundsPadding = context?.resources?.displayMetrics?.let { displayMetrics ->
                val pinHeight = if (PinClusterRenderer.idleIcons.isNotEmpty()) {
                    context?.getDrawable(R.drawable.maps_pin_contact_not_selected)?.intrinsicHeight ?: 0
                } else {
                    0
                }
                min(
                    pinHeight.toDouble(), displayMetrics.heightPixels * 0.4
                ).toInt()
            } ?: 0
            // The bounded padding is the buttons' top y on screen, capped at 40% of screen width;
            // e.g. width 1080 and buttons at y 300 give min(432, 300) = 300.
            boundsPaddingBounded = context?.resources?.displayMetrics?.let { displayMetrics ->
                val location = IntArray(2)
                binding.buttonsFragment.getLocationOnScreen(location)
                min(displayMetrics.widthPixels * 0.4, location[1].toDouble()).toInt()
            } ?: 0
        }
        // Without a map, getMapAsync leads to onMapReady; a map still held from an earlier
        // onMapReady is marked loaded and redrawn at once.
        if (googleMap == null) {
            supportMapFragment?.getMapAsync(
                this
            )
        } else if (isVisible) {
            mapLoaded = true
            mapShown = true
            redrawOnMap()
        }
        mapViewModel.controller.state.resume()
        activity?.run {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Returns true only when the use case reports availability as exactly true; false or null
     * counts as failure.
     */
    private fun checkPlayServices(): Boolean {
        val isAvailable =
            mapViewModel.locationUseCase.isGooglePlayServicesAvailable(
                context
            )
        var result = false
        if (isAvailable != true) {
            // A null rc from the use case falls back to 10.
            val rc = mapViewModel.locationUseCase.rc ?: 10
            Debugger.w("MF", "Fail isGooglePlayServicesInstalled rc=$rc")
            val googleApi = GoogleApiAvailability.getInstance()
            // A resolvable error shows Google's dialog with PLAY_SERVICES_RESOLUTION_REQUEST, so
            // the outcome arrives in onActivityResult; cancelling it or an unresolvable error
            // shows the alert instead.
            if (googleApi.isUserResolvableError(rc)) {
                val resultDialogListener = DialogInterface.OnCancelListener { showPlayServicesError(rc) }
                val errorDialog = googleApi.getErrorDialog(
                    activity,
                    rc,
                    PLAY_SERVICES_RESOLUTION_REQUEST,
                    resultDialogListener
                )
                errorDialog?.run { show() }
            } else {
                showPlayServicesError(rc)
            }
        } else {
            result = true
        }
        return result
    }

    /**
     * The alert message includes the numeric result code.
     */
    private fun showPlayServicesError(resultCode: Int) {
        showAlertDialog(
            getString(R.string.google_api_failure),
            getString(R.string.google_api_failure_message, resultCode),
            "TAG_GOOGLE_PLAY_SERVICES_ERROR"
        )
    }

    /**
     * Clears redraw before replaying. If the map is still not ready, the replayed drawOnMap calls
     * set it again and the next onMapLoaded or resumeMap retries.
     */
    @Synchronized
    fun redrawOnMap() {
        Debugger.i("MF", "redrawOnMap isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw")
        if (redraw && isVisible) {
            redraw = false
            val mapContext = mapViewModel.controller.context
            onMapContextChanged(mapContext)
            showContext(mapContext)
            mapViewModel.controller.refresh()
        }
    }

    /**
     * With hide false only the context's markers are removed; with hide true the context's pins
     * are also cleared and the controller reset. The clusters are redrawn afterwards.
     */
    fun clearLocations(
            mapContext: MapContextEnum, hide: Boolean) {
        Debugger.i(
            "MF",
            "clearLocations mapContext=$mapContext hide=$hide size=${mapContext.context.pins.size}"
        )
        drawOnMap(true
        ) {
            hidePins(mapContext.context.pins.values)
            if (hide) {
                mapContext.context.setPins(null)
                clusterManagerController.reset()
            }
        }
    }

    /**
     * Skipped blocks are not queued: when the map is not ready the block is dropped and only
     * redraw is set, so recovery depends on redrawOnMap replaying the whole context. Ready blocks
     * run inside the current context's runAtomically, followed by a cluster redraw unless
     * redrawPins is false.
     */
    @Synchronized
    fun drawOnMap(redrawPins: Boolean = true, block: () -> Unit) {
        if (isMapReady()) {
            mapViewModel.controller.context.context.runAtomically {
                block()
                if (redrawPins) {
                    Debugger.i(
                        "MF",
                        "drawOnMap pinSize=${mapViewModel.controller.context.context.pins.values.size}"
                    )
                    clusterManagerController.redraw()
                }
            }
        } else {
            Debugger.i("MF", "Skip drawOnMap isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw")
            redraw = true
        }
    }

    /**
     * Needs both a published map and a completed load; onPause clears both.
     */
    private fun isMapReady(): Boolean {
        return googleMap != null && mapShown
    }

    /**
     * Passes the fragment's saved camera and the live map, so it has to run before googleMap is
     * nulled.
     */
    private fun updateCameraState() {
        mapViewModel.controller.state.saveCameraPosition(
            cameraPosition, googleMap, mapViewModel.controller.context
        )
    }

    /**
     * The map mode goes through modeIconIds, with unknown modes shown as normal, e.g. SATELLITE
     * becomes MAP_TYPE_SATELLITE. Traffic and 3D buildings are on only when their entry is exactly
     * true. Each setting is written only when it differs, zoom controls are always switched on,
     * and the renderer zoom is refreshed even without a map.
     */
    fun applyMapConfigState(config: MapConfigStateEvent) {
        googleMap?.run {
            val mapTypeEnum = config.enabledMode
            val mapTypeInt = modeIconIds[mapTypeEnum] ?: GoogleMap.MAP_TYPE_NORMAL
            if (mapType != mapTypeInt) {
                mapType = mapTypeInt
            }
            val isTraffic = config.enabledDetails[MapView.Details.TRAFFIC] == true
            if (isTrafficEnabled != isTraffic) {
                isTrafficEnabled = isTraffic
            }
            val isBuildings = config.enabledDetails[MapView.Details.THREE_D] == true
            if (isBuildingsEnabled != isBuildings) {
                isBuildingsEnabled = isBuildings
            }
            val settings = uiSettings
            val enabled = settings.isZoomControlsEnabled
            if (!enabled) {
                val settings2 = uiSettings
                settings2.isZoomControlsEnabled = true
            }
        }
        updateRendererZoom()
    }

    /**
     * Recomputes the geo, show-all and track-me button states from pins and the visible region,
     * inside the context's runAtomically so the pin map is read together with the context.
     */
    fun setMarkerDependentButtons() {
        mapViewModel.controller.context.context.runAtomically {
            val prevGeoButtonState = mapViewModel.geoButtonState.value
            val map: GoogleMap? = googleMap
            val mapContext: MapContextEnum = mapViewModel.controller.context
            val pinMap = mapViewModel.controller.context.context.pins
            val latLngBounds: LatLngBounds? = map?.projection?.visibleRegion?.latLngBounds
            var geoButtonState = MapViewModel.Listener.GeoButtonStateEnum.DISABLED
            // The geo button is NORMAL only in ALL_CONTACTS or CONTACTS with at least one valid
            // pin inside the visible bounds; everything else leaves it DISABLED.
            if ((mapContext == MapContextEnum.ALL_CONTACTS
                            || mapContext == MapContextEnum.CONTACTS)
                    && latLngBounds != null && pinMap != null) {
                for (pin in pinMap.values) {
                    val pinPos = toLatLng(pin.aLocation)
                    if (pin.hasValidLocation() && pinPos != null && latLngBounds.contains(pinPos)) {
                        geoButtonState = MapViewModel.Listener.GeoButtonStateEnum.NORMAL
                        break
                    }
                }
            }
            // DISABLED is always sent, but NORMAL only when the previous value was DISABLED, so
            // repeated NORMAL results are not resent.
            if ((geoButtonState == MapViewModel.Listener.GeoButtonStateEnum.NORMAL
                            && prevGeoButtonState == MapViewModel.Listener.GeoButtonStateEnum.DISABLED)
                    || geoButtonState == MapViewModel.Listener.GeoButtonStateEnum.DISABLED
            ) {
                mapViewModel.controller
                    .setGeoButtonState(
                        geoButtonState
                    )
            }
            val controller = mapViewModel.controller
            val map2: GoogleMap? = googleMap
            val mapContext2: MapContextEnum = mapViewModel.controller.context
            val pins = mapViewModel.controller.context.context.pins
            var showAllButtonState = MapViewModel.Listener.ShowAllButtonStateEnum.DISABLED
            val latLngBounds2: LatLngBounds? = map2?.projection?.visibleRegion?.latLngBounds
            // Any valid pin outside the visible bounds gives SHOW_ALL; in CURRENT_SELECTED_TX_CALL
            // an off-screen talking pin gives SHOW_ALL_TALKER and ends the loop. With no visible
            // region the state stays DISABLED.
            if (latLngBounds2 != null && mapContext2 != null && pins != null) {
                for (pin in pins.values) {
                    val position = toLatLng(pin.aLocation)
                    if (pin.hasValidLocation()
                            && position != null
                            && !latLngBounds2.contains(position)) {
                        if (mapContext2 == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking) {
                            showAllButtonState = MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL_TALKER
                            break
                        }
                        showAllButtonState = MapViewModel.Listener.ShowAllButtonStateEnum.SHOW_ALL
                    }
                }
            }
            controller.state.setShowAllButtonState(showAllButtonState)
            val trackMeButtonState = mapViewModel.trackMeButtonState.value
            // While tracking is active, moving the camera past the tracking threshold stops
            // tracking and resets the button to NORMAL; while tracking is still starting, the
            // camera target is recorded as its location.
            if (trackMeButtonState != LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL) {
                val moveFurtherThenThreshold = cameraPosition?.let {
                    trackingUseCase.movedFurtherThanThreshold(it.target)
                } ?: false
                if (moveFurtherThenThreshold) {
                    trackingUseCase.stop()
                    mapViewModel.controller.setTrackMeButtonState(
                        LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL)
                } else if (trackingUseCase.state == TrackingUseCase.State.STARTING) {
                    cameraPosition?.let {
                        trackingUseCase.setLocation(it.target)
                    }
                }
            }
        }
    }

    /**
     * A pin goes to the cluster controller only with a valid location and, in
     * CURRENT_SELECTED_TX_CALL, only when its participant state is 2. Other pins are removed if
     * the controller holds their user id. The result is the controller's return value, or false
     * when nothing was added.
     */
    fun addPin(pin: MapPin): Boolean {
        Debugger.s("MF", "addPin: name=${pin.participant.name} isLocValid=${pin.hasValidLocation()}")
        var hide = false
        if (pin.hasValidLocation()
                && (mapViewModel.controller.context != MapContextEnum.CURRENT_SELECTED_TX_CALL
                || pin.participant.state == 2)
        ) {
            hide = clusterManagerController.addPin(pin)
        } else {
            if (clusterManagerController.pinsByUserId.containsKey(pin.participant.userId)) {
                clusterManagerController.removePin(pin)
            }
        }
        return hide
    }

    /**
     * Animates to the pin's own location at the context's stored zoom; nothing happens without a
     * map, a pin or a valid location, and any exception becomes a log line and a toast.
     */
    fun centerOnSelf(pin: MapPin?) {
        val map = googleMap
        if (map != null && pin != null && pin.hasValidLocation()) {
            pin.aLocation?.let { location ->
                try {
                    val latLng = LatLng(
                        location.latitude, location.longitude
                    )
                    val camera =
                        CameraUpdateFactory.newLatLngZoom(
                            latLng,
                            mapViewModel.controller.context.context.mapView.zoom
                        )
                    map.animateCamera(camera)
                } catch (e: Exception) {
                    Debugger.w("MF",
                            "Fail centerOn $e loc=$location isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw"
                    )
                    showToast(getString(R.string.center_on_me_failure))
                }
            }
        }
    }

    /**
     * Fits the camera around every valid pin of the context plus every item and cluster marker
     * currently held by the cluster manager. A null or empty context returns early.
     */
    fun showAllPinsOnScreen(mapContext: MapContextEnum?) {
        if (mapContext == null) {
            return
        }
        if (mapContext.context.pins.isEmpty()) {
            Debugger.w("MF", "showAllPinsOnScreen no pins in context")
            return
        }
        val pins = mapContext.context.pins
        val worldPins: ArrayList<Marker>? = if (::clusterManagerController.isInitialized) {
            ArrayList(clusterManagerController.clusterManager.markerCollection.markers).apply {
                addAll(clusterManagerController.clusterManager.clusterMarkerCollection.markers)
            }
        } else {
            null
        }
        val builder = LatLngBounds.Builder()
        var hasPin = false
        if (pins.isNotEmpty()) {
            for (pin in pins.values) {
                if (pin.hasValidLocation()) {
                    val pinPos = pin.aLocation
                    if (pinPos != null) {
                        builder.include(toLatLng(pinPos))
                        hasPin = true
                    }
                }
            }
        }
        if (worldPins != null) {
            for (worldPin in worldPins) {
                builder.include(worldPin.position)
                hasPin = true
            }
        }
        val bounds: LatLngBounds? = if (hasPin) builder.build() else null
        var zoomed = false
        if (bounds != null) {
            // Resets track-me before moving the camera, so tracking does not pull the view back to
            // the user.
            if (mapViewModel.trackMeButtonState.value != LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL) {
                mapViewModel.controller.state.resetTrackMe()
            }
            try {
                googleMap?.run {
                    // The padding-only form throws when the map has not been laid out yet; the
                    // catch then retries with the screen size and the bounded padding.
                    animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, boundsPadding))
                    zoomed = true
                }
            } catch (ex: Exception) {
                Debugger.w("MF", "Fail showAllPinsOnScreen $ex mapContext=$mapContext isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw")
                try {
                    val displayMetrics = context?.resources?.displayMetrics
                    if (displayMetrics != null) {
                        val map = googleMap
                        if (map != null) {
                            val widthPixels = displayMetrics.widthPixels
                            val heightPixels = displayMetrics.heightPixels
                            map.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(bounds, widthPixels, heightPixels, boundsPaddingBounded)
                            )
                            zoomed = true
                        }
                    }
                } catch (ex2: Exception) {
                    Debugger.w("MF", "Fail showAllPinsOnScreen bounded $ex2 mapContext=$mapContext isVisible=$isVisible map=$googleMap mapShown=$mapShown mapLoaded=$mapLoaded redraw=$redraw")
                    // Set even when the retry fails, so the final warning is logged only when
                    // there were no bounds or no map.
                    zoomed = true
                }
            }
        }
        if (!zoomed) {
            Debugger.w("MF", "showAllPinsOnScreen no pins on screen")
        }
    }

    /**
     * Hands the new contact list to the second map view model.
     */
    override fun onContactsChanged(contacts: ArrayList<ContactList.Entry>) {
        showMapViewModel.showContactPins(contacts)
    }

    /**
     * The marker counts are read only for the log; each pin is then removed through the cluster
     * controller.
     */
    fun hidePins(pins: Collection<MapPin>) {
        val clusterMarkers = getClusterMarkers()
        val userMarkers: ArrayList<Marker>? = if (::clusterManagerController.isInitialized) {
            ArrayList(clusterManagerController.clusterManager.markerCollection.markers)
        } else {
            null
        }
        Debugger.i("MF", "hidePins ${pins.size}, mClusters=${clusterMarkers?.size}, mUsers=${userMarkers?.size}")

        for (pin in pins) {
            clusterManagerController.removePin(pin)
        }
    }

    /**
     * With del false the marker is only hidden; with del true its tag is cleared, it is removed
     * from the map and the pin drops the reference.
     */
    fun hideSelfPin(pin: MapPin, del: Boolean) {
        pin.marker?.let {
            Debugger.s("MF", "hideSelfPin ${pin.participant.name}, del=$del")
            it.isVisible = false
            if (del) {
                it.tag = null
                it.remove()
            }
        }
        if (del) {
            pin.marker = null
        }
    }

    /**
     * Returns a copy of the cluster markers, or null before onMapReady has created the controller.
     */
    fun getClusterMarkers(): ArrayList<Marker>? {
        var markers: ArrayList<Marker>? = null
        if (::clusterManagerController.isInitialized) {
            markers = ArrayList(clusterManagerController.clusterManager.clusterMarkerCollection.markers)
        }
        return markers
    }

    /**
     * Holds caches and constants shared by all instances for the life of the process.
     */
    companion object {

        /**
         * Also serves as the "resources loaded" flag: loadMapResources runs only while it is
         * empty.
         */
        private val borderDrawables: HashMap<MapViewModel.Listener.BorderStateEnum, Drawable?> = HashMap()
        /**
         * Maps the stored map mode to the GoogleMap type constant; exposed as a plain field for
         * Java callers.
         */
        @JvmField
        val modeIconIds: HashMap<MapView.Mode, Int> = hashMapOf(
            MapView.Mode.STANDARD to GoogleMap.MAP_TYPE_NORMAL,
            MapView.Mode.SATELLITE to GoogleMap.MAP_TYPE_SATELLITE,
            MapView.Mode.TERRAIN to GoogleMap.MAP_TYPE_TERRAIN
        )

        /**
         * Runs at most until one call succeeds, and only if the Maps SDK initialises. Icon caches
         * are filled only when clusterIcons is empty; the border drawables are stored last, so a
         * failure before them leaves the map empty and the next call tries again.
         */
        private fun loadMapResources(context: Context) {
            if (borderDrawables.isEmpty() && initMapSdk(context)) {
                val pinCacheSelf = PinClusterRenderer.clusterIcons
                if (pinCacheSelf.isEmpty()) {
                    val pinCacheNormal = PinClusterRenderer.idleIcons
                    pinCacheNormal[0] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[1] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheNormal[2] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[3] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[4] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[5] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[6] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheNormal[7] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[8] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheNormal[4097] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_transmitting)
                    val pinCacheSelected = PinClusterRenderer.talkingIcons
                    pinCacheSelected[0] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[1] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected)
                    pinCacheSelected[2] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[3] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[4] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[5] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[6] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected)
                    pinCacheSelected[7] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[8] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_in_emergency_call)
                    pinCacheSelected[4097] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_geoselected_transmitting)
                    val pinCacheUser = PinClusterRenderer.selectedIcons
                    pinCacheUser[1] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[2] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[4097] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_transmitting)
                    pinCacheUser[4098] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheUser[0] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[3] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[4] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[5] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[6] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[7] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[8] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[9] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[10] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[11] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[12] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[12] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected)
                    pinCacheUser[6] = toBitmapDescriptor(context, R.drawable.maps_pin_contact_not_selected_in_emergency_call)
                    pinCacheSelf[4096] = toBitmapDescriptor(context, R.drawable.maps_pin_self)
                    pinCacheSelf[4097] = toBitmapDescriptor(context, R.drawable.maps_pin_self_transmitting)
                }
                borderDrawables[MapViewModel.Listener.BorderStateEnum.CALL] =
                    context.getDrawable(R.drawable.call_idle_border)
                borderDrawables[MapViewModel.Listener.BorderStateEnum.TALKING] =
                    context.getDrawable(R.drawable.transmitting_border)
                borderDrawables[MapViewModel.Listener.BorderStateEnum.NONE] =
                    context.getDrawable(R.drawable.no_border)
            }
        }

        /**
         * Returns true only when MapsInitializer reports SUCCESS; if it throws, rc stays -1 and
         * the Play services error code is fetched only for the log.
         */
        private fun initMapSdk(context: Context): Boolean {
            var rc = -1
            try {
                rc = MapsInitializer.initialize(context)
                if (rc != ConnectionResult.SUCCESS) {
                    Debugger.w(
                        "MF",
                        "Fail initAndroidMapSdk rc=$rc"
                    )
                }
            } catch (e: GooglePlayServicesNotAvailableException) {
                val exString = e.toString()
                val errorCode =
                    GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
                Debugger.w(
                    "MF",
                    "Fail initAndroidMapSdk: rc=$rc $exString errorCode=$errorCode"
                )
            }
            return rc == ConnectionResult.SUCCESS
        }

        /**
         * Shared by getErrorDialog in checkPlayServices and the check in onActivityResult, so both
         * must use this same value.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 4096
    }
}
