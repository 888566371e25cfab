/*
 * Starts one adhoc call to several contacts with a single invite. When processed, it checks that
 * the manager can send. It then builds a CallData whose participant slot 0 is the local user and
 * whose later slots follow the given entries, and mirrors them into a call-history record. Next it
 * encodes the contacts' list indexes into an invite packet and queues it as a transaction. Only
 * after the queue accepts the packet is the call added to the manager's pending invites and the
 * shared sequence number advanced.
 */
package app.call.adhoc;

import app.eventqueue.EventQueue.Event;
import app.core.api.AppLog;
import app.ptt.util.LogUtil;
import com.milalia.eptt.jcommon.NetworkTransport;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;

public class AdhocContactsCall extends Event {
    public final CallManager manager;
    /**
     * Contacts to invite; each must be non-null and present in the manager's contact list, or the
     * whole call is refused.
     */
    public final ContactList.Entry[] entries;

    public AdhocContactsCall(CallManager manager, ContactList.Entry[] entries) {
        this.manager = manager;
        this.entries = entries;
    }

    @Override
    public void process() {
        int i, j;
        CallData call;
        Packet packet;

        AppLog.debug1(8, "CMI: startAdhocCall count=", entries.length);
        // If any of these three conditions holds, the call is refused before anything is built and
        // reported with a generic error and no message.
        if (manager.state == 2 || !manager.platform.setEnabled(false) ||
                manager.packetProcessor.localUid == 0xFFFF) {
            AppLog.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            manager.listener.onCallError(-1, 19, null);
            return;
        }

        if (manager.contacts == null) {
            AppLog.debug0(1, "CMI: contact list null");
            manager.listener.onCallError(-1, 15, "No contact list");
            return;
        }

        // The entry count is later packed into a single byte; lists longer than 127 are rejected
        // before any state is built.
        if (entries.length > 127) {
            AppLog.debug0(1, "CMI: too many contacts");
            manager.listener.onCallError(-1, 15, "Too many contacts");
            return;
        }

        call = new CallData();
        // One slot more than the entries: slot 0 is the local user with state 2, and each contact
        // takes the next slot with state 1.
        call.participants = new Participant[entries.length+1];
        call.myIndex = 0;
        call.mobileOriginated = true;
        call.title = "Adhoc";
        call.originatorId = manager.userId;
        call.originatorName = manager.userName;

        call.history = new CallHistEntry();
        call.history.timestamp = System.currentTimeMillis()/1000;
        call.history.callType = 0;
        call.history.mobileOriginated = true;
        call.history.missed = false;
        call.history.originator =
                new CallHistEntry.Participant(manager.userId, manager.userName, manager.firstName, manager.lastName);
        call.history.participants = new java.util.ArrayList<>(entries.length + 1);

        // Contact-list positions in entry order, kept so they can be packed into the invite after
        // all entries have been checked.
        int[] indexes = new int[entries.length];
        call.participants[0] = new Participant();
        call.participants[0].index = 0;
        call.participants[0].name = manager.userName;
        call.participants[0].userId = manager.userId;
        call.participants[0].firstName = manager.firstName;
        call.participants[0].lastName = manager.lastName;
        call.participants[0].state = 2;

        call.history.participants.add(new CallHistEntry.Participant(manager.userId, manager.userName, manager.firstName, manager.lastName));

        call.callType = 0;

        // i walks the entries and j the participant slots, so j is always i+1; a single null or
        // unknown entry aborts the whole call with that contact's name, or "(null)", in the error,
        // and nothing is queued.
        for (i=0, j=1; i<entries.length; i++) {
            int contactIndex;
            if (entries[i] == null) {
                contactIndex = -1;
            } else {
                contactIndex = manager.contacts.getIndex(entries[i].id);
            }
            if (contactIndex < 0) {
                String name = entries[i] == null ? "(null)" : entries[i].username;
                AppLog.debug2(32, "CMI: Could not find contact ", name, " in contact list");
                manager.listener.onCallError(-1, 15,
                        "Could not find contact: " + name);
                return;
            }
            ContactList.Entry target = manager.contacts.getEntry(contactIndex);
            // The call's rxMessages becomes true if any one target has it set, and it is never
            // cleared here.
            if (target.rxMessages) {
                call.rxMessages = true;
            }
            call.participants[j] = new Participant();
            call.participants[j].index = j;
            call.participants[j].name = target.username;
            call.participants[j].userId = target.id;
            call.participants[j].firstName = target.firstName;
            call.participants[j].lastName = target.lastName;
            call.participants[j].state = 1;

            call.history.participants.add(new CallHistEntry.Participant(target.id, target.username, target.firstName, target.lastName));

            indexes[i] = contactIndex;
            j++;
        }

        int length = entries.length;
        int version = manager.contacts.version;
        packet = LogUtil.createPacket((NetworkTransport) manager.packetProcessor.transport, 51, manager.sequence);
        packet.pack16(manager.packetProcessor.localUid);
        packet.pack8(8);
        packet.pack8(52);
        int pending = 0;
        packet.pack8(0);
        packet.pack32(0);
        packet.pack16(version);
        // Equals the two bytes packed next plus the packed index bytes rounded up to whole bytes,
        // e.g. 3 contacts give (30+7)/8+2 = 6.
        packet.pack8((length * 10 + 7) / 8 + 2);
        packet.pack8(6);
        packet.pack8(length);
        // contact indexes are packed as consecutive 10-bit values
        int bitOffset = 0;
        // Indexes are written most significant bit first with no padding between them. bitOffset
        // counts how many bits of the next byte pending already holds, cycling 0, 2, 4, 6, so four
        // indexes fill exactly five bytes. Only the low 10 bits of each index are sent. Example: a
        // lone index 5 emits 0x01 and leaves pending at 0x40, which the flush below writes.
        for (i = 0; i < length; i++) {
            int index = indexes[i];
            if (bitOffset == 0) {
                packet.pack8(index >> 2 & 0xff);
                pending = index << 6 & 0xc0;
            } else if (bitOffset == 2) {
                packet.pack8(pending | index >> 4 & 0x3f);
                pending = index << 4 & 0xf0;
            } else if (bitOffset == 4) {
                packet.pack8(pending | index >> 6 & 0xf);
                pending = index << 2 & 0xfc;
            } else {
                pending |= index >> 8 & 3;
                packet.pack8(pending);
                packet.pack8(index & 0xff);
            }
            bitOffset += 2;
            bitOffset %= 8;
        }
        // Flushes a partly filled last byte; its unused low bits stay zero.
        if (bitOffset != 0) {
            packet.pack8(pending);
        }
        packet.pack8(2);
        packet.pack8(38);
        packet.pack8(0);
        // The trailer is added only while manager.enabled is set.
        if (manager.enabled) {
            manager.packetProcessor.appendTrailer(packet);
        }
        // The call keeps the sequence value this packet was built with, taken before the increment
        // below.
        call.sequence = manager.sequence;
        call.transactionId = manager.transactionManager.queueTransaction(packet, false, null);

        // A negative transaction id means the packet was not queued: the call is dropped and the
        // sequence is not advanced.
        if (call.transactionId < 0) {
            manager.listener.onCallError(-1, 15, "Offline");
            return;
        }

        // Locked on the list itself, so any other code touching pendingInvites must synchronize on
        // it as well.
        synchronized (manager.pendingInvites) {
            manager.pendingInvites.add(call);
        }

        // Sequence numbers wrap from 255 back to 0.
        manager.sequence = (manager.sequence + 1) % 256;

        // Only a call started in state 0 moves the manager to state 1; it then notifies the
        // listener, if set, and the event sink.
        if (manager.state == 0) {
            manager.state = 1;
            if (manager.listener != null) {
                manager.listener.onCallManagerStateChanged(manager.state);
            }
            manager.eventSink.onCallStateChanged(manager.state);
        }
    }
}
