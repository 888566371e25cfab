/*
 * Plain public mutable fields with defaults and no checks: -1 in transactionId, dispatchCallerId
 * and myIndex and null in the references stand until a caller fills them in, and whoever fills one
 * keeps the related fields consistent.
 */
package app.call.adhoc;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

/**
 * The data of one call: who takes part, the group, the emergency flags and the history entry
 * written when the call ends. A CallSession holds one while its call runs; the call manager keeps
 * the ones of pending invites.
 */
public final class CallData {
    // Signalling of the invite
    public int sequence = 0;
    public int transactionId = -1;
    public int callType = 0;
    public int callMode = 0;
    public boolean reInvite = false;

    // Direction and originator
    public boolean mobileOriginated = false;
    public int originatorId = 0;
    public String originatorName = null;
    public int dispatchCallerId = -1;

    // Group calls
    public boolean groupCall = false;
    public int groupId = 0;
    public GroupMemberList groupMembers = null;
    public boolean listenOnly = false;
    public boolean rxMessages = false;
    public String title = null;

    // Emergency
    public boolean emergency = false;
    public boolean localEmergency = false;

    // Participants; myIndex is this user's entry
    public Participant[] participants = null;
    /**
     * Once participants is set, a non-negative myIndex must be a valid index into it.
     */
    public int myIndex = -1;

    // Call history entry
    public CallHistEntry history = null;
}
