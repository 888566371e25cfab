/*
 * Drives a map screen: the model keeps the screen's observable state in LiveData fields, restores
 * each map context's camera position and display settings from shared preferences when it is
 * built, and routes map and location callbacks through an inner controller. The controller holds
 * one state object per context and forwards every call to the active one, swapping states only
 * when a context is loaded. Use-case callbacks reach the controller, the states it delegates to
 * are built with this model, and the model's own listener methods turn events into posted LiveData
 * values or changes to its own pin. The constructor must set pendingContext before building the
 * controller, and must build the controller before registering it with the map and location use
 * cases; onCleared detaches it again.
 */
package com.milalia.eptt.android.googlemap.viewmodel;

import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.Keep;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.group.contacts.GroupMemberActions;
import app.notify.NotifyUtils;
import app.call.events.ErrorEvent;
import app.map.context.MapPin;
import app.map.model.ButtonsStateEvent;
import app.map.model.ContextsStateEvent;
import app.map.model.MapConfigStateEvent;
import app.map.prefs.MapStateStore;
import app.map.state.AllContactsMapState;
import app.map.state.ContactsMapState;
import app.map.state.CurrentCallMapState;
import app.map.state.GroupMapState;
import app.map.state.MapStateListener;
import app.drawer.dsl.ViewUtils;
import app.audio.routing.CallItem;

import app.ptt.util.LogUtil;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.domain.MapUseCase;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Acts as a map and location listener itself, but the listener actually registered with the use
 * cases is the controller field; the model's own callback methods only post LiveData values,
 * update its own pin or switch the controller's context.
 */
public final class MapViewModel extends ViewModel implements MapUseCase.Listener, LocationUseCase.Listener {
    /**
     * Receives each context passed to onContextLoaded, after the button and map view events have
     * been rewritten for it.
     */
    public final MutableLiveData<MapContextEnum> contextChanged;
    /**
     * Holds the context the controller should start in, set in the constructor from the use case
     * or the stored preference before the controller exists, then re-posted as contexts load,
     * calls end or the configuration changes.
     */
    public final MutableLiveData<MapContextEnum> pendingContext;
    /**
     * Re-posted with the controller's context whenever pins, participants, lists or groups change,
     * so observers redraw the visible context.
     */
    public final MutableLiveData<MapContextEnum> currentContext;
    /**
     * Pin count from onPinsUpdated, posted together with the context it belongs to.
     */
    public final MutableLiveData<Integer> unreadCount;
    /**
     * Holds the signed-in user's own pin; the instance is created once in the constructor and
     * later mutated in place, then re-posted so observers see each change.
     */
    public final MutableLiveData<MapPin> pinLiveData;
    /**
     * Posted when the use case switches context, and with the previous context when a call takes
     * over the map.
     */
    public final MutableLiveData<MapContextEnum> contextSelected;
    /**
     * Posted with every context passed to onContextReset.
     */
    public final MutableLiveData<MapContextEnum> contextRequested;
    /**
     * Posted with the active context when a request is denied.
     */
    public final MutableLiveData<MapContextEnum> contextUpdates;
    /**
     * Errors from onError, wrapped with their string resource id.
     */
    public final MutableLiveData<ErrorEvent> messageLiveData;
    /**
     * Combined state of the geo, show-all and track-me buttons; setTrackMeState replaces the whole
     * event each time.
     */
    public final MutableLiveData<ButtonsStateEvent> buttonStates;
    public final MutableLiveData<Listener.GeoButtonStateEnum> geoButtonState;
    public final MutableLiveData<Listener.GeoButtonStateEnum> geoButtonStateLive;
    public final MutableLiveData<LocationUseCase.Listener.TrackMeButtonStateEnum> trackMeButtonState;
    public final MutableLiveData<Listener.ShowAllButtonStateEnum> showAllButtonState;
    public final MutableLiveData<MapContextEnum> contextFlow;
    /**
     * Enabled flags of the context buttons; the same event object is updated in place by
     * applyContext and then re-posted.
     */
    public final MutableLiveData<ContextsStateEvent> mapButtons;
    /**
     * Map type and detail flags of the active context; refreshMapView rewrites this same event
     * object from the context's map view.
     */
    public final MutableLiveData<MapConfigStateEvent> mapViewState;
    public final MutableLiveData<Float> zoomLiveData;
    /**
     * Both this and buildingsEnabled are posted as false when the active context is reset.
     */
    public final MutableLiveData<Boolean> trafficEnabled;
    public final MutableLiveData<Boolean> buildingsEnabled;
    /**
     * Receives every pin passed to onPinLocated.
     */
    public final MutableLiveData<MapPin> pinLiveData2;
    /**
     * Call border around the map: CALL when a call takes over the map, NONE when a call ends while
     * the alternate feature is enabled.
     */
    public final MutableLiveData<Listener.BorderStateEnum> borderState;
    /** Whether the map contexts panel is shown (enableShowAll, disableShowAll). */
    public final MutableLiveData<Boolean> showAllEnabled = new MutableLiveData<>();
    /** Whether the map configuration panel is shown (showControls, hideControls). */
    public final MutableLiveData<Boolean> controlsVisible = new MutableLiveData<>();
    /** A context whose pins are all to be fitted on the screen (the show-all button). */
    public final MutableLiveData<MapContextEnum> showAllPins = new MutableLiveData<>();
    public final LocationUseCase locationUseCase;
    public final MapUseCase mapUseCase;
    public final MapStateStore mapPreferences;
    public final ConnectionFacade commonUseCase;
    public final GroupDndUseCase groupListUseCase;
    public final GroupMemberActions groupMemberUseCase;
    /**
     * Assigned near the end of the constructor; getController throws while it is null.
     */
    public MapController controller;
    /**
     * Receives location failures, tracking changes and location updates; every call site checks it
     * for null, so it may stay unset.
     */
    public Listener listener;
    /**
     * Context to return to when a call ends; recorded by onCallUpdated just before switching to
     * the call context, and ALL_CONTACTS until then.
     */
    public MapContextEnum lastCallContext;

