package app.audio.routing;

import app.callmanager.CallManager;
import app.location2.LocationManager2;

/**
 * Creates the location dispatcher and attaches it to the core's location manager.
 */
public class LocationBinder
{
    public CoreServiceManager service;
    public LocationDispatcher locationDispatcher;

    public LocationBinder(CoreServiceManager service)
    {
        this.service = service;
        locationDispatcher = new LocationDispatcher(service);
        bindLocationListener();
    }

    /**
     * Does nothing when the core has no location manager. Without a dispatcher, the manager's
     * empty callback is installed instead of null.
     */
    public void bindLocationListener()
    {
        LocationManager2 temp = ((CallManager)service.core).locManager;
        if (temp != null)
        {
            if (locationDispatcher != null)
            { temp.namedLocationListener = locationDispatcher; }
            else { temp.namedLocationListener = temp.emptyCallback; }
        }
    }
}
