/*
 * Starts a one-to-one adhoc call to a single list entry, which must be a contact or a group
 * member. It validates the entry and the manager's readiness and may hand off to a group call
 * instead. Otherwise it resolves the callee's id, names and rxMessages flag, builds the call
 * through CallManager.createAdhocCall and sends the invite to that user id.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;
import app.core.api.AppLog;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;

public class AdhocEntryCall extends Event {
    public final CallManager manager;
    public final List.Entry entry;
    public final int callType;
    public AdhocEntryCall(CallManager manager, List.Entry entry, int callType) {
        this.manager = manager;
        this.entry = entry;
        this.callType = callType;
    }

    @Override
    public void process() {
        int userId;
        String username;
        String firstName;
        String lastName;
        boolean rxMessages;

        // A null entry is rejected before logging, since the log line reads the entry's name and
        // id.
        if (entry == null) {
            AppLog.debug1(2, "CMI: cannot initiate adhoc call to null List.Entry, type=",
                    callType);
            manager.listener.onCallError(-1, 15, "Null List.Entry");
            return;
        }

        String failedName = entry.getFullyQualifiedName();
        if (failedName == null) {
            failedName = "(null)";
        }
        AppLog.debug5(32, "CMI: startAdhocCall type=", callType,
                ", userId=", entry.id, ", username=", failedName);
        // This is the same readiness check as the other adhoc starters; on failure the call is
        // refused without building anything.
        if (manager.state == 2 || !manager.platform.setEnabled(false) ||
                manager.packetProcessor.localUid == 0xFFFF) {
            AppLog.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            manager.listener.onCallError(-1, 19, null);
            return;
        }

        if (!(entry instanceof ContactList.Entry) && !(entry instanceof GroupMemberList.Entry)) {
            AppLog.debug1(2, "CMI: cannot initiate adhoc call to List.Entry type ",
                    entry.getClass().toString());
            manager.listener.onCallError(-1, 15, "Bad List.Entry");
            return;
        }

        // If matching group exists, use group call instead
        if (manager.enabled) {
            // Applies only while manager.enabled is set. The group is looked up by entry.id, even
            // for a group member, and the call goes out as a non-external group call.
            List.Entry groupEntry = null;
            if (null != manager.groups) {
                groupEntry = manager.groups.getEntryByUid(entry.id);
            }
            if (null != groupEntry) {
                CallManager.startGroupCall(manager, groupEntry.id, false);
                return;
            }
        }

        List.Entry target = entry;
        userId = target.id;
        // For contacts, the manager's own contact-list entry for that id replaces the passed entry
        // when one is found, so its names and flag are used.
        if (target instanceof ContactList.Entry) {
            if (null != manager.contacts) {
                List.Entry contactsEntry = manager.contacts.getEntryByUid(userId);
                if (null != contactsEntry) {
                    target = contactsEntry;
                }
            }
            ContactList.Entry i = (ContactList.Entry) target;
            firstName = i.firstName;
            lastName = i.lastName;
            rxMessages = i.rxMessages;
        } else {
            // Group members take userId from the member's userId field rather than from id, and
            // always get rxMessages true.
            GroupMemberList.Entry i = (GroupMemberList.Entry) target;
            firstName = i.firstName;
            lastName = i.lastName;
            rxMessages = true;
            userId = i.userId;
        }
        username = target.getFullyQualifiedName();
        if (username == null) {
            username = "(null)";
        }
        CallData call = CallManager.createAdhocCall(manager, callType, userId, username,
                firstName, lastName, rxMessages);
        // For contacts, the flag is set on the call again after creation, from the resolved entry.
        if (target instanceof ContactList.Entry) {
            call.rxMessages = ((ContactList.Entry) target).rxMessages;
        }
        CallManager.sendInvite(manager, call, userId);
    }
}
