/*
 * Asks for messages from a given id onward; request is fixed to getMessageList, and the Date
 * reference is stored as passed.
 */
package com.milalia.eptt.core.webservice;

import java.util.Date;

public class MessageListRequest extends WebserviceRequest.Request
{
    public String request = "getMessageList";
    public int mid;
    public Date timestamp;

    /**
     * Lists messages from mid on; a null timestamp is left out of the request body.
     */
    public MessageListRequest(int mid, Date timestamp) {
        this.mid = mid;
        this.timestamp = timestamp;
    }
}
