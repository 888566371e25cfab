/*
 * Opens up to two UDP sockets to one server and chooses whichever hears back first. Socket A
 * targets the given address. When where is 0, socket B targets an IPv6 address derived from it.
 * Each UdpSocket has a sender thread that creates and connects its DatagramSocket, starts the
 * receiver thread, reports connected, then drains a packet queue. Until a packet arrives, send
 * queues to every socket not marked closed; after that it uses only the socket that received. When
 * both sockets have failed, the owner's callback and the listener get errors, and close stops
 * every thread and socket.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;
import app.core.api.RawTransport;
import app.core.api.Transport.TransportListener;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * UDP transport
 */
public final class UdpTransport implements RawTransport {
    /**
     * Gets connect, packet and error events; nulled by close so that events arriving later are
     * dropped.
     */
    private TransportListener sink = null;
    /**
     * A socket flagged closed gets no fan-out sends and counts toward the both-closed check in
     * onError; connect, onError and close set these flags.
     */
    private boolean socketAClosed = false;
    private boolean socketBClosed = false;
    /**
     * Shared monitor for close, onError and the sender thread's socket snapshot, so these never
     * interleave.
     */
    private final Object lock = new Object();
    private UdpSocket socketA;
    private UdpSocket socketB;
    /**
     * Null until the first packet is received and again after close; while set, send uses only
     * this socket.
     */
    private UdpSocket activeSocket;
    /**
     * Shared by all instances; each new transport takes the next value as its id for logs and
     * thread names.
     */
    private static int instanceCount = 0;
    private NetworkTransport owner;
    private int id;

    /**
     * Both sockets share one handler, so its connected flag spans both and the listener hears
     * onConnected only once. Threads are created here but start only in connect.
     */
    public UdpTransport(NetworkTransport owner) {
        this.owner = owner;
        id = instanceCount++;
        socketA = new UdpSocket("A");
        socketB = new UdpSocket("B");
        SocketEventHandler handler = new SocketEventHandler();
        socketA.setListener(handler);
        socketB.setListener(handler);
    }

    @Override
    public void close() {
        synchronized (lock) {
            AppLog.debug2(8, "UDP[", id, "]: close");
            sink = null;
            activeSocket = null;
            // Flags are set before the sockets close, so once activeSocket is null, send finds
            // both closed and returns false.
            socketAClosed = true;
            if (socketA != null)
                socketA.close();
            socketBClosed = true;
            if (socketB != null)
                socketB.close();
        }
    }


    @Override
    public void setListener(TransportListener sink) {
        this.sink = sink;
    }

    /**
     * Receives events from both sockets' threads, so all of its methods run on sender or receiver
     * threads, never the caller's.
     */
    public final class SocketEventHandler implements UdpListener {
        private boolean connected = false;

        private SocketEventHandler() {
        }

        public void onConnected(UdpSocket socket) {
            AppLog.debug4(8, "UDP[", id, "]: Socket ", (socket == socketA ? "A" : "B"), " Connected");
            // Whichever socket connects first triggers the single listener notification; the
            // second is only logged.
            if (sink != null && !connected)
                sink.onConnected();
            connected = true;
        }

        public void onPacketReceived(UdpSocket socket, Packet packet) {
            AppLog.debug5(8, "UDP[", id, "]: Got ", packet.len, " bytes on socket ", (socket == socketA ? "A" : "B"));

            // The first socket to receive becomes active. Later packets on the other socket still
            // reach the listener but do not change the choice.
            if (socket == socketA && activeSocket == null) {
                AppLog.debug2(8, "UDP[", id, "]: Successful RX on socket A.");
                activeSocket = socketA;
            } else if (socket == socketB && activeSocket == null) {
                AppLog.debug2(8, "UDP[", id, "]: Successful RX on socket B.");
                activeSocket = socketB;
            }

            if (sink != null) {
                sink.onPacket(packet);
            }
        }

