/*
 * Asks for contact information on the given user ids and sends the token along with them.
 */
package com.milalia.eptt.core.webservice;

public class GetContactInfoRequest extends WebserviceRequest.Request
{
    public String request = "getContactInfo";
    public int[] uids;
    public String token;

    public GetContactInfoRequest(int[] uids, String token) {
        this.uids = uids;
        this.token = token;
    }
}
