/*
 * Floor states as int constants 0 to 5. getName maps each to its constant name and anything else,
 * such as 6 or -1, to "Unknown".
 */
package com.milalia.eptt.core.common;

/**
 * Floor states of a call, as held in CallController.floorState.
 */
public final class FloorState {

    public static final int IDLE = 0;

    public static final int REQUESTED = 1;

    public static final int GRANTED = 2;

    public static final int TAKEN = 3;

    public static final int RELEASED = 4;

    /**
     * REQUEST_OVERRIDE is the highest value; a state added after it also needs its own case in
     * getName, or it prints as "Unknown".
     */
    public static final int REQUEST_OVERRIDE = 5;

    public static final String getName(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case REQUESTED: return "REQUESTED";
            case GRANTED: return "GRANTED";
            case TAKEN: return "TAKEN";
            case RELEASED: return "RELEASED";
            case REQUEST_OVERRIDE: return "REQUEST_OVERRIDE";
            default: return "Unknown";
        }
    }
}
