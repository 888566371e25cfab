/*
 * Maps the data session state numbers to log names and keeps no state.
 */
package app.state;

/**
 * Names of the data session states held in DataSession.state, for logging. 1 records while the
 * floor is requested, 3 records and sends once granted; when recording ends they become 2 and 4,
 * and 4 drains the queued voice before going back to 0. 5 plays received voice.
 */
public final class SessionStates {

    /**
     * Any other value, negatives included, gives "Unknown" rather than an exception; for example,
     * 3 gives "SENDING".
     */
    public static String name(int state) {
        switch (state) {
            case 0: return "IDLE";
            case 1: return "RECORDING";
            case 2: return "RECORD_DONE";
            case 3: return "SENDING";
            case 4: return "SEND_DONE";
            case 5: return "PLAYING";
            default: return "Unknown";
        }
    }
}
