/*
 * Names the kinds of messaging transactions as codes 0 through 7 and converts between codes and
 * names. parseString and getName are inverses over that range, so a name passed through
 * parseString and then getName comes back unchanged.
 */
package com.milalia.eptt.core.common;

public final class MessagingTransactionType {
    /**
     * Codes are contiguous from 0 to 7; a new type has to be added to both switches below for the
     * two conversions to keep matching.
     */
    public static final int GET_MESSAGE_LIST    = 0;
    public static final int GET_MESSAGE         = 1;
    public static final int SEND_MESSAGE        = 2;
    public static final int STATUS_MESSAGE      = 3;
    public static final int MARK_ALL_AS_READ    = 4;
    public static final int DELETE_ALL          = 5;
    public static final int GET_STATUS_LIST     = 6;
    public static final int GET_MESSAGE_STATE   = 7;

    /**
     * Any name not listed returns -1; the match is exact and case-sensitive, and a null string
     * throws.
     */
    public static int parseString(String s) {
        switch (s) {
            case "GET_MESSAGE_LIST":
                return GET_MESSAGE_LIST;
            case "GET_MESSAGE":
                return GET_MESSAGE;
            case "SEND_MESSAGE":
                return SEND_MESSAGE;
            case "STATUS_MESSAGE":
                return STATUS_MESSAGE;
            case "MARK_ALL_AS_READ":
                return MARK_ALL_AS_READ;
            case "DELETE_ALL":
                return DELETE_ALL;
            case "GET_STATUS_LIST":
                return GET_STATUS_LIST;
            case "GET_MESSAGE_STATE":
                return GET_MESSAGE_STATE;
        }
        return -1;
    }

    /**
     * The cases are in a different order from the numbers, but every defined code is covered;
     * other values, such as -1, give "UNKNOWN".
     */
    public static String getName(int type) {
        switch (type) {
            case GET_MESSAGE:
                return "GET_MESSAGE";
            case GET_MESSAGE_LIST:
                return "GET_MESSAGE_LIST";
            case SEND_MESSAGE:
                return "SEND_MESSAGE";
            case STATUS_MESSAGE:
                return "STATUS_MESSAGE";
            case MARK_ALL_AS_READ:
                return "MARK_ALL_AS_READ";
            case DELETE_ALL:
                return "DELETE_ALL";
            case GET_STATUS_LIST:
                return "GET_STATUS_LIST";
            case GET_MESSAGE_STATE:
                return "GET_MESSAGE_STATE";
        }
        return "UNKNOWN";
    }
}
