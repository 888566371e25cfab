/*
 * Base event record: timestamp, reason, cell id and an optional location that may be null.
 */
package app.protocol.eptt;

import com.milalia.eptt.core.common.LocationInfo;

public class LocationEvent {

    public int timestamp = 0;
    public int reason = 0;
    public int cellId = 0;
    public LocationInfo location = null;

    public LocationEvent() {
    }

}
