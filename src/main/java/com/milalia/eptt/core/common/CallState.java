package com.milalia.eptt.core.common;

/**
 * These constants identify the current state of the mcptt call.
 */
public final class CallState {
    /**
     * Values from 0 to 3; parseString gives -1 for anything else.
     */
    public static final int IDLE = 0; // There is no call
    public static final int TRYING = 1; // Waiting for floor grant
    public static final int RINGING = 2; // Ringing audio waiting for answer or not
    public static final int IN_CALL = 3; // In call, including in the dead time between floor release and grant while holding a call, or held while waiting for answer;

    /**
     * The match is exact and case sensitive. A null string throws, because switch on a String
     * dereferences it.
     */
    public static final int parseString(String str) {
        switch(str) {
            case "IDLE": return IDLE;
            case "TRYING": return TRYING;
            case "RINGING": return RINGING;
            case "IN_CALL": return IN_CALL;
            default: return -1;
        }
    }

    /**
     * Any other value gives "Unknown", which parseString does not accept back.
     */
    public static final String getName(int state) {
        switch(state) {
            case IDLE: return "IDLE";
            case TRYING: return "TRYING";
            case RINGING: return "RINGING";
            case IN_CALL: return "IN_CALL";
            default: return "Unknown";
        }
    }
}
