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

    /** Adds a receiver of named location results and errors; a listener is added only once. */
    public void addLocationListener(LocationListener listener)
    {
        synchronized (locationDispatcher.listeners)
        {
            if (!locationDispatcher.listeners.contains(listener))
            { locationDispatcher.listeners.add(listener); }
        }
    }

    public void removeLocationListener(LocationListener listener)
    {
        synchronized (locationDispatcher.listeners)
        { locationDispatcher.listeners.remove(listener); }
    }

    /**
     * Requests the named locations of the given users (null: every contact). Without the core's
     * location manager (the server does not offer it) nothing is requested.
     */
    public void requestLocations(int[] userIds)
    {
        LocationManager2 manager = ((CallManager)service.core).locManager;
        if (manager != null)
        { manager.requestLocations(userIds); }
    }

    public void requestGroupLocations(int gid)
    {
        LocationManager2 manager = ((CallManager)service.core).locManager;
        if (manager != null)
        { manager.requestGroupLocations(gid); }
    }
}
