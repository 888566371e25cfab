/*
 * A body that changes one group's membership: gid picks the group, and uids names the users added
 * to it or removed from it.
 */
package com.milalia.eptt.core.webservice;

public class GroupMembersRequest extends WebserviceRequest.Request
{
    public String request;
    public int gid;
    public int[] uids;

    /**
     * The request name ("addMembersToGroup" or "deleteMembersFromGroup") is sent as given; the
     * uids array is kept, not copied.
     */
    public GroupMembersRequest(String what, int gid, int[] uids) {
        request = what;
        this.gid = gid;
        this.uids = uids;
    }
}
