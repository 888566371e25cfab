/*
 * Receives list management results from the core and passes each one on to every registered
 * ListManagementListener. Named results first update the service's server error flag. Listeners
 * are added and removed through the public listeners list.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

import app.callbacks.ListManagementObserver;

public class ListManagementCallback
        implements ListManagementObserver
{
    public CoreServiceManager service;
    public final ArrayList<ListManagementListener>
            listeners = new ArrayList<>(2);

    public ListManagementCallback(CoreServiceManager host)
    {
        service = host;
    }

    @Override
    public void onNamedResult(int result, String info)
    {
        // Only results 17 and 33 clear the server error flag; every other result code sets it.
        if (result == 17 || result == 33)
        { service.setServerError(false); }
        else { service.setServerError(true); }
        // Iterates a copy, so a listener may add or remove listeners during its callback without
        // disturbing the loop.
        for (ListManagementListener l :
                listeners.toArray(new ListManagementListener[]{}))
        { l.onResult(result, info); }
    }

    @Override
    public void onResult(int state)
    {
        Debugger.i("LMO", "listManagementResult");
        for (ListManagementListener l :
                listeners.toArray(new ListManagementListener[]{}))
        { l.onStatus(state); }
    }

    @Override
    public void onEntries(int msgType, int total, ListManagementResponse.LmEntry[] entries)
    {
        Debugger.i("LMO", "searchResults");
        for (ListManagementListener l :
                listeners.toArray(new ListManagementListener[]{}))
        { l.onSearchResults(msgType, total, entries); }
    }
}
