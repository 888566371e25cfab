/*
 * A request body that adds or deletes contacts: request names the operation, and uids lists the
 * users it applies to.
 */
package com.milalia.eptt.core.webservice;

public class ContactsRequest extends WebserviceRequest.Request
{
    public String request;
    public int[] uids;

    /**
     * The request name ("addContacts" or "deleteContacts") is sent as given; the uids array is
     * kept, not copied.
     */
    public ContactsRequest(String what, int[] uids) {
        request = what;
        this.uids = uids;
    }
}
