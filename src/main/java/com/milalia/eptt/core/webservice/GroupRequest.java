/*
 * A body for an operation on one group: gid identifies the group, and request names the operation.
 */
package com.milalia.eptt.core.webservice;

public class GroupRequest extends WebserviceRequest.Request
{
    public String request;
    public int gid;

    /**
     * The request name ("addGroup", "removeGroup", "deleteGroup", "hideGroup") is sent as given.
     */
    public GroupRequest(String what, int gid) {
        request = what;
        this.gid = gid;
    }
}
