/*
 * Turns the auto-call cycle on by moving it from DISABLED to INTER_CALL, but only when it is
 * disabled and a target group id above zero has been set.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;

import com.milalia.eptt.core.common.AutoCallState;

public class AutoCallStarter extends Event {
    public final CallManager manager;

    public AutoCallStarter(CallManager manager) {
        this.manager = manager;
    }

    @Override
    public void process () {
        if (manager.autoCall.state == AutoCallState.DISABLED && manager.autoCall.groupId > 0) {
            manager.autoCall.setState(AutoCallState.INTER_CALL);
        }
    }
}
