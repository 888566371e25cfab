package com.milalia.eptt.core.common;

/**
 * Simple scheme which maps to state names.
 */
@SuppressWarnings("WeakerAccess")
public final class SessionState {

    /** The initial state. */
    public static final int STOPPED = 0;

    /** User needs to provision. */
    public static final int UNREGISTERED = 1;

    /** Back-end server registration currently in progress. */
    public static final int REGISTERING = 2;

    /** Authentication in progress. */
    public static final int AUTHENTICATING = 3;

    /** Registered and established. */
    public static final int IDLE = 4;

    /** Software Update is in progress. */
    public static final int UPDATE = 7;

    /** Need to pull in contacts */
    public static final int LIST_SYNC = 8;

    /** Configuration is changing. */
    public static final int CONFIG_UPDATE = 9;

    /** Provisioning in progress. */
    public static final int PROVISION = 10;

    /** The state when a normal registered session goes offline. */
    public static final int NETWORK_OFFLINE = 11;

    /** Offline, in a voice call. */
    public static final int NETWORK_OFFLINE_VOICECALL = 12;

    /** Offline, radio off. */
    public static final int NETWORK_OFFLINE_RADIO_OFF = 13;

    /** Deregistering in progress. */
    public static final int DEREGISTERING = 14;

    /** User Authentication in progress. */
    public static final int USER_AUTHENTICATION = 15;

    /**
     * Gives a display name for a state. Any undefined value, including the unused 5 and 6, returns
     * "Unknown" rather than throwing.
     */
    public static final String getName(int state) {
        switch (state) {
            case STOPPED: return "STOPPED";
            case UNREGISTERED: return "UNREGISTERED";
            case REGISTERING: return "REGISTERING";
            case AUTHENTICATING: return "AUTHENTICATING";
            case IDLE: return "IDLE";
            case UPDATE: return "UPDATE";
            case LIST_SYNC: return "LIST_SYNC";
            case CONFIG_UPDATE: return "CONFIG_UPDATE";
            case PROVISION: return "PROVISION";
            case NETWORK_OFFLINE: return "NETWORK_OFFLINE";
            case NETWORK_OFFLINE_VOICECALL: return "NETWORK_OFFLINE_VOICECALL";
            case NETWORK_OFFLINE_RADIO_OFF: return "NETWORK_OFFLINE_RADIO_OFF";
            case DEREGISTERING: return "DEREGISTERING";
            case USER_AUTHENTICATION: return "USER_AUTHENTICATION";
            default: return "Unknown";
        }
    }

    /**
     * This is the reverse of getName for the defined names. Matching is exact and case-sensitive,
     * and an unknown name returns -1. A null name throws NullPointerException because it is a
     * string switch. "Unknown" does not map back to a state.
     */
    public static final int parseString(String name) {
        switch (name) {
            case "STOPPED": return STOPPED;
            case "UNREGISTERED": return UNREGISTERED;
            case "REGISTERING": return REGISTERING;
            case "AUTHENTICATING": return AUTHENTICATING;
            case "IDLE": return IDLE;
            case "UPDATE": return UPDATE;
            case "LIST_SYNC": return LIST_SYNC;
            case "CONFIG_UPDATE": return CONFIG_UPDATE;
            case "PROVISION": return PROVISION;
            case "NETWORK_OFFLINE": return NETWORK_OFFLINE;
            case "NETWORK_OFFLINE_VOICECALL": return NETWORK_OFFLINE_VOICECALL;
            case "NETWORK_OFFLINE_RADIO_OFF": return NETWORK_OFFLINE_RADIO_OFF;
            case "DEREGISTERING": return DEREGISTERING;
            case "USER_AUTHENTICATION": return USER_AUTHENTICATION;
            default: return -1;
        }
    }
}
