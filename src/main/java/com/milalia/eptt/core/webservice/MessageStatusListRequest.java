/*
 * Carries nothing but its fixed request name, getMessageStatusList.
 */
package com.milalia.eptt.core.webservice;

public class MessageStatusListRequest extends WebserviceRequest.Request
{
    public String request = "getMessageStatusList";
}
