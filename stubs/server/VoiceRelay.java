/*
 * STAND-IN for the operator's PTT server (its call control and voice relay). Part of the
 * stand-in server in stubs/server (see PttServer). Sets calls up from the client's InviteEx
 * (group, private and ad hoc), hands each participant a call leg (the 16-bit call id of its
 * data session), the call's key wrapped under that participant's agreed key and this server's
 * UDP address; then runs the data protocol the client's DataSession speaks over UDP: OK/Ack,
 * Ringing, floor control (FloorRequest -> FloorGrant, FloorTaken to the others, FloorDeny while
 * another holds it, FloorRelease -> FloorIdle), voice relayed from the talker to the other
 * participants (the blobs stay as the talker encrypted them: every leg holds the same call key),
 * locations from the floor acks stored for the map and passed on as LocationV13, emergency
 * state, Bye and Cancel.
 */
package server;

import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class VoiceRelay {

    // Data protocol message types (DataSession.sigNames)
    static final int FLOOR_DENY = 2, FLOOR_TAKEN = 4, TRYING_ACK = 6, ACK = 7, FLOOR_GRANT_ACK = 8,
            FLOOR_TAKEN_PING = 0x0c, FLOOR_REQUEST = 0x0d, FLOOR_GRANT = 0x0e, FLOOR_TAKEN_ACK = 0x0f,
            FLOOR_RELEASE = 0x10, FLOOR_IDLE = 0x11, FLOOR_IDLE_ACK = 0x12, CANCEL = 0x16, CANCEL_ACK = 0x17,
            BYE = 0x18, BYE_ACK = 0x19, OK = 0x1a, LOCATION_V9 = 0x1e, RINGING = 0x1c, RINGING_ACK = 0x1d,
            EMERGENCY_STATE = 0x25, EMERGENCY_STATE_ACK = 0x26, LOCATION_V13 = 0x2a, TALKER_NAME = 0x2f,
            TALKER_NAME_ACK = 0x30;

    // Call end reasons (CallEndReason)
    static final int USER_INITIATED = 2, SIGNED_OUT = 4, LIST_NOT_SYNCED = 7, NO_PRIVS = 9, DND = 10,
            USER_REJECT = 15, TARGET_NOT_FOUND = 26;

    /** A call and its participants; the order gives each participant's index (talker index). */
    final class Call {
        final int id = nextCallId++;
        final ServerCrypto.CallKey key = new ServerCrypto.CallKey();
        boolean group;
        int gid = -1;
        int callType;
        boolean emergency;
        int[] order;
        final List<Leg> legs = new ArrayList<>();
        Leg holder;
        int clock = ServerCrypto.RANDOM.nextInt(0x8000);
        int callerId;
    }

    /** One participant's leg: its data session's call id and address. */
    final class Leg {
        final Call call;
        final int userId;
        final int legId;
        final Signalling.Link link;
        SocketAddress address;
        boolean connected;
        boolean caller;
        int seq;
        String talkerName;

        Leg(Call call, int userId, Signalling.Link link) {
            this.call = call;
            this.userId = userId;
            this.link = link;
            int id;
            do {
                id = nextLegId;
                nextLegId = nextLegId % 0xfffe + 1;
            } while (legs.containsKey(id));
            this.legId = id;
            legs.put(id, this);
            call.legs.add(this);
        }

        int nextSeq() {
            seq = (seq + 1) % 256;
            return seq;
        }
    }

    private final PttServer server;
    private final DatagramSocket socket;
    private final Map<Integer, Leg> legs = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final ScheduledExecutorService supervision = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ptt-supervision");
        t.setDaemon(true);
        return t;
    });
    private int nextLegId = 1 + ServerCrypto.RANDOM.nextInt(0x7000);
    private int nextCallId = 1 + ServerCrypto.RANDOM.nextInt(0x7fff);

    VoiceRelay(PttServer server, int port) throws IOException {
        this.server = server;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::receiveLoop, "ptt-voice");
        t.setDaemon(true);
        t.start();
        // Supervision: a participant that hears nothing ends the call, so the floor state is
        // repeated to every connected leg a third of the supervision time apart.
        long every = Math.max(1000, callTimers().supervisionTimer / 3);
        supervision.scheduleAtFixedRate(this::supervise, every, every, TimeUnit.MILLISECONDS);
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        supervision.shutdownNow();
        socket.close();
    }

    CallTimers callTimers() {
        CallTimers t = server.directory.data.callTimers;
        if (t == null) {
            t = new CallTimers();
            t.resendTimer = 500;
            t.floorResendTimer = 300;
            t.supervisionTimer = 30000;
            t.floorTakenPingTimer = 5000;
            t.helloResendTimer = 1000;
            t.maxResends = 5;
            t.maxHelloResends = 5;
            t.maxFloorResends = 4;
        }
        return t;
    }

    boolean inCall(int userId) {
        for (Leg l : legs.values()) {
            if (l.userId == userId && l.connected) {
                return true;
            }
        }
        return false;
    }

    // ---- call set-up (signalling) ---------------------------------------------------------------

    /** InviteEx from a registered client: uid, then the group (IE 54), callee (71) or contacts (52 + 6). */
    void invite(Signalling.Link caller, Packet p, int seq) {
        p.unpack16();
        int gid = -1;
        int callee = -1;
        int callType = 0;
        int listVersion = -1;
        int[] indexes = null;
        boolean emergency = false;
        while (p.room()) {
            int len = p.unpack8();
            int id = p.unpack8();
            int start = p.loc;
            if (id == 54) {
                gid = p.unpack32();
            } else if (id == 71) {
                callee = p.unpack32();
            } else if (id == 38) {
                callType = p.unpack8();
            } else if (id == 61) {
                emergency = true;
            } else if (id == 52) {
                p.unpack8();
                p.unpack32();
                listVersion = p.unpack16();
            } else if (id == 6) {
                indexes = tenBitIndexes(p, p.unpack8());
            }
            p.loc = start + len - 1;
        }
        int me = caller.user.userId;
        Directory dir = server.directory;
        Call call;
        List<Integer> targets = new ArrayList<>();
        if (gid >= 0) {
            Directory.Group g = dir.group(gid);
            if (g == null || !Directory.contains(g.members, me)) {
                cancel(caller, seq, TARGET_NOT_FOUND);
                return;
            }
            if (Directory.contains(g.listenOnly, me)) {
                cancel(caller, seq, NO_PRIVS);
                return;
            }
            Call running = groupCall(gid);
            if (running != null) {
                // Joining a call the group already has.
                Leg leg = new Leg(running, me, caller);
                leg.caller = true;
                trying(leg, seq);
                return;
            }
            call = new Call();
            call.group = true;
            call.gid = gid;
            call.order = g.members;
            for (int m : g.members) {
                Signalling.Link l = server.signalling.link(m);
                if (m != me && l != null && !dir.blocked.get(m).contains(gid) && (emergency || !l.dnd)) {
                    targets.add(m);
                }
            }
        } else {
            List<Integer> order = new ArrayList<>();
            order.add(me);
            if (callee >= 0) {
                order.add(callee);
            } else if (indexes != null) {
                if (listVersion != dir.contactListVersion.get(me)) {
                    cancel(caller, seq, LIST_NOT_SYNCED);
                    return;
                }
                for (int i : indexes) {
                    int uid = dir.contactAt(me, i);
                    if (uid < 0) {
                        cancel(caller, seq, LIST_NOT_SYNCED);
                        return;
                    }
                    order.add(uid);
                }
            }
            for (int uid : order.subList(1, order.size())) {
                Signalling.Link l = server.signalling.link(uid);
                if (dir.user(uid) == null) {
                    cancel(caller, seq, TARGET_NOT_FOUND);
                    return;
                }
                if (l != null && !dir.blocked.get(uid).contains(me) && !l.dnd) {
                    targets.add(uid);
                }
            }
            if (targets.isEmpty()) {
                Signalling.Link l = order.size() == 2 ? server.signalling.link(order.get(1)) : null;
                cancel(caller, seq, order.size() < 2 ? TARGET_NOT_FOUND : l == null ? SIGNED_OUT : DND);
                return;
            }
            call = new Call();
            call.callType = callType;
            call.order = order.stream().mapToInt(Integer::intValue).toArray();
        }
        call.emergency = emergency;
        call.callerId = me;
        calls.add(call);
        Leg leg = new Leg(call, me, caller);
        leg.caller = true;
        trying(leg, seq);
        for (int uid : targets) {
            Signalling.Link l = server.signalling.link(uid);
            Leg other = new Leg(call, uid, l);
            inviteEx(other, call);
        }
        server.log("calls: " + caller.user.username + " calls " + (call.group ? "group " + gid : "users " + targets)
                + " (call " + call.id + ")");
    }

    /** Reads count 10-bit values packed back to back, most significant bit first. */
    private static int[] tenBitIndexes(Packet p, int count) {
        int[] out = new int[count];
        long bits = 0;
        int have = 0;
        for (int i = 0; i < count; i++) {
            while (have < 10) {
                bits = (bits << 8) | p.unpack8();
                have += 8;
            }
            out[i] = (int) ((bits >> (have - 10)) & 0x3ff);
            have -= 10;
        }
        return out;
    }

    private Call groupCall(int gid) {
        for (Call c : calls) {
            if (c.group && c.gid == gid) {
                return c;
            }
        }
        return null;
    }

    /** Cancel (message 10) of a pending invite, with the reason the caller shows. */
    private void cancel(Signalling.Link link, int seq, int reason) {
        Packet p = Signalling.message(Signalling.CANCEL, seq);
        p.pack16(link.uid);
        p.pack8(reason);
        link.send(p);
    }

    /** The IEs both Trying and InviteEx carry: call id, timers, data description with the wrapped key. */
    private void mediaIes(Packet p, Leg leg) {
        Signalling.ie(p, 77, ServerCrypto.int32(leg.call.id));
        CallTimers t = callTimers();
        Packet timers = new Packet();
        timers.pack16(t.resendTimer);
        timers.pack16(t.floorResendTimer);
        timers.pack32(t.supervisionTimer);
        timers.pack16(t.floorTakenPingTimer);
        timers.pack16(t.helloResendTimer);
        timers.pack8(t.maxResends);
        timers.pack8(t.maxHelloResends);
        timers.pack8(t.maxFloorResends);
        Signalling.ie(p, 33, java.util.Arrays.copyOf(timers.data, timers.len));
        ServerCrypto.SessionKeys keys = server.sessionKeys.get(leg.userId);
        Packet desc = new Packet();
        desc.pack8(0);                                           // IPv4
        desc.packData(socket.getLocalAddress().getAddress(), 0, 4);
        desc.packData(new byte[12], 0, 12);
        desc.pack16(port());
        desc.pack8(0);
        desc.packData(leg.call.key.nonce, 0, 9);
        desc.packData(leg.call.key.wrappedFor(keys), 0, 32);
        Signalling.ie(p, 34, java.util.Arrays.copyOf(desc.data, desc.len));
        if (leg.call.emergency) {
            Signalling.ie(p, 61, new byte[0]);
        }
    }

    private void trying(Leg leg, int seq) {
        Packet p = Signalling.message(Signalling.TRYING, seq);
        p.pack16(leg.legId);
        mediaIes(p, leg);
        leg.link.send(p);
    }

    private void inviteEx(Leg leg, Call call) {
        Signalling.Link link = leg.link;
        Packet p = Signalling.message(Signalling.INVITE_EX, link.nextSeq());
        p.pack16(leg.legId);
        Directory dir = server.directory;
        if (call.group) {
            Signalling.ie(p, 54, new byte[] {(byte) (call.gid >> 24), (byte) (call.gid >> 16), (byte) (call.gid >> 8),
                    (byte) call.gid, 1, 0});
            Signalling.listVersion(p, 1, 1, dir.groupListVersion.get(leg.userId));
        } else {
            // AdhocCallV13 (big IE 78): the participants' user ids, encrypted under the agreed idle key.
            Packet body = new Packet();
            body.pack8(call.order.length);
            for (int uid : call.order) {
                body.pack32(uid);
            }
            while (body.len % 16 != 0) {
                body.pack8(0);
            }
            int src = ++link.idleSrc;
            byte[] enc = link.keys.idle(link.keys.idleS2C, body.data, 0, body.len, src, true);
            p.pack8(1);
            p.pack8(8);
            p.pack16(enc.length + 5);
            p.pack8(78);
            p.pack32(src);
            p.packData(enc, 0, enc.length);
            Signalling.ie(p, 38, new byte[] {(byte) call.callType});
            Signalling.listVersion(p, 0, 0, dir.contactListVersion.get(leg.userId));
        }
        Signalling.ie(p, 74, ServerCrypto.int32(call.callerId));
        mediaIes(p, leg);
        link.send(p);
    }

    /** The callee refused an invite (Cancel with its leg and a reason). */
    void refused(Signalling.Link link, int legId, int reason) {
        Leg leg = legs.get(legId);
        if (leg != null && leg.userId == link.user.userId) {
            remove(leg, reason == 0 ? USER_REJECT : reason);
        }
    }

    /** CancelV13 of a call by its call id. */
    void cancelled(Signalling.Link link, int callId, int reason) {
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.call.id == callId && leg.userId == link.user.userId) {
                remove(leg, reason);
            }
        }
    }

    /** A user de-registered or lost the connection: their legs end. */
    void left(int userId) {
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.userId == userId) {
                remove(leg, USER_INITIATED);
            }
        }
    }

    /** Takes a leg out of its call; a call left with fewer than two participants ends. */
    private void remove(Leg leg, int reason) {
        Call call = leg.call;
        legs.remove(leg.legId);
        call.legs.remove(leg);
        if (call.holder == leg) {
            call.holder = null;
            for (Leg other : call.legs) {
                send(other, FLOOR_IDLE, other.nextSeq());
            }
        }
        if (call.legs.size() < 2) {
            for (Leg other : new ArrayList<>(call.legs)) {
                if (other.connected) {
                    send(other, BYE, other.nextSeq(), reason << 1);
                } else if (other.caller) {
                    send(other, CANCEL, other.nextSeq(), reason);
                }
                legs.remove(other.legId);
            }
            call.legs.clear();
            calls.remove(call);
            server.log("calls: call " + call.id + " ended");
        }
        server.signalling.presenceChanged(leg.userId);
    }

    // ---- the data protocol (UDP) ---------------------------------------------------------------

    private void receiveLoop() {
        byte[] buf = new byte[Packet.PACKET_SIZE];
        while (!socket.isClosed()) {
            DatagramPacket d = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(d);
            } catch (IOException e) {
                return;
            }
            Packet p = new Packet();
            p.packData(d.getData(), 0, d.getLength());
            synchronized (server) {
                try {
                    receive(p, d.getSocketAddress());
                } catch (RuntimeException e) {
                    server.log("voice: dropped a malformed packet: " + e);
                }
            }
        }
    }

    /** Header: leg id, sequence, voice length, voice; then the signalling IEs. */
    private void receive(Packet p, SocketAddress from) {
        if (p.len < 4) {
            return;
        }
        Leg leg = legs.get(p.unpack16());
        if (leg == null) {
            return;
        }
        leg.address = from;
        int seq = p.unpack8();
        int voiceLen = p.unpack8();
        if (voiceLen > 0 && p.len >= 4 + voiceLen && leg.call.holder == leg) {
            for (Leg other : leg.call.legs) {
                if (other != leg && other.connected && other.address != null) {
                    byte[] out = new byte[4 + voiceLen];
                    out[0] = (byte) (other.legId >> 8);
                    out[1] = (byte) other.legId;
                    out[2] = (byte) seq;
                    out[3] = (byte) voiceLen;
                    System.arraycopy(p.data, 4, out, 4, voiceLen);
                    transmit(other, out, out.length);
                }
            }
        }
        p.loc = 4 + voiceLen;
        while (p.room()) {
            int len = p.unpack8();
            if (len == 0 || !p.room()) {
                return;
            }
            int type = p.unpack8();
            int start = p.loc;
            signal(leg, type, p, len - 1);
            if (!legs.containsKey(leg.legId)) {
                return;
            }
            p.loc = start + len - 1;
        }
    }

    private void signal(Leg leg, int type, Packet p, int len) {
        Call call = leg.call;
        int seq = len > 0 ? p.unpack8() : 0;
        switch (type) {
            case TRYING_ACK:
                // The caller's data session is up. A group call is connected at once; a private
                // call once a callee answers.
                if (!leg.connected && (call.group || answered(call))) {
                    connect(leg);
                }
                break;
            case OK:
                send(leg, ACK, seq);
                if (!leg.connected) {
                    connect(leg);
                    for (Leg other : call.legs) {
                        if (other.caller && !other.connected && other.address != null) {
                            connect(other);
                        }
                    }
                }
                break;
            case RINGING:
                send(leg, RINGING_ACK, seq);
                for (Leg other : call.legs) {
                    if (other.caller && !other.connected && other.address != null) {
                        send(other, RINGING, other.nextSeq());
                    }
                }
                break;
            case FLOOR_REQUEST:
                if (Directory.contains(call.group ? server.directory.group(call.gid).listenOnly : new int[0], leg.userId)) {
                    send(leg, FLOOR_DENY, seq);
                } else if (call.holder == null || call.holder == leg) {
                    if (call.holder == null) {
                        call.holder = leg;
                        call.clock = (call.clock + 1) & 0x7fff;
                        int index = indexOf(call, leg.userId);
                        for (Leg other : call.legs) {
                            if (other != leg && other.connected) {
                                send(other, FLOOR_TAKEN, other.nextSeq(), index, call.clock >> 8, call.clock);
                            }
                        }
                        server.signalling.presenceChanged(leg.userId);
                    }
                    send(leg, FLOOR_GRANT, seq, call.clock >> 8, call.clock);
                } else {
                    send(leg, FLOOR_DENY, seq);
                }
                break;
            case FLOOR_RELEASE:
                if (call.holder == leg) {
                    call.holder = null;
                    for (Leg other : call.legs) {
                        if (other != leg && other.connected) {
                            send(other, FLOOR_IDLE, other.nextSeq());
                        }
                    }
                }
                send(leg, FLOOR_IDLE, seq);
                break;
            case FLOOR_GRANT_ACK:
            case FLOOR_IDLE_ACK:
            case FLOOR_TAKEN_PING:
                // A location IE may follow: it is read as the next IE.
                break;
            case LOCATION_V9:
                location(leg, seq, p, len);
                break;
            case TALKER_NAME:
                leg.talkerName = p.unpackFixedString(len - 1);
                send(leg, TALKER_NAME_ACK, seq);
                break;
            case EMERGENCY_STATE:
                call.emergency = len > 1 && p.unpack8() == 1;
                send(leg, EMERGENCY_STATE_ACK, seq);
                for (Leg other : call.legs) {
                    if (other != leg && other.connected) {
                        send(other, EMERGENCY_STATE, other.nextSeq(), call.emergency ? 1 : 0);
                    }
                }
                break;
            case BYE:
                send(leg, BYE_ACK, seq);
                remove(leg, len > 1 ? p.unpack8() : USER_INITIATED);
                break;
            case CANCEL:
                send(leg, CANCEL_ACK, seq);
                remove(leg, len > 1 ? p.unpack8() : USER_INITIATED);
                break;
            default:
                // acks of what the server sent, quality reports, payload type
                break;
        }
    }

    private boolean answered(Call call) {
        for (Leg l : call.legs) {
            if (!l.caller && l.connected) {
                return true;
            }
        }
        return false;
    }

    /** OK to the leg; the floor state follows if someone holds it. */
    private void connect(Leg leg) {
        leg.connected = true;
        if (leg.caller) {
            send(leg, OK, leg.nextSeq());
        }
        Call call = leg.call;
        if (call.holder != null && call.holder != leg) {
            send(leg, FLOOR_TAKEN, leg.nextSeq(), indexOf(call, call.holder.userId), call.clock >> 8, call.clock);
        }
        server.signalling.presenceChanged(leg.userId);
    }

    private static int indexOf(Call call, int userId) {
        for (int i = 0; i < call.order.length; i++) {
            if (call.order[i] == userId) {
                return i;
            }
        }
        return 0;
    }

    /** LocationV9 from a floor ack or ping: stored for the map and passed on as LocationV13. */
    private void location(Leg leg, int seq, Packet p, int len) {
        p.unpack8();
        byte[] body = p.unpackData(len - 2);
        if (len == 34) {
            body = leg.call.key.callData(body, 0, 32, seq, LOCATION_V9, false);
        }
        Packet b = new Packet();
        b.packData(body, 0, body.length);
        LocationInfo loc = Signalling.unpackLocation(b);
        loc.timestamp = (int) (System.currentTimeMillis() / 1000L);
        server.directory.locations.put(leg.userId, loc);
        for (Leg other : leg.call.legs) {
            if (other == leg || !other.connected) {
                continue;
            }
            Packet v = new Packet();
            v.pack8(loc.valid);
            v.pack32(loc.latitude);
            v.pack32(loc.longitude);
            v.pack16(loc.altitude);
            v.pack16(loc.heading);
            v.pack16(loc.speed);
            v.pack16(loc.accuracy);
            v.pack32(loc.timestamp);
            v.packData(new byte[11], 0, 11);
            int s = other.nextSeq();
            byte[] enc = leg.call.key.callData(v.data, 0, 32, s, LOCATION_V13, true);
            Packet out = header(other);
            out.pack8(38);
            out.pack8(LOCATION_V13);
            out.pack8(s);
            out.pack32(leg.userId);
            out.packData(enc, 0, 32);
            transmit(other, out.data, out.len);
        }
    }

    private void supervise() {
        synchronized (server) {
            for (Leg leg : new ArrayList<>(legs.values())) {
                if (!leg.connected || leg.address == null) {
                    continue;
                }
                Call call = leg.call;
                if (call.holder == null) {
                    send(leg, FLOOR_IDLE, leg.nextSeq());
                } else if (call.holder != leg) {
                    send(leg, FLOOR_TAKEN, leg.nextSeq(), indexOf(call, call.holder.userId), call.clock >> 8, call.clock);
                }
            }
        }
    }

    private Packet header(Leg leg) {
        Packet p = new Packet();
        p.pack16(leg.legId);
        p.pack8(0);
        p.pack8(0);
        return p;
    }

    /** One signalling IE: length, type, sequence and the rest of its body. */
    private void send(Leg leg, int type, int seq, int... body) {
        if (leg.address == null) {
            return;
        }
        Packet p = header(leg);
        p.pack8(body.length + 2);
        p.pack8(type);
        p.pack8(seq);
        for (int b : body) {
            p.pack8(b);
        }
        transmit(leg, p.data, p.len);
    }

    private void transmit(Leg leg, byte[] data, int len) {
        try {
            socket.send(new DatagramPacket(data, len, leg.address));
        } catch (IOException e) {
            server.log("voice: could not send to " + leg.address + ": " + e);
        }
    }
}
