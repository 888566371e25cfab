/*
 * Carries a request to block or unblock groups by group id, and the caller passes BLOCK or UNBLOCK
 * as the request name.
 */
package com.milalia.eptt.core.webservice;

public class BlockGroupsRequest extends WebserviceRequest.Request
{
    public static final String BLOCK = "blockGroups";
    public static final String UNBLOCK = "unblockGroups";
    public String request;
    public int[] gids;

    public BlockGroupsRequest(String what, int[] gids) {
        request = what;
        this.gids = gids;
    }
}
