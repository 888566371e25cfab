/*
 * Records the given group's id as the auto-call target without starting the cycle, which
 * AutoCallStarter does only once this id is above zero.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;

import com.milalia.eptt.core.common.GroupList;

public class AutoCallTargetSet extends Event {
    public final CallManager manager;
    public final GroupList.Entry groupEntry;

    public AutoCallTargetSet(CallManager manager, GroupList.Entry groupEntry) {
        this.manager = manager;
        this.groupEntry = groupEntry;
    }

    @Override
    public void process() {
        manager.autoCall.groupId = groupEntry.id;
    }
}
