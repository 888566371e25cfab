/*
 * Runs a real NetworkTransport handler against a loopback server socket that the test drives as
 * the peer. It checks that connect reports through the listener and that send puts the 4-byte
 * header before the payload. It also checks that incoming bytes become a packet only once a frame
 * is whole, however the peer's writes split it. Recorder moves each callback onto a latch or
 * queue, so the test thread waits on them with timeouts instead of sharing state with the
 * transport's reader.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.api.PlatformContext;
import app.core.api.Transport;
import com.milalia.eptt.core.common.Packet;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The signalling link frames each packet as 0xFE 0xFE, a big-endian 16-bit length, then the payload. */
public class TcpTransportTest {

    /** Records what the transport reports, as SignalConnection's socket listener would receive it. */
    static final class Recorder implements Transport.TransportListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

        @Override public void onConnected() { connected.countDown(); }
        /**
         * Copies exactly len bytes, so the recorded array holds the payload alone and no longer
         * shares the packet's buffer.
         */
        @Override public void onPacket(Packet p) { packets.add(Arrays.copyOf(p.data, p.len)); }
        /**
         * Each error becomes one queued string, which lets the last check count the errors.
         */
        @Override public void onError(int id, String desc) { errors.add(id + ":" + desc); }
    }

    private static byte[] payload(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Each byte is seed + i taken modulo 256, so neighbouring bytes always differ and a
            // misplaced offset shows in the comparison.
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    private static byte[] frame(byte[] body) {
        byte[] f = new byte[body.length + 4];
        f[0] = (byte) 0xfe;
        f[1] = (byte) 0xfe;
        // High byte then low byte: 300 gives 0x01 and 0x2c. Only lengths up to 65535 fit in the
        // two bytes.
        f[2] = (byte) (body.length >> 8);
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test(timeout = 20000)
    public void framesPacketsBothWaysOverLoopback() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort; a backlog of 1
        // holds the one connection the transport makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // As SignalConnection does: the platform creates the handler, the listener is set, and
            // the resolved address is connected with priority 6.
            NetworkTransport platform = new NetworkTransport();
            Transport transport = platform.createHandler();
            Recorder rec = new Recorder();
            transport.setListener(rec);
            PlatformContext.AddressInfo loopback = new PlatformContext.AddressInfo();
            loopback.family = 0;
            loopback.address = new byte[]{127, 0, 0, 1};
            assertTrue(transport.connect(new PlatformContext.AddressInfo[]{loopback}, server.getLocalPort(), 6));

            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                // Waiting for onConnected first means the peer port and address below are read
                // only after the transport reports the link up.
                assertTrue(rec.connected.await(5, TimeUnit.SECONDS));
                assertEquals(server.getLocalPort(), transport.getPeerPort());
                assertArrayEquals(new byte[]{127, 0, 0, 1}, platform.getBody());

                // Outbound: 300 bytes gives the length bytes 0x01 0x2c.
                Packet out = new Packet();
                byte[] body = payload(300, 7);
                out.packData(body, 0, body.length);
                assertTrue(transport.send(out));
                // 304 = 4 header bytes + 300 payload bytes. readFully blocks until all of them
                // arrive, or the 5 s socket timeout fails the test.
                byte[] wire = new byte[304];
                new DataInputStream(peer.getInputStream()).readFully(wire);
                assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xfe, 0x01, 0x2c}, Arrays.copyOf(wire, 4));
                assertArrayEquals(body, Arrays.copyOfRange(wire, 4, 304));

                OutputStream os = peer.getOutputStream();
                // Two frames in one write come out as two whole packets, in order.
                byte[] first = payload(5, 1);
                byte[] second = payload(260, 40);
                // The reader may get both frames in one read, so it must start the second frame
                // from the bytes left over after the first.
                os.write(concat(frame(first), frame(second)));
                os.flush();
                assertArrayEquals(first, rec.packets.poll(5, TimeUnit.SECONDS));
                assertArrayEquals(second, rec.packets.poll(5, TimeUnit.SECONDS));

                // One frame split inside its length field and again inside its payload.
                byte[] split = payload(300, 99);
                byte[] f = frame(split);
                // 3 bytes end inside the length field. The next piece ends at byte 150, inside the
                // payload, which starts at byte 4.
                os.write(Arrays.copyOf(f, 3));
                os.flush();
                // The pause gives the reader time to hand on a packet too early; the empty poll
                // then shows that none came.
                Thread.sleep(100);
                assertNull("no packet before the frame is whole", rec.packets.poll(100, TimeUnit.MILLISECONDS));
                os.write(Arrays.copyOfRange(f, 3, 150));
                os.flush();
                Thread.sleep(100);
                assertNull(rec.packets.poll(100, TimeUnit.MILLISECONDS));
                os.write(Arrays.copyOfRange(f, 150, f.length));
                os.flush();
                assertArrayEquals(split, rec.packets.poll(5, TimeUnit.SECONDS));

                // A frame cut short by the peer closing is never handed on; the link reports an error once.
                os.write(Arrays.copyOf(frame(payload(10, 3)), 7));
                os.flush();
                peer.shutdownOutput();
                assertNotNull(rec.errors.poll(5, TimeUnit.SECONDS));
                assertNull(rec.packets.poll(200, TimeUnit.MILLISECONDS));
                // The queue is empty after the one poll, so the cut frame and the end of stream
                // were reported as a single error.
                assertTrue(rec.errors.isEmpty());
            } finally {
                transport.close();
            }
        }
    }
}
