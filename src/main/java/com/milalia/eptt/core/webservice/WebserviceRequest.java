/*
 * Wraps any Request payload in an envelope with an Authenticator that holds the nonce. The
 * constructor always creates a new Authenticator, so auth is set on every instance.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceRequest
{
    public static final class Authenticator {
        public String nonce;
    }

    public static abstract class Request {
    }

    public Authenticator auth;

    public Request data;

    public WebserviceRequest(Request data, String nonce) {
        auth = new Authenticator();

        this.data = data;
        auth.nonce = nonce;
    }

}
