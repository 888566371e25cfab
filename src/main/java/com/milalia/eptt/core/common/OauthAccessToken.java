/*
 * Only the access token has a field here; any other keys in the reply have nowhere to go.
 */
package com.milalia.eptt.core.common;

/**
 * The OAuth token endpoint reply; the field name is the JSON key.
 */
public class OauthAccessToken {
    public String access_token;
}
