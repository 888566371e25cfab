package com.milalia.eptt.core.common;

/**
 * These constants identify why a PTT call was terminated.
 */
public final class CallEndReason {

    /**
     * The codes must stay in step with getValue and getName; 0 is UNKNOWN and -1 means an unknown
     * name.
     */
    public static final int NO_RESOURCES = 1;    // Fatal app error
    public static final int USER_INITIATED = 2;  // User hangup
    public static final int UNAVAILABLE = 3;     // Release before call accept
    public static final int SIGNED_OUT = 4;      // Could not join call because not signed in
    public static final int NOT_RESPONDING = 5;  // Call not responding
    public static final int BUSY = 6;            // Can't make call because phone is busy (CALL_SETUP MT)
    public static final int LIST_NOT_SYNCED = 7; // Can't make call because contact list not synced
    public static final int GROUP_FULL = 8;      // Can't add anymore group members
    public static final int NO_PRIVS = 9;        // Insufficient privileges
    public static final int DND = 10;            // Do not disturb
    public static final int CIRCUIT_CALL = 11;   // Circuit call ended
    public static final int CALL_DROPPED = 12;   // Call dropped and could not be re-joined
    public static final int CRYPTO_ERROR = 13;   // Raised if there was an authentication failure in the received packet
    public static final int SILENT = 14;         // Silent call not supported
    public static final int USER_REJECT = 15;    // Reject button pressed or sent reject
    public static final int NO_ANSWER = 16;      // Call not answered
    public static final int OVERRIDE = 17;       // Call over-ridden by another
    public static final int DUPLICATE_GROUP = 18;
    public static final int REMOVED_FROM_GROUP = 19;
    public static final int NOT_SUPPORTED = 20;
    public static final int AMBIGUOUS_NAME = 21;
    public static final int EXTERNAL_NETWORK_UNAVAILABLE = 22;
    public static final int LISTEN_ONLY = 23; // Could not speak
    public static final int TRY_AGAIN = 24; // Call can't be completed at this time; try again later
    public static final int IDLE_TIMEOUT = 25; // Call disconnected due to inactivity
    public static final int TARGET_NOT_FOUND = 26; // Call failed because target cannot be found
    public static final int UNKNOWN = 0; // Unknown or not used

    /**
     * Matches ignoring case and returns -1 on no match, not UNKNOWN. A null name falls through to
     * -1 because equalsIgnoreCase returns false for null.
     */
    public static int getValue(String name) {
        if ("NO_RESOURCES".equalsIgnoreCase(name))
            return NO_RESOURCES;
        else if ("USER_INITIATED".equalsIgnoreCase(name))
            return USER_INITIATED;
        else if ("UNAVAILABLE".equalsIgnoreCase(name) || "UNAVAILAILABLE".equalsIgnoreCase(name))
            return UNAVAILABLE;
        else if ("SIGNED_OUT".equalsIgnoreCase(name))
            return SIGNED_OUT;
        else if ("NOT_RESPONDING".equalsIgnoreCase(name))
            return NOT_RESPONDING;
        else if ("BUSY".equalsIgnoreCase(name))
            return BUSY;
        else if ("LIST_NOT_SYNCED".equalsIgnoreCase(name))
            return LIST_NOT_SYNCED;
        else if ("GROUP_FULL".equalsIgnoreCase(name))
            return GROUP_FULL;
        else if ("NO_PRIVS".equalsIgnoreCase(name))
            return NO_PRIVS;
        else if ("DND".equalsIgnoreCase(name))
            return DND;
        else if ("CIRCUIT_CALL".equalsIgnoreCase(name))
            return CIRCUIT_CALL;
        else if ("CALL_DROPPED".equalsIgnoreCase(name))
            return CALL_DROPPED;
        else if ("CRYPTO_ERROR".equalsIgnoreCase(name))
            return CRYPTO_ERROR;
        else if ("SILENT".equalsIgnoreCase(name))
            return SILENT;
        else if ("USER_REJECT".equalsIgnoreCase(name))
            return USER_REJECT;
        else if ("NO_ANSWER".equalsIgnoreCase(name))
            return NO_ANSWER;
        else if ("OVERRIDE".equalsIgnoreCase(name))
            return OVERRIDE;
        else if ("DUPLICATE_GROUP".equalsIgnoreCase(name))
            return DUPLICATE_GROUP;
        else if ("REMOVED_FROM_GROUP".equalsIgnoreCase(name))
            return REMOVED_FROM_GROUP;
        else if ("NOT_SUPPORTED".equalsIgnoreCase(name))
            return NOT_SUPPORTED;
        else if ("AMBIGUOUS_NAME".equalsIgnoreCase(name))
            return AMBIGUOUS_NAME;
        else if ("EXTERNAL_NETWORK_UNAVAILABLE".equalsIgnoreCase(name))
            return EXTERNAL_NETWORK_UNAVAILABLE;
        else if ("LISTEN_ONLY".equalsIgnoreCase(name))
            return LISTEN_ONLY;
        else if ("TRY_AGAIN".equalsIgnoreCase(name))
            return TRY_AGAIN;
        else if ("IDLE_TIMEOUT".equalsIgnoreCase(name))
            return IDLE_TIMEOUT;
        else if ("TARGET_NOT_FOUND".equalsIgnoreCase(name))
            return TARGET_NOT_FOUND;
        else
            return -1;
    }

    /**
     * Any code not listed, including 0 and -1, gives "UNKNOWN", so name to code to name does not
     * always round-trip.
     */
    public static String getName(int reason) {
        switch (reason) {
            case NO_RESOURCES: return "NO_RESOURCES";
            case USER_INITIATED: return "USER_INITIATED";
            case UNAVAILABLE: return "UNAVAILABLE";
            case SIGNED_OUT: return "SIGNED_OUT";
            case NOT_RESPONDING: return "NOT_RESPONDING";
            case BUSY: return "BUSY";
            case LIST_NOT_SYNCED: return "LIST_NOT_SYNCED";
            case GROUP_FULL: return "GROUP_FULL";
            case NO_PRIVS: return "NO_PRIVS";
            case DND: return "DND";
            case CIRCUIT_CALL: return "CIRCUIT_CALL";
            case CALL_DROPPED: return "CALL_DROPPED";
            case CRYPTO_ERROR: return "CRYPTO_ERROR";
            case SILENT: return "SILENT";
            case USER_REJECT: return "USER_REJECT";
            case NO_ANSWER: return "NO_ANSWER";
            case OVERRIDE: return "OVERRIDE";
            case DUPLICATE_GROUP: return "DUPLICATE_GROUP";
            case REMOVED_FROM_GROUP: return "REMOVED_FROM_GROUP";
            case NOT_SUPPORTED: return "NOT_SUPPORTED";
            case AMBIGUOUS_NAME: return "AMBIGUOUS_NAME";
            case EXTERNAL_NETWORK_UNAVAILABLE: return "EXTERNAL_NETWORK_UNAVAILABLE";
            case LISTEN_ONLY: return "LISTEN_ONLY";
            case TRY_AGAIN: return "TRY_AGAIN";
            case IDLE_TIMEOUT: return "IDLE_TIMEOUT";
            case TARGET_NOT_FOUND: return "TARGET_NOT_FOUND";
            default: return "UNKNOWN";
        }
    }
}
