/*
 * Passes location fixes from the app's location tracker to a UI Listener and checks whether Google
 * Play services can be used. registerLocationListener follows the bound service down to its
 * LocationTracker and sets this object as the tracker's UI listener, so the tracker calls
 * onLocation. onLocation sends a valid fix to the listener with the NORMAL button state, and
 * reports INVALID_LAT_LON for a fix that fails the validity check. Nothing is delivered until the
 * listener field is set.
 */
package com.milalia.eptt.android.googlemap.domain;

import android.content.Context;

import androidx.annotation.Keep;

import app.base.LocationTracker;
import app.call.ConnectionFacade;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.LocationBinder;
import app.audio.routing.ServiceBinder;
import app.core.api.LocationProvider;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.LocationInfo;

public final class LocationUseCase implements LocationProvider.LocationListener {
  public final ConnectionFacade commonUseCase;

  public LocationUseCase(ConnectionFacade commonUseCase) {
    this.commonUseCase = commonUseCase;
  }

  @Override
  public void onLocation(LocationInfo info) {
    if (LocationTracker.isValid(info)) {
      // The listener may be null; in that case the update is dropped without error.
      Listener current = listener;
      if (current != null) {
        current.onLocationUpdated(info, Listener.TrackMeButtonStateEnum.NORMAL);
      }
    } else {
      Listener current = listener;
      if (current != null) {
        current.onFailure(Listener.Failure.INVALID_LAT_LON);
      }
    }
  }

  /**
   * Returns null if any link in the chain is absent: service not bound, no service binder, no core
   * manager or no location binder. Returns false if the chain is complete but there is no tracker,
   * and true once this object is registered.
   */
  public final Boolean registerLocationListener() {
    if (!ESChatServiceConnection.bound) return null;
    ServiceBinder serviceBinder = ESChatServiceConnection.service;
    if (serviceBinder == null) return null;

    CoreServiceManager serviceMgr = serviceBinder.service.core;
    if (serviceMgr == null) return null;
    LocationBinder locationBinder = serviceMgr.callHistory;
    if (locationBinder == null) return null;

    LocationTracker locationTracker = locationBinder.service.locationProvider;
    if (locationTracker != null) {
      // This is a single field, so registering replaces whatever UI listener the tracker held
      // before.
      locationTracker.uiLocationListener = this;
      return true;
    } else {
      return false;
    }
  }

  public interface Listener {
    void onLocationUpdated(LocationInfo location, TrackMeButtonStateEnum pane);

    void onTrackingChanged(boolean value);

    void onFailure(Failure message);

    @Keep
    enum TrackMeButtonStateEnum {
      NORMAL,
      CENTER,
      TRACK
    }

    @Keep
    enum Failure {
      /**
       * Each failure carries a string resource id that the UI can show as its message.
       */
      INVALID_LAT_LON(R.string.invalid_lat_lon),
      FK_REPORT_LOCATION_DISABLED(R.string.fk_location_disabled),
      OS_LOCATION_DISABLED(R.string.os_location_disabled);

      private final int uiText;

      Failure(final int uiText) {
        this.uiText = uiText;
      }

      public final int getUiText() {
        return uiText;
      }
    }
  }

  public Listener listener;

  /**
   * The result code of the last Play services check (ConnectionResult); null before the first
   * check.
   */
  public Integer rc;

  /**
   * Whether Google Play services, which draw the map, are usable; null without a context. The
   * result code is kept in rc for the error dialog.
   */
  public final Boolean isGooglePlayServicesAvailable(Context context) {
    if (context == null) return null;
    rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    return rc == ConnectionResult.SUCCESS;
  }
}
