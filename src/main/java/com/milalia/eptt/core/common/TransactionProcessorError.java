/*
 * Defines integer codes 1 to 8 for transaction failures, and converts each code to its constant's
 * name and back, for display or storage.
 */
package com.milalia.eptt.core.common;

public class TransactionProcessorError {

    public static final int GENERAL = 1;
    public static final int SOCKET_CLOSED = 2;

    public static final int SECURITY_VIOLATION = 3;

    public static final int SIGNATURE_FAILURE = 4;

    public static final int NO_DATA = 5;

    /** The transaction was canceled. */
    public static final int TRANSACTION_CANCELED = 6;

    public static final int SSL_HANDSHAKE_FAILURE = 7;

    /** Timed Out before getting the response. */
    public static final int TIMEOUT = 8;


    /**
     * Tests each code in turn; 0, negatives and anything above 8 give "UNKNOWN", so
     * parseString(getName(x)) returns x for 1 to 8 and -1 otherwise.
     */
    public static String getName(int name) {
        if (name == GENERAL) return "GENERAL";
        if (name == SOCKET_CLOSED) return "SOCKET_CLOSED";
        if (name == SECURITY_VIOLATION) return "SECURITY_VIOLATION";
        if (name == SIGNATURE_FAILURE) return "SIGNATURE_FAILURE";
        if (name == NO_DATA) return "NO_DATA";
        if (name == TRANSACTION_CANCELED) return "TRANSACTION_CANCELED";
        if (name == SSL_HANDSHAKE_FAILURE) return "SSL_HANDSHAKE_FAILURE";
        if (name == TIMEOUT) return "TIMEOUT";
        return "UNKNOWN";
    }

    /**
     * Matching is exact and case-sensitive, and any other text, including "UNKNOWN", gives -1; a
     * null argument throws NullPointerException, because a Java string switch calls hashCode on
     * it.
     */
    public static int parseString(String tpe) {
        switch (tpe) {
            case "GENERAL": return GENERAL;
            case "SOCKET_CLOSED": return SOCKET_CLOSED;
            case "SECURITY_VIOLATION": return SECURITY_VIOLATION;
            case "SIGNATURE_FAILURE": return SIGNATURE_FAILURE;
            case "NO_DATA": return NO_DATA;
            case "TRANSACTION_CANCELED": return TRANSACTION_CANCELED;
            case "SSL_HANDSHAKE_FAILURE": return SSL_HANDSHAKE_FAILURE;
            case "TIMEOUT": return TIMEOUT;
            default: return -1;
        }
    }
}