    /**
     * Returns the controller or throws UninitializedPropertyAccessException when the field is
     * null, so a callback that arrives before the constructor assigns it fails with a named error
     * rather than a NullPointerException.
     */
    public final MapController getController() {
        MapController mapController = this.controller;
        if (mapController != null) {
            return mapController;
        }
        Intrinsics.throwUninitializedPropertyAccessException("controller");
        throw null;
    }

    /**
     * Keeps the active map state: statesByContext maps four contexts to their state objects and
     * state points at one of them. Nearly every listener method simply forwards to state, so
     * behaviour follows the active context; only onContextLoaded replaces state.
     */
    public final class MapController implements MapStateListener, MapUseCase.Listener {
        /**
         * Sized for the four contexts registered in the constructor.
         */
        public final HashMap<MapContextEnum, MapStateListener> statesByContext;
        public AllContactsMapState allContactsState;
        public ContactsMapState contactsState;
        public GroupMapState groupState;
        public CurrentCallMapState txSelectedCallState;
        /**
         * Active state; every forwarding method dereferences it, and the constructor keeps it
         * non-null by falling back to the all-contacts state.
         */
        public MapStateListener state;

        /**
         * Builds the four states with the enclosing model, registers them under their contexts,
         * then picks the initial state from the model's pendingContext, which is why the model
         * must set pendingContext before constructing the controller.
         */
        public MapController() {
            statesByContext = new HashMap<>(4);

            MapContextEnum _context = MapContextEnum.ALL_CONTACTS;
            allContactsState = new AllContactsMapState(MapViewModel.this, statesByContext);
            contactsState = new ContactsMapState(MapViewModel.this, statesByContext);
            groupState = new GroupMapState(MapViewModel.this, statesByContext);
            txSelectedCallState = new CurrentCallMapState(MapViewModel.this, statesByContext);

            AllContactsMapState allContactsState = this.allContactsState;

            if (allContactsState != null) {
                statesByContext.put(_context, allContactsState);
                _context = MapContextEnum.CONTACTS;
                ContactsMapState contactsState = this.contactsState;

                if (contactsState != null) {
                    statesByContext.put(_context, contactsState);
                    _context = MapContextEnum.GROUP;
                    GroupMapState groupState = this.groupState;

                    if (groupState != null) {
                        statesByContext.put(_context, groupState);
                        _context = MapContextEnum.CURRENT_SELECTED_TX_CALL;
                        CurrentCallMapState txSelectedCallState = this.txSelectedCallState;

                        if (txSelectedCallState != null) {
                            statesByContext.put(_context, txSelectedCallState);
                            // For example, a pendingContext of GROUP selects groupState, while a
                            // null pendingContext or a context with no registered state falls back
                            // to the all-contacts state.
                            _context = MapViewModel.this.pendingContext.getValue();

                            MapStateListener initialState = _context != null ? statesByContext.get(_context) : null;
                            if (initialState == null) {
                                AllContactsMapState allContactsState_ = this.allContactsState;
                                if (allContactsState_ != null) {
                                    initialState = allContactsState_;
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("allContactsState");
                                    throw null;
                                }
                            }
                            this.state = initialState;

                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("txSelectedCallState");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("groupState");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("contactsState");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("allContactsState");
                throw null;
            }
        }

        /**
         * Does nothing on the controller itself; applyContext calls showMap on the active state
         * instead.
         */
        @Override
        public void showMap() {
        }

        /**
         * Each forwarder reads state at call time, so a call made after a context switch reaches
         * the new state.
         */
        @Override
        public void startRealTimeTracking() {
            final MapStateListener current = state;
            current.startRealTimeTracking();
        }

        @Override
        public void stopCallTracking() {
            final MapStateListener current = state;
            current.stopCallTracking();
        }

        @Override
        public void stop() {
            final MapStateListener current = state;
            current.stop();
        }

        @Override
        public void resetTrackMe() {
            final MapStateListener current = state;
            current.resetTrackMe();
        }

        @Override
        public void refresh() {
            final MapStateListener current = state;
            current.refresh();
        }

        @Override
        public void saveCameraPosition(CameraPosition cp,
                                       com.google.android.gms.maps.GoogleMap moveCameraRequest,
                                       MapContextEnum context) {
            final MapStateListener current = state;
            current.saveCameraPosition(cp, moveCameraRequest, context);
        }

        /**
         * Group lookups are answered by the active state, so the result can differ between
         * contexts.
         */
        @Override
        public GroupList.Entry getGroupEntry(int groupId) {
            final MapStateListener current = state;
            return current.getGroupEntry(groupId);
        }

        @Override
        public MapContextEnum getContext() {
            final MapStateListener current = state;
            return current.getContext();
        }

        @Override
        public CallItem getCall() {
            final MapStateListener current = state;
            return current.getCall();
        }

        @Override
        public void setZoomLevel(float level) {
            final MapStateListener current = state;
            current.setZoomLevel(level);
        }

        /**
         * The Kotlin parameter checks throw for a null argument before anything is forwarded.
         */
        @Override
        public void setMode(MapView.Mode mode) {
            Intrinsics.checkParameterIsNotNull(mode, "mode");
            final MapStateListener current = state;
            current.setMode(mode);
        }

        @Override
        public void setDetailsVisibility(Map<MapView.Details, Boolean> details) {
            Intrinsics.checkParameterIsNotNull(details, "details");
            final MapStateListener current = state;
            current.setDetailsVisibility(details);
        }

        @Override
        public void disableShowAll() {
            final MapStateListener current = state;
            current.disableShowAll();
        }

        @Override
        public void hideControls() {
            final MapStateListener current = state;
            current.hideControls();
        }

        @Override
        public void setGeoButtonState(Listener.GeoButtonStateEnum s) {
            Intrinsics.checkParameterIsNotNull(s, "s");
            final MapStateListener current = state;
            current.setGeoButtonState(s);
        }

        @Override
        public void bindController() {
            final MapStateListener current = state;
            current.bindController();
        }

        @Override
        public void resume() {
            final MapStateListener current = state;
            current.resume();
        }

        /**
         * Answers for the active context only.
         */
        @Override
        public boolean hasActivePins() {
            final MapStateListener current = state;
            return current.hasActivePins();
        }

        @Override
        public void showControls() {
            final MapStateListener current = state;
            current.showControls();
        }

        @Override
        public void setShowAllButtonState(Listener.ShowAllButtonStateEnum s) {
            Intrinsics.checkParameterIsNotNull(s, "s");
            final MapStateListener current = state;
            current.setShowAllButtonState(s);
        }

        @Override
        public void setGeoButtonStateForContext(Listener.GeoButtonStateEnum s) {
            Intrinsics.checkParameterIsNotNull(s, "s");
            final MapStateListener current = state;
            current.setGeoButtonStateForContext(s);
        }

        @Override
        public void setTrackMeButtonState(LocationUseCase.Listener.TrackMeButtonStateEnum s) {
            Intrinsics.checkParameterIsNotNull(s, "s");
            final MapStateListener current = state;
            current.setTrackMeButtonState(s);
        }

        @Override
        public void enableShowAll() {
            final MapStateListener current = state;
            current.enableShowAll();
        }

        @Override
        public void showAll() {
            final MapStateListener current = state;
            current.showAll();
        }

        /**
         * Does nothing here; onContextLoaded pauses the active state directly before any switch.
         */
        @Override
        public void pause() {
        }

        @Override
        public void onError(int stringRes, String message) {
            // The state is used through its MapUseCase.Listener type here and its
            // LocationUseCase.Listener type in the location callbacks, so MapStateListener has to
            // extend both for these assignments to compile.
            final MapUseCase.Listener current = state;
            current.onError(stringRes, message);
        }

        @Override
        public void onTrackingChanged(boolean isTracking) {
            final LocationUseCase.Listener current = state;
            current.onTrackingChanged(isTracking);
        }

        @Override
        public void onPinsUpdated(MapContextEnum context, int num) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            final MapUseCase.Listener current = state;
            current.onPinsUpdated(context, num);
        }

        /**
         * Switches the active state. The current state is always paused first; when the new
         * context differs and has a registered state, state is replaced and the use case is told
         * the new context. The call context is applied only when switching into it, every other
         * context is applied even when already active. Example: loading CURRENT_SELECTED_TX_CALL
         * while already in it only pauses the state; loading GROUP while in GROUP pauses it and
         * then resumes it through applyContext.
         */
        @Override
        public void onContextLoaded(final MapContextEnum context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Debugger.i("MVM", "onContextChanged " + state.getContext() + " (" +
                    pendingContext.getValue() + ") -> " + context);

            state.pause();
            if (context != state.getContext()) {
                final MapStateListener dst = statesByContext.get(context);
                if (dst != null) {
                    state = dst;
                    // Only reached when a state exists for the context, so the use case is never
                    // told a context the controller cannot switch to.
                    mapUseCase.setMapContext(context);
                }

                // the call context is only applied when switching to it
                if (context == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
                    applyContext(context);
                }
            }

            // A non-call context with no registered state still reaches applyContext, so the old
            // state receives it.
            if (context != MapContextEnum.CURRENT_SELECTED_TX_CALL) {
                applyContext(context);
            }
        }

        /**
         * Runs the active state's load, resume and show steps in that order, so the state has
         * taken the context before it resumes and draws the map.
         */
        public final void applyContext(MapContextEnum context) {
            final MapUseCase.Listener current = state;
            current.onContextLoaded(context);
            final MapStateListener current1 = state;
            current1.resume();
            final MapStateListener current2 = state;
            current2.showMap();
        }

        @Override
        public void onParticipantSelected(MapPin mapItem, boolean zoom) {
            final MapUseCase.Listener current = state;
            current.onParticipantSelected(mapItem, zoom);
        }

        @Override
        public void onListUpdated() {
            final MapUseCase.Listener current = state;
            current.onListUpdated();
        }

        /**
         * The parameter shadows the field, so the active state is read through this.state.
         */
        @Override
        public void onStateChanged(int state) {
            final MapUseCase.Listener current = this.state;
            current.onStateChanged(state);
        }

        @Override
        public void onContextSwitched(MapContextEnum context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            final MapUseCase.Listener current = state;
            current.onContextSwitched(context);
        }

        @Override
        public void onParticipantsUpdated() {
            final MapUseCase.Listener current = state;
            current.onParticipantsUpdated();
        }

        @Override
        public void onGroupUpdated() {
            final MapUseCase.Listener current = state;
            current.onGroupUpdated();
        }

        @Override
        public void onCallUpdated(CallItem call) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            final MapUseCase.Listener current = state;
            current.onCallUpdated(call);
        }

        @Override
        public void onCallChanged(boolean incoming, int duration, boolean canStartTalking) {
            final MapUseCase.Listener current = state;
            current.onCallChanged(incoming, duration, canStartTalking);
        }

        @Override
        public void onGroupCleared(MapContextEnum context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            final MapUseCase.Listener current = state;
            current.onGroupCleared(context);
        }

        @Override
        public void onConfigurationChanged() {
            final MapUseCase.Listener current = state;
            current.onConfigurationChanged();
        }

        @Override
        public void onDetailsChanged(Map<MapView.Details, Boolean> details) {
            Intrinsics.checkParameterIsNotNull(details, "details");
            final MapUseCase.Listener current = state;
            current.onDetailsChanged(details);
        }

        @Override
        public void onModeChanged(MapView.Mode mode) {
            Intrinsics.checkParameterIsNotNull(mode, "mode");
            final MapUseCase.Listener current = state;
            current.onModeChanged(mode);
        }

        @Override
        public void onPinLocated(MapPin pin) {
            Intrinsics.checkParameterIsNotNull(pin, "pin");
            final MapUseCase.Listener current = state;
            current.onPinLocated(pin);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            final MapUseCase.Listener current = state;
            current.onLoadingChanged(isLoading);
        }

        @Override
        public void onContextReset(MapContextEnum context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            final MapUseCase.Listener current = state;
            current.onContextReset(context);
        }

        /**
         * Lets the model change context through the same path as a load callback from the use
         * case.
         */
        public void setContext(MapContextEnum context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            onContextLoaded(context);
        }

        @Override
        public void onRequestDenied() {
            final MapUseCase.Listener current = state;
            current.onRequestDenied();
        }

        @Override
        public void onLocationUpdated(final LocationInfo info,
                                      LocationUseCase.Listener.TrackMeButtonStateEnum trackMeState) {
            Intrinsics.checkParameterIsNotNull(info, "info");
            Intrinsics.checkParameterIsNotNull(trackMeState, "trackMeState");
            final LocationUseCase.Listener current = state;
            current.onLocationUpdated(info, trackMeState);
        }

        @Override
        public void onFailure(LocationUseCase.Listener.Failure failure) {
            Intrinsics.checkParameterIsNotNull(failure, "failure");
            final LocationUseCase.Listener current = state;
            current.onFailure(failure);
        }
    }

