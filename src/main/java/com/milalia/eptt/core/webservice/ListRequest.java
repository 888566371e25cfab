/*
 * Asks for one list; request is fixed to getList by its initializer, while list and id choose
 * which list.
 */
package com.milalia.eptt.core.webservice;

public class ListRequest extends WebserviceRequest.Request
{
    public String request = "getList";
    public String list;
    public int id;

    /**
     * list is "contacts", "groups" or "members"; id is the group id for members and 0 otherwise.
     */
    public ListRequest(String list, int id) {
        this.list = list;
        this.id = id;
    }
}
