/*
 * Logs a stop message and sets the auto-call state to DISABLED unconditionally, from whatever
 * state it was in.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;
import app.core.api.AppLog;

import com.milalia.eptt.core.common.AutoCallState;

public class AutoCallStopper extends Event {
    public final CallManager manager;

    public AutoCallStopper(CallManager manager) {
        this.manager = manager;
    }

    @Override
    public void process() {
        AppLog.debug1(8, "ACT", " Stop AutoCallTester");
        manager.autoCall.setState(AutoCallState.DISABLED);
    }
}
