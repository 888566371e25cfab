/*
 * Holds the call manager's states as int constants. getName turns one into its constant's name,
 * and any other value, such as 3 or -1, into "Unknown".
 */
package com.milalia.eptt.core.common;

/**
 * States of the call manager (app.call.adhoc.CallManager.state).
 */
public final class CallManagerState {

    public static final int IDLE = 0;

    public static final int CREATING = 1;

    public static final int BUSY = 2;

    public static final String getName(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case CREATING: return "CREATING";
            case BUSY: return "BUSY";
            default: return "Unknown";
        }
    }
}