    /**
     * Builds every LiveData, restores per-context settings, chooses the starting context, then
     * creates the controller and only afterwards registers it with both use cases, so no callback
     * can reach getController before it is set.
     */
    public MapViewModel(final LocationUseCase locationUseCase,
                        final MapUseCase mapUseCase,
                        final MapStateStore mapPreferences,
                        final ConnectionFacade commonUseCase,
                        final GroupDndUseCase groupListUseCase,
                        final GroupMemberActions groupMemberUseCase) {
        contextChanged = new MutableLiveData<>();

        // Each dependency is checked for null before being stored; a null argument throws before
        // the controller or any use-case registration exists.
        Intrinsics.checkParameterIsNotNull(locationUseCase, "locationUseCase");
        this.locationUseCase = locationUseCase;

        Intrinsics.checkParameterIsNotNull(mapUseCase, "mapUseCase");
        this.mapUseCase = mapUseCase;

        Intrinsics.checkParameterIsNotNull(mapPreferences, "mapPreferences");
        this.mapPreferences = mapPreferences;

        Intrinsics.checkParameterIsNotNull(commonUseCase, "commonUseCase");
        this.commonUseCase = commonUseCase;

        Intrinsics.checkParameterIsNotNull(groupListUseCase, "groupListUseCase");
        this.groupListUseCase = groupListUseCase;

        Intrinsics.checkParameterIsNotNull(groupMemberUseCase, "groupMemberUseCase");
        this.groupMemberUseCase = groupMemberUseCase;

        pendingContext = new MutableLiveData<>();
        currentContext = new MutableLiveData<>();
        unreadCount = new MutableLiveData<>();
        pinLiveData = new MutableLiveData<>();
        new MutableLiveData<>();
        contextSelected = new MutableLiveData<>();
        contextRequested = new MutableLiveData<>();
        contextUpdates = new MutableLiveData<>();
        messageLiveData = new MutableLiveData<>();
        buttonStates = new MutableLiveData<>();
        geoButtonState = new MutableLiveData<>();
        geoButtonStateLive = new MutableLiveData<>();
        trackMeButtonState = new MutableLiveData<>();
        showAllButtonState = new MutableLiveData<>();
        contextFlow = new MutableLiveData<>();

        mapButtons = new MutableLiveData<>();
        mapViewState = new MutableLiveData<>();

        zoomLiveData = new MutableLiveData<>();
        trafficEnabled = new MutableLiveData<>();
        buildingsEnabled = new MutableLiveData<>();

        pinLiveData2 = new MutableLiveData<>();
        borderState = new MutableLiveData<>();

        lastCallContext = MapContextEnum.ALL_CONTACTS;

        // Own pin for the signed-in user; its identity fields are filled only when a configuration
        // is available, otherwise they keep MapPin's defaults.
        final MapPin mapPin = new MapPin();

        final Configuration config = commonUseCase.getConfiguration();

        if (config != null) {
            mapPin.participant.userId = commonUseCase.getUserId();
            mapPin.participant.name = config.username;
            mapPin.participant.firstName = config.firstname;
            mapPin.participant.lastName = config.lastname;
        }

        pinLiveData.setValue(mapPin);

        // A context the use case is already showing wins over the stored one: an initialized use
        // case with currentContext GROUP yields GROUP, while an uninitialized one yields null so
        // the stored preference is used below.
        final MapContextEnum pendingContext = mapUseCase.initialized ?
                mapUseCase.currentContext :
                null;

        // Restore the stored camera position and map settings of every context
        Debugger.i("MP", "restore");
        // Restores the first five contexts of the enum, skipping any that has no config entry in
        // the store.
        final MapContextEnum[] restoreContexts = MapContextEnum.values();
        for (int i = 0; i < 5; i++) {
            final MapContextEnum mapContext = restoreContexts[i];
            final MapStateStore.ContextConfig contextConfig = mapPreferences.contextConfigs.get(mapContext);
            if (contextConfig != null) {
                // Key prefix for this context's preference entries; the reads below extend it with
                // names such as .latitude and .tilt.
                final String prefix = LogUtil.appendTo(mapContext,
                        LogUtil.newBuilder("mapContext"), '.');
                final SharedPreferences preferences = ViewUtils.INSTANCE.getPreferences(mapPreferences.context);
                Debugger.i("MP", "restore mapContext=" + mapContext + "(" + prefix + ")");
                // Doubles are kept as long bit patterns, so each read converts back with
                // Double.longBitsToDouble; a missing key yields the supplied default bits.
                contextConfig.desiredZoom = (float) Double.longBitsToDouble(
                        preferences.getLong(prefix + ".desiredZoom", 4625196817309499392L));
                // A missing latitude or longitude falls back to fixed default coordinates, the
                // same ones the apply loop below uses.
                final double latitude = Double.longBitsToDouble(preferences.getLong(
                        LogUtil.concat(prefix, ".latitude"), Double.doubleToLongBits(35.25796)));
                final double longitude = Double.longBitsToDouble(preferences.getLong(
                        LogUtil.concat(prefix, ".longitude"), Double.doubleToLongBits(-120.64607)));
                // Bearing and tilt are stored as plain floats and default to 0.
                final float bearing = preferences.getFloat(prefix + ".bearing", 0.0F);
                final float tilt = preferences.getFloat(prefix + ".tilt", 0.0F);
                final LatLng target = new LatLng(latitude, longitude);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(target, "location must not be null.");
                final float zoom = contextConfig.desiredZoom;
                // The camera position is rebuilt with the restored zoom, so a context without
                // stored values gets the default target and zoom with zero tilt and zero bearing,
                // a flat north-up view.
                contextConfig.cameraPosition = new CameraPosition(target, zoom, tilt, bearing);
                Debugger.s("MP", "restoreCameraPosition: " + mapContext + " " + contextConfig.cameraPosition);

                final MapStateStore.ContextConfig mapConfig = mapPreferences.contextConfigs.get(mapContext);
                if (mapConfig != null) {
                    final String configPrefix = LogUtil.appendTo(mapContext,
                            LogUtil.newBuilder("mapContext"), '.');
                    final SharedPreferences configPreferences =
                            ViewUtils.INSTANCE.getPreferences(mapPreferences.context);
                    // The map type is stored as a Mode ordinal and mapped back through values(),
                    // so stored numbers depend on the enum's declaration order; a missing entry
                    // gives STANDARD.
                    final MapView.Mode mode = MapView.Mode.values()[configPreferences.getInt(
                            LogUtil.concat(configPrefix, ".mapType"), MapView.Mode.STANDARD.ordinal())];
                    Intrinsics.checkParameterIsNotNull(mode, "<set-?>");
                    mapConfig.mode = mode;
                    // The traffic, buildings and indoor flags default to off when absent.
                    mapConfig.trafficEnabled = configPreferences.getBoolean(configPrefix + ".isTrafficEnabled", false);
                    mapConfig.buildingsEnabled =
                            configPreferences.getBoolean(configPrefix + ".isBuildingsEnabled", false);
                    mapConfig.indoorEnabled = configPreferences.getBoolean(configPrefix + ".isIndoorEnabled", false);
                    // The cluster zoom is stored as double bits too; its default is the float 0.8F
                    // widened to double, which the float cast turns back into exactly 0.8F.
                    mapConfig.clusterZoom = (float) Double.longBitsToDouble(configPreferences.getLong(
                            LogUtil.concat(configPrefix, ".clusterZoom"), Double.doubleToLongBits(0.8F)));
                    LogUtil.appendAndLog(new StringBuilder().append("restoreMapConfig: mapContext=")
                            .append(mapContext).append('(').append(configPrefix).append(") zoom=")
                            .append(mapConfig.desiredZoom).append(" clusterZoom=").append(mapConfig.clusterZoom)
                            .append(", type=").append(mapConfig.mode).append(", traffic=")
                            .append(mapConfig.trafficEnabled).append(", buildings=").append(mapConfig.buildingsEnabled)
                            .append(", indoor="), mapConfig.indoorEnabled, "MP");
                }
            }
        }
        final MapContextEnum storedContext = MapContextEnum.values()[ViewUtils.INSTANCE.getPreferences(
                mapPreferences.context).getInt("mapContext", MapContextEnum.ALL_CONTACTS.ordinal())];

        // Apply the restored settings to the map view of every context
        Debugger.i("MP", "apply");
        // Copies each restored config into the context's own map view, the object that
        // refreshMapView and the starting events below read from.
        final MapContextEnum[] applyContexts = MapContextEnum.values();
        for (int i = 0; i < 5; i++) {
            final MapContextEnum mapContext = applyContexts[i];
            final MapStateStore.ContextConfig contextConfig = mapPreferences.contextConfigs.get(mapContext);
            if (contextConfig != null) {
                final String prefix = LogUtil.appendTo(mapContext,
                        LogUtil.newBuilder("mapContext"), '.');
                final CameraPosition position = contextConfig.cameraPosition;
                Double logLatitude = null;
                Double logLongitude = null;
                if (position != null && position.target != null) {
                    logLatitude = position.target.latitude;
                    logLongitude = position.target.longitude;
                }
                Debugger.s("MP", "apply mapContext=" + mapContext + "(" + prefix + ") lat=" + logLatitude
                        + " lng=" + logLongitude + " zoom=" + contextConfig.desiredZoom + ' ');
                mapContext.getContext().mapView.zoom = contextConfig.desiredZoom;
                // The null checks keep the default coordinates whenever a config carries no camera
                // position or target.
                mapContext.getContext().mapView.lat = position != null && position.target != null ?
                        position.target.latitude :
                        35.25796;
                mapContext.getContext().mapView.lng = position != null && position.target != null ?
                        position.target.longitude :
                        -120.64607;

                final MapStateStore.ContextConfig mapConfig = mapPreferences.contextConfigs.get(mapContext);
                if (mapConfig != null) {
                    final String configPrefix = LogUtil.appendTo(mapContext,
                            LogUtil.newBuilder("mapContext"), '.');
                    Debugger.i("MP", "applyMapConfig: mapContext=" + mapContext + "(" + configPrefix
                            + ") clusterZoom=" + mapConfig.clusterZoom + ", type=" + mapConfig.mode + ", traffic="
                            + mapConfig.trafficEnabled + ", buildings=" + mapConfig.buildingsEnabled + ", indoor="
                            + mapConfig.indoorEnabled);
                    final MapView contextMapView = mapContext.getContext().mapView;
                    final MapView.Mode mode = mapConfig.mode;
                    Intrinsics.checkParameterIsNotNull(mode, "<set-?>");
                    contextMapView.mode = mode;
                    // The traffic flag goes to the TRAFFIC detail and the buildings flag to
                    // THREE_D in the view's details map.
                    mapContext.getContext().mapView.details.put(MapView.Details.TRAFFIC, mapConfig.trafficEnabled);
                    mapContext.getContext().mapView.details.put(MapView.Details.THREE_D, mapConfig.buildingsEnabled);
                    // The restored cluster zoom becomes the view's clustering zoom percentage.
                    mapContext.getContext().mapView.clusteringZoomPercentage = mapConfig.clusterZoom;
                }
            }
        }

        // The last stored context, kept as an enum ordinal defaulting to ALL_CONTACTS; like the
        // map type, it depends on the enum's order.
        final MapContextEnum restoredContext = MapContextEnum.values()[ViewUtils.INSTANCE.getPreferences(
                mapPreferences.context).getInt("mapContext", MapContextEnum.ALL_CONTACTS.ordinal())];

        Debugger.i("MVM", "restorePreferences context was " + this.pendingContext.getValue() +
                " pendingContext=" + pendingContext + " previouslyStoredContext=" + restoredContext);

        // Must be set before the controller is built, since the controller chooses its initial
        // state from this value; setValue stores it immediately, which postValue would not.
        this.pendingContext.setValue(pendingContext != null ? pendingContext : restoredContext);
        // Clears the flag, so a later construction uses the stored preference unless the use case
        // sets initialized again.
        mapUseCase.initialized = false;

        Debugger.i("MVM", "restorePreferences context is " + this.pendingContext.getValue());

        controller = new MapController();

        final Listener.GeoButtonStateEnum s0 = Listener.GeoButtonStateEnum.NORMAL;
        final Listener.ShowAllButtonStateEnum s1 = Listener.ShowAllButtonStateEnum.SHOW_ALL;
        final LocationUseCase.Listener.TrackMeButtonStateEnum s2 = LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL;

        // Starting button state: geo NORMAL, show-all SHOW_ALL and track-me NORMAL, with both
        // boolean flags true.
        buttonStates.setValue(new ButtonsStateEvent(s0, true, s1, true, s2));

        // The first context button starts enabled and the rest disabled; applyContext then adjusts
        // the flags for the controller's starting context.
        final ContextsStateEvent buttons = new ContextsStateEvent(ButtonStateEnum.ENABLED, ButtonStateEnum.DISABLED,
                ButtonStateEnum.DISABLED, ButtonStateEnum.DISABLED);
        buttons.applyContext(getController().getContext());
        mapButtons.setValue(buttons);

        // The starting context's view supplies the map type and the traffic and 3D flags; a flag
        // absent from its details map is sent as false.
        final MapView mapView = getController().getContext().getContext().mapView;
        final MapConfigStateEvent configEvent = new MapConfigStateEvent(mapView.mode,
                kotlin.collections.MapsKt.hashMapOf(
                        new Pair<>(MapView.Details.TRAFFIC, mapView.details.get(MapView.Details.TRAFFIC) != null ?
                                mapView.details.get(MapView.Details.TRAFFIC) :
                                false),
                        new Pair<>(MapView.Details.THREE_D, mapView.details.get(MapView.Details.THREE_D) != null ?
                                mapView.details.get(MapView.Details.THREE_D) :
                                false)));
        mapViewState.setValue(configEvent);

        geoButtonState.setValue(s0);
        showAllButtonState.setValue(s1);
        trackMeButtonState.setValue(s2);
        // Posts a second ButtonsStateEvent with the same values; because postValue is delivered
        // later, it replaces the event set above.
        setTrackMeState(s2);
        final MapContextEnum controllerContext = getController().getContext();
        final ContextsStateEvent currentButtons = mapButtons.getValue();
        if (currentButtons != null) {
            currentButtons.applyContext(controllerContext);
        }
        // Posting the same ContextsStateEvent object again notifies observers of the in-place update
        // made just above.
        mapButtons.postValue(mapButtons.getValue());
        // Copies the active context's view settings into the config event and re-posts it.
        refreshMapView();

        // Registration comes last, so callbacks only arrive once the controller and all LiveData
        // exist; the location listener is assigned before registerLocationListener is called.
        mapUseCase.listener = getController();

        locationUseCase.listener = getController();
        locationUseCase.registerLocationListener();
    }

