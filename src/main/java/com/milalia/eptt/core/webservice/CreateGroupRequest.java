/*
 * A create-group body whose request name is fixed by its initializer; the constructor sets the
 * group name, the personal flag and the initial member ids.
 */
package com.milalia.eptt.core.webservice;

public class CreateGroupRequest extends WebserviceRequest.Request
{
    public String request = "createGroup";
    public int personal;
    public String name;
    public int[] uids;

    /**
     * personal is sent as 1 for a personal group and 0 for a member group; the uids array holds
     * the initial members and is kept, not copied.
     */
    public CreateGroupRequest(boolean isPersonal, String name, int[] uids) {
        this.personal = isPersonal ? 1 : 0;
        this.name = name;
        this.uids = uids;
    }
}
