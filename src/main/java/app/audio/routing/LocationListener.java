/*
 * Base for named location callbacks with empty bodies; subclasses override only what they need.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.NamedLocationInfo;

import java.util.HashMap;

public abstract class LocationListener
{
    public void onError(int state, String message)
    {
    }

    public void onLocations(HashMap<Integer, NamedLocationInfo> map)
    {
    }
}