    /**
     * The shared use cases let go of this model's controller, unless a newer map screen has taken
     * them over already.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        if (mapUseCase.listener == controller) {
            mapUseCase.listener = null;
        }
        if (locationUseCase.listener == controller) {
            locationUseCase.listener = null;
        }
    }

    /**
     * Replaces the whole button event, so the geo and show-all parts return to NORMAL and SHOW_ALL
     * whatever they held; postValue allows calling this from any thread.
     */
    public final void setTrackMeState(LocationUseCase.Listener.TrackMeButtonStateEnum s) {
        Intrinsics.checkParameterIsNotNull(s, "trackMeState");
        buttonStates.postValue(new ButtonsStateEvent(
                Listener.GeoButtonStateEnum.NORMAL,
                true,
                Listener.ShowAllButtonStateEnum.SHOW_ALL,
                true,
                s));
    }

    /**
     * Rewrites the existing config event in place from the active context's view: the mode is
     * copied and the details map is cleared and refilled, so flags missing from the view disappear
     * from the event too. The same object is then re-posted to notify observers; without an event
     * nothing is rewritten.
     */
    public final void refreshMapView() {
        final MapConfigStateEvent configEvent = mapViewState.getValue();

        if (configEvent != null) {
            final MapView mapView = getController().getContext().getContext().mapView;
            final MapView.Mode mode = mapView.mode;
            Intrinsics.checkParameterIsNotNull(mode, "<set-?>");
            configEvent.enabledMode = mode;
            configEvent.enabledDetails.clear();
            configEvent.enabledDetails.putAll(mapView.details);
        }

        mapViewState.postValue(mapViewState.getValue());
    }

