/*
 * Value object holding the states of five map buttons; equals, hashCode and toString all cover the
 * five fields.
 */
package app.map.model;

import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonsStateEvent {

    public final MapViewModel.Listener.GeoButtonStateEnum geoSelectButton;

    public final boolean configureButton;

    /**
     * Unlike the other fields this one is not final, so changing it after the event is placed in a
     * hashed collection changes its hash code.
     */
    public MapViewModel.Listener.ShowAllButtonStateEnum showAllButton;

    public final boolean refreshButton;

    public final LocationUseCase.Listener.TrackMeButtonStateEnum triMeButton;

    public ButtonsStateEvent(MapViewModel.Listener.GeoButtonStateEnum geoSelectButton, boolean configureButton, MapViewModel.Listener.ShowAllButtonStateEnum showAllButton, boolean refreshButton, LocationUseCase.Listener.TrackMeButtonStateEnum triMeButton) {
        // The three enum states must be non-null; the two flags are primitives and need no check.
        Intrinsics.checkNotNullParameter(geoSelectButton, "geoSelectButton");
        Intrinsics.checkNotNullParameter(showAllButton, "showAllButton");
        Intrinsics.checkNotNullParameter(triMeButton, "triMeButton");
        this.geoSelectButton = geoSelectButton;
        this.configureButton = configureButton;
        this.showAllButton = showAllButton;
        this.refreshButton = refreshButton;
        this.triMeButton = triMeButton;
    }

    @Override
    public boolean equals(Object other) {
        // Two events are equal when all five fields match, with the enums compared by equals.
        return this == other ||
                (other instanceof ButtonsStateEvent && Intrinsics.areEqual(this.geoSelectButton, ((ButtonsStateEvent)other).geoSelectButton) && this.configureButton == ((ButtonsStateEvent)other).configureButton && Intrinsics.areEqual(this.showAllButton, ((ButtonsStateEvent)other).showAllButton) && this.refreshButton == ((ButtonsStateEvent)other).refreshButton && Intrinsics.areEqual(this.triMeButton, ((ButtonsStateEvent)other).triMeButton));
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash in which each flag adds 1 or 0. For example, a true
        // configureButton adds 1 times 31 cubed, that is 29791, to the enum terms, while a false
        // refreshButton adds nothing.
        int hash = this.geoSelectButton != null ? this.geoSelectButton.hashCode() : 0;
        hash = hash * 31;
        int configureTmp = this.configureButton ? 1 : 0;
        if (configureTmp != 0)
            configureTmp = 1;
        hash = (hash + configureTmp) * 31;
        hash = (hash + (this.showAllButton != null ? this.showAllButton.hashCode() : 0)) * 31;
        configureTmp = this.refreshButton ? 1 : 0;
        if (configureTmp != 0)
            configureTmp = 1;
        return (hash + configureTmp) * 31 + (this.triMeButton != null ? this.triMeButton.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ButtonsStateEvent(geoSelectButton=" + this.geoSelectButton + ", configureButton=" + this.configureButton + ", showAllButton=" + this.showAllButton + ", refreshButton=" + this.refreshButton + ", triMeButton=" + this.triMeButton + ")";
    }
}
