package com.milalia.eptt.android.googlemap.domain;

import androidx.annotation.Keep;

import app.call.ConnectionFacade;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public final class TrackingUseCase {
  public State state;
  public LatLng lastLatLng;

  @Keep
  public enum State {
    NORMAL,
    STARTING,
    TRACKING
  }

  public TrackingUseCase(ConnectionFacade commonUseCase) {
    this.state = State.NORMAL;
    // Double.MAX_VALUE marks that no position has been recorded yet, since it is not a real
    // coordinate.
    this.lastLatLng = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
  }

  /**
   * A camera moved further than this many metres from the tracked location ends tracking.
   */
  public static final float THRESHOLD_METERS = 10.0F;

  /**
   * Records the tracked location. While tracking is starting, the first location recorded starts
   * it.
   */
  public final void setLocation(LatLng latLng) {
    lastLatLng = latLng;
    if (state == State.STARTING) {
      state = State.TRACKING;
    }
  }

  /**
   * True only while tracking, when the given position (the camera's target) lies further than
   * the threshold from the tracked location.
   */
  public final boolean movedFurtherThanThreshold(LatLng latLng) {
    if (state != State.TRACKING || latLng == null) {
      return false;
    }
    float[] distance = new float[1];
    Location.distanceBetween(lastLatLng.latitude, lastLatLng.longitude, latLng.latitude, latLng.longitude, distance);
    return distance[0] > THRESHOLD_METERS;
  }

  /**
   * Ends tracking; the tracked location is forgotten (MAX_VALUE marks no position).
   */
  public final void stop() {
    state = State.NORMAL;
    lastLatLng = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
  }
}
