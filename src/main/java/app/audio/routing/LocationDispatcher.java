/*
 * Receives named location results and errors from the core's location manager and passes them to
 * every registered LocationListener. Error states also update the service's server error flag. The
 * listeners list doubles as the lock and is held while callbacks run.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;

import app.callbacks.NamedLocationListener;

public class LocationDispatcher
        implements NamedLocationListener
{
    public CoreServiceManager service;
    public final ArrayList<LocationListener>
            listeners = new ArrayList<>(2);

    public LocationDispatcher(CoreServiceManager host)
    {
        service = host;
    }

    @Override
    public void onLocationError(int state, String message)
    {
        // States 34 and 33 clear the server error flag; any other state sets it.
        if (state == 34 || state == 33)
        { service.setServerError(false); }
        else { service.setServerError(true); }
        synchronized (listeners)
        {
            for (LocationListener l :
                    listeners.toArray(new LocationListener[]{}))
            {
                l.onError(state, message);
            }
        }
    }

    @Override
    public void onNamedLocations(NamedLocationInfo[] locations)
    {
        Debugger.i("LocMO", "locationResults, count=" + locations.length);
        // Keyed by user id, so when two entries share an id the later one wins. The same map
        // instance goes to each listener, so a change made by one listener is seen by the next.
        HashMap<Integer, NamedLocationInfo> map = new HashMap<>(locations.length);
        for (NamedLocationInfo n : locations) { map.put(n.userId, n); }
        synchronized (listeners)
        {
            for (LocationListener l :
                    listeners.toArray(new LocationListener[]{}))
            { l.onLocations(map); }
        }
    }
}
