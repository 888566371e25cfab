/*
 * STAND-IN for the operator's PTT server (its TCP signalling). Part of the stand-in server in
 * stubs/server (see PttServer). Frames as the client's TcpTransport does (0xFE 0xFE, 16-bit
 * length, message); messages and IEs as the client's PacketProcessor and RegistrationProtocol
 * read and write them, with the project's Packet class. Registration runs Authenticate and
 * KeyAgreement when the account's configuration carries the server certificate (every account
 * here does: the lists, messages and calls need the agreed keys), then RegisterAck with the
 * protocol versions, redundancy status, features, list versions and presence; idle updates,
 * presence, group presence, pings, de-registration; call set-up (InviteEx -> Trying to the caller,
 * InviteEx to the others) and Cancel; message and list-change notices to the users concerned.
 */
package server;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Presence;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Signalling {

    // Message ids (as in PacketProcessor.messageNames)
    static final int REGISTER_ACK = 2, TRYING = 4, CANCEL = 10, CANCEL_ACK = 11, UPDATE_PRESENCE = 16;
    static final int PING = 44, PING_ACK = 45, IDLE_UPDATE = 49, IDLE_UPDATE_ACK = 50, INVITE_EX = 51;
    static final int AUTHENTICATE = 53, KEY_AGREEMENT = 54, REGISTER_V12 = 58;
    static final int GROUP_PRESENCE_REQ_V13 = 59, GROUP_PRESENCE_ACK_V13 = 60, CANCEL_V13 = 61, CANCEL_ACK_V13 = 62;

    // RegisterAck verdicts (RegistrationProtocol.handleRegisterAck)
    static final int STATUS_OK = 0, STATUS_AUTH_FAIL = 1, STATUS_SOFTWARE_INVALID = 4, STATUS_UNTRUSTED = 5,
            STATUS_KEY_AGREE_FAILED = 6;

    private final PttServer server;
    private final ServerSocket listener;
    /** Registered links by user id. */
    final Map<Integer, Link> links = new HashMap<>();

    Signalling(PttServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "ptt-signalling");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() throws IOException {
        listener.close();
        synchronized (server) {
            for (Link l : new ArrayList<>(links.values())) {
                l.close();
            }
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Link link = new Link(s);
                Thread t = new Thread(link::readLoop, "ptt-link-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client's TCP connection. */
    final class Link {
        final Socket socket;
        final OutputStream out;
        Directory.User user;
        Directory.Device device;
        int uid = 65535;
        ServerCrypto.SessionKeys keys;
        int txSeq;
        int rxSeq = -1;
        int serverSeq;
        int idleSrc;
        boolean registered;
        boolean dnd;
        byte[] challenge;
        byte[] clientChallenge;
        KeyPair ephemeral;
        byte[] idleNonce;
        int pendingSeq;
        boolean pendingFull;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    if (in.readUnsignedByte() != 0xfe || in.readUnsignedByte() != 0xfe) {
                        break;
                    }
                    Packet p = new Packet();
                    p.len = in.readUnsignedShort();
                    in.readFully(p.data, 0, p.len);
                    synchronized (server) {
                        try {
                            receive(this, p);
                        } catch (RuntimeException e) {
                            server.log("signalling: dropped a malformed message: " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (server) {
                    lost(this);
                }
            }
        }

        /** Sends one message, signed with the agreed keys once there are any. */
        void send(Packet p) {
            if (keys != null) {
                byte[] mac = keys.signalMac(keys.sigS2C, txSeq, p.data, p.len);
                p.pack8(29);
                p.pack8(12);
                p.pack32(txSeq++);
                p.packData(mac, 0, 24);
            }
            byte[] frame = new byte[p.len + 4];
            frame[0] = (byte) 0xfe;
            frame[1] = (byte) 0xfe;
            frame[2] = (byte) (p.len >> 8);
            frame[3] = (byte) p.len;
            System.arraycopy(p.data, 0, frame, 4, p.len);
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        int nextSeq() {
            serverSeq = (serverSeq + 1) % 256;
            return serverSeq;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    static Packet message(int id, int seq) {
        Packet p = new Packet();
        p.pack8(id);
        p.pack8(seq);
        return p;
    }

    static void ie(Packet p, int id, byte[] body) {
        p.pack8(body.length + 1);
        p.pack8(id);
        p.packData(body, 0, body.length);
    }

    // ---- receiving ---------------------------------------------------------------------------

    private void receive(Link link, Packet p) {
        if (p.len < 2) {
            return;
        }
        int id = p.data[0] & 0xff;
        if (link.keys != null && !verified(link, p)) {
            server.log("signalling: " + name(link) + " message " + id + " failed its signature, dropped");
            return;
        }
        int seq = p.data[1] & 0xff;
        p.loc = 2;
        switch (id) {
            case REGISTER_V12: register(link, p, seq); break;
            case AUTHENTICATE: authenticate(link, p, seq); break;
            case KEY_AGREEMENT: keyAgreement(link, p, seq); break;
            case UPDATE_PRESENCE: if (link.registered) presenceTo(link, message(IDLE_UPDATE_ACK, seq)); break;
            case PING: if (link.registered) link.send(message(PING_ACK, seq)); break;
            case IDLE_UPDATE: idleUpdate(link, p, seq); break;
            case IDLE_UPDATE_ACK: idleUpdateAck(link, p); break;
            case GROUP_PRESENCE_REQ_V13: groupPresence(link, p, seq); break;
            case INVITE_EX: if (link.registered) server.relay.invite(link, p, seq); break;
            case CANCEL: if (link.registered) server.relay.refused(link, p.unpack16(), p.unpack8()); break;
            case CANCEL_V13:
                if (link.registered) {
                    p.unpack16();
                    server.relay.cancelled(link, p.unpack32(), p.unpack8());
                    Packet ack = message(CANCEL_ACK_V13, seq);
                    ack.pack16(link.uid);
                    link.send(ack);
                }
                break;
            default:
                // acks of what the server sent (ListRowAck, ConfigUpdateAck, CancelAck ...)
                break;
        }
    }

    /** Checks and strips the HMAC trailer (IE 12) the client appends once keys are agreed. */
    private boolean verified(Link link, Packet p) {
        int t = p.len - 30;
        if (t < 2 || (p.data[t] & 0xff) != 29 || (p.data[t + 1] & 0xff) != 12) {
            return false;
        }
        int seq = ((p.data[t + 2] & 0xff) << 24) | ((p.data[t + 3] & 0xff) << 16) | ((p.data[t + 4] & 0xff) << 8)
                | (p.data[t + 5] & 0xff);
        byte[] mac = Arrays.copyOfRange(p.data, t + 6, t + 30);
        if (seq <= link.rxSeq || !ServerCrypto.macEquals(link.keys.signalMac(link.keys.sigC2S, seq, p.data, t), mac)) {
            return false;
        }
        link.rxSeq = seq;
        p.len = t;
        return true;
    }

    private void register(Link link, Packet p, int seq) {
        int version = p.unpack8();
        boolean full = p.unpack8() == 1;
        int userId = p.unpack32();
        p.unpack16();                                   // the uid the client holds
        int globalToken = p.unpack16();
        int userToken = p.unpack16();
        readServiceStates(link, p);
        Directory.User user = server.directory.user(userId);
        Directory.Device device = user == null ? null : server.directory.deviceOf(userId);
        if (link.user != null && link.user != user) {
            link.close();
            return;
        }
        link.user = user;
        link.device = device;
        link.uid = userId & 0xffff;
        if (link.uid == 65535) {
            link.uid = 1;
        }
        if (user == null || device == null || userToken != user.userToken || globalToken != server.directory.data.globalToken) {
            server.log("signalling: registration of user " + userId + " refused (unknown user, device or token)");
            registerAck(link, seq, STATUS_AUTH_FAIL, 0);
            return;
        }
        if (version < 12) {
            registerAck(link, seq, STATUS_SOFTWARE_INVALID, 0);
            return;
        }
        if (link.keys == null) {
            // The configuration carries the server certificate: the server proves itself and the
            // keys are agreed before the registration is acknowledged.
            link.pendingSeq = seq;
            link.pendingFull = full;
            link.challenge = ServerCrypto.random(48);
            Packet a = message(AUTHENTICATE, seq);
            a.pack16(link.uid);
            ie(a, 14, link.challenge);
            link.send(a);
            return;
        }
        if (!full) {
            registerAck(link, seq, STATUS_OK, 0);
            unregistered(link);
            return;
        }
        completeRegistration(link, seq);
    }

    /** IE 41 entries of a full registration: type 2 is DND (or silent). */
    private void readServiceStates(Link link, Packet p) {
        while (p.room()) {
            int len = p.unpack8();
            if (len == 0 || !p.room()) {
                return;
            }
            int id = p.unpack8();
            if (id == 8) {
                int big = p.unpack16();
                p.loc += big;
            } else if (id == 41 && len == 3) {
                int type = p.unpack8();
                int value = p.unpack8();
                if (type == 2 && link.dnd != (value != 0)) {
                    link.dnd = value != 0;
                    if (link.registered) {
                        presenceChanged(link.user.userId);      // a re-registration with a new DND state
                    }
                }
            } else {
                p.loc += len - 1;
            }
        }
    }

    private void authenticate(Link link, Packet p, int seq) {
        if (link.challenge == null || seq != link.pendingSeq) {
            return;
        }
        p.unpack16();
        byte[] rs = null;
        while (p.room()) {
            int len = p.unpack8();
            int id = p.unpack8();
            if (id == 14 && len == 49) {
                link.clientChallenge = p.unpackData(48);
            } else if (id == 15 && len == 97) {
                rs = p.unpackData(96);
            } else {
                p.loc += len - 1;
            }
        }
        byte[] publicKey = link.device.publicKey == null ? null : ServerCrypto.unhex(link.device.publicKey);
        boolean ok = rs != null && link.clientChallenge != null && publicKey != null
                && ServerCrypto.verify(publicKey, link.challenge, rs);
        link.challenge = null;
        if (!ok) {
            server.log("signalling: " + name(link) + " failed the challenge");
            registerAck(link, seq, STATUS_UNTRUSTED, 0);
            return;
        }
        link.ephemeral = ServerCrypto.newKeyPair();
        byte[] ps = ServerCrypto.raw(link.ephemeral.getPublic());
        Packet k = message(KEY_AGREEMENT, seq);
        k.pack16(link.uid);
        ie(k, 15, server.crypto.sign(link.clientChallenge, 0, 48));
        link.idleNonce = ServerCrypto.random(12);
        ie(k, 16, link.idleNonce);
        byte[] signed = server.crypto.sign(ps, 0, ps.length);
        ie(k, 17, ServerCrypto.concat(ps, signed));
        link.send(k);
    }

    private void keyAgreement(Link link, Packet p, int seq) {
        if (link.ephemeral == null || seq != link.pendingSeq) {
            return;
        }
        int uid = p.unpack16();
        byte[] pc = null;
        byte[] rs = null;
        while (p.room()) {
            int len = p.unpack8();
            int id = p.unpack8();
            if (id == 17 && len == 194) {
                pc = p.unpackData(97);
                rs = p.unpackData(96);
            } else {
                p.loc += len - 1;
            }
        }
        byte[] publicKey = ServerCrypto.unhex(link.device.publicKey);
        ServerCrypto.SessionKeys keys = null;
        if (pc != null && ServerCrypto.verify(publicKey, pc, rs)) {
            try {
                keys = new ServerCrypto.SessionKeys(link.ephemeral, pc, ServerCrypto.raw(link.ephemeral.getPublic()), uid,
                        link.idleNonce);
            } catch (Exception e) {
                keys = null;
            }
        }
        link.ephemeral = null;
        if (keys == null) {
            registerAck(link, seq, STATUS_KEY_AGREE_FAILED, 0);
            return;
        }
        // The client signs its KeyAgreement with the new keys: check it as every later message.
        link.keys = keys;
        link.txSeq = 0;
        link.rxSeq = -1;
        if (!verified(link, p)) {
            link.keys = null;
            registerAck(link, seq, STATUS_KEY_AGREE_FAILED, 0);
            return;
        }
        server.sessionKeys.put(link.user.userId, keys);
        server.idleSeq.put(link.user.userId, 0);
        if (!link.pendingFull) {
            registerAck(link, seq, STATUS_OK, 0);
            return;
        }
        completeRegistration(link, seq);
    }

    private void completeRegistration(Link link, int seq) {
        Link old = links.put(link.user.userId, link);
        if (old != null && old != link) {
            old.close();
        }
        boolean first = !link.registered;
        link.registered = true;
        registerAck(link, seq, STATUS_OK, server.directory.data.registrationLifetimeMinutes);
        server.log("signalling: " + name(link) + " registered");
        if (first) {
            // The client starts its list cache once registered: then it is told the versions of
            // its lists and of its groups' member lists, so that calls find their members at hand,
            // and the features once more, now that its service holds the configuration.
            Packet lists = message(IDLE_UPDATE, link.nextSeq());
            features(lists, link.user);
            listVersions(lists, link.user.userId);
            for (Directory.Group g : server.directory.groupsOf(link.user.userId)) {
                listVersion(lists, 3, g.gid, g.version);
            }
            link.send(lists);
            presenceChanged(link.user.userId);
            server.web.notifyMessages(link.user.userId);
        }
    }

    /** RegisterAck: result, uid, status (verdict in bits 1-7), lifetime, IEs; signed. */
    private void registerAck(Link link, int seq, int status, int lifetime) {
        Packet a = message(REGISTER_ACK, seq);
        a.pack8(0);
        a.pack16(link.uid);
        a.pack8(status << 1);
        a.pack16(lifetime);
        if (status == STATUS_OK && lifetime > 0) {
            ie(a, 55, new byte[] {0, 1});                              // redundancy: no secondary, this is the primary
            // Protocol 13; list syncer 5, voice privacy 3, list manager 4, location manager 2,
            // message manager 2, config updater 1.
            ie(a, 51, new byte[] {13, 5, 3, 4, 2, 2, 1});
            features(a, link.user);
            presenceIes(a, link.user.userId);
        }
        if (link.keys == null) {
            // Before keys are agreed the acknowledgement is signed with the server's key (IE 13).
            byte[] prefix = ServerCrypto.random(16);
            byte[] signed = server.crypto.sign(ServerCrypto.concat(Arrays.copyOf(a.data, a.len), prefix), 0, a.len + 16);
            a.pack8(113);
            a.pack8(13);
            a.packData(prefix, 0, 16);
            a.packData(signed, 0, 96);
        }
        link.send(a);
    }

    /** FeatureSupported (IE 21): messaging (0) and location (1), as the account's feature keys allow. */
    private static void features(Packet p, Directory.User u) {
        if (Boolean.TRUE.equals(u.featureKeys.get("FK_MESSAGING"))) {
            ie(p, 21, new byte[] {0});
        }
        if (Boolean.TRUE.equals(u.featureKeys.get("FK_SHOW_MAP"))
                || Boolean.TRUE.equals(u.featureKeys.get("FK_LOC_TRACKING_ENABLED"))) {
            ie(p, 21, new byte[] {1});
        }
    }

    private void listVersions(Packet p, int userId) {
        listVersion(p, 0, 0, server.directory.contactListVersion.get(userId));
        listVersion(p, 1, 1, server.directory.groupListVersion.get(userId));
    }

    static void listVersion(Packet p, int type, int id, int version) {
        p.pack8(8);
        p.pack8(52);
        p.pack8(type);
        p.pack32(id);
        p.pack16(version);
    }

    // ---- presence ----------------------------------------------------------------------------

    int presenceOf(int userId) {
        Link l = links.get(userId);
        if (l == null || !l.registered) {
            return Presence.UNAVAILABLE;
        }
        if (l.dnd) {
            return Presence.DND;
        }
        return server.relay.inCall(userId) ? Presence.IN_CALL : Presence.AVAILABLE;
    }

    /** Contact presence (IE 27, 4 bits a contact) and group presence (IE 35, a bit a group with someone on). */
    private void presenceIes(Packet p, int userId) {
        List<Integer> contacts = new ArrayList<>(server.directory.contactsOf.get(userId));
        Packet body = new Packet();
        body.pack16(contacts.size());
        nibbles(body, contacts.stream().mapToInt(this::presenceOf).toArray());
        ie(p, 27, Arrays.copyOf(body.data, body.len));
        List<Directory.Group> groups = server.directory.groupsOf(userId);
        Packet g = new Packet();
        g.pack16(groups.size());
        int bits = 0;
        for (int i = 0; i < groups.size(); i++) {
            boolean someone = false;
            for (int m : groups.get(i).members) {
                someone |= m != userId && presenceOf(m) != Presence.UNAVAILABLE;
            }
            if (someone) {
                bits |= 1 << (i % 8);
            }
            if (i % 8 == 7 || i == groups.size() - 1) {
                g.pack8(bits);
                bits = 0;
            }
        }
        ie(p, 35, Arrays.copyOf(g.data, g.len));
    }

    /** Two 4-bit values a byte, low nibble first. */
    static void nibbles(Packet p, int[] values) {
        for (int i = 0; i < values.length; i += 2) {
            int b = values[i] & 0xf;
            if (i + 1 < values.length) {
                b |= (values[i + 1] & 0xf) << 4;
            }
            p.pack8(b);
        }
    }

    private void presenceTo(Link link, Packet p) {
        presenceIes(p, link.user.userId);
        link.send(p);
    }

    /** Tells the registered users who have userId as a contact or share a group with them. */
    void presenceChanged(int userId) {
        for (Link l : new ArrayList<>(links.values())) {
            if (!l.registered || l.user.userId == userId) {
                continue;
            }
            boolean concerned = server.directory.contactsOf.get(l.user.userId).contains(userId);
            for (Directory.Group g : server.directory.groupsOf(l.user.userId)) {
                concerned |= Directory.contains(g.members, userId);
            }
            if (concerned) {
                presenceTo(l, message(IDLE_UPDATE, l.nextSeq()));
            }
        }
    }

    private void groupPresence(Link link, Packet p, int seq) {
        if (!link.registered) {
            return;
        }
        p.unpack16();
        int gid = p.unpack32();
        Directory.Group g = server.directory.group(gid);
        Packet a = message(GROUP_PRESENCE_ACK_V13, seq);
        a.pack32(gid);
        int[] members = g == null || !Directory.contains(g.members, link.user.userId) ? new int[0] : g.members;
        a.pack8(members.length);
        a.pack16(g == null ? 0 : g.version);
        nibbles(a, Arrays.stream(members).map(this::presenceOf).toArray());
        link.send(a);
    }

    // ---- idle updates and the location they carry ----------------------------------------------

    private void idleUpdate(Link link, Packet p, int seq) {
        if (!link.registered) {
            return;
        }
        readLocationIes(link, p);
        link.send(message(IDLE_UPDATE_ACK, seq));
    }

    /** The client's answer to a server IdleUpdate: uid, then its location and a timestamp. */
    private void idleUpdateAck(Link link, Packet p) {
        if (!link.registered) {
            return;
        }
        p.unpack16();
        readLocationIes(link, p);
    }

    private void readLocationIes(Link link, Packet p) {
        while (p.room()) {
            int len = p.unpack8();
            if (len == 0 || !p.room()) {
                return;
            }
            int id = p.unpack8();
            if (id == 50 && (len == 26 || len == 37)) {
                int locSeq = p.unpack32();
                byte[] body = p.unpackData(len - 5);
                if (len == 37) {
                    body = link.keys.idle(link.keys.idleC2S, body, 0, 32, locSeq, false);
                }
                Packet b = new Packet();
                b.packData(body, 0, body.length);
                LocationInfo loc = unpackLocation(b);
                loc.timestamp = b.unpack32();
                server.directory.locations.put(link.user.userId, loc);
            } else if (id == 8) {
                int big = p.unpack16();
                p.loc += big;
            } else {
                p.loc += len - 1;
            }
        }
    }

    /** The location fields that LocationV11 and LocationV9 share, up to the accuracy. */
    static LocationInfo unpackLocation(Packet b) {
        LocationInfo loc = new LocationInfo();
        loc.valid = b.unpack8();
        loc.latitude = b.unpack32();
        loc.longitude = b.unpack32();
        loc.altitude = b.unpack16();
        loc.heading = b.unpack16();
        loc.speed = b.unpack16();
        loc.accuracy = b.unpack16();
        return loc;
    }

    // ---- notices -----------------------------------------------------------------------------

    /** A list-change notice: an IdleUpdate with the user's list versions (and a group's members). */
    void listChanged(int userId, Directory.Group group) {
        Link l = links.get(userId);
        if (l == null || !l.registered) {
            return;
        }
        Packet p = message(IDLE_UPDATE, l.nextSeq());
        listVersions(p, userId);
        if (group != null && Directory.contains(group.members, userId)) {
            listVersion(p, 3, group.gid, group.version);
        }
        l.send(p);
    }

    /** MessageNotify (IE 22): the user's message total and how many are unopened. */
    void messageNotify(int userId, int total, int unopened) {
        Link l = links.get(userId);
        if (l == null || !l.registered) {
            return;
        }
        Packet p = message(IDLE_UPDATE, l.nextSeq());
        ie(p, 22, new byte[] {(byte) (total >> 8), (byte) total, (byte) (unopened >> 8), (byte) unopened});
        l.send(p);
    }

    /** SentMessageStateNotify (IE 46): a message the user sent was received or opened. */
    void sentMessageState(int userId) {
        Link l = links.get(userId);
        if (l != null && l.registered) {
            Packet p = message(IDLE_UPDATE, l.nextSeq());
            ie(p, 46, new byte[0]);
            l.send(p);
        }
    }

    Link link(int userId) {
        Link l = links.get(userId);
        return l != null && l.registered ? l : null;
    }

    private void unregistered(Link link) {
        if (link.user != null && links.get(link.user.userId) == link) {
            links.remove(link.user.userId);
            link.registered = false;
            server.relay.left(link.user.userId);
            presenceChanged(link.user.userId);
            server.log("signalling: " + name(link) + " de-registered");
        }
    }

    private void lost(Link link) {
        unregistered(link);
        link.close();
    }

    static String name(Link link) {
        return link.user == null ? "an unknown client" : link.user.username;
    }
}
