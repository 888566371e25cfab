/*
 * Gives UI code call queries and call actions on the call manager of the bound ESChat service.
 * Most methods first look up the call manager through ESChatServiceConnection, checking the bound
 * flag, the service and its core for null. When any of these is missing they do nothing and return
 * null, false or 0. The queries read the array from getCalls. The originate methods start a
 * private call directly, or queue an ad hoc or group call on the core scheduler.
 * originateDefaultCall picks one of these from the use case's default callee, and the id-based and
 * recent-call variants resolve their targets first and then reuse the same paths.
 */
package app.call;

import app.audio.routing.CallItem;
import app.call.adhoc.AdhocContactsCall;
import app.base.TimedCallEntry;
import app.call.adhoc.CallManager;
import app.call.events.CallEndedEvent;
import app.drawer.dsl.ViewUtils;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.ptt.util.LogUtil;

/**
 * Call operations on the call manager of the bound service.
 */
public final class DefaultCalleeController {

    /**
     * Source of the default callee for originateDefaultCall and of the group list that
     * originateRecentCall searches by gid.
     */
    public final DefaultCalleeUseCase defaultCallee;

    public DefaultCalleeController(final DefaultCalleeUseCase defaultCallee) {
        this.defaultCallee = defaultCallee;
    }


    /**
     * Returns null both when the service is unbound (getCalls gives null) and when there are no
     * calls.
     */
    public CallItem getFirstCall() {
        final CallItem[] calls = getCalls();
        return calls != null && calls.length != 0 ? calls[0] : null;
    }


    /**
     * Returns 0 when unbound, so callers cannot tell an unbound service from one with no calls.
     */
    public int getCallCount() {
        final CallItem[] calls = getCalls();
        return calls != null ? calls.length : 0;
    }


