/*
 * Processor states as int constants 0 to 4; getName returns the constant's name, or "Unknown" for
 * any other value such as 5.
 */
package com.milalia.eptt.core.common;

/**
 * States of the web-service TransactionProcessor.
 */
public final class TransactionProcessorState {

    public static final int IDLE = 0;

    public static final int BUSY = 1;

    public static final int PAUSED = 2;

    public static final int PAUSE_PENDING = 3;

    /**
     * BACKOFF is the highest value, so a state added after it needs its own case in getName.
     */
    public static final int BACKOFF = 4;

    public static final String getName(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case BUSY: return "BUSY";
            case PAUSED: return "PAUSED";
            case PAUSE_PENDING: return "PAUSE_PENDING";
            case BACKOFF: return "BACKOFF";
            default: return "Unknown";
        }
    }
}
