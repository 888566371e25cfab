/*
 * Reads groups from the bound service and turns a group's block state on or off. Each call looks
 * up the core afresh. A block change becomes a SetEntryDndTask queued on the list manager's
 * webservice, so it finishes after the call returns.
 */
package app.call;

import app.audio.routing.CoreServiceManager;
import app.callmanager.CallManager;
import app.listmanagement.ListManager;
import app.listmanagement.SetEntryDndTask;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

/**
 * The group list of the running service and the group do-not-disturb (block) requests. Every
 * call returns null or does nothing while the service is not bound.
 */
public final class GroupDndUseCase {

    /** The service's current group list, or null. */
    public GroupList getGroupList() {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        return core != null ? core.groups : null;
    }

    /** The group with this gid, or null. */
    public GroupList.Entry getGroupByGid(int gid) {
        GroupList groups = getGroupList();
        // This is null while unbound; otherwise it is whatever the list's gid lookup gives.
        return groups != null ? groups.getEntryByGid(gid) : null;
    }

    /**
     * Blocks the group (deleting a group or channel from the list turns DND on for it). The change
     * is queued on the engine's event thread.
     */
    public void enableDndForGroup(List.Entry group) {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        if (core != null && group != null) {
            Debugger.i("GLUC", "enableDndForGroup id=" + group.id);
            // The core's engine is cast to CallManager, so an engine of any other type throws
            // ClassCastException here.
            ListManager listManager = ((CallManager) core.core).listManager;
            // The only difference from disableDndForGroup is the flag passed to DndState. A null
            // group is ignored.
            listManager.webservice.enqueue(new SetEntryDndTask(listManager, new DndState(group, true)));
        }
    }

    /** Unblocks the group (DND off), queued on the engine's event thread like enableDndForGroup. */
    public void disableDndForGroup(List.Entry group) {
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        if (core != null && group != null) {
            Debugger.i("GLUC", "disableDndForGroup id=" + group.id);
            ListManager listManager = ((CallManager) core.core).listManager;
            listManager.webservice.enqueue(new SetEntryDndTask(listManager, new DndState(group, false)));
        }
    }
}
