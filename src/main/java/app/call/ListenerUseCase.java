/*
 * Registers and unregisters UI listeners with whatever service core is bound at the moment of the
 * call. Core and list management listeners go through those objects' own add and remove methods.
 * Call manager, channel selector and message listeners are put straight into the owners' lists
 * through add and remove, which lock each list and skip duplicates. Every lookup starts again from
 * the connection, so a rebind is picked up on the next call.
 */
package app.call;

import app.audio.routing.CallEventListener;
import app.audio.routing.CallItem;
import app.audio.routing.CallListener;
import app.audio.routing.ChannelSelector;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.EventCallbacks;
import app.audio.routing.GroupListener;
import app.audio.routing.ListManagementListener;
import app.audio.routing.ListManager;
import app.audio.routing.MessageManager;
import app.audio.routing.ServiceListener;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.service.ESChatCallManager;

import java.util.List;

/**
 * Attaches UI listeners to the running service: core (service) listeners, call manager listeners,
 * channel selector listeners, per-call listeners, list management listeners and message
 * listeners. Nothing is attached while
 * the service is not bound; callers register again from their bound callbacks.
 */
public final class ListenerUseCase {

    private static CoreServiceManager core() {
        return ESChatServiceConnection.INSTANCE.getCoreManager();
    }

    private static List<CallEventListener> callManagerListeners() {
        CoreServiceManager core = core();
        ESChatCallManager callManager = core != null ? core.callManager : null;
        // Call manager listeners live in the emergencyStateTracker's list. This returns null when
        // any link is missing.
        return callManager != null ? callManager.emergencyStateTracker.listeners : null;
    }

    private static List<GroupListener> channelSelectorListeners() {
        CoreServiceManager core = core();
        ChannelSelector selector = core != null ? core.headsetMonitor : null;
        return selector != null ? selector.selectionListeners : null;
    }

    private static List<EventCallbacks> messageListeners() {
        CoreServiceManager core = core();
        MessageManager messages = core != null ? core.messageManager : null;
        return messages != null ? messages.dispatcher.listeners : null;
    }

    /**
     * Locking the list itself makes the contains check and the add one step for other code that
     * locks the same list. Adding twice registers once, and a null list makes this a no-op.
     */
    private static <T> void add(List<T> list, T listener) {
        if (list != null) {
            synchronized (list) {
                if (!list.contains(listener)) {
                    list.add(listener);
                }
            }
        }
    }

    private static <T> void remove(List<T> list, T listener) {
        if (list != null) {
            synchronized (list) {
                // Only one occurrence is removed; a listener that is absent changes nothing.
                list.remove(listener);
            }
        }
    }

    // Core (service) listeners

    public void addCoreListener(ServiceListener listener) {
        CoreServiceManager core = core();
        if (core != null) {
            core.addListener(listener);
        }
    }

    public void removeCoreListener(ServiceListener listener) {
        CoreServiceManager core = core();
        if (core != null) {
            core.removeListener(listener);
        }
    }

    // Call manager listeners

    public void addCallManagerListener(CallEventListener listener) {
        add(callManagerListeners(), listener);
    }

    public void removeCallManagerListener(CallEventListener listener) {
        remove(callManagerListeners(), listener);
    }

    // Channel selector listeners

    public void addChannelSelectorListener(GroupListener listener) {
        add(channelSelectorListeners(), listener);
    }

    public void removeChannelSelectorListener(GroupListener listener) {
        remove(channelSelectorListeners(), listener);
    }

    // Per-call listeners

    public void addCallListener(CallItem call, CallListener listener) {
        // A call listener is added through the call's session but removed through the call itself.
        // A null call throws NullPointerException.
        call.session.addListener(listener, 0);
    }

    public void removeCallListener(CallItem call, CallListener listener) {
        call.removeListener(listener);
    }

    // List management listeners

    public void addListManagementListener(ListManagementListener listener) {
        CoreServiceManager core = core();
        ListManager lists = core != null ? core.contactsCache : null;
        // once, as the other listeners: the list manager refuses a listener it already has
        if (lists != null && !lists.sink.listeners.contains(listener)) {
            lists.addListener(listener);
        }
    }

    public void removeListManagementListener(ListManagementListener listener) {
        CoreServiceManager core = core();
        ListManager lists = core != null ? core.contactsCache : null;
        if (lists != null) {
            lists.removeListener(listener);
        }
    }

    /** A screen's core listener together with its list management listener. */
    public void addListeners(ServiceListener coreListener, ListManagementListener listManagementListener) {
        // Removal in removeListeners follows the same order: core first, then list management.
        addCoreListener(coreListener);
        addListManagementListener(listManagementListener);
    }

    public void removeListeners(ServiceListener coreListener, ListManagementListener listManagementListener) {
        removeCoreListener(coreListener);
        removeListManagementListener(listManagementListener);
    }

    // Message listeners

    public void addMessageListener(EventCallbacks listener) {
        add(messageListeners(), listener);
    }

    /**
     * addListener and the one-argument addListeners are aliases; all three add to the same message
     * dispatcher list.
     */
    public void addListener(EventCallbacks listener) {
        addMessageListener(listener);
    }

    public void removeListener(EventCallbacks listener) {
        remove(messageListeners(), listener);
    }

    public void addListeners(EventCallbacks listener) {
        addMessageListener(listener);
    }

    /**
     * This overload takes one EventCallbacks and only detaches a message listener. The
     * two-argument form detaches a core listener and a list management listener.
     */
    public void removeListeners(EventCallbacks listener) {
        removeListener(listener);
    }

    /** True when the listener is attached to the core, the call manager or the channel selector. */
    public boolean isRegistered(Object listener) {
        CoreServiceManager core = core();
        if (core == null) {
            return false;
        }
        // The core's registry list is used without a null check. List management and message
        // listeners are not looked at, so for them this returns false.
        List<?> coreListeners = core.listenerRegistry.listeners;
        List<?> callListeners = callManagerListeners();
        List<?> selectorListeners = channelSelectorListeners();
        return coreListeners.contains(listener)
                || (callListeners != null && callListeners.contains(listener))
                || (selectorListeners != null && selectorListeners.contains(listener));
    }
}
