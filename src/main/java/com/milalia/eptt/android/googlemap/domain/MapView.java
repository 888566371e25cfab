/*
 * Holds map camera and display settings: position, zoom, clustering zoom percentage, map type and
 * a set of on/off detail flags. The main constructor takes a bitmask that replaces chosen
 * arguments with defaults, and the no-argument constructor sets all six bits to build a fully
 * default view. equals, hashCode and toString all use the same six fields, so two views are equal
 * only when every setting matches.
 */
package com.milalia.eptt.android.googlemap.domain;

import androidx.annotation.Keep;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

public final class MapView {

  public double lat;
  public double lng;

  public float zoom;
  public float clusteringZoomPercentage;
  public Mode mode;

  /**
   * The reference is final, but the entries can still change when the map is mutable, as the
   * default HashMap is.
   */
  public final Map<Details, Boolean> details;

  @Keep
  public enum Mode {
    NONE,
    STANDARD,
    SATELLITE,
    TERRAIN
  }

  @Keep
  public enum Details {
    TRAFFIC,
    THREE_D
  }

  // Each set bit in defaults replaces the matching argument with its default value
  public MapView(
      double lat,
      double lng,
      float zoom,
      float clusteringZoomPercentage,
      Mode mode,
      Map details,
      int defaults) {
    // Example: defaults 5 (bits 1 and 4) resets lat to 0.0 and zoom to 16.0, and all other
    // arguments are kept.
    if ((defaults & 1) != 0) {
      lat = 0.0D;
    }

    if ((defaults & 2) != 0) {
      lng = 0.0D;
    }

    if ((defaults & 4) != 0) {
      zoom = 16.0F;
    }

    if ((defaults & 8) != 0) {
      clusteringZoomPercentage = 0.8F;
    }

    if ((defaults & 16) != 0) {
      mode = MapView.Mode.STANDARD;
    }

    if ((defaults & 32) != 0) {
      details = MapsKt.hashMapOf(new Pair[] {
          new Pair<>(MapView.Details.TRAFFIC, Boolean.FALSE),
          new Pair<>(MapView.Details.THREE_D, Boolean.FALSE)
      });
    }

    this.lat = lat;
    this.lng = lng;
    this.zoom = zoom;
    this.clusteringZoomPercentage = clusteringZoomPercentage;
    this.mode = mode;
    this.details = details;
  }

  public MapView() {
    // 63 sets all six bits, so the zeros and nulls passed here are all replaced: position (0, 0),
    // zoom 16, clustering 0.8, STANDARD mode, and TRAFFIC and THREE_D both false.
    this(0.0D, 0.0D, 0.0F, 0.0F, (Mode) null, (Map) null, 63);
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof MapView) {
        MapView view = (MapView)o;
        // Double.compare and Float.compare treat NaN as equal to itself and tell 0.0 apart from
        // -0.0, unlike ==; Intrinsics.areEqual also handles null mode or details.
        if (Double.compare(this.lat, view.lat) == 0 && Double.compare(this.lng, view.lng) == 0 && Float.compare(this.zoom, view.zoom) == 0 && Float.compare(this.clusteringZoomPercentage, view.clusteringZoomPercentage) == 0 && Intrinsics.areEqual(this.mode, view.mode) && Intrinsics.areEqual(this.details, view.details)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, with the 31-multiplier pattern; a null mode or details adds
    // 0.
    int result = Double.hashCode(this.lat);
    result = result * 31 + Double.hashCode(this.lng);
    result = result * 31 + Float.floatToIntBits(this.zoom);
    result = result * 31 + Float.floatToIntBits(this.clusteringZoomPercentage);
    Mode currentMode = this.mode;
    result = result * 31 + (currentMode != null ? currentMode.hashCode() : 0);
    Map<Details, Boolean> currentDetails = this.details;
    result = result * 31 + (currentDetails != null ? currentDetails.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MapView(lat=" + this.lat + ", lng=" + this.lng + ", zoom=" + this.zoom + ", clusteringZoomPercentage=" + this.clusteringZoomPercentage + ", mode=" + this.mode + ", details=" + this.details + ")";
  }
}
