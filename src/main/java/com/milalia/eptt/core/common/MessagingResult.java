/*
 * Converts messaging result codes to and from their names. Codes 0 to 5 and the failure codes 100
 * and 101 form the known set, and each direction has its own fallback for input outside it.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {
    public static final int SUCCESS = 0;
    public static final int AUTHENTICATION_FAILURE = 1;
    public static final int COMMAND_FAILURE = 2;
    public static final int INVALID_PARAMS = 3;
    public static final int INVALID_MID = 4;
    public static final int NOT_ALLOWED = 5;
    public static final int BAD_RESPONSE = 100;
    public static final int UNKNOWN_FAILURE = 101;

    /**
     * Matching is exact and case-sensitive; an unrecognised name yields -1, which is not one of
     * the defined codes, and a null string throws because a switch on a null String does.
     */
    public static final int parseString(String str) {
        switch (str) {
            case "SUCCESS":
                return 0;
            case "AUTHENTICATION_FAILURE":
                return 1;
            case "COMMAND_FAILURE":
                return 2;
            case "INVALID_PARAMS":
                return 3;
            case "INVALID_MID":
                return 4;
            case "NOT_ALLOWED":
                return 5;
            case "BAD_RESPONSE":
                return 100;
            case "UNKNOWN_FAILURE":
                return 101;
        }
        return -1;
    }

    /**
     * Any code outside the eight defined values, including the -1 returned by parseString, gives
     * "UNKNOWN".
     */
    public static final String getName(int code) {
        switch (code) {
            case 0:
                return "SUCCESS";
            case 1:
                return "AUTHENTICATION_FAILURE";
            case 2:
                return "COMMAND_FAILURE";
            case 3:
                return "INVALID_PARAMS";
            case 4:
                return "INVALID_MID";
            case 5:
                return "NOT_ALLOWED";
            case 100:
                return "BAD_RESPONSE";
            case 101:
                return "UNKNOWN_FAILURE";
        }
        return "UNKNOWN";
    }
}