    /**
     * The boxed result is null only when there is no call manager, and the last line turns that
     * into false.
     */
    public boolean isCallActive() {
        final Boolean isHasCalls;
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                     ESChatServiceConnection.service == null ||
                     ESChatServiceConnection.service.service.
                             core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            isHasCalls = callManager.hasCalls();
        } else {
            isHasCalls = null;
        }
        return isHasCalls != null ? isHasCalls : false;
    }


    /**
     * True when at least one current call is not a group call, i.e. a private or ad hoc call. With
     * no calls it returns false.
     */
    public boolean hasPendingCall() {
        // Returns false early when unbound, before getCalls repeats the same lookup.
        if (!ESChatServiceConnection.bound ||
                ESChatServiceConnection.service == null ||
                ESChatServiceConnection.service.service.
                        core == null) {
            return false;
        }
        final CallItem[] calls = getCalls();
        if (calls != null) {
            for(CallItem callItem : calls) {
                if (!callItem.isGroupCall()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The array must not be null. An empty array gives false, and the loop stops at the first
     * entry found in a call.
     */
    public boolean isAnyEntryInCall(final ContactList.Entry[] entries) {
        for (ContactList.Entry entry : entries) {
            if (isEntryInCall(entry)) {
                return true;
            }
        }
        return false;
    }


    /**
     * True if the entry takes part in one of the current calls.
     */
    public boolean isEntryInCall(final List.Entry entry) {
        final boolean isInCall;
        // A group matches when any call's group entry has the same id. Calls without a group entry
        // are skipped.
        if (entry instanceof GroupList.Entry) {
            final CallItem[] calls = getCalls();
            if (calls != null) {
                Object obj = null;
                for (CallItem call : calls) {
                    final List.Entry groupEntry = call.getGroupEntry();
                    if (groupEntry == null) {
                        continue;
                    } else if (groupEntry.id == entry.id) {
                        obj = call;
                        break;
                    }
                }
                isInCall = obj != null;
            } else {
                isInCall = false;
            }
        } else if (entry instanceof ContactList.Entry) {
            final CallItem[] calls = getCalls();
            if (calls != null) {
                final ArrayList toUiArrayList = new ArrayList();
                for (CallItem call : calls) {
                    if (!call.isGroupCall()) {
                        toUiArrayList.add(call);
                    }
                }
                for (Object o : toUiArrayList) {
                    final CallItem call = (CallItem) o;
                    final Participant originatorParticipant = call.getOriginatorParticipant();
                    boolean isCalledUser = true;
                    // Example: for entry id 42 in a call whose originator is user 7 with
                    // participants [7, 42], the originator test fails and the participant loop
                    // finds 42, so the method returns true.
                    if (originatorParticipant == null ||
                            originatorParticipant.userId != entry.id) {
                        Participant[] callParticipants = call.getParticipants();
                        isCalledUser = false;
                        if (callParticipants != null) {
                            final Participant[] participants = callParticipants;
                            for (final Participant item : participants) {
                                if (item.userId == entry.id) {
                                    isCalledUser = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isCalledUser) {
                        return true;
                    }
                }
            }
            // Reached only when no non-group call involves the contact. Entries of any other type
            // fall to the final else and also give false.
            isInCall = false;
        } else {
            isInCall = false;
        }
        return isInCall;
    }


    /**
     * Scans the calls in order and returns true at the first one whose isLocalEmergency is true.
     * It gives false when none is, when there are no calls, or when unbound.
     */
    public boolean hasConnectedCall() {
        final CallItem[] calls = getCalls();
        boolean result = false;
        if (calls != null) {
            int i = 0;
            final int length = calls.length;
            while (true) {
                if (i >= length) {
                    result = false;
                    break;
                }
                final CallItem it = calls[i];
                if (!it.isLocalEmergency()) {
                    ++i;
                } else {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Calls the default callee unless it already takes part in a current call, in which case it
     * only logs.
     */
    public void originateDefaultCall() {
        Debugger.i("CMUC", "originateDefaultCall");

        final List.Entry defaultCalleeEntry = defaultCallee.getDefaultCallee();
        // A null callee passes this check on purpose, so the branch below logs the warning for it.
        if ((defaultCalleeEntry == null) || !isEntryInCall(defaultCalleeEntry)) {
            // The callee is read again here, and the dispatch below uses this second value.
            final List.Entry entry = defaultCallee.getDefaultCallee();
            if (entry instanceof ContactList.Entry) {
                final ContactList.Entry aCalleeEntry = (ContactList.Entry) entry;
                // Radio contacts get a private call; other contacts are called as a one-member ad hoc call.
                final boolean isPrivateCall = ViewUtils.INSTANCE.isRadioContact(aCalleeEntry);
                if (isPrivateCall) {
                    originateContactCall(aCalleeEntry);
                } else {
                    originateAdhocCall(new ContactList.Entry[]{aCalleeEntry});
                }
            } else if (entry instanceof GroupList.Entry) {
                originateGroupCall((GroupList.Entry) entry);
            } else {
                Debugger.w("CMUC", "Default callee call ignored because default callee is null");
            }
        } else {
            Debugger.i("CMUC", "originateDefaultCallee Ignored making call to default callee");
        }
    }


    /**
     * Returns Unit.INSTANCE once startEntryCall has been asked to call, or null when unbound.
     */
    public Unit originateContactCall(final List.Entry contact) {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            // The integer is the call mode passed to startEntryCall as it stands.
            callManager.startEntryCall(1, contact);
            return Unit.INSTANCE;
        }
        return null;
    }


    /**
     * Logs the usernames, then queues an AdhocContactsCall on the core scheduler, so the call
     * starts later on that scheduler and not within this method. Returns null when unbound. The
     * array must not be null.
     */
    public Unit originateAdhocCall(final ContactList.Entry[] entries) {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            final StringBuilder append =
                    LogUtil.newBuilder("originateAdhocCall ");
            // The usernames are collected only for the log line. The call itself receives the
            // entries.
            final ArrayList destination = new ArrayList(entries.length);
            for (ContactList.Entry entry : entries) {
                destination.add(entry.username);
            }
            Debugger.s("CMUC", append.append(destination).toString());
            // The call manager's core is cast to the ad hoc CallManager; any other core type
            // throws ClassCastException here.
            final CallManager core = (CallManager) callManager.core;
            core.scheduler.enqueue(new AdhocContactsCall(core , entries));
            return Unit.INSTANCE;
        }
        return null;
    }


    /**
     * Queues the group call through LogUtil.scheduleGroupCall on the core scheduler, passing false
     * as the flag. Returns null when unbound.
     */
    public Unit originateGroupCall(final GroupList.Entry group) {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            Debugger.i("CMUC", "originateGroupCall");
            final CallManager core = (CallManager) callManager.core;
            LogUtil.scheduleGroupCall(core, false, group, core.scheduler);
            return Unit.INSTANCE;
        }
        return null;
    }


    /**
     * Runs the block once for each current call, in array order. Returns Unit.INSTANCE when a call
     * array exists, even an empty one, and null when unbound or when getCalls returns null.
     */
    public Unit forEachCall(final Function1<? super CallItem, Unit> block) {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            CallItem[] calls = callManager.getCalls();
            if (calls != null) {
                final CallItem[] items = calls;
                for (final CallItem item : items) {
                    block.invoke(item);
                }
                return Unit.INSTANCE;
            }
        }
        return null;
    }


    /**
     * Returns setSelectedTxCall's result, or false when unbound. A call becomes the receive call
     * too only when there is exactly one call. Example: with two calls, only the transmit
     * selection changes.
     */
    public boolean setSelectedCall(final CallItem item, boolean isBlocked) {
        LogUtil.appendAndLog(LogUtil.builderWithFlag(
                    "setSelectedCall isInterrupt=", isBlocked, " i=")
                        .append(item != null ? Integer.valueOf(item.getCallId()) : null).append(",t="),
                item != null ? item.getCallName() : null,
                "CMUC");
        boolean isSet = false;
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        if (callManager != null) {
            isSet = callManager.setSelectedTxCall(item);
            if (isSet) {
                CallItem[] calls = callManager.getCalls();
                if (calls != null && calls.length == 1 && item != null) {
                    // isBlocked reaches only the receive selection, which happens after the
                    // transmit selection succeeds.
                    callManager.setSelectedRxCall(item, isBlocked);
                }
            }
        }
        return isSet;
    }


    /**
     * A null result means unbound; otherwise the result comes from selectGroup.
     */
    public Boolean setSelectedGroupTx(final GroupList.Entry entry) {
        final ESChatCallManager callManager;
        Boolean activeGroup = null;
        callManager =
                (!ESChatServiceConnection.bound ||
                        ESChatServiceConnection.service == null ||
                        ESChatServiceConnection.service.service.
                                core == null) ?
                        null  :
                        ESChatServiceConnection.service.service.
                                core.callManager;
        if (callManager != null) {
            LogUtil.appendAndLog(
                    LogUtil.newBuilder("setSelectedGroupTx "),
                    entry != null ? entry.name : null,
                    "CMUC");

            // A null entry is stored as group id -1.
            callManager.serviceContext.coreStateManager.setSelectedTxGroup(entry != null ? entry.id : -1);
            // State and headset are updated before the core, so they change even if selectGroup
            // fails.
            callManager.serviceContext.headsetMonitor.setCurrentChannel(entry);
            // Same cast as in the originate methods. A core of another type throws here, after the
            // state and headset updates above have already run.
            return ((CallManager) callManager.core).selectGroup(entry);
        } else {
            return activeGroup;
        }
    }


    /**
     * Unlike its name suggests, it cancels the emergency call through cancelEmergencyCall(false)
     * and does nothing when unbound.
     */
    public void stopCallManagerMute() {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                        ESChatServiceConnection.service == null ||
                        ESChatServiceConnection.service.service.
                                core == null) ?
                        null :
                        ESChatServiceConnection.service.service.
                                core.callManager;
        if (callManager != null) {
            callManager.cancelEmergencyCall(false);
        }
    }


    /**
     * The shared source of the call array for the queries above. It returns null when unbound or
     * when the core is missing.
     */
    public CallItem[] getCalls() {
        final ESChatCallManager callManager =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.callManager;
        return callManager != null ? callManager.getCalls() : null;
    }

    /** A one-member ad hoc call to the contact. */
    public Unit originateAdhocCall(final ContactList.Entry contact) {
        return originateAdhocCall(new ContactList.Entry[]{contact});
    }

    /**
     * An ad hoc call to the users with these ids, looked up in the service's contact list; ids with
     * no contact are left out. Null when unbound.
     */
    public Unit originateAdhocCall(final Integer[] userIds) {
        // Reads the core's contact list with the same bound, service and core checks used for the
        // call manager.
        final ContactList contacts =
                (!ESChatServiceConnection.bound ||
                    ESChatServiceConnection.service == null ||
                    ESChatServiceConnection.service.service.
                            core == null) ?
                null :
                ESChatServiceConnection.service.service.
                        core.contacts;
        if (contacts == null) {
            return null;
        }
        final ArrayList<ContactList.Entry> entries = new ArrayList<>(userIds.length);
        for (Integer userId : userIds) {
            // Each id is looked up on its own. A null result or a non-contact entry fails the
            // instanceof test and is dropped.
            final List.Entry entry = contacts.getEntryById(userId);
            if (entry instanceof ContactList.Entry) {
                entries.add((ContactList.Entry) entry);
            }
        }
        // Example: for ids [3, 9] where only 3 has a contact, a one-member ad hoc call goes to
        // contact 3. The result is still null if the call manager is unavailable.
        return originateAdhocCall(entries.toArray(new ContactList.Entry[0]));
    }

    public Unit originateAdhocCall(final int userId) {
        return originateAdhocCall(new Integer[]{userId});
    }

    /**
     * Calls a recent entry again: a group call calls the group (when it is still listed), any other
     * call the participants other than the own user.
     */
    public Unit originateRecentCall(final TimedCallEntry recent) {
        // Group recents depend on the group still being listed. If getGroupByGid finds nothing, no
        // call is made and the result is null.
        if (ViewUtils.INSTANCE.isGroupCall(recent)) {
            final GroupList.Entry group = defaultCallee.getGroups().getGroupByGid(recent.groupId);
            return group != null ? originateGroupCall(group) : null;
        }
        final ArrayList<Integer> userIds = new ArrayList<>();
        if (recent.participants != null) {
            for (com.milalia.eptt.core.common.CallHistEntry.Participant participant : recent.participants) {
                // The own id is compared with equals on a boxed Integer, so a participant is left
                // out only when selfUserId is an Integer with the same value.
                if (participant != null && !Integer.valueOf(participant.userId).equals(CallEndedEvent.selfUserId)) {
                    userIds.add(participant.userId);
                }
            }
        }
        // If every participant is left out, an empty array goes to originateAdhocCall.
        return originateAdhocCall(userIds.toArray(new Integer[0]));
    }
}
