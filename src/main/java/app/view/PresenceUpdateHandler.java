/*
 * Takes presence arrays stored on the CallManager and writes them into list entries by position.
 * Both methods then pass the same list object to the session listener, cast to CoreEventListener.
 */
package app.view;

import app.audio.routing.CoreEventListener;
import app.callmanager.CallManager;
import app.core.api.AppLog;
import app.presence.listener.PresenceListener;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;

/**
 * Copies the presence states the server reported (one per list entry, in list order) into the
 * entries of the contact or group list and hands the updated list on to the session listener.
 */
public final class PresenceUpdateHandler implements PresenceListener {
    public final CallManager callManager;

    public PresenceUpdateHandler(CallManager callManager) {
        this.callManager = callManager;
    }

    public void updateContacts(ContactList contacts) {
        int[] states = callManager.contactStates;
        // Only as many entries as both sides have are updated. With 10 contacts and 8 states,
        // entries 0 to 7 are updated and entries 8 and 9 keep their old presence; extra states are
        // ignored.
        int count = Math.min(contacts.getEntryCount(), states.length);
        AppLog.debug1(8, "CM: updateContacts count=", count);
        for (int i = 0; i < count; i++) {
            ((ContactList.Entry) contacts.getEntry(i)).presence = states[i];
        }
        // With no session listener the entries are still updated, but nobody is told.
        if (callManager.sessionListener != null) {
            ((CoreEventListener) callManager.sessionListener).onListData(contacts);
        }
    }

    public void updateGroups(GroupList groups) {
        int[] states = callManager.groupStates;
        // Same pairing for groups, using groupStates.
        int count = Math.min(groups.getEntryCount(), states.length);
        AppLog.debug1(8, "CM: updateGroups count=", count);
        for (int i = 0; i < count; i++) {
            ((GroupList.Entry) groups.getEntry(i)).presence = states[i];
        }
        if (callManager.sessionListener != null) {
            ((CoreEventListener) callManager.sessionListener).onListData(groups);
        }
    }
}
