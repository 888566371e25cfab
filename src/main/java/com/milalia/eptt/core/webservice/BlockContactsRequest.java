/*
 * Carries a request to block or unblock contacts by user id, and the caller passes BLOCK or
 * UNBLOCK as the request name.
 */
package com.milalia.eptt.core.webservice;

public class BlockContactsRequest extends WebserviceRequest.Request
{
    public static final String BLOCK = "blockContacts";
    public static final String UNBLOCK = "unblockContacts";
    public String request;
    public int[] uids;

    public BlockContactsRequest(String what, int[] uids) {
        request = what;
        this.uids = uids;
    }
}
