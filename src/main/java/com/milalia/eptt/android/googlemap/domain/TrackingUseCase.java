package com.milalia.eptt.android.googlemap.domain;

import androidx.annotation.Keep;

import app.call.ConnectionFacade;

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
}