    /**
     * Posts the show-all button's state again, so the buttons are redrawn once the contexts panel
     * is shown.
     */
    public final void updateShowAll() {
        showAllButtonState.postValue(showAllButtonState.getValue());
    }

    /**
     * Posts the count with its context; the count is published even when that context is not the
     * active one.
     */
    @Override
    public void onPinsUpdated(MapContextEnum c, int num) {
        Intrinsics.checkParameterIsNotNull(c, "context");

        unreadCount.postValue(num);
        currentContext.postValue(c);
    }

    @Override
    public void onParticipantSelected(MapPin mappin, boolean zoom) {
        // The own pin's talking flag takes the zoom argument, then the pin and the controller's
        // context are re-posted.
        final MapPin pin = pinLiveData.getValue();
        if (pin != null) {
            pin.talking = zoom;
        }

        pinLiveData.postValue(pinLiveData.getValue());
        currentContext.postValue(getController().getContext());
    }

    @Override
    public void onParticipantsUpdated() {
        currentContext.postValue(getController().getContext());
    }

    @Override
    public void onContextSwitched(MapContextEnum c) {
        Intrinsics.checkParameterIsNotNull(c, "context");
        contextSelected.postValue(c);
    }

    @Override
    public void onError(int messageId,
                        String message) {
        messageLiveData.postValue(new ErrorEvent(messageId, message));
    }