        public void onError(UdpSocket in, String reason) {
            synchronized (lock) {
                // A socket that is neither A nor B maps to null, so no flag changes, though the
                // both-closed check below still runs.
                UdpSocket socket = in == socketA ? socketA : in == socketB ? socketB : null;

                if (socket == socketA) {
                    socketAClosed = true;
                } else if (socket == socketB) {
                    socketBClosed = true;
                }

                // One failed socket is silent while the other may still work; the error goes out
                // only once both are flagged closed.
                if (socketAClosed && socketBClosed) {
                    AppLog.debug2(2, "UDP[", id, "]: Both sockets closed");

                    // Bind failure goes to the owner only if neither socket ever reached
                    // onConnected.
                    if (connected == false) {
                        // If both have closed and we're still not
                        // connected, notify that we have failed
                        NetworkTransport.Callback s = owner.getState();
                        if (s != null) {
                            s.onError(NetworkTransport.FailureReason.UDP_BIND_FAILURE);
                        }
                    }

                    if (sink != null)
                        sink.onError(0, reason);
                }
            }
        }
    }

    @Override
    public boolean connect(int where, byte[] addr, int port, int priority) {
        // Any other value of where connects socket A alone.
        if (where == 0) {
            if (owner.isSuccess()) {
                AppLog.debug2(8, "UDP[", id, "]: skip dummy IPv6 on satellite");
                // Flagging B closed keeps send from queueing to a socket whose sender thread never
                // runs.
                socketBClosed = true;
            } else {
                // Build an IPv6 address for the server from its IPv4
                // address and connect socket B to it alongside socket A.

                byte[] dummyAddr = null;
                String host = null;

                boolean resolved = false;

                // First try resolving the server's host name to an IPv6 address

                try {
                    // The reverse lookup yields a name, or the address text when the name cannot
                    // be found. Forward-resolving it is accepted only when the first result is
                    // IPv6. Any exception falls through to the next stage.
                    InetAddress ia = InetAddress.getByAddress(addr);
                    host = (ia != null) ? ia.getCanonicalHostName() : null;
                    if (host == null) {
                        host = (ia != null) ? ia.getHostAddress() : null;
                    }
                    if (host != null) {
                        AppLog.debug3(2, "UDP[", id, "]: Dummy up IPv6 address to ", host);
                        ia = InetAddress.getByName(host);
                        if (ia instanceof Inet6Address) {
                            dummyAddr = ia.getAddress();
                            resolved = true;
                            AppLog.debug5(2, "UDP[", id, "]: Resolve ", host, " = IPv6 ", ia.getHostAddress());
                        }
                    }
                } catch (Exception e) {
                }

                // Fall back on the mobile network's IPv6 address

                if (!resolved) {
                    // Used only when name resolution gave no IPv6 result.
                    byte[] ipv6 = owner.getBody();
                    if (ipv6 != null) {
                        AppLog.debug3(8, "RN: len=", ipv6.length, ", val=", Helpers.toHexString(ipv6));

                        // Network address inside 2604:5580::/32: keep it and
                        // put the IPv4 address into its last four bytes
                        if (ipv6.length > 4 &&
                                ipv6[0] == 0x26 && ipv6[1] == 0x04 &&
                                ipv6[2] == 0x55 && ((ipv6[3] & 0xff) == 0x80)) {
                            try {
                                dummyAddr = new byte[ipv6.length];
                                System.arraycopy(ipv6, 0, dummyAddr, 0, ipv6.length);
                                // Copies addr[0..3] into the last four bytes; addr shorter than
                                // four bytes throws, and the catch leaves resolved false.
                                for (int si = dummyAddr.length - 4, di = 0; si < dummyAddr.length; si++, di++) {
                                    dummyAddr[si] = addr[di];
                                }
                                // Checks the built bytes form a valid address length, throwing
                                // otherwise; the result itself is only logged.
                                InetAddress ia = InetAddress.getByAddress(dummyAddr);
                                resolved = true;
                                AppLog.debug3(2, "UDP[", id, "]: NORTHWIND: Try to construct IPv6 from network address: ", ia.getHostAddress());
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Last fallback: the NAT64 well-known prefix 64:ff9b::

                if (!resolved) {
                    try {
                        String s = String.format("64:ff9b::%02x%02x:%02x%02x",
                                (byte) addr[0],
                                (byte) addr[1],
                                (byte) addr[2],
                                (byte) addr[3]);
                        InetAddress ia = InetAddress.getByName(s);
                        AppLog.debug3(2, "UDP[", id, "]: Try to construct own dummy IPv6: ", ia.getHostAddress());
                        dummyAddr = ia.getAddress();
                    } catch (Exception e) {
                    }
                }

                if (dummyAddr != null) {
                    try {
                        // Cleared before connecting, so a sender-thread failure on B is counted by
                        // onError; re-set below if the bytes are invalid.
                        socketBClosed = false;
                        InetAddress ia = InetAddress.getByAddress(dummyAddr);
                        AppLog.debug5(8, "UDP[", id, "]: connect B socket to ", ia, ":", port);
                        socketB.connect(ia, port, priority);
                    } catch (UnknownHostException e) {
                        AppLog.debug3(8, "UDP[", id, "]: connect failed: ", e.toString());
                        e.printStackTrace();
                        socketBClosed = true;
                    }
                } else {
                    socketBClosed = true;
                }
            }

            // The return value only reflects whether addr has a valid length. Socket creation and
            // the network connect happen later on the sender thread and are reported through the
            // handler.
            try {
                socketAClosed = false;
                InetAddress ia = InetAddress.getByAddress(addr);
                AppLog.debug5(8, "UDP[", id, "]: connect A socket to ", ia, ":", port);
                socketA.connect(ia, port, priority);
                return true;
            } catch (UnknownHostException e) {
                AppLog.debug3(8, "UDP[", id, "]: connect failed: ", e.toString());
                e.printStackTrace();
                socketAClosed = true;
                return false;
            }
        } else {
            // B never starts here, so it must not receive fan-out sends.
            socketBClosed = true;

            try {
                socketAClosed = false;
                InetAddress ia = InetAddress.getByAddress(addr);
                AppLog.debug5(8, "UDP[", id, "]: connect A socket to ", ia, ":", port);
                socketA.connect(ia, port, priority);
                return true;
            } catch (UnknownHostException e) {
                AppLog.debug3(8, "UDP[", id, "]: connect failed: ", e.toString());
                e.printStackTrace();
                socketAClosed = true;
                return false;
            }
        }
    }

    @Override
    public int getQueueDepth() {
        // This transport keeps no depth, statistics or local-port figures; these methods return
        // fixed values.
        return 0;
    }

    @Override
    public TransferStats getSendStats() {
        return null;
    }

    @Override
    public TransferStats getRecvStats() {
        return null;
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public boolean send(Packet packet) {
        // Reads the field once, so a concurrent close that nulls it cannot cause a null
        // dereference between check and use.
        UdpSocket active = activeSocket;
        if (active != null) {
            return active.send(packet);
        } else {
            // Fan-out before any reply. Example: A open and B closed queues only on A. Since
            // UdpSocket.send returns true, the result is false only when both are closed.
            boolean sent = false;
            if (!socketAClosed) {
                AppLog.debug4(8, "UDP[", id, "]: Queue for send ", packet.len, " byte packet on socket A");
                sent |= socketA.send(packet);
            }
            if (!socketBClosed) {
                AppLog.debug4(8, "UDP[", id, "]: Queue for send ", packet.len, " byte packet on socket B");
                sent |= socketB.send(packet);
            }
            return sent;
        }
    }

    @Override
    public void setTos(int flags) {
        // Only stored; each sender thread applies it when it connects, so it must be called before
        // connect to take effect.
        socketA.setTrafficClass(flags);
        socketB.setTrafficClass(flags);
    }

    /**
     * Wraps one DatagramSocket, created and connected by the sender thread and read by the
     * receiver thread; close may null it at any time.
     */
    public final class UdpSocket {
        private DatagramSocket socket = null;
        private InetAddress address;
        private int port;
        private int priority;
        private int trafficClass = 0;
        private UdpSender sender;
        private UdpReceiver receiver;
        private String name;
        private UdpListener listener;

        public UdpSocket(String name) {
            this.name = name;
            sender = new UdpSender(name);
            receiver = new UdpReceiver(name);
        }

        public void setListener(UdpListener listener) {
            this.listener = listener;
        }

        public void setTrafficClass(int flags) {
            trafficClass = flags;
        }

        /**
         * Starts the sender thread, so it may be called only once per instance; a second
         * Thread.start throws IllegalThreadStateException.
         */
        public void connect(InetAddress address, int port, int priority) {
            this.address = address;
            this.port = port;
            this.priority = priority;
            sender.start();
        }

        public void close() {
            // The receiver is stopped before the socket closes. Its blocked receive then fails
            // while running is already false, so no error is reported.
            receiver.stop();
            sender.stop();
            if (socket != null) {
                AppLog.debug3(8, "UDP[", name, id, "]: Close socket");
                try {
                    socket.close();
                } catch (Exception e) {
                } finally {
                    socket = null;
                }
            } else {
                AppLog.debug3(8, "UDP[", name, id, "]: No socket to close");
            }
        }

        public boolean send(Packet packet) {
            // The datagram wraps packet.data without copying, so the caller should not reuse that
            // array until the packet is sent.
            sender.enqueue(packet);
            return true;
        }

        public final class UdpSender implements Runnable {
            /**
             * Holds DatagramPackets in FIFO order and also serves as the monitor for wait and
             * notify between enqueue, stop and run.
             */
            final private Vector queue = new Vector();
            private boolean running = true;
            /**
             * Counts consecutive write failures; a successful send resets it.
             */
            private int errorCount = 0;
            private final Thread thread;

            public UdpSender(String name) {
                String tName = new StringBuilder().append("UdpTx-").append(name).append(id).toString();
                thread = new Thread(this, tName);
            }

            public void start() {
                // Uses the priority passed to connect; Thread.setPriority throws
                // IllegalArgumentException outside 1 to 10.
                thread.setPriority(priority);
                thread.start();
            }

            public void stop() {
                AppLog.debug3(8, "UDP[", name, id, "]: Sender.stop");
                running = false;
                synchronized (queue) {
                    // Wakes a run loop waiting on an empty queue so it sees running is false and
                    // exits.
                    queue.notifyAll();
                }
            }

            /**
             * Thread for sending packets queued for UDP
             */
            public void run() {
                try {
                    AppLog.debug3(8, "UDP[", name, id, "]: start DatagramSocket");
                    // An unbound DatagramSocket gets an ephemeral local port; failure here is
                    // reported as a socket error and ends the thread.
                    socket = new DatagramSocket();
                } catch (Exception e) {
                    AppLog.debug4(8, "UDP[", name, id, "]: Exception: ", e.toString());
                    ((SocketEventHandler) listener).onError(UdpSocket.this, e.toString());
                    return;
                }

                try {
                    AppLog.debug6(8, "UDP[", name, id, "]: Connect to ", address, ", port=", port);

                    DatagramSocket socketRef = null;

                    // Snapshot under the transport lock, so a concurrent close gives either the
                    // live socket or null, never one half-closed.
                    synchronized (lock) {
                        if (running && socket != null) {
                            socketRef = socket;
                        }
                    }

                    if (socketRef != null) {
                        // Applied only for values 1 to 255; the default 0 leaves the socket's
                        // traffic class untouched.
                        if (trafficClass > 0 & trafficClass < 256) {
                            AppLog.debug4(8, "UDP[", name, id, "]: set TOS=", trafficClass);
                            socketRef.setTrafficClass(trafficClass);
                        }

                        // Connecting fixes the destination, so queued datagrams need no address
                        // and only packets from the server are received.
                        socketRef.connect(address, port);

                    }
                } catch (Exception e) {
                    AppLog.debug4(8, "UDP[", name, id, "]: Exception: ", e.toString());
                    ((SocketEventHandler) listener).onError(UdpSocket.this, e.toString());
                    return;
                }

                try {
                    // If stop came first, the receiver never starts and onConnected is skipped;
                    // the queue loop below then exits at once.
                    if (running) {
                        // Start the receiver thread right after opening
                        // the socket so we can start hearing back from the
                        // server;
                        receiver.start();

                        AppLog.debug3(8, "UDP[", name, id, "]: wait for receiver thread to start");
                        // The receiver notifies on its own thread object when it starts.
                        // Re-checking isAlive in a loop covers a notify that fires before this
                        // wait begins.
                        synchronized (receiver.thread) {
                            while (!receiver.thread.isAlive()) {
                                try {
                                    receiver.thread.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        AppLog.debug3(8, "UDP[", name, id, "]: Post receiver start");

                        ((SocketEventHandler) listener).onConnected(UdpSocket.this);
                    }


                    // Now service the send queue
                    synchronized (queue) {
                        // The queue monitor is held while sending, so enqueue blocks during a
                        // socket send; wait releases it while idle.
                        while (running) {

                            while (queue.isEmpty() && running) {
                                try {
                                    queue.wait();
                                } catch (InterruptedException e) {
                                    AppLog.exception(e);
                                    running = false;
                                }
                            }

                            // Drains every queued packet in order before waiting again.
                            while (running && !queue.isEmpty()) {
                                try {
                                    DatagramPacket p = (DatagramPacket) queue.firstElement();
                                    queue.removeElement(p);
                                    // The socket is null once close has run, and the packet is
                                    // dropped.
                                    if (socket != null) {
                                        AppLog.debug5(8, "UDP[", name, id, "]: send ", p.getLength(), " byte packet");
                                        socket.send(p);
                                        errorCount = 0;
                                    } else {
                                        AppLog.debug3(2, "UDP[", name, id, "]: socket null in send");
                                    }
                                } catch (Exception e) {
                                    AppLog.debug4(2, "UDP[", name, id, "]: ERROR_WRITE_FAILED: ", e.toString());
                                    // Example: failures one to three are logged and their packets
                                    // dropped; the fourth in a row reports the error and ends the
                                    // thread.
                                    if (++errorCount > 3) {
                                        ((SocketEventHandler) listener).onError(UdpSocket.this, e.toString());
                                        running = false;
                                    }
                                }
                            }
                        }
                    }

                    AppLog.debug3(8, "UDP[", name, id, "]: Exiting UDP sender thread");
                } catch (Exception e) {
                    AppLog.exception(e);
                    // Unexpected errors are reported only if the thread was not stopped on
                    // purpose.
                    if (running) {
                        ((SocketEventHandler) listener).onError(UdpSocket.this, e.toString());
                    }
                }
            }

            public boolean enqueue(Packet packet) {
                // Sends packet.len bytes from offset 0; no address is needed because the socket is
                // connected.
                DatagramPacket p = new DatagramPacket(packet.data, packet.len);
                synchronized (queue) {
                    queue.addElement(p);
                    queue.notifyAll();
                }
                return true;
            }
        }

        public final class UdpReceiver implements Runnable {
            /**
             * Cleared by stop or after the first non-timeout read failure.
             */
            private boolean running = true;
            private final Thread thread;

            public UdpReceiver(String name) {
                String tName = new StringBuilder().append("UdpRx-").append(name).append(id).toString();
                thread = new Thread(this, tName);
            }

            public void start() {
                thread.setPriority(priority);
                thread.start();
            }

            public void stop() {
                AppLog.debug3(8, "UDP[", name, id, "]: Receiver.stop");
                running = false;
            }

            /**
             * Thread for receiving packets for UDP
             */
            public void run() {
                // Wakes the sender thread waiting on this thread object during its start
                // handshake.
                synchronized (thread) {
                    thread.notifyAll();
                }

                while (running) {
                    Packet packet = null;
                    try {
                        packet = new Packet();
                        // Packet.data must hold at least 1500 bytes; otherwise the constructor
                        // throws, and the read-failure branch ends this thread.
                        DatagramPacket p = new DatagramPacket(packet.data, 1500);
                        if (socket != null) {
                            socket.receive(p);
                            packet.len = p.getLength();
                            AppLog.debug5(8, "UDP[", name, id, "]: Got ", packet.len, " byte packet");
                            ((SocketEventHandler) listener).onPacketReceived(UdpSocket.this, packet);
                        }
                    } catch (InterruptedIOException e) {
                        // Timeouts leave the loop running, so the next iteration simply reads
                        // again.
                        AppLog.debug3(8, "UDP[", name, id, "]: Timeout");
                        continue;
                    } catch (Exception e) {
                        AppLog.debug3(2, "UDP[", name, id, "]: Socket Read Failure");
                        // A failure during intentional shutdown is not reported, because close
                        // stops the receiver before closing the socket.
                        if (running) {
                            ((SocketEventHandler) listener).onError(UdpSocket.this, e.toString());
                        }
                        running = false;
                        continue;
                    }
                }

                AppLog.debug3(8, "UDP[", name, id, "]: Exiting UDP receiver thread");
            }
        }
    }

    /**
     * Declares no methods; handlers are cast to SocketEventHandler before use, so any listener
     * passed to setListener must be that type.
     */
    public interface UdpListener {
    }
}
