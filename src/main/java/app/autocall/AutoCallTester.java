/*
 * Runs an automated push-to-talk test loop on one group, driven by a single timer. Each time the
 * timer fires it does one step: start a group call, request or release the floor, or end the call.
 * It then moves to a new state, and setState arms the timer again. The timer reads the shared
 * state field when it fires, so every change must go through setState. Each step casts the host to
 * CallManager.AdhocListener to reach the call manager, so the host must implement it.
 */
package app.autocall;

import app.callbacks.CallEventSink;
import app.call.adhoc.CallManager;
import app.call.adhoc.CallSession;
import app.call.adhoc.FloorReleaseAction;
import app.call.adhoc.FloorRequestAction;
import app.audio.routing.CallEventListener;
import app.audio.routing.CallManagerBridge;
import app.call.event.AlarmTimers;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;

import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;

public class AutoCallTester {

    private static final String  TAG = "ACT";

    /**
     * Timer service; setState casts it to AlarmTimers to arm and cancel the timer.
     */
    public final LocationClientOptions scheduler;

    public AutoCallState state = AutoCallState.DISABLED;
    /**
     * Counts floor requests in the current call; reset to 0 when a call starts and compared with
     * config.burstsPerCall.
     */
    public int burstCount = 0;
    public final AutoCallTimer timer = new AutoCallTimer();
    /**
     * Time of the latest call start or floor request, used only to log how long the floor was held
     * before release.
     */
    public long callStartTime;
    public final AutoCallHost host;
    /**
     * Target group, -1 until set; used to start the call and to find its session again at each
     * later step.
     */
    public int groupId = -1;
    public final AutoCallTesterConfig config = new AutoCallTesterConfig();

    public AutoCallTester(LocationClientOptions scheduler, AutoCallHost host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    /**
     * Runs one step of the test cycle each time it fires; every branch except ordinal 0 ends by
     * calling setState, which arms or cancels this same timer.
     */
    public final class AutoCallTimer extends LocationClientOptions.BusyTimeout {

        public AutoCallTimer () {
            super();
            name = "AutomateTimer";
        }

        @Override
        public void expired() {
            // the timer acts on the ordinal of the current state
            switch (state.ordinal()) {
                case 0:
                    AppLog.debug1(2, TAG, " AutoCallTester disabled");
                    break;

                case 1: {
                    AppLog.debug1(8, TAG, " RELEASE PTT: " + (System.currentTimeMillis() - callStartTime));
                    CallSession session = CallManager.findActiveCallByGid(((CallManager.AdhocListener) host).getCallManager(), groupId);
                    // The session may already be gone; the state still advances, so the cycle goes
                    // on.
                    if (session != null) {
                        session.taskQueue.enqueue(new FloorReleaseAction(session));
                    }
                    setState(AutoCallState.PLAY);
                    break;
                }

                case 2: {
                    AppLog.debug1(8, TAG, " PRESS PTT");
                    burstCount++;
                    // With burstsPerCall = 3, the call starts with one floor request and a count
                    // of 0. The next two presses raise it to 1 and 2 and request again. The third
                    // press reaches 3 and ends the call, giving three floor requests per call.
                    if (burstCount >= config.burstsPerCall) {
                        AppLog.debug1(8, TAG, " END CALL: ");
                        CallSession session = CallManager.findActiveCallByGid(((CallManager.AdhocListener) host).getCallManager(), groupId);
                        if (session != null) {
                            session.endCallDeferred(2);
                        }
                        setState(AutoCallState.INTER_CALL);
                    } else {
                        callStartTime = System.currentTimeMillis();
                        setState(AutoCallState.RECORD);
                        CallSession session = CallManager.findActiveCallByGid(((CallManager.AdhocListener) host).getCallManager(), groupId);
                        if (session != null) {
                            session.taskQueue.enqueue(new FloorRequestAction(session, null, null));
                        }
                    }
                    break;
                }

                case 3: {
                    AppLog.debug1(8, TAG, " START CALL");
                    // A new call resets the burst count before its first floor request.
                    burstCount = 0;
                    callStartTime = System.currentTimeMillis();
                    setState(AutoCallState.RECORD);
                    int gid = groupId;
                    CallManager manager = ((CallManager.AdhocListener) host).getCallManager();
                    manager.autoCallSession = CallManager.startGroupCall(manager, gid, false);
                    // A null session stored on the manager means the call could not be started.
                    if (manager.autoCallSession == null) {
                        AppLog.debug1(1, "CMI: Failed to originate ACT call to gid=", gid);
                        AutoCallTester tester = manager.autoCall;
                        AppLog.debug1(8, TAG, " Stop AutoCallTester");
                        // Disabling cancels the timer; the lookup below still runs and enqueues a
                        // request only if a session for gid is found.
                        tester.setState(AutoCallState.DISABLED);
                    }
                    CallSession session = CallManager.findActiveCallByGid(manager, gid);
                    if (session != null) {
                        session.taskQueue.enqueue(new FloorRequestAction(session, null, null));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores the new state first, so the next expiry acts on it. It then arms the timer with the
     * config delay for that state's ordinal, or cancels it for ordinal 0, and reports the change
     * to each listener on the call manager's bridge.
     */
    public final void setState(AutoCallState newState) {
        AppLog.debug4(4, TAG, ": StateChange ", state, "->", newState);
        state = newState;
        switch (newState.ordinal()) {
            case 0:
                ((AlarmTimers) scheduler).cancelTimer(timer);
                break;

            case 1:
                ((AlarmTimers) scheduler).setTimer(timer, config.recordTimeout);
                break;

            case 2:
                ((AlarmTimers) scheduler).setTimer(timer, config.interBurstDelay);
                break;

            case 3:
                ((AlarmTimers) scheduler).setTimer(timer, config.startupDelay);
                break;
        }
        CallEventSink.CallSignalSink signalSink = ((CallManager.AdhocListener) host).getCallManager().listener;
        if (signalSink != null) {
            CallManagerBridge bridge = (CallManagerBridge) signalSink;
            // The listeners are copied to an array and notified while the list's lock is still
            // held.
            synchronized (bridge.listeners) {
                if (!bridge.listeners.isEmpty()) {
                    CallEventListener[] listeners = bridge.listeners.toArray(new CallEventListener[0]);
                    for (CallEventListener listener : listeners) {
                        listener.onAutoCallState(state);
                    }
                }
            }
        }
    }

    /**
     * Empty marker for the owner; the code casts it to CallManager.AdhocListener to reach the call
     * manager.
     */
    public interface AutoCallHost {
    }

}
