/*
 * Implements group member operations by reaching through the static chat service binding to the
 * running core. Each method walks the same chain of bound flag, service binder and core service
 * manager, and does nothing, or returns an empty name, when a link is missing. Deletion and member
 * listing are queued as tasks rather than done inline, while the department lookup reads the
 * cached group member list directly.
 */
package app.group.contacts;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.callmanager.CallManager;
import app.listmanagement.DeleteMembersTask;
import app.listmanagement.ListManager;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class GroupMemberActionsImpl implements GroupMemberActions {

    @Override
    public void deleteContacts(GroupList.Entry groupEntry, GroupMemberList.Entry[] entries) {
        Intrinsics.checkNotNullParameter(groupEntry, "groupEntry");
        Intrinsics.checkNotNullParameter(entries, "entries");

        StringBuilder sb = new StringBuilder("deleteContacts group=");
        sb.append(groupEntry.name);
        sb.append(" username=");
        // Only the first entry's username is logged, so an empty entries array throws
        // ArrayIndexOutOfBoundsException here before any delete is attempted.
        Debugger.s("GMLUSC", sb.append(entries[0].username).toString());

        // Every link from binding to the contacts cache may be absent; if any is, the delete is
        // dropped without a report.
        if (ESChatServiceConnection.bound){
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager serviceHost = serviceBinder.service.core;
                if (serviceHost != null) {
                    app.audio.routing.ListManager contactList = serviceHost.contactsCache;
                    if (contactList != null) {
                        // The contacts cache's host core is cast to CallManager; any other type
                        // there throws ClassCastException.
                        CallManager callManager = (CallManager) contactList.host.core;
                        ListManager listManager = callManager.listManager;
                        if (listManager != null) {
                            // Deletion runs as a DeleteMembersTask on the list manager's web
                            // service queue, so this method returns before the members are
                            // removed.
                            listManager.webservice.enqueue(new DeleteMembersTask(listManager, groupEntry, entries));
                        } else {
                            // With no list manager, the cache sink receives result code 17 with no
                            // payload instead of a queued task.
                            contactList.sink.onNamedResult(17, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getDepartmentName(GroupMemberList.Entry e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Debugger.i("GMLUSC", " getting the group member list");

        GroupMemberList groupMembers = null;
        ServiceBinder serviceBinder;
        CoreServiceManager serviceHost;
        // The assignments inside the condition run left to right and stop at the first failed
        // check, so groupMembers stays null unless the service is bound and both links exist.
        if (ESChatServiceConnection.bound && (serviceBinder = ESChatServiceConnection.service) != null
                && (serviceHost = serviceBinder.service.core) != null)
            groupMembers = serviceHost.groupMembers;

        DepartmentList departmentList = groupMembers != null ? groupMembers.departmentList : null;
        if (departmentList != null) {
            // Looked up by the member's dId; a missing department, or one with a null name, falls
            // through to the empty string.
            DepartmentList.Department entry = groupMembers.departmentList.getDepartment(e.dId);
            if (entry != null) {
                String departmentName = entry.name;
                if (departmentName != null) {
                    return departmentName;
                }
            }
        }

        // An empty string, never null, is returned whenever any lookup step fails.
        return "";
    }

    @Override
    public void showGroupMembers(GroupList.Entry groupEntry) {
        Intrinsics.checkNotNullParameter(groupEntry, "groupEntry");

        if (ESChatServiceConnection.bound) {
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager serviceHost = serviceBinder.service.core;
                if (serviceHost != null) {
                    CallManager callManager = (CallManager) serviceHost.core;
                    // The members request runs on the CallManager event queue, not on
                    // the caller's thread.
                    callManager.eventQueue.enqueue(callManager.new GroupMembersRequest(groupEntry));
                }
            }
        }
    }
}
