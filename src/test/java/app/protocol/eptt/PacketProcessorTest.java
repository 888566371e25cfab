/*
 * Exercises CallManager's signalling over a real loopback TCP socket. setUp builds an engine;
 * startSession posts a session start onto the engine's task queue and accepts the engine's
 * connection. The test thread then plays the server, reading and writing frames made of two 0xfe
 * bytes, a big-endian 16-bit length and the body. Registration progress is polled through
 * registrationProtocol, and errors arrive through the Session listener's queue. The last two tests
 * drive PacketProcessor and DataSession directly, without a socket.
 */
package app.protocol.eptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.audio.routing.CoreEventListener;
import app.audio.routing.CoreServiceManager;
import app.call.event.AlarmTimers;
import app.call.event.SecureFileDb;
import app.callmanager.CallManager;
import app.core.api.RawTransport;
import app.core.api.Transport;
import app.core.api.VoiceBackend;
import app.signal.SignalConnection;
import app.voice.session.DataSession;
import com.milalia.eptt.android.service.AlarmReceiver;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.RealJsonParser;
import app.call.event.KeyFileStore;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import registration.protocol.RegistrationProtocol.ProtocolState;

/** Signalling packets built and read by the engine, and the verdicts of a RegisterAck, as CallManager wires them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketProcessorTest {

    /** The session listener the service hands the engine, recording what reaches it. */
    static final class Session extends CoreEventListener {
        /**
         * Unbounded, so add never blocks the engine's thread, and the test thread waits on it with
         * a timed poll. It lives for the whole test, so each expected error is taken out in turn.
         */
        final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        Session(Context c) { super(new CoreServiceManager(c, null)); }
        @Override public void onError(int eid, String detail) { errors.add(eid); }
        @Override public void onSessionStateChange(int state) {}
        @Override public void onStateReady() {}
        @Override public void createFeatureIfEnabled() {}
        @Override public void onServiceStateUpdate() {}
    }

    /** No audio on the JVM: the engine only needs the voice back end to exist. */
    static final class NoVoice implements VoiceBackend {
        public int getFramesPerPacket() { return 1; }
        public void releaseBlob(PcmSource b) {}
        public int queueBlob(int i, PcmSource b) { return 0; } public int stampBlob(PcmSource b, boolean s) { return 0; }
        public int blobSeq(PcmSource b) { return 0; } public int getMode(int i) { return 0; }
        public int startRecording(int i) { return 0; } public int stopRecording(int i) { return 0; }
        public int startPlayback(int i) { return 0; } public int stopPlayback(int i) { return 0; }
        public int nextVoiceSeq() { return 0; } public PcmSource obtainBlob() { return new PcmSource(); }
        public void cleanupCall(int i) {}
        public void setObserver(int i, VoiceObserver o) {}
        public PcmSource encodeBlob(short[] d) { return new PcmSource(); }
        public PcmSource obtainFillBlob(int i, int n) { return new PcmSource(); }
    }

    /**
     * Bound to port 0 in setUp, so the system picks a free port, which startSession reads back
     * with getLocalPort.
     */
    private ServerSocket server;
    private NetworkTransport network;
    private CallManager cm;
    private Session session;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new ServerSocket(0);
        network = new NetworkTransport();
        cm = new CallManager(new SecureFileDb(context), network, new AlarmTimers(context, AlarmReceiver.class),
                new NoVoice(), new KeyFileStore(context), new RealJsonParser());
        session = new Session(context);
        cm.sessionListener = session;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Starts a session on the event thread, as a reconnect does, and returns the server's end of the link. */
    private Socket startSession() throws Exception {
        Configuration config = new Configuration();
        config.userId = 4242;
        config.username = "alice";
        config.userToken = 7;
        config.globalToken = 9;
        config.serverName = "127.0.0.1";
        config.serverPort = server.getLocalPort();
        config.serverUrl = "http://127.0.0.1/";
        PlatformInfo info = new PlatformInfo();
        info.softwareVersion = 311;
        info.brand = "br";
        info.make = "mk";
        info.model = "md";
        info.os = "an";
        info.osVer = "15";
        // The fields are set and resetSession is run on the engine's own queue, as a reconnect
        // does, while this thread goes on to accept the resulting connection.
        cm.taskQueue.post(() -> {
            cm.running = true;
            cm.configuration = config;
            cm.platformInfo = info;
            cm.serviceStates = new ServiceStates();
            CallManager.resetSession(cm);
        });
        // Bounded, so a session that never connects fails after 10 seconds instead of hanging;
        // reads on the link get the same bound.
        server.setSoTimeout(10000);
        Socket link = server.accept();
        link.setSoTimeout(10000);
        return link;
    }

    /**
     * Checks the two 0xfe marker bytes, then reads the unsigned big-endian length, then exactly
     * that many body bytes into the packet.
     */
    private static Packet readFrame(Socket link) throws Exception {
        DataInputStream in = new DataInputStream(link.getInputStream());
        assertEquals(0xfe, in.readUnsignedByte());
        assertEquals(0xfe, in.readUnsignedByte());
        Packet p = new Packet();
        p.len = in.readUnsignedShort();
        in.readFully(p.data, 0, p.len);
        return p;
    }

    /**
     * Writes the layout readFrame expects. The length is split into a high byte (length >> 8) and
     * a low byte (the cast keeps the low 8 bits), so a 12-byte body gives 0x00 0x0c. A body must
     * stay under 65536 bytes to fit.
     */
    private static void sendFrame(Socket link, byte... body) throws Exception {
        OutputStream out = link.getOutputStream();
        out.write(new byte[] {(byte) 0xfe, (byte) 0xfe, (byte) (body.length >> 8), (byte) body.length});
        out.write(body);
        out.flush();
    }

    /** Sends a RegisterAck for the register seq: result, uid 0x0123, status byte (verdict in bits 1-7), lifetime 10. */
    private static void registerAck(Socket link, int seq, int verdict, byte... ies) throws Exception {
        // The verdict sits above bit 0 of the status byte, so verdict 1 is sent as 2 and verdict 4
        // as 8.
        byte[] head = {2, (byte) seq, 0, 0x01, 0x23, (byte) (verdict << 1), 0, 10};
        // copyOf pads the head with zeros up to the full length, and arraycopy then fills that
        // tail, so the IEs follow the eight head bytes.
        byte[] body = java.util.Arrays.copyOf(head, head.length + ies.length);
        System.arraycopy(ies, 0, body, head.length, ies.length);
        sendFrame(link, body);
    }

    private static void expect8(Packet p, int... bytes) {
        for (int b : bytes) assertEquals(b, p.unpack8());
    }

    private void awaitState(ProtocolState state) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, because the state changes on the
        // engine's thread.
        for (int i = 0; i < 200 && cm.registrationProtocol.currentState.getState() != state; i++) {
            Thread.sleep(25);
        }
        // Asserted again after the loop, so a timeout fails showing the state actually reached.
        assertEquals(state, cm.registrationProtocol.currentState.getState());
    }

    @Test
    public void registerV12CarriesUserTokensAndSoftwareIe() throws Exception {
        try (Socket link = startSession()) {
            Packet reg = readFrame(link);
            assertEquals(58, reg.unpack8());
            int seq = reg.unpack8();
            expect8(reg, 13, 1);
            assertEquals(4242, reg.unpack32());
            // 65535 is the same value localUid holds after a refused register in the next test.
            assertEquals(65535, reg.unpack16());
            // These are globalToken 9 and userToken 7 from startSession's configuration, after
            // userId 4242 above.
            assertEquals(9, reg.unpack16());
            assertEquals(7, reg.unpack16());
            expect8(reg, 1, 8);
            // 20 matches the bytes read after it: one byte 60, two 16-bit fields and five strings
            // of one length byte plus two characters, so 1 + 2 + 2 + 5 × 3 = 20.
            assertEquals(2 + 2 + 2 + 2 + 2 + 10, reg.unpack16());
            assertEquals(60, reg.unpack8());
            assertEquals(311, reg.unpack16());
            reg.unpack16();
            // The strings come in the order make, model, os, osVer, brand, each read with its own
            // length byte.
            for (String s : new String[] {"mk", "md", "an", "15", "br"}) {
                assertEquals(s, reg.unpackFixedString(reg.unpack8()));
            }
        }
    }

    @Test
    public void registerAckVerdictsAcceptRefuseAuthAndRefuseSoftware() throws Exception {
        // Accepted: RedundancyStatus says this server is the primary, so the uid is taken.
        try (Socket link = startSession()) {
            // The register's own seq is echoed back in the ack.
            registerAck(link, awaitRegister(link), 0, (byte) 3, (byte) 55, (byte) 0, (byte) 1);
            awaitState(ProtocolState.IDLE);
            assertEquals(0x0123, cm.protocol.localUid);
            assertTrue(cm.registrationProtocol.primarySocket.registered);
            assertEquals(10, cm.registrationProtocol.lifetime);
            assertEquals(4, cm.sessionState);
        }
        // Each pair is the verdict sent and the error id the listener must receive.
        int[][] refusals = {{1, ErrorCode.AUTH_FAILURE}, {4, ErrorCode.SOFTWARE_INVALID}};
        for (int[] c : refusals) {
            try (Socket link = startSession()) {
                registerAck(link, awaitRegister(link), c[0]);
                assertEquals(Integer.valueOf(c[1]), session.errors.poll(10, TimeUnit.SECONDS));
                awaitState(ProtocolState.STOPPED);
                assertEquals(0, cm.sessionState);
                assertEquals(65535, cm.protocol.localUid);
            }
        }
    }

    /**
     * Waits until REGISTERING is reached, so the ack the caller sends next arrives while the
     * engine is in that state.
     */
    private int awaitRegister(Socket link) throws Exception {
        Packet reg = readFrame(link);
        assertEquals(58, reg.unpack8());
        int seq = reg.unpack8();
        awaitState(ProtocolState.REGISTERING);
        return seq;
    }

    @Test
    public void inviteExFromCreateCallPacketReachesTheGroupInviteHandler() {
        PacketProcessor pp = new PacketProcessor(network, null, null, null);
        pp.localUid = 77;
        // The anonymous handler can only write through an effectively final variable, so its
        // arguments are captured in this array.
        Object[] got = new Object[5];
        pp.optionalListener = new PacketProcessor.OptionalHandler() {
            public void groupInvite(int seq, int uid, int callId, boolean expired, boolean override, boolean reinvite,
                    boolean emergency, boolean initial, SqmState sqm, CallTimers t, int iseq, int orig, int lv, int gid) {
                got[0] = seq; got[1] = uid; got[2] = gid; got[3] = emergency; got[4] = sqm;
            }
            // Fails the test if the packet is routed as an ad hoc invite instead of a group
            // invite.
            public void adhocInvite(int a, int b, int c, boolean d, boolean e, int f, SqmState g, CallTimers h, int i,
                    int j, int k, int l, int[] m, int[] n, byte[] o) { throw new AssertionError("adhoc"); }
            public void trying(int a, int b, int c, SqmState d, CallTimers e, int f, boolean g, int h) {}
            public void cancel(SignalConnection f, int a, int b, int c, int d) {}
            public void cancelAck(int a, int b, int c) {}
        };
        // The arguments reach groupInvite as seq 5, group id 31337 and emergency true; the uid
        // passed on is this processor's localUid, 77.
        Packet p = pp.createCallPacket(5, 31337, true);
        // The server's Data Desc IE: IPv4 127.0.0.1, port 4000, protocol 1.
        p.pack8(21);
        p.pack8(34);
        p.pack8(0);
        p.packData(new byte[] {127, 0, 0, 1}, 0, 4);
        p.packData(new byte[12], 0, 12);
        p.pack16(4000);
        p.pack8(1);
        // got is read straight after this call, so the handler must run before processPacket
        // returns.
        pp.processPacket(p, null);
        assertEquals(5, got[0]);
        assertEquals(77, got[1]);
        assertEquals(31337, got[2]);
        assertEquals(true, got[3]);
        SqmState sqm = (SqmState) got[4];
        assertNotNull(sqm);
        assertArrayEquals(new byte[] {127, 0, 0, 1}, sqm.address);
        assertEquals(4000, sqm.port);
    }

    @Test
    public void floorRequestCarriesTheCallIdHeaderAndTalkerName() {
        BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
        DataSession ds = new DataSession(0, cm.eventQueue, network, new NoVoice(), null);
        ds.callId = 0x1234;
        ds.socket = new RawTransport() {
            public void close() {}
            public void setListener(Transport.TransportListener l) {}
            public boolean connect(int where, byte[] addr, int port, int prio) { return true; }
            public int getQueueDepth() { return 0; } public TransferStats getSendStats() { return null; }
            public TransferStats getRecvStats() { return null; } public int getLocalPort() { return 0; }
            // LinkedBlockingQueue is unbounded, so add returns true and every send counts as done.
            public boolean send(Packet p) { return sent.add(p); }
            public void setTos(int flags) {}
        };
        ds.sendFloorRequest(9, "Bob", null);
        // A poll without a timeout finds the packet only because sendFloorRequest sends it before
        // returning.
        Packet p = sent.poll();
        assertNotNull(p);
        // The header PacketEvent reads: 16-bit call id, sequence 0 and no voice for a signalling-only packet.
        assertEquals(0x1234, p.unpack16());
        expect8(p, 0, 0, 2, 13, 9, 5, 47, 9);
        assertEquals("Bob", p.unpackFixedString(3));
        // Asserts that the packet has no room left once the name is read.
        assertTrue(!p.room());
    }
}