    @Override
    public void onListUpdated() {
        currentContext.postValue(getController().getContext());
    }

    @Override
    public void onModeChanged(MapView.Mode mode) {
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        refreshMapView();
    }

    /**
     * Traffic and buildings are cleared only when the reset context is the active one; the context
     * is posted to contextRequested either way.
     */
    @Override
    public void onContextReset(MapContextEnum mctx) {
        Intrinsics.checkParameterIsNotNull(mctx, "context");

        if (mctx == getController().getContext()) {
            trafficEnabled.postValue(false);
            buildingsEnabled.postValue(false);
        }

        contextRequested.postValue(mctx);
    }

    /**
     * Handled as a call change that is neither incoming nor able to start talking, with the
     * integer passed on as the second argument.
     */
    @Override
    public void onStateChanged(int callId) {
        onCallChanged(false, callId, false);
    }

    /**
     * Zeroes every location field of the own pin, valid included, and resets its Android Location
     * before the failure reaches the listener.
     */
    @Override
    public void onFailure(LocationUseCase.Listener.Failure failure) {
        Intrinsics.checkParameterIsNotNull(failure, "failure");

        final MapPin pin = pinLiveData.getValue();
        if (pin != null) {
            final LocationInfo locationInfo = pin.locationInfo;
            if (locationInfo != null) {
                locationInfo.valid = 0;
                locationInfo.latitude = 0;
                locationInfo.longitude = 0;
                locationInfo.altitude = 0;
                locationInfo.heading = 0;
                locationInfo.speed = 0;
                locationInfo.accuracy = 0;
                locationInfo.timestamp = 0;
            }
            final Location location = pin.aLocation;
            if (location != null) {
                location.reset();
            }
        }

        final Listener listener = this.listener;
        if (listener != null) {
            listener.onLocationFailure(failure);
        }
    }

