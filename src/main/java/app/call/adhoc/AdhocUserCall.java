/*
 * Starts a one-to-one adhoc call to a bare user id and name. It runs the same readiness check and
 * group-call hand-off as the other adhoc starters. It then prefers the contact list's username and
 * rxMessages flag for that id, builds the call with empty first and last names, and sends the
 * invite.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;
import app.core.api.AppLog;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;

public class AdhocUserCall extends Event {
    public final CallManager manager;
    public final int callType;
    public final int userId;
    public final String username;

    public AdhocUserCall(CallManager manager, int callType, int userId, String username) {
        this.manager = manager;
        this.callType = callType;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public void process() {
        String username;
        boolean rxMessages;

        AppLog.debug5(32, "CMI: startAdhocCall type=", callType,
                ", userId=", userId, ", username=", this.username != null ? this.username : "(null)");
        if (manager.state == 2 || !manager.platform.setEnabled(false) ||
                manager.packetProcessor.localUid == 0xFFFF) {
            AppLog.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            manager.listener.onCallError(-1, 19, null);
            return;
        }

        // If matching group exists, use group call instead
        if (manager.enabled) {
            // Matches a group by the user id, and only while manager.enabled is set.
            List.Entry groupEntry = null;
            if (null != manager.groups) {
                groupEntry = manager.groups.getEntryByUid(userId);
            }
            if (null != groupEntry) {
                CallManager.startGroupCall(manager, groupEntry.id, false);
                return;
            }
        }

        // These defaults apply when no contact list exists or the id is not in it: the given name
        // and rxMessages true.
        username = this.username;
        rxMessages = true;
        if (null != manager.contacts) {
            ContactList.Entry contactsEntry = manager.contacts.getEntryByUid(userId);
            if (null != contactsEntry) {
                username = contactsEntry.username;
                rxMessages = contactsEntry.rxMessages;
            }
        }
        // A missing name becomes the literal "(null)", whether it came from the caller or from the
        // contact entry.
        if (null == username) {
            username = "(null)";
        }
        CallData call = CallManager.createAdhocCall(manager, callType, userId, username,
                "", "", rxMessages);
        CallManager.sendInvite(manager, call, userId);
    }
}
