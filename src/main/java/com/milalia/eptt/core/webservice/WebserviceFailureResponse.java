/*
 * Plain public-field types with no checks, so nothing stops success and failure from both being
 * set or both being null; a reader of a reply has to test each one.
 */
package com.milalia.eptt.core.webservice;

/**
 * A web service reply: either a success body or a failure with a code and details.
 */
public class WebserviceFailureResponse {
    public Object success;
    public Failure failure;

    public static class Failure {
        public int code;
        public Details details;
        public String detailString;

        public Failure() {
        }

        public Failure(int code) {
            this.code = code;
        }

        /**
         * Overwrites code and details together and leaves detailString as it was.
         */
        public void set(int code, Details details) {
            this.code = code;
            this.details = details;
        }
    }

    public static class Details {
        public String param;
        public String value;

        public Details(String param, String value) {
            this.param = param;
            this.value = value;
        }
    }
}
