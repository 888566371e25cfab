/*
 * Declares callbacks from the call manager: incoming-call admission checks, manager state changes,
 * cancelled calls, per-call errors and call creation.
 */
package app.callbacks;

public interface CallEventSink {

    public interface CallSignalSink {
        int checkIncomingCallAllowed(boolean override);

        void onCallManagerStateChanged(int state);

        void onCallCanceled(boolean groupCall, int reason, boolean emergency);

        void onCallError(int cidx, int state, String content);

        void onCallCreated(CallCallback cc);
    }

}
