/*
 * Sets one status on every message at once; the request name is fixed, and only status varies.
 */
package com.milalia.eptt.core.webservice;

public class StatusAllMessageRequest extends WebserviceRequest.Request
{
    public String request = "statusAllMessages";
    public int status;

    /**
     * status 1 marks all messages read, 2 deletes them all.
     */
    public StatusAllMessageRequest(int status) {
        this.status = status;
    }
}
