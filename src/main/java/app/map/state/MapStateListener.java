/*
 * Declares the calls a map state answers, on top of the map and location use-case callbacks it
 * inherits, so one object can both receive use-case events and be driven by the map screen. The
 * methods cover context and call lookup, real-time tracking, map mode and details, button states,
 * show-all and controls, the pause, resume and stop lifecycle, and saving the camera. BaseMapState
 * implements all of them for one fixed context.
 */
package app.map.state;

import app.audio.routing.CallItem;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.CameraPosition;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.domain.MapUseCase;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import com.milalia.eptt.core.common.GroupList;

import java.util.Map;

public interface MapStateListener extends MapUseCase.Listener, LocationUseCase.Listener {
    MapContextEnum getContext();

    CallItem getCall();

    GroupList.Entry getGroupEntry(int i);

    void startRealTimeTracking();

    void stopCallTracking();

    void setMode(MapView.Mode mode);

    void setShowAllButtonState(MapViewModel.Listener.ShowAllButtonStateEnum showAllButtonStateEnum);

    void setTrackMeButtonState(LocationUseCase.Listener.TrackMeButtonStateEnum trackMeButtonStateEnum);

    void setGeoButtonState(MapViewModel.Listener.GeoButtonStateEnum geoButtonStateEnum);

    void setGeoButtonStateForContext(MapViewModel.Listener.GeoButtonStateEnum geoButtonStateEnum);

    void resetTrackMe();

    void refresh();

    void showMap();

    void disableShowAll();

    void enableShowAll();

    void hideControls();

    void pause();

    void resume();

    void stop();

    /**
     * Implementations may change state here: BaseMapState marks its context as displayed once a
     * valid pin is found, yet returns the value from before the call.
     */
    boolean hasActivePins();

    void bindController();

    void setZoomLevel(float zoomPercentage);

    void saveCameraPosition(CameraPosition cameraPosition, GoogleMap googleMap, MapContextEnum mapContext);

    void setDetailsVisibility(Map<MapView.Details, Boolean> enabledDetails);

    void showControls();

    void showAll();
}
