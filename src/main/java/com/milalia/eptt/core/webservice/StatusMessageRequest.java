/*
 * A web service request whose request field defaults to "statusMessage" and carries the mid and
 * status given to the constructor.
 */
package com.milalia.eptt.core.webservice;

public class StatusMessageRequest extends WebserviceRequest.Request
{
    public String request = "statusMessage";
    public int mid;
    public int status;

    public StatusMessageRequest(int mid, int status) {
        this.mid = mid;
        this.status = status;
    }
}
