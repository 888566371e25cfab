/*
 * Converts between web service text and core objects. It packs a list or a request into a string,
 * and parses list files, list, list manager, access token, message manager and location manager
 * responses back into objects.
 */
package app.core.api;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public interface ResponseParser {
    String packListFile(List list);

    String packWebserviceRequest(WebserviceRequest request);

    WebserviceFailureResponse.Failure getLastError();

    ListManagementResponse parseListManagerResponse(String response);

    List parseListResponse(String response, int size);

    List parseListFile(String response, int size);

    /**
     * Unlike the other parsers, this takes a Configuration to work on and returns a Failure
     * instead of a parsed object.
     */
    WebserviceFailureResponse.Failure parseConfigurationFile(Configuration configuration, String extra);

    OauthAccessToken parseAccessTokenResponse(String response);

    MessageManagerResponse parseMessageManagerResponse(String response);

    LocationManagerResponse parseLocationManagerResponse(String response);
}
