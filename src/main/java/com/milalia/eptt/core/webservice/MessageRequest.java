/*
 * A body that names one operation and the message id it applies to.
 */
package com.milalia.eptt.core.webservice;

public class MessageRequest extends WebserviceRequest.Request
{
    public String request;
    public int mid;

    /**
     * The request name (for example "getMessage") is sent as given.
     */
    public MessageRequest(String what, int mid) {
        request = what;
        this.mid = mid;
    }
}