    /**
     * Only forwarded to the listener; no LiveData changes.
     */
    @Override
    public void onTrackingChanged(boolean tracking) {
        final Listener listener = this.listener;
        if (listener != null) {
            listener.onTrackingStateChanged(tracking);
        }
    }

    @Override
    public void onGroupUpdated() {
        currentContext.postValue(getController().getContext());
    }

    /**
     * Acts only while the call context is active: the own pin stops talking and the call context
     * is reset, then without the alternate feature the map returns to lastCallContext; with it,
     * the map stays, pendingContext is re-posted and the border is removed. Example: a call that
     * took over from GROUP ends and the map switches back to GROUP.
     */
    @Override
    public void onCallChanged(boolean incoming,
                              int callId,
                              boolean b) {
        if (getController().getContext() == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            final MapPin pin = pinLiveData.getValue();
            if (pin != null) {
                pin.talking = false;
            }

            pinLiveData.postValue(pinLiveData.getValue());

            // The reset goes through the controller so the active call state handles it before any
            // switch.
            getController().onContextReset(getController().getContext());
            if (!commonUseCase.isAlternateFeatureEnabled()) {
                getController().setContext(lastCallContext);
            } else {
                pendingContext.postValue(getController().getContext());
                borderState.postValue(Listener.BorderStateEnum.NONE);
            }
        }
    }

    /**
     * Rewrites the button and map view events for the loaded context, then posts it to
     * contextChanged and pendingContext; location updates are started for every context except the
     * call context.
     */
    @Override
    public void onContextLoaded(MapContextEnum c) {
        Intrinsics.checkParameterIsNotNull(c, "context");

        final ContextsStateEvent buttons = mapButtons.getValue();
        if (buttons != null) {
            buttons.applyContext(c);
        }

        mapButtons.postValue(mapButtons.getValue());
        refreshMapView();
        contextChanged.postValue(c);
        pendingContext.postValue(c);

        if (c != MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            mapUseCase.startLocationUpdates();
        }
    }

