/*
 * Value pairing the enabled map mode with a map of on/off flags for each detail, compared, hashed
 * and printed over both.
 */
package app.map.model;

import com.milalia.eptt.android.googlemap.domain.MapView;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class MapConfigStateEvent {
    public MapView.Mode enabledMode;

    public Map<MapView.Details, Boolean> enabledDetails;

    public MapConfigStateEvent(MapView.Mode enabledMode, Map<MapView.Details, Boolean> enabledDetails) {
        Intrinsics.checkNotNullParameter(enabledMode, "enabledMode");
        Intrinsics.checkNotNullParameter(enabledDetails, "enabledDetails");
        this.enabledMode = enabledMode;
        // The caller's map is stored by reference, so later changes to it show up in equals,
        // hashCode and toString.
        this.enabledDetails = enabledDetails;
    }

    @Override
    public boolean equals(Object other){
        return this == other ||
                (other instanceof MapConfigStateEvent && Intrinsics.areEqual(this.enabledMode, ((MapConfigStateEvent)other).enabledMode) &&
                                Intrinsics.areEqual(this.enabledDetails, ((MapConfigStateEvent)other).enabledDetails));
    }

    @Override
    public int hashCode() {
        // The mode's hash times 31 plus the map's hash, which depends on its entries rather than
        // its map type.
        int hash = (this.enabledMode != null ? this.enabledMode.hashCode() : 0) * 31;
        hash += (this.enabledDetails != null ? this.enabledDetails.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "MapConfigStateEvent(enabledMode=" + this.enabledMode + ", enabledDetails=" + this.enabledDetails + ")";
    }

}
