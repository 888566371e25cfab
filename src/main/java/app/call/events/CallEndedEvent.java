/*
 * Carries what is known about a call that has ended, and at construction works out the participant
 * list, the group id and the group flag from it. With a CallItem, those values come from the
 * call's own state and participant array. Without one, they come from the group entry, the contact
 * entries or the call-history participants, picked by the group flag and by which inputs are
 * empty. The local user's id is read from the shared static selfUserId during construction.
 * equals, hashCode and toString cover only the constructor arguments, never the derived fields.
 */
package app.call.events;

import app.audio.routing.CallItem;
import app.call.GroupDndUseCase;
import app.drawer.dsl.ViewUtils;


import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CallEndedEvent {

    public final int reason;

    public final boolean sendMessage;

    public final boolean emergencyAutoRetry;

    public final boolean forGroup;

    public ArrayList<ContactList.Entry> contacts;

    public GroupList.Entry group;

    /**
     * Starts as an empty mutable list, and the constructor either appends to it or replaces it
     * with another mutable list, so it is non-null once construction ends.
     */
    public List<Participant> participants = new ArrayList();

    public List<CallHistEntry.Participant> participantsArray;



    public final CallItem call;

    /**
     * Stays -1 unless a group id is found, either in the call's group entry or, when there is no
     * call, in group.
     */
    public int groupId = -1;

    public boolean canceled;

    public int activeCount;

    public boolean answered;

    public boolean isGroup;


    public ContactListUseCase contactListUseCase;
    public GroupDndUseCase groupListUseCase;



    public CallEndedEvent(int reason, boolean sendMessage, boolean emergencyAutoRetry, boolean forGroup, ArrayList<ContactList.Entry> contacts, GroupList.Entry group, List<CallHistEntry.Participant> participantsArray, ContactListUseCase contactListUseCase, GroupDndUseCase groupListUseCase, CallItem call, boolean canceled) {

        this.reason = reason;

        this.sendMessage = sendMessage;

        this.emergencyAutoRetry = emergencyAutoRetry;

        this.forGroup = forGroup;
        this.contacts = contacts;
        this.group = group;
        this.contactListUseCase = contactListUseCase;
        this.groupListUseCase = groupListUseCase;

        this.participantsArray = participantsArray;

        this.call = call;

        this.canceled = canceled;

        // isGroup starts from forGroup, but a group call can switch it to true below, while
        // forGroup keeps the caller's value.
        isGroup = forGroup;


        // With a call, the state and the other participants come from the call itself
        if (call != null) {
            // answered and activeCount are copied straight from the call's mobile-originated flag
            // and its call mode.
            this.answered = call.isMobileOriginated();
            this.activeCount = call.getCallMode();
            int priority = call.getCallState();
            boolean isHeld = call.isLocalHeld();
            Participant originator = new Participant(call.getOriginatorParticipant());
            // A group call sets isGroup to true even when forGroup was false; groupId stays -1 if
            // the call has no group entry.
            if (call.isGroupCall()) {
                isGroup = true;
                com.milalia.eptt.core.common.List.Entry groupEntry = call.getGroupEntry();
                if (groupEntry != null) {
                    groupId = groupEntry.id;
                }
            }

            Participant[] activeParticipants = call.getParticipants();
            // When the call has no participants, or returns a null array, participants keeps its
            // empty initial list.
            if (activeParticipants != null && activeParticipants.length != 0) {
                Participant[] participantsArray3 = call.getParticipants();
                List plist;
                if (participantsArray3 != null) {
                    Participant[] participantsCopy = Arrays.copyOf(participantsArray3, participantsArray3.length);
                    Collection<Participant> others = new ArrayList<>();
                    for (Participant participant : participantsCopy) {
                        // selfUserId is read once per element. A null id keeps every participant;
                        // otherwise the one whose userId equals it is dropped. For ids [0, 5, 7]
                        // with the initial selfUserId of 0, participants becomes [5, 7].
                        Integer selfId = selfUserId;
                        if (selfId == null || participant.userId != selfId) {
                            others.add(participant);
                        }
                    }
                    plist = kotlin.collections.CollectionsKt.toMutableList(others);
                } else {
                    plist = new ArrayList<>();
                }
                participants = plist;
            }
        }



        // Without a call, the participants come from the group, the contacts or the history entries
        if (call == null) {

            Integer selfId = selfUserId;
            if (selfId != null) {
                int selfUseId = selfId;
                if (contactListUseCase != null) {
                    ContactList.Entry selfEntry = contactListUseCase.getEntry(selfUseId);
                    if (selfEntry != null){
                        ViewUtils.INSTANCE.toParticipant(selfEntry);
                    }
                }
            }
            // Without a call, answered is true and activeCount is 0.
            this.answered = true;
            this.activeCount = 0;

            com.milalia.eptt.core.common.List.Entry currentGroup = this.group;
            ArrayList<ContactList.Entry> currentContacts = this.contacts;
            List<CallHistEntry.Participant> participantsArray2 = this.participantsArray;
            boolean currentIsGroup = this.isGroup;


            // Only one branch runs. A group with an entry sets groupId and leaves participants
            // empty. A non-group with no history entries turns every contact into a participant,
            // self included. A non-group with no contacts but with history entries adds one bare
            // Participant per entry, except self, carrying only userId. A group without an entry,
            // or a non-group with both contacts and history entries, leaves participants empty.
            if (currentIsGroup && currentGroup != null) {
                groupId = currentGroup.id;
            } else if (!currentIsGroup && (participantsArray2 == null || participantsArray2.isEmpty())) {
                ArrayList<ContactList.Entry> contacts2 = this.contacts;
                if (contacts2 != null) {
                    for (ContactList.Entry contact : contacts2) {
                        participants.add(ViewUtils.INSTANCE.toParticipant(contact));
                    }
                }
            } else if (!isGroup && (currentContacts == null || currentContacts.isEmpty()) && participantsArray2 != null) {

                for (CallHistEntry.Participant participantEntry : participantsArray2) {
                    Integer currentSelfId = selfUserId;
                    if (currentSelfId == null || participantEntry.userId != currentSelfId) {
                        Participant participant = new Participant();
                        participant.userId = participantEntry.userId;
                        participants.add(participant);

                        if (contactListUseCase != null) {

                            ContactList.Entry contactEntry = contactListUseCase.getEntry(participantEntry.userId);
                            if (contactEntry != null) {
                                boolean contactMessages = contactEntry.rxMessages;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Shared by every instance and read only while the constructors run, so it must hold the local
     * user's id before events are built. It starts at 0, and null turns off the self filtering in
     * both paths.
     */
    public static Integer selfUserId = 0;




    /**
     * A null sentinel: any member access through NONE throws NullPointerException, so receivers
     * must null-check it.
     */
    public static final CallEndedEvent NONE = null;


    // Bits in defaults select the default value of the matching parameter
    public CallEndedEvent(int reason, boolean sendMessage, boolean emergencyAutoRetry, boolean forGroup, ArrayList contacts, GroupList.Entry group, List participantsArray, ContactListUseCase contactListUseCase, GroupDndUseCase groupListUseCase, CallItem call, boolean canceled, int defaults) {
        // Bit 64 replaces participantsArray with a new empty list, bit 512 passes a null call and
        // bit 1024 forces canceled to false; no other bit has any effect. For defaults 1536 (512 |
        // 1024) the event is built without a call and not canceled, so the no-call path runs.
        this(reason, sendMessage, emergencyAutoRetry, forGroup, contacts, group, (defaults & 64) != 0 ? new ArrayList() : participantsArray, contactListUseCase, groupListUseCase, (defaults & 512) != 0 ? null : call, (defaults & 1024) != 0 ? false : canceled);
    }








    /**
     * Compares the constructor arguments one at a time and returns false at the first difference;
     * participants, groupId, activeCount, answered and isGroup are never compared.
     * Intrinsics.areEqual treats two nulls as equal and otherwise calls equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CallEndedEvent)) {
            return false;
        }
        CallEndedEvent callEndedEvent = (CallEndedEvent) obj;
        if (this.reason == callEndedEvent.reason) {
            if (this.sendMessage != callEndedEvent.sendMessage) {
                return false;
            }
            if (this.emergencyAutoRetry != callEndedEvent.emergencyAutoRetry) {
                return false;
            }
            if (this.forGroup != callEndedEvent.forGroup) {
                return false;
            }
            if (!Intrinsics.areEqual(this.contacts, callEndedEvent.contacts)) {
                return false;
            }

            if (!Intrinsics.areEqual(this.group, callEndedEvent.group)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.participantsArray, callEndedEvent.participantsArray)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.contactListUseCase, callEndedEvent.contactListUseCase)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.groupListUseCase, callEndedEvent.groupListUseCase)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.call, callEndedEvent.call)) {
                return false;
            }
            if (this.canceled == callEndedEvent.canceled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds the same fields as equals with the multiplier 31, where a true boolean adds 1 and a
     * null reference adds 0, so equal events hash alike. canceledFlag ends up equal to canceled:
     * it starts true and is overwritten only when canceled is false.
     */
    @Override
    public int hashCode() {
        int result = this.reason * 31;
        boolean sendFlag = this.sendMessage;
        boolean canceledFlag = true;
        int afterSendMessage = (result + (sendFlag ? 1 : 0)) * 31;
        boolean retryFlag = this.emergencyAutoRetry;
        int afterRetry = (afterSendMessage + (retryFlag ? 1 : 0)) * 31;
        boolean groupFlag = this.forGroup;
        int afterForGroup = (afterRetry + (groupFlag ? 1 : 0)) * 31;
        ArrayList<ContactList.Entry> contactList = this.contacts;
        int callHash = 0;
        int afterContacts = (afterForGroup + (contactList != null ? contactList.hashCode() : 0)) * 31;
        com.milalia.eptt.core.common.List.Entry entry = this.group;
        int afterGroup = (afterContacts + (entry != null ? entry.hashCode() : 0)) * 31;
        List<CallHistEntry.Participant> list = this.participantsArray;
        int afterParticipants = (afterGroup + (list != null ? list.hashCode() : 0)) * 31;
        ContactListUseCase contactListUseCase = this.contactListUseCase;
        int afterContactUseCase = (afterParticipants + (contactListUseCase != null ? contactListUseCase.hashCode() : 0)) * 31;
        GroupDndUseCase groupListUseCase = this.groupListUseCase;
        int afterGroupUseCase = (afterContactUseCase + (groupListUseCase != null ? groupListUseCase.hashCode() : 0)) * 31;
        CallItem callItem = this.call;
        if (callItem != null) {
            callHash = callItem.hashCode();
        }
        int afterCall = (afterGroupUseCase + callHash) * 31;
        boolean canceledValue = this.canceled;
        if (!canceledValue) {
            canceledFlag = canceledValue;
        }
        return afterCall + (canceledFlag ? 1 : 0);
    }

    /**
     * Prints the constructor arguments in their declared order; the derived fields are not shown.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CallEndedEvent(reason=");
        builder.append(this.reason);
        builder.append(", sendMessage=");
        builder.append(this.sendMessage);
        builder.append(", emergencyAutoRetry=");
        builder.append(this.emergencyAutoRetry);
        builder.append(", forGroup=");
        builder.append(this.forGroup);
        builder.append(", contacts=");
        builder.append(this.contacts);
        builder.append(", group=");
        builder.append(this.group);
        builder.append(", participantsArray=");
        builder.append(this.participantsArray);
        builder.append(", contactListUseCase=");
        builder.append(this.contactListUseCase);
        builder.append(", groupListUseCase=");
        builder.append(this.groupListUseCase);
        builder.append(", call=");
        builder.append(this.call);
        builder.append(", canceled=");
        return builder.append(this.canceled).append(")").toString();
    }
}