    /**
     * Stores the received location on the own pin in two forms, a NamedLocationInfo that keeps
     * identity fields when the source has them and an Android Location, then re-posts the pin
     * once. The stored timestamp is the receive time, not the source's own.
     */
    @Override
    public void onLocationUpdated(final LocationInfo info, LocationUseCase.Listener.TrackMeButtonStateEnum ms) {
        Intrinsics.checkParameterIsNotNull(info, "info");
        Intrinsics.checkParameterIsNotNull(ms, "trackMeState");

        final MapPin pin = pinLiveData.getValue();
        if (pin != null) {
            final NamedLocationInfo namedInfo = new NamedLocationInfo();

            if (info instanceof NamedLocationInfo) {
                namedInfo.userId = ((NamedLocationInfo) info).userId;
                namedInfo.username = ((NamedLocationInfo) info).username;
                namedInfo.customer = ((NamedLocationInfo) info).customer;
                if (((NamedLocationInfo) info).gids != null) {
                    // The group ids are copied, so the pin keeps its own array even if the source
                    // array changes later.
                    namedInfo.gids = Arrays.copyOf(((NamedLocationInfo) info).gids,
                            ((NamedLocationInfo) info).gids.length);
                }
            }
            namedInfo.valid = info.valid;
            namedInfo.latitude = info.latitude;
            namedInfo.longitude = info.longitude;
            namedInfo.altitude = info.altitude;
            namedInfo.heading = info.heading;
            namedInfo.speed = info.speed;
            namedInfo.valid = info.valid;
            namedInfo.accuracy = info.accuracy;
            // Seconds since the epoch as an int; for example 1,234,567 ms becomes 1,234.
            namedInfo.timestamp = (int) (System.currentTimeMillis() / 1000L);

            pin.locationInfo = namedInfo;
        }

        final MapPin pin_ = pinLiveData.getValue();
        if (pin_ != null) {
            // The Location's provider name is username:userId for named locations and "self"
            // otherwise.
            final String name = info instanceof NamedLocationInfo ?
                    ((NamedLocationInfo) info).username + ":" + ((NamedLocationInfo) info).userId :
                    "self";
            final Location location = new Location(name);
            NotifyUtils.applyLocationInfo(location, info);
            // Set after applyLocationInfo, so the Location keeps the receive time in milliseconds.
            location.setTime(System.currentTimeMillis());

            pin_.aLocation = location;
        }

        pinLiveData.postValue(pinLiveData.getValue());

        final Listener listener = this.listener;
        if (listener != null) {
            // The listener gets the track-me state held in LiveData when there is one, and the
            // callback's own value otherwise.
            final LocationUseCase.Listener.TrackMeButtonStateEnum s = trackMeButtonState.getValue();
            listener.onLocationReceived(info, s != null ? s : ms);
        }
    }

    /**
     * Moves the map into the call context. Without the alternate feature, a non-call context is
     * first saved in lastCallContext, handed to the use case and posted to contextSelected; with
     * it, the map is only handled when already in the call context. In both handled cases the own
     * pin stops talking, the controller loads the call context and the border turns to CALL.
     */
    @Override
    public void onCallUpdated(CallItem call) {
        Intrinsics.checkParameterIsNotNull(call, "call");

        MapContextEnum tempCtx = MapContextEnum.CURRENT_SELECTED_TX_CALL;

        if (getController().getContext() != MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            if (!commonUseCase.isAlternateFeatureEnabled()) {
                final MapContextEnum previousCtx = getController().getContext();
                lastCallContext = previousCtx;

                mapUseCase.setPreviousMapContext(previousCtx);
                contextSelected.postValue(previousCtx);
            } else {
                // Null marks the case where nothing else changes.
                tempCtx = null;
            }
        }

        if (tempCtx != null) {
            final MapPin pin = pinLiveData.getValue();
            if (pin != null) {
                pin.talking = false;
            }

            pinLiveData.postValue(pinLiveData.getValue());

            // When the call context is already active, this load only pauses the active state,
            // because the controller applies the call context only on a switch.
            getController().setContext(tempCtx);
            borderState.postValue(Listener.BorderStateEnum.CALL);
        }
    }

    @Override
    public void onGroupCleared(MapContextEnum c) {
        Intrinsics.checkParameterIsNotNull(c, "context");

        // Resets the cleared context first, then falls back to ALL_CONTACTS unless that is already
        // active.
        onContextReset(c);
        if (getController().getContext() != MapContextEnum.ALL_CONTACTS) {
            getController().setContext(MapContextEnum.ALL_CONTACTS);
        }
    }

    @Override
    public void onConfigurationChanged() {
        // Refreshes the own pin's name fields from the current configuration, leaving the user id
        // set in the constructor, and re-posts the pin only when a configuration exists;
        // pendingContext is re-posted with the active context in every case.
        MapPin pin = pinLiveData.getValue();

        if (pin != null) {
            final Configuration configuration = commonUseCase.getConfiguration();

            if (configuration != null) {
                pin.participant.name = configuration.username;
                pin.participant.firstName = configuration.firstname;
                pin.participant.lastName = configuration.lastname;

                pinLiveData.postValue(pinLiveData.getValue());
            }
        }

        pendingContext.postValue(getController().getContext());
    }

    @Override
    public void onRequestDenied() {
        contextUpdates.postValue(getController().getContext());
    }

    @Override
    public void onDetailsChanged(Map<MapView.Details, Boolean> details) {
        Intrinsics.checkParameterIsNotNull(details, "details");
        refreshMapView();
    }

    @Override
    public void onPinLocated(MapPin pin) {
        Intrinsics.checkParameterIsNotNull(pin, "pin");
        pinLiveData2.postValue(pin);
    }

    @Override
    public void onLoadingChanged(final boolean b) {
        // do nothing
    }

    /**
     * Callbacks the model sends to its listener field for location events; the nested enums are
     * the button and border states posted through LiveData.
     */
    public interface Listener {
        void onLocationFailure(LocationUseCase.Listener.Failure failure);

        void onTrackingStateChanged(boolean tracking);

        /**
         * trackMeState carries the value from trackMeButtonState when that LiveData holds one.
         */
        void onLocationReceived(LocationInfo info, LocationUseCase.Listener.TrackMeButtonStateEnum trackMeState);

        @Keep
        enum GeoButtonStateEnum {
            DISABLED,
            NORMAL,
            SELECTED
        }

        @Keep
        enum ShowAllButtonStateEnum {
            DISABLED,
            SHOW_ALL,
            SHOW_ALL_TALKER
        }

        @Keep
        enum BorderStateEnum {
            NONE,
            CALL,
            TALKING
        }
    }
}
