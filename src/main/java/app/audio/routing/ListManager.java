/*
 * Front for the call manager's list-management component. Each request looks up listManager from
 * host.core, cast to CallManager, and enqueues a task on its webservice. When no listManager
 * exists, the request is answered at once through sink with code 17 and null. sink is also the
 * listener registry, and refreshSink installs it as the component's listener.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

import app.callmanager.CallManager;
import app.listmanagement.AddContactTask;
import app.listmanagement.CreatePersonalGroupTask;
import app.listmanagement.SearchTask;
import app.listmanagement.SetFavoriteContactTask;
import app.listmanagement.SetFavoriteGroupTask;

public class ListManager {
    public CoreServiceManager host;
    /**
     * Created once in the constructor; refreshSink installs emptyCallback instead only if this
     * field is set to null.
     */
    public ListManagementCallback sink;

    public ListManager(CoreServiceManager host) {
        this.host = host;
        this.sink = new ListManagementCallback(host);
        // Wires the sink right away when the call manager already has a list manager.
        this.refreshSink();
    }

    public void refreshSink() {
        // Looked up on each call rather than stored, and the method does nothing while the call
        // manager has none.
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            if (this.sink != null) {
                listManager.listener = this.sink;
            } else {
                listManager.listener = listManager.emptyCallback;
            }
        }

    }

    public void submitEntry(ListManagementResponse.LmEntry entry) {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            listManager.webservice.enqueue(new AddContactTask(listManager, entry));
        } else {
            sink.onNamedResult(17, null);
        }

    }

    public void addListener(ListManagementListener listener) {
        ListManagementCallback registry = this.sink;
        synchronized (registry.listeners) {
            Debugger.i("LMO", "addListener: " + listener);
            // The duplicate check and the add run under the listeners lock, so two concurrent adds
            // of the same listener cannot both pass; a duplicate throws IllegalArgumentException.
            if (registry.listeners.contains(listener)) {
                throw new IllegalArgumentException("duplicate listener");
            }

            try {
                registry.listeners.add(listener);
            } catch (Exception ignore) {
            }

        }

        // When the first listener arrives, the sink is installed again, so a list manager present
        // now but missing at construction gets it.
        if (registry.listeners.size() == 1) {
            this.refreshSink();
        }

    }

    public void removeListener(ListManagementListener listener) {
        ListManagementCallback registry = this.sink;
        synchronized (registry.listeners) {
            Debugger.i("LMO", "removeListener: " + listener);
            registry.listeners.remove(listener);
        }
    }

    public void submitContacts(String name, ContactList.Entry[] contacts) {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            listManager.webservice.enqueue(new CreatePersonalGroupTask(listManager, contacts, name));
        } else {
            sink.onNamedResult(17, null);
        }

    }

    public int getState() {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            // Returns the list manager's maxRetries, or -1 when there is no list manager.
            return listManager.maxRetries;
        } else {
            return -1;
        }
    }

    public void sendStatus(boolean enabled, String userBuffer, int offset) {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            // Only enabled and userBuffer reach the SearchTask.
            listManager.webservice.enqueue(new SearchTask(listManager, enabled, userBuffer));
        } else {
            sink.onNamedResult(17, null);
        }

    }

    public void setContactEnabled(ContactList.Entry contact, boolean enable) {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            // Only the contact's id is sent, together with the enable flag.
            listManager.webservice.enqueue(new SetFavoriteContactTask(listManager, contact.id, enable));
        } else {
            sink.onNamedResult(17, null);
        }

    }

    public void setGroupEnabled(GroupList.Entry group, boolean enable) {
        app.listmanagement.ListManager listManager = ((CallManager) this.host.core).listManager;
        if (listManager != null) {
            // Only the group's id is sent, together with the enable flag.
            listManager.webservice.enqueue(new SetFavoriteGroupTask(listManager, group.id, enable));
        } else {
            sink.onNamedResult(17, null);
        }

    }

}
