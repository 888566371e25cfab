/*
 * Starts a group call for the chosen group, either from a regular selection or flagged as
 * external.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;

import com.milalia.eptt.core.common.GroupList;

public class GroupCallSelect extends Event {
    public final CallManager manager;
    public final boolean external;
    public final GroupList.Entry groupEntry;

    public GroupCallSelect(CallManager manager, boolean external, GroupList.Entry groupEntry) {
        this.manager = manager;
        this.external = external;
        this.groupEntry = groupEntry;
    }

    @Override
    public void process() {
        // External requests are refused with an error while the manager is not active; other
        // requests always go through.
        if (external && !manager.active) {
            manager.listener.onCallError(-1, 49, "External PTT");

            return;
        }

        CallManager.startGroupCall(manager, groupEntry.id, external);

        // After an external start, the group's id is also kept as the manager's emergencyGid.
        if (external) {
            manager.emergencyGid = groupEntry.id;
        }
    }
}
