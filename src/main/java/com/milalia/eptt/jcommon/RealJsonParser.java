/*
 * Implements ResponseParser by handing each call to a dedicated parser. Configuration goes to
 * RealConfigurationParser; list files, list responses and request packing go to ListParser; list-,
 * location- and message-manager replies go to their own parsers. All of them share one
 * ErrorListener, so getLastError returns the latest failure recorded by any of them. Access-token
 * replies are parsed directly with a plain Gson instance and do not touch the listener.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;
import app.core.api.ResponseParser;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.lists.ListParser;

/**
 * JSON parser implementation delegating to the specific parsers
 */
public class RealJsonParser
 implements ResponseParser
{
    // Stores the last failure seen during parsing
    public static class ErrorListener
    {
        /**
         * Starts as a default Failure and is replaced by each setFailure. A successful parse does
         * not reset it, so it can describe an earlier call.
         */
        private WebserviceFailureResponse.Failure lastFailure;

        public ErrorListener() {
            lastFailure = new WebserviceFailureResponse.Failure();
        }

        public void setFailure(WebserviceFailureResponse.Failure failure)
        { lastFailure = failure; }
    }

    private final ErrorListener errorListener;
    public RealConfigurationParser getConfigurationParser() { return configParser; }
    private final RealConfigurationParser configParser;
    private final ListParser listParser;
    private final ListManagerParser lmParser;
    private final LocationManagerParser locmParser;
    private final MessageManagerParser mmParser;


    public RealJsonParser() {
        super();
        // Created before the sub-parsers because each of their constructors keeps this one
        // instance.
        errorListener = new ErrorListener();
        configParser = new RealConfigurationParser(errorListener);
        listParser = new ListParser(errorListener);
        lmParser = new ListManagerParser(errorListener);
        locmParser = new LocationManagerParser(errorListener);
        mmParser = new MessageManagerParser(errorListener);
    }

    // An application level pull of last error
    @Override
    public WebserviceFailureResponse.Failure getLastError() {
        return errorListener.lastFailure;
    }

    @Override
    public OauthAccessToken parseAccessTokenResponse(String jsonMessage)
    {
        OauthAccessToken oauthAccessToken = null;
        // A null message, or one Gson cannot parse, returns null. The exception is only logged
        // through AppLog, and no failure is recorded.
        if (null != jsonMessage) {
            try {
                Gson gson = new Gson();

                oauthAccessToken = gson.fromJson(jsonMessage, OauthAccessToken.class

                );
            } catch (Exception e) {
                AppLog.exception(e);
            }
        }
        return (oauthAccessToken);
    }

    @Override
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration configuration, String algorithm) {
        return configParser.parseConfigurationFile(configuration, algorithm);
    }

    @Override
    public List parseListFile(String text, int key) {
        return listParser.parseListFile(text, key);
    }

    @Override
    public ListManagementResponse parseListManagerResponse(String jsonMessage) {
        return lmParser.parseListManagerResponse(jsonMessage);
    }

    @Override
    public List parseListResponse(String text, int key) {
        return listParser.parseListResponse(text, key);
    }

    @Override
    public LocationManagerResponse parseLocationManagerResponse(String jsonMessage) {
        return locmParser.parseLocationManagerResponse(jsonMessage);
    }

    @Override
    public MessageManagerResponse parseMessageManagerResponse(String jsonMessage) {
        return mmParser.parseMessageManagerResponse(jsonMessage);
    }

    @Override
    public String packListFile(List list) {
        return listParser.packListFile(list);
    }

    @Override
    public String packWebserviceRequest(WebserviceRequest wsrequest) {
        // The envelope with its nonce and payload is serialized by ListParser as well.
        return listParser.packWebserviceRequest(wsrequest);
    }
}
