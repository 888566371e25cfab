/*
 * Base for list management callbacks with empty bodies, so a subclass overrides only what it
 * needs.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.ListManagementResponse;

public abstract class ListManagementListener
{
    public void onResult(int result, String info)
    {
    }

    public void onStatus(int result)
    {
    }

    public void onSearchResults(int msgType, int total, ListManagementResponse.LmEntry[] entries)
    {
    }
}
