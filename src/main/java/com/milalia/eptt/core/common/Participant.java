/*
 * Holds one participant of a call, with ids, names, listen-only and emergency flags and a state
 * code. The nested State class defines those codes, converts them to and from names, and maps them
 * onto Presence values for display during a call.
 */
package com.milalia.eptt.core.common;

public final class Participant {
    /**
     * Each state is defined as the previous one plus one, giving 0 through 12, so inserting a
     * state shifts every later code.
     */
    public static final class State {
        public static final int UNAVAILABLE         = 0;
        public static final int WAITING_FOR_ANSWER  = UNAVAILABLE + 1;
        public static final int JOINED              = WAITING_FOR_ANSWER + 1;
        public static final int LEFT                = JOINED + 1;
        public static final int SERVER_RESOURCES    = LEFT + 1;
        public static final int SIGNED_OUT          = SERVER_RESOURCES + 1;
        public static final int NOT_RESPONDING      = SIGNED_OUT + 1;
        public static final int BUSY                = NOT_RESPONDING + 1;
        public static final int DND                 = BUSY + 1;
        public static final int SILENT              = DND + 1;
        public static final int CALL_DROPPED        = SILENT + 1;
        public static final int CIRCUIT_CALL        = CALL_DROPPED + 1;
        public static final int OVERRIDE            = CIRCUIT_CALL + 1;

        /**
         * Looks up exact names only; unknown names give -1, and null throws.
         */
        public static int parseString(String s) {
            switch (s) {
                case "UNAVAILABLE":
                    return UNAVAILABLE;
                case "WAITING_FOR_ANSWER":
                    return WAITING_FOR_ANSWER;
                case "JOINED":
                    return JOINED;
                case "LEFT":
                    return LEFT;
                case "SERVER_RESOURCES":
                    return SERVER_RESOURCES;
                case "SIGNED_OUT":
                    return SIGNED_OUT;
                case "NOT_RESPONDING":
                    return NOT_RESPONDING;
                case "BUSY":
                    return BUSY;
                case "DND":
                    return DND;
                case "SILENT":
                    return SILENT;
                case "CALL_DROPPED":
                    return CALL_DROPPED;
                case "CIRCUIT_CALL":
                    return CIRCUIT_CALL;
                case "OVERRIDE":
                    return OVERRIDE;
            }
            return -1;
        }

        /**
         * Collapses call states into the smaller Presence set: server resources, call dropped,
         * signed out, not responding and busy all become NOT_RESPONDING; unavailable, left and
         * waiting become UNAVAILABLE; OVERRIDE becomes IN_CALL.
         */
        public static int getInCallPresence(int pState) {
            switch (pState) {
                case SERVER_RESOURCES:
                    return Presence.NOT_RESPONDING;
                case DND:
                    return Presence.DND;
                case CALL_DROPPED:
                    return Presence.NOT_RESPONDING;
                case CIRCUIT_CALL:
                    return Presence.CIRCUIT_CALL;
                case SIGNED_OUT:
                    return Presence.NOT_RESPONDING;
                case NOT_RESPONDING:
                    return Presence.NOT_RESPONDING;
                case BUSY:
                    return Presence.NOT_RESPONDING;
                case UNAVAILABLE:
                case LEFT:
                case WAITING_FOR_ANSWER:
                    return Presence.UNAVAILABLE;
                case OVERRIDE:
                    return Presence.IN_CALL;
                case SILENT:
                    return Presence.SILENT;
            }
            // Reached by JOINED and by any code outside the table, such as -1, so an unknown state
            // shows as AVAILABLE.
            return Presence.AVAILABLE;
        }

        /**
         * Unlike parseString, which returns -1, this method turns any unknown code into "UNKNOWN".
         */
        public static String getName(int pState) {
            switch(pState) {
                case UNAVAILABLE:
                    return "UNAVAILABLE";
                case WAITING_FOR_ANSWER:
                    return "WAITING_FOR_ANSWER";
                case JOINED:
                    return "JOINED";
                case LEFT:
                    return "LEFT";
                case SERVER_RESOURCES:
                    return "SERVER_RESOURCES";
                case SIGNED_OUT:
                    return "SIGNED_OUT";
                case NOT_RESPONDING:
                    return "NOT_RESPONDING";
                case BUSY:
                    return "BUSY";
                case DND:
                    return "DND";
                case SILENT:
                    return "SILENT";
                case CALL_DROPPED:
                    return "CALL_DROPPED";
                case CIRCUIT_CALL:
                    return "CIRCUIT_CALL";
                case OVERRIDE:
                    return "OVERRIDE";
                default:
                    return "UNKNOWN";
            }
        }
    }

    public int index;
    public int userId;
    public String name;
    public String firstName;
    public String lastName;
    /**
     * Holds a State code, not a Presence code; State.getInCallPresence converts it.
     */
    public int state;
    public boolean listenOnly = false;
    public boolean isEmergency = false;

    public Participant() {

    }

    /**
     * Copies every field except isEmergency, which stays false in the copy; a null source leaves
     * all defaults.
     */
    public Participant(Participant old) {
        if (old == null) {
            return;
        }
        index = old.index;
        userId = old.userId;
        name = old.name;
        firstName = old.firstName;
        lastName = old.lastName;
        state = old.state;
        listenOnly = old.listenOnly;
    }
}
