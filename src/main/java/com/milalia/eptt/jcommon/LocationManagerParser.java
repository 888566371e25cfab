/*
 * Turns a location-manager JSON reply into a LocationManagerResponse. Gson maps the reply onto
 * Response, whose success, failure and auth members match the top-level keys. If success is
 * missing or parsing throws, the failure is recorded in the shared ErrorListener and null is
 * returned.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public class LocationManagerParser
{
    private static final String TAG = "LMP";

    private Gson gson;

    public class Response
    {
        public LocationManagerResponse success;
        public WebserviceFailureResponse.Failure failure;
        public WebserviceRequest.Authenticator auth;
    }

    private RealJsonParser.ErrorListener errorListener;

    public LocationManagerParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;

        GsonBuilder builder = new GsonBuilder();
        // FailureDeserializer is used whenever a Failure appears in the reply, in place of default
        // field mapping.
        builder.registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureDeserializer());
        gson = builder.create();
    }

    public LocationManagerResponse parseLocationManagerResponse(String jsonMessage) {
        LocationManagerParser.Response response = null;
        try {
            // Exceptions are logged and leave response null, which is then handled like a reply
            // carrying no failure.
            response = gson.fromJson(jsonMessage, Response.class);
        } catch (Exception e) {
            Debugger.e(TAG, "Exception parsing location manager response: " + e.toString());
        }
        if (response == null || response.success == null) {
            // Success takes precedence when both members are present. A reply without its own
            // failure is recorded with code 32767.
            if (response == null || response.failure == null) {
                // no failure reported
                errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            } else {
                // return the server-reported failure
                errorListener.setFailure(response.failure);
            }
            return null;
        }
        return response.success;
    }
}
