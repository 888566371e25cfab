/*
 * Implements each map-state callback for one fixed map context and turns it into view-model work:
 * most calls forward to a view-model method or post a value to one of its LiveData fields, while a
 * few only log and are left for subclasses to override. The view model comes from getViewModel,
 * which every concrete state overrides, so each forwarding method depends on it. Behaviour that
 * differs by context is chosen by the context's ordinal. State is shared through the contexts'
 * MapContext objects (pins, mapView, displayedBefore), through the location tracker reached via
 * the bound service, and through the preferences written by saveCameraPosition.
 */
package app.map.state;

import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import app.audio.routing.CallItem;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.LocationBinder;
import app.audio.routing.ServiceBinder;
import app.base.LocationTracker;
import app.call.events.ErrorEvent;
import app.drawer.dsl.ViewUtils;
import app.map.context.MapContext;
import app.map.context.MapPin;
import app.map.model.ContextsStateEvent;
import app.map.model.MapConfigStateEvent;
import app.map.prefs.MapStateStore;

import app.ptt.util.LogUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.domain.MapUseCase;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseMapState implements MapStateListener {

    /**
     * The context this state serves, fixed at construction; it picks the branch in the ordinal
     * switches below and the MapContext whose pins and view settings are read and written.
     */
    public final MapContextEnum mapContext;
    
    /**
     * Log tag for the Debugger calls; it starts as the base value and each concrete state replaces
     * it through setTag in its constructor.
     */
    public String tag;

    /**
     * Sets the context and the default tag; subclasses call setTag right after, so the default is
     * replaced before any of their logging.
     */
    public BaseMapState(MapContextEnum mapContext, MapViewModel vm, HashMap<MapContextEnum, MapStateListener> stateMap) {
        this.mapContext = mapContext;
        this.tag = "BMS";
    }

    // Supplied by each concrete state.
    public MapViewModel getViewModel() {
        throw null;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setZoomLevel(float zoom) {
        // Stores the zoom on this context's own MapView, where saveCameraPosition later reads it
        // and persists it as clusterZoom, then posts it for observers.
        this.mapContext.getContext().mapView.clusteringZoomPercentage = zoom;
        getViewModel().zoomLiveData.postValue(Float.valueOf(zoom));
    }

    @Override
    public void stop() {
        getViewModel().mapUseCase.stopLocationUpdates();
    }

    @Override // MapStateListener
    public void onListUpdated() {
        // The call context is left out here, so from that state list updates never reach the view
        // model.
        if (this.mapContext != MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            getViewModel().onListUpdated();
        }
    }

    @Override
    public void onContextSwitched(MapContextEnum context) {
        getViewModel().onContextSwitched(context);
    }

    @Override
    public void onConfigurationChanged() {
        getViewModel().onConfigurationChanged();
    }

    @Override
    public void onPinsUpdated(MapContextEnum context, int size) {
        getViewModel().onPinsUpdated(context, size);
    }

    /**
     * Only logs in the base; GroupMapState overrides this to forward group updates.
     */
    @Override
    public void onGroupUpdated() {
        Debugger.i(this.tag, "skip onUpdateGroupContext");
    }

    /**
     * This and the next two participant and pin callbacks only log in the base;
     * CurrentCallMapState overrides them to forward to its view model.
     */
    @Override
    public void onParticipantSelected(MapPin pin, boolean isSelf) {
        Debugger.s(this.tag, "skip onCallTalker " + pin + ", isSelf=" + isSelf);
    }

    @Override
    public void onParticipantsUpdated() {
        Debugger.i(this.tag, "skip onCallUpdateParticipants");
    }

    @Override
    public void onPinLocated(MapPin pin) {
        Debugger.s(this.tag, "skip onCallParticipantLocation " + pin);
    }

    @Override
    public void onCallChanged(boolean show, int activeCallState, boolean location) {
        // Call pins are cleared before the view model hears of the change, so it works from an
        // empty call context.
        clearCallPins();
        getViewModel().onCallChanged(show, activeCallState, location);
    }

    @Override
    public void onCallUpdated(CallItem call) {
        clearCallPins();
        getViewModel().onCallUpdated(call);
    }

    @Override
    public void onLoadingChanged(boolean show) {
        // Only logs here; CurrentCallMapState forwards loading changes instead.
        LogUtil.logFlag("skip onCallManagerHasActiveCall ", show, this.tag);
    }

    @Override
    public void setGeoButtonState(MapViewModel.Listener.GeoButtonStateEnum s) {
        // Only the contexts at ordinals 0 and 1 pass the requested state through. Any other
        // context posts DISABLED whatever was asked; for example, a request from the context at
        // ordinal 2 posts DISABLED.
        switch (this.mapContext.ordinal()) {
            case 0:
            case 1:
                getViewModel().geoButtonState.postValue(s);
                return;
            default:
                getViewModel().geoButtonState.postValue(MapViewModel.Listener.GeoButtonStateEnum.DISABLED);
                return;
        }
    }

    /**
     * Clears the pins of the call context whatever this state's own context is, so any state can
     * drop them. The size is logged before setPins receives null, so the log shows how many pins
     * were dropped.
     */
    public final void clearCallPins() {
        MapContextEnum mapContextEnum = MapContextEnum.CURRENT_SELECTED_TX_CALL;
        MapContext context = mapContextEnum.getContext();
        String str = this.tag;
        StringBuilder rr = LogUtil.newBuilder("clearCall pins.size=");
        rr.append(context.pins.size());
        Debugger.i(str, rr.toString());
        mapContextEnum.getContext().setPins(null);
    }

    @Override
    public void onStateChanged(int activeCallState) {
        // Same clearing as onCallChanged, then the new state is reported with show and location
        // both false.
        clearCallPins();
        getViewModel().onCallChanged(false, activeCallState, false);
    }

    @Override
    public void setTrackMeButtonState(LocationUseCase.Listener.TrackMeButtonStateEnum s) {
        MapViewModel viewModel = getViewModel();
        // Posts the state for observers and also records it in the view model directly;
        // resetTrackMe does the same pair with NORMAL.
        viewModel.trackMeButtonState.postValue(s);
        viewModel.setTrackMeState(s);
    }

    @Override
    public void onFailure(LocationUseCase.Listener.Failure failure) {
        getViewModel().onFailure(failure);
    }

    @Override
    public void onLocationUpdated(LocationInfo info, LocationUseCase.Listener.TrackMeButtonStateEnum trackMeState) {
        getViewModel().onLocationUpdated(info, trackMeState);
    }

    @Override
    public void hideControls() {
        getViewModel().controlsVisible.postValue(Boolean.FALSE);
    }

    @Override
    public void disableShowAll() {
        getViewModel().showAllEnabled.postValue(Boolean.FALSE);
    }

    @Override
    public void enableShowAll() {
        MapViewModel viewModel = getViewModel();
        viewModel.showAllEnabled.postValue(Boolean.TRUE);
        MutableLiveData<ContextsStateEvent> contextsState = viewModel.mapButtons;
        // The current buttons event, if there is one, is updated in place with the controller's
        // context and then posted again, so observers are notified with the same object. With no
        // current value, null is posted.
        ContextsStateEvent value = contextsState.getValue();
        if (value != null) {
            value.applyContext(viewModel.controller.getContext());
        }
        contextsState.postValue(value);
        viewModel.updateShowAll();
    }

    @Override
    public boolean hasActivePins() {
        // This context's pins are scanned only while displayedBefore is false, and the flag
        // becomes true as soon as any pin has a valid location.
        MapContext context = this.mapContext.getContext();
        // Reports the state from before this call, even when it is set here.
        boolean displayedBefore = context.displayedBefore;
        // Example: a first call with one pin holding a valid location returns false and sets the
        // flag, and the next call returns true without scanning. With no pins, or with none valid,
        // the flag stays false and false is returned.
        if (!context.displayedBefore) {
            Iterator<Map.Entry<Integer, MapPin>> i = context.pins.entrySet().iterator();
            boolean timeToDisplay = false;
            while (true) {
                if (!i.hasNext()) {
                    break;
                }
                if (i.next().getValue().hasValidLocation()) {
                    timeToDisplay = true;
                    break;
                }
            }
            if (timeToDisplay) {
                context.displayedBefore = true;
            }
            return displayedBefore;
        }
        return displayedBefore;
    }

    @Override
    public void resetTrackMe() {
        MapViewModel viewModel = getViewModel();
        LocationUseCase.Listener.TrackMeButtonStateEnum state = LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL;
        viewModel.trackMeButtonState.postValue(state);
        viewModel.setTrackMeState(state);
    }

    @Override
    public void onDetailsChanged(Map<MapView.Details, Boolean> details) {
        getViewModel().onDetailsChanged(details);
    }

    @Override
    public void refresh() {
        GroupList.Entry group = null;
        boolean pres = false;
        boolean loc = false;
        // Chooses the refresh work by ordinal. Ordinals 0 and 1 request a presence refresh.
        // Ordinal 2 looks up the group for this context's gid and also switches location. Ordinal
        // 3 only switches location. Any other ordinal does nothing beyond the log.
        switch (this.mapContext.ordinal()) {
            case 0:
            case 1:
                pres = true;
                break;
            case 2:
                group = getViewModel().groupListUseCase.getGroupByGid(this.mapContext.getContext().gid);
                loc = true;
                break;
            case 3:
                loc = true;
                break;
        }
        Debugger.s(this.tag, "refresh mapContext=" + this.mapContext + " sessionState=" + getViewModel().commonUseCase.getSessionState() + " pres=" + pres + " group=" + group + " loc=" + loc);
        if (pres) {
            getViewModel().commonUseCase.requestRefresh();
        }
        // When the group lookup gives null, members are not shown, while the location switch below
        // still runs.
        if (group != null) {
            getViewModel().groupMemberUseCase.showGroupMembers(group);
        }
        if (loc) {
            getViewModel().mapUseCase.switchContext(this.mapContext);
            // Location is activated before the track-me state is reset.
            resetTrackMe();
        }
    }

    @Override
    public void onTrackingChanged(boolean isTracking) {
        // The view-model listener may be unset, and then the change is dropped.
        MapViewModel.Listener listener = getViewModel().listener;
        if (listener != null) {
            listener.onTrackingStateChanged(isTracking);
        }
    }

    @Override
    public MapContextEnum getContext() {
        return this.mapContext;
    }

    @Override
    public CallItem getCall() {
        return null;
    }

    @Override
    public void startRealTimeTracking() {
        MapViewModel viewModel = getViewModel();
        // The location listener is registered before any of the service checks, so this happens
        // even when the service is not bound and nothing else runs.
        viewModel.locationUseCase.registerLocationListener();
        LocationUseCase locationUseCase = viewModel.locationUseCase;
        // The location tracker is reached through the bound service, if there is one.
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager manager = binder.service.core;
                if (manager != null) {
                    // With the location feature disabled, the listener gets
                    // FK_REPORT_LOCATION_DISABLED and the tracker is not touched; with no
                    // listener, nothing is reported.
                    if (!locationUseCase.commonUseCase.isLocationFeatureEnabled()) {
                        LocationUseCase.Listener listener = locationUseCase.listener;
                        if (listener != null) {
                            listener.onFailure(LocationUseCase.Listener.Failure.FK_REPORT_LOCATION_DISABLED);
                        }
                    } else {
                        // The tracker is looked up only when a listener is present. The listener
                        // then gets true only if a tracker exists and is not stopped, and false
                        // when the location binder or the tracker is missing.
                        LocationUseCase.Listener listener = locationUseCase.listener;
                        if (listener != null) {
                            LocationBinder locationBinder = manager.callHistory;
                            boolean started = false;
                            if (locationBinder != null) {
                                LocationTracker tracker = locationBinder.service.locationProvider;
                                if (tracker != null) {
                                    LogUtil.logBuilderFlag(LogUtil.newBuilder("startRealTimeTracking: ").append(tracker.stopped).append(", "),
                                            tracker.uiActive, "RL");
                                    boolean active;
                                    // With a stopped tracker, real-time tracking is not turned on
                                    // and the listener receives false.
                                    if (tracker.stopped) {
                                        active = false;
                                    } else {
                                        // If the UI already holds the tracker, its settings are
                                        // left as they are and tracking still counts as active.
                                        if (!tracker.uiActive) {
                                            // The sample time is set to the default. Updating
                                            // starts fresh when the core neither runs nor has
                                            // requested updates; otherwise it restarts only if the
                                            // interval changed. Example: a core already active at
                                            // the default interval gives sameInterval true, so
                                            // nothing restarts.
                                            long previousInterval = tracker.sampleTime;
                                            long realTimeInterval = LocationTracker.defaultSampleTime;
                                            boolean sameInterval = previousInterval == realTimeInterval;
                                            tracker.sampleTime = realTimeInterval;
                                            tracker.uiActive = true;
                                            if (!tracker.coreActive && !tracker.coreRequested) {
                                                tracker.activateLocationUpdating();
                                            } else if (!sameInterval) {
                                                tracker.restartUpdating();
                                            }
                                        }
                                        active = true;
                                    }
                                    if (active) {
                                        started = true;
                                    }
                                }
                            }
                            listener.onTrackingChanged(started);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void stopCallTracking() {
        // The location tracker is reached through the bound service, if there is one.
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager manager = binder.service.core;
                if (manager != null) {
                    LocationBinder locationBinder = manager.callHistory;
                    if (locationBinder != null) {
                        LocationTracker tracker = locationBinder.service.locationProvider;
                        if (tracker != null) {
                            // The UI flag that startRealTimeTracking sets is cleared before the
                            // tracker is deactivated.
                            tracker.uiActive = false;
                            tracker.deactivateLocationUpdating();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setMode(MapView.Mode mode) {
        MapViewModel viewModel = getViewModel();
        // The config event is changed in place and is not posted again.
        MapConfigStateEvent config = viewModel.mapViewState.getValue();
        if (config != null) {
            config.enabledMode = mode;
        }
        MapUseCase mapUseCase = viewModel.mapUseCase;
        // The mode is written to the view of the use case's current context, which need not be
        // this state's context, and then the use-case listener is told.
        MapView view = mapUseCase.currentContext.getContext().mapView;
        view.mode = mode;
        MapUseCase.Listener listener = mapUseCase.listener;
        if (listener != null) {
            listener.onModeChanged(mode);
        }
    }

    @Override
    public void onContextReset(MapContextEnum context) {
        // A reset of this state's own context goes to the view model; a reset of any other context
        // only clears that context's pins.
        if (context == this.mapContext) {
            getViewModel().onContextReset(context);
        } else {
            context.getContext().setPins(null);
        }
    }

    @Override
    public void pause() {
        // Pin selection is cleared before the view model is told of the switch, so it sees no
        // selected pin for this context.
        getViewModel().mapUseCase.clearPinSelection(this.mapContext);
        getViewModel().onContextSwitched(this.mapContext);
    }

    @Override
    public void resume() {
        getViewModel().mapUseCase.switchContext(this.mapContext);
    }

    @Override
    public void onContextLoaded(MapContextEnum context) {
        // Same order as pause: the selection is cleared first, and then the loaded context is
        // reported.
        getViewModel().mapUseCase.clearPinSelection(context);
        getViewModel().onContextLoaded(context);
    }

    @Override
    public GroupList.Entry getGroupEntry(int gid) {
        return getViewModel().groupListUseCase.getGroupByGid(gid);
    }

    @Override
    public void setShowAllButtonState(MapViewModel.Listener.ShowAllButtonStateEnum s) {
        getViewModel().showAllButtonState.postValue(s);
    }

    @Override
    public void onModeChanged(MapView.Mode mode) {
        getViewModel().onModeChanged(mode);
    }

    @Override
    public void onError(int code, String message) {
        MutableLiveData<ErrorEvent> liveData = getViewModel().messageLiveData;
        liveData.postValue(new ErrorEvent(code, message));
    }

    @Override // MapStateListener
    public void onRequestDenied() {
        getViewModel().onRequestDenied();
    }

    @Override
    public void bindController() {
        MapViewModel viewModel = getViewModel();
        MutableLiveData<MapContextEnum> mutableLiveData = viewModel.contextFlow;
        MapViewModel.MapController mapController = viewModel.controller;
        // Publishes the controller's current context on contextFlow, then resets track-me to
        // NORMAL.
        mutableLiveData.postValue(mapController.getContext());
        resetTrackMe();
    }

    @Override
    public void saveCameraPosition(CameraPosition cameraPosition, GoogleMap googleMap, MapContextEnum mapContext) {
        MapViewModel viewModel = getViewModel();
        // The live view is updated only when the camera has a target and the context has a
        // MapView. Latitude, longitude and zoom come from the camera, while the cluster zoom keeps
        // the view's own value.
        if (!(cameraPosition == null || cameraPosition.target == null || mapContext == null)) {
            MapContext context = mapContext.getContext();
            if (context != null) {
                MapView currentView = context.mapView;
                if (currentView != null) {
                    // The values are gathered in a temporary view and then copied field by field
                    // into the context's existing view.
                    MapView view = new MapView(0.0d, 0.0d, 0.0f, 0.0f, null, null, 63);
                    LatLng latLng = cameraPosition.target;
                    view.lat = latLng != null ? latLng.latitude : mapContext.getContext().mapView.lat;
                    LatLng latLng2 = cameraPosition.target;
                    view.lng = latLng2 != null ? latLng2.longitude : mapContext.getContext().mapView.lng;
                    view.zoom = cameraPosition.zoom;
                    view.clusteringZoomPercentage = mapContext.getContext().mapView.clusteringZoomPercentage;
                    currentView.lat = view.lat;
                    currentView.lng = view.lng;
                    currentView.zoom = view.zoom;
                    currentView.clusteringZoomPercentage = view.clusteringZoomPercentage;
                }
            }
        }
        MapStateStore store = viewModel.mapPreferences;
        // Saving needs a ContextConfig already registered for this context in the store. Without one,
        // nothing is written.
        if (mapContext != null) {
            MapStateStore.ContextConfig state = store.contextConfigs.get(mapContext);
            if (state != null) {
                // Each key below starts with idStr, built from the context, so each context keeps
                // its own set of entries; the plain "mapContext" key holds the ordinal of the last
                // context saved.
                String idStr = LogUtil.appendTo(mapContext, LogUtil.newBuilder("mapContext"), '.');
                SharedPreferences.Editor edit = ViewUtils.INSTANCE.getPreferences(store.context).edit();
                Debugger.s("MP", "store mapContext=" + mapContext + "(" + idStr + ") lat=" + mapContext.getContext().mapView.lat + " lng=" + mapContext.getContext().mapView.lng + " zoom=" + mapContext.getContext().mapView.zoom);
                edit.putInt("mapContext", mapContext.ordinal());
                if (cameraPosition != null) {
                    Debugger.s("MP", "storeCameraPosition: " + mapContext + " " + cameraPosition);
                    // Doubles are stored as raw long bits because SharedPreferences has no double
                    // type, so a reader must use Double.longBitsToDouble; the float zoom is
                    // widened to double first, while bearing and tilt stay floats.
                    edit.putLong(idStr + ".desiredZoom", Double.doubleToRawLongBits(cameraPosition.zoom));
                    edit.putLong(idStr + ".latitude", Double.doubleToRawLongBits(cameraPosition.target.latitude));
                    edit.putLong(idStr + ".longitude", Double.doubleToRawLongBits(cameraPosition.target.longitude));
                    edit.putFloat(idStr + ".bearing", cameraPosition.bearing);
                    edit.putFloat(idStr + ".tilt", cameraPosition.tilt);
                }
                // The in-memory config takes the camera even when it is null; in that case the
                // preferences keep their earlier camera entries.
                state.cameraPosition = cameraPosition;
                // Map type and layer flags are saved only when a GoogleMap is given; the config
                // mirrors traffic, buildings and indoor, but not the map type or my-location.
                if (googleMap != null) {
                    String mapTypeKey = LogUtil.concat(idStr, ".mapType");
                    edit.putInt(mapTypeKey, googleMap.getMapType());
                    edit.putBoolean(idStr + ".isMyLocationEnabled", googleMap.isMyLocationEnabled());
                    edit.putBoolean(idStr + ".isTrafficEnabled", googleMap.isTrafficEnabled());
                    edit.putBoolean(idStr + ".isBuildingsEnabled", googleMap.isBuildingsEnabled());
                    String indoorKey = idStr + ".isIndoorEnabled";
                    edit.putBoolean(indoorKey, googleMap.isIndoorEnabled());
                    state.trafficEnabled = googleMap.isTrafficEnabled();
                    state.buildingsEnabled = googleMap.isBuildingsEnabled();
                    state.indoorEnabled = googleMap.isIndoorEnabled();
                }
                String idStr2 = LogUtil.concat(idStr, ".clusterZoom");
                // The cluster zoom is saved whether or not a camera or map is given, taken from
                // the context's view, where setZoomLevel writes it.
                edit.putLong(idStr2, Double.doubleToRawLongBits(mapContext.getContext().mapView.clusteringZoomPercentage));
                state.clusterZoom = mapContext.getContext().mapView.clusteringZoomPercentage;
                // apply writes the edits asynchronously; the mode set afterwards goes only into
                // the config, not into the preferences.
                edit.apply();
                // Indexing values() by the view's ordinal gives back the same Mode constant the
                // view holds.
                MapView.Mode mode = MapView.Mode.values()[mapContext.getContext().mapView.mode.ordinal()];
                state.mode = mode;
            }
        }
    }

    @Override
    public void setGeoButtonStateForContext(MapViewModel.Listener.GeoButtonStateEnum s) {
        // Unlike setGeoButtonState, contexts other than ordinals 0 and 1 ignore the request here
        // instead of posting DISABLED.
        switch (this.mapContext.ordinal()) {
            case 0:
            case 1:
                getViewModel().geoButtonStateLive.postValue(s);
                return;
            default:
                return;
        }
    }

    @Override
    public void setDetailsVisibility(Map<MapView.Details, Boolean> details) {
        MapViewModel viewModel = getViewModel();
        MapConfigStateEvent config = viewModel.mapViewState.getValue();
        if (config != null) {
            // Both maps keep their identity: their contents are cleared and refilled from details,
            // so anything holding these maps sees the new entries.
            Map<MapView.Details, Boolean> current = config.enabledDetails;
            if (current != null) {
                current.clear();
                current.putAll(details);
            }
        }
        MapUseCase mapUseCase = viewModel.mapUseCase;
        // As in setMode, this is the view of the use case's current context, which need not be
        // this state's context.
        MapView view = mapUseCase.currentContext.getContext().mapView;
        view.details.clear();
        view.details.putAll(details);
        MapUseCase.Listener listener = mapUseCase.listener;
        if (listener != null) {
            listener.onDetailsChanged(mapUseCase.currentContext.getContext().mapView.details);
        }
    }

    @Override
    public void showControls() {
        getViewModel().controlsVisible.postValue(Boolean.TRUE);
    }

    @Override
    public void showMap() {
        // Only logs; no state here shows the map itself.
        Debugger.i(this.tag, "skip show");
    }

    @Override // MapStateListener
    public void onGroupCleared(MapContextEnum mapContext) {
        getViewModel().onGroupCleared(mapContext);
    }

    /**
     * The show-all button: the fragment fits every pin of this state's context on the screen.
     */
    @Override
    public void showAll() {
        getViewModel().showAllPins.postValue(this.mapContext);
    }
}
