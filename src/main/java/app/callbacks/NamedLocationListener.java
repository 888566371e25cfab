/*
 * Receives the named locations list, or a location error with its group.
 */
package app.callbacks;

import com.milalia.eptt.core.common.NamedLocationInfo;

/**
 * Named locations listener.
 *
 */
public interface NamedLocationListener {

    void onNamedLocations(NamedLocationInfo[] listNamedLocation);

    void onLocationError(int locationError, String group);
}
