/*
 * Carries length-framed packets over TCP by racing up to two connection attempts to the same port
 * and keeping whichever connects first. connect starts one TcpSocket per address; each TcpSocket's
 * Sender thread opens the socket, starts the Receiver thread once connected, and then writes
 * queued packets, while the Receiver reads frames and hands them up. Both sockets report to one
 * shared ConnectionWatcher, which stops the losing socket, forwards packets to the Transport
 * listener and raises a single error once no attempt remains. Frames are two 0xfe bytes, a
 * two-byte big-endian length and the payload; the getters and send use socket A when it is
 * connected, else socket B.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;
import app.core.api.Transport;
import app.core.api.PlatformContext.AddressInfo;
import app.ptt.util.LogUtil;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Implementation of the Transport interface over TCP/IP
 */
public final class TcpTransport implements Transport {
    /**
     * Shared across all instances; each constructor takes the next value as connectionId, which
     * only labels log lines and thread names.
     */
    private static int instanceCount = 0;

    /** debug info */
    private int connectionId;
    /**
     * connect points socket A at the first address and socket B at the second; B is not opened
     * when only one address is given, so its socket stays null.
     */
    private TcpSocket socketA;
    private TcpSocket socketB;
    /**
     * Supplies the connect timeout choice, receives the winning peer address, takes back
     * unfinished received packets and gives the callback used for connect failures.
     */
    private NetworkTransport callbacks;
    /**
     * Must be set before connect, since the watcher calls it without a null check once sockets
     * report events.
     */
    private Transport.TransportListener listener = null;


    /**
     * Creates both sockets and their threads without starting anything; nothing touches the
     * network until connect. One watcher is shared so its connected and disconnected flags
     * arbitrate between A and B.
     */
    public TcpTransport(NetworkTransport cback) {
        callbacks = cback;
        connectionId = instanceCount++;
        socketA = new TcpSocket("A");
        socketB = new TcpSocket("B");
        ConnectionWatcher watcher = new ConnectionWatcher();
        socketA.setListener(watcher);
        socketB.setListener(watcher);
    }

    @Override
    public void close() {
        AppLog.debug2(8, "TCP[", connectionId, "]: close");
        // Any exception is swallowed, so close never throws; if stopping A throws, B is not
        // stopped.
        try {
            socketA.stop();
            socketB.stop();
        } catch (Exception e) {
            // ignore
        }

        AppLog.debug2(8, "TCP[", connectionId, "]: exit close");
    }

    @Override
    public void setListener(Transport.TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public AddressInfo getPeerAddress() {
        // A is preferred; if A is connected but its address reads back null, B is tried before
        // giving up.
        if (socketA.isConnected()) {
            AddressInfo a1 = socketA.getPeerAddress();
            if (a1 != null) {
                return a1;
            }
        }
        if (socketB.isConnected()) {
            return socketB.getPeerAddress();
        }
        return null; // no connection yet
    }

    @Override
    public int getPeerPort() {
        // Unlike the address getters, a connected A is answered from A even if its port reads back
        // as 0.
        if (socketA.isConnected()) {
            return socketA.getPeerPort();
        }
        if (socketB.isConnected()) {
            return socketB.getPeerPort();
        }
        return 0;
    }

    @Override
    public AddressInfo getLocalAddress() {
        if (socketA.isConnected()) {
            AddressInfo a1 = socketA.getLocalAddress();
            if (a1 != null) {
                return a1;
            }
        }
        if (socketB.isConnected()) {
            return socketB.getLocalAddress();
        }
        return null; // no connection yet
    }

    @Override
    public boolean connect(AddressInfo[] addr, int port, int dscp) {
        // An empty or null addr throws inside the try and yields false. True only means the sender
        // threads were started, not that a connection exists; the outcome arrives later through
        // the listener. A second call fails, since each sender thread can be started only once.
        try {
            InetSocketAddress sa = new InetSocketAddress(InetAddress.getByAddress(addr[0].address), port);
            AppLog.debug3(8, "TCP[", connectionId, "]: Connect socket A to ", sa);
            socketA.open(sa, dscp);
            // With a single address only A races; B's socket stays null, which counts as closed
            // when A fails.
            if (addr.length > 1) {
                sa = new InetSocketAddress(InetAddress.getByAddress(addr[1].address), port);
                AppLog.debug3(8, "TCP[", connectionId, "]: Connect socket B to ", sa);
                socketB.open(sa, dscp);
            }
            return true;
        } catch (Exception ex) {
            AppLog.debug3(1, "TCP[", connectionId, "]: Connect failed: ", ex.toString());
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean send(Packet packet) {
        // Packets are queued only on a connected socket; during the connect phase neither is
        // connected, so the packet is dropped and false is returned.
        if (socketA.isConnected()) {
            return socketA.send(packet);
        } else if (socketB.isConnected()) {
            return socketB.send(packet);
        }
        return false;
    }

    @Override
    public int getLocalPort() {
        if (socketA.isConnected()) {
            return socketA.getLocalPort();
        }
        if (socketB.isConnected()) {
            return socketB.getLocalPort();
        }
        return 0;
    }

    @Override
    public void setTtl(int dscp) {
        // Only the stored traffic class changes; it is read when a sender thread configures its
        // socket before connecting, so a later call does not alter an open connection.
        socketA.setPriority(dscp);
        socketB.setPriority(dscp);
    }

    /**
     * One connection attempt with its own sender and receiver threads; the sender thread creates
     * and assigns socket, and other threads read it only under lock.
     */
    public final class TcpSocket {
        private String name;
        private Receiver receiver;

        private Sender sender;
        private Socket socket = null;

        private InetSocketAddress remoteAddress = null;

        /**
         * Taken from the dscp passed to open and applied as the Java thread priority of both
         * threads.
         */
        private int priority;
        /**
         * Set through setPriority; applied as the IP traffic class only when it is in 1..255, with
         * 0 leaving the default.
         */
        private int trafficClass = 0;
        /**
         * Guards socket; it is held only for short checks and close, never across connect, reads
         * or writes.
         */
        private final Object lock = new Object();
        private SocketListener listener;

        /**
         * Returns 0 when there is no connected socket, matching the transport-level fallback.
         */
        public int getLocalPort() {
            synchronized(lock) {
                if (socket != null && socket.isConnected()) {
                    return socket.getLocalPort();
                }
                return 0;
            }
        }

        /**
         * The address is copied out under the lock. The AddressInfo is built outside the lock.
         * family is 1 for IPv6 and 0 otherwise.
         */
        public AddressInfo getPeerAddress() {
            InetAddress raddr = null;
            synchronized(lock) {
                if (socket != null && socket.isConnected()) {
                    raddr = socket.getInetAddress();
                }
            }
            if (raddr != null) {
                AddressInfo na = new AddressInfo();
                na.family = (raddr instanceof Inet6Address) ? 1 : 0;
                na.address = raddr.getAddress();
                return na;
            }
            return null; // no connection yet
        }

        public int getPeerPort() {
            synchronized(lock) {
                if (socket != null && socket.isConnected()) {
                    return socket.getPort();
                }
                return 0;
            }
        }

        /**
         * Socket.isConnected stays true once a connection was made, so this turns false only after
         * a close path clears socket to null.
         */
        public boolean isConnected() {
            synchronized(lock) {
                return (socket != null && socket.isConnected());
            }
        }

        /**
         * Null counts as closed, so a socket never opened, or whose sender has not yet created it,
         * reads as closed; the watcher relies on this.
         */
        public boolean isSocketClosed() {
            synchronized(lock) {
                return (socket == null || socket.isClosed());
            }
        }

        /**
         * Close the socket connection.
         *
         */
        public void stop() {
            // Both running flags are cleared before the close, so the read or write exceptions it
            // provokes are not reported as disconnects. The socket is closed before sender.stop,
            // which needs the queue monitor the sender holds while writing; closing first makes a
            // blocked write fail and release it.
            receiver.stop();
            sender.running = false;
            synchronized(lock) {
                if (socket != null) {
                    AppLog.debug3(8, "TCP[", name, connectionId, "]: Close socket");
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                    socket = null;
                }
            }
            sender.stop();
            AppLog.debug3(8, "TCP[", name, connectionId, "]: exit stop");
        }

        public void setListener(SocketListener l) {
            listener = l;
        }

        public void setPriority(int dscp) {
            trafficClass = dscp;
        }

        /**
         * Only records the target and starts the sender thread; connecting happens on that thread.
         */
        public void open(final InetSocketAddress addr, int dscp) {
            remoteAddress = addr;
            priority = dscp;
            sender.start();
        }

        /**
         * Threads are created here but started later: the sender by open, the receiver by the
         * sender after a successful connect.
         */
        public TcpSocket(String name) {
            this.name = name;
            sender = new Sender(name);
            receiver = new Receiver(name);
        }

        public AddressInfo getLocalAddress() {
            InetAddress laddr = null;
            synchronized (lock) {
                if (socket != null && socket.isConnected()) {
                    laddr = socket.getLocalAddress();
                }
            }
            if (laddr != null) {
                AddressInfo na = new AddressInfo();
                na.family = (laddr instanceof Inet6Address) ? 1 : 0;
                na.address = laddr.getAddress();
                return na;
            }
            return null; // no connection yet
        }

        /**
         * Queues the packet for the sender thread regardless of connection state; the result says
         * nothing about delivery.
         */
        public boolean send(final Packet pkt) {
            return sender.enqueue(pkt);
        }

        /**
         * Class Sender - queues and sends outbound packets
         */
        public final class Sender implements Runnable {
            private OutputStream output = null;
            private boolean running = true;
            private final Vector<Packet> queue = new Vector<>();
            private final Thread thread;

            public Sender(String postfix) {
                thread = new Thread(this, LogUtil.newPairMessage("TcpTx-", postfix).append(connectionId).toString());
            }

            /**
             * Uses the priority saved by open, so open must set it before this call.
             */
            public void start() {
                thread.setPriority(priority);
                thread.start();
            }

            /**
             * Wakes a sender waiting on an empty queue so it sees running is false and leaves its
             * loop.
             */
            public void stop() {
                AppLog.debug3(8, "TCP[", name, connectionId, "]: Sender.stop");
                running = false;
                synchronized (queue) {
                    queue.notifyAll();
                }
            }

            /**
             * Connect the socket and manage the sending thread.
             * runs indefinitely.
             *
             */
            @Override
            public void run() {
                // Runs on the sender thread: connect, start the receiver, announce the connection,
                // then drain the queue until stopped. Failure to create the socket is reported as
                // a disconnect and ends the thread.
                try {
                    socket = new Socket();
                } catch (Exception ex) {
                    AppLog.debug4(8, "TCP[", name, connectionId, "]: SocketException: ", ex.toString());
                    socket = null;
                    listener.onDisconnected(TcpSocket.this, ex.toString());
                    return;
                }
                int timeout = 0;
                try {
                    Socket s = null;
                    AppLog.debug4(8, "TCP[", name, connectionId, "]: Connect to ", remoteAddress);
                    // Connects only if stop has not run; otherwise s stays null, nothing connects,
                    // and the later running checks make the thread exit without starting the
                    // receiver or reporting anything.
                    synchronized (lock) {
                        if (running && socket != null) {
                            s = socket;
                        }
                    }
                    if (s != null) {
                        s.setTcpNoDelay(true);
                        s.setKeepAlive(true);
                        // Is there a valid DSCP value?
                        if (trafficClass > 0 & trafficClass < 256) {
                            AppLog.debug4(8, "TCP[", name, connectionId, "]: set TOS=", trafficClass);
                            s.setTrafficClass(trafficClass);
                        }
                        // Connect timeout in milliseconds: 20000 when callbacks.isSuccess() is
                        // true, else 10000. A timeout or refusal lands in the catch below, which
                        // closes and clears socket so the watcher sees it as closed.
                        timeout = callbacks.isSuccess() ? 20000 : 10000;
                        s.connect(remoteAddress, timeout);
                    }
                } catch (Exception ex) {
                    AppLog.debug4(8, "TCP[", name, connectionId, "]: SocketException: ", ex.toString());
                    synchronized(lock) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ex2) {
                                // ignore
                            }
                            socket = null;
                        }
                    }
                    listener.onDisconnected(TcpSocket.this, ex.toString());
                    return;
                }

                try {
                    AddressInfo peerAddr = null;
                    AddressInfo myAddr = null;
                    if (running)
                        receiver.start();
                    // getPeerAddress and getLocalAddress take lock again inside this block; Java
                    // monitors are reentrant, so this does not block.
                    synchronized(lock) {
                        if (running && socket != null) {
                            output = socket.getOutputStream();
                            peerAddr = getPeerAddress();
                            myAddr = getLocalAddress();
                        }
                    }
                    // callbacks.setBody receives the raw peer address bytes of whichever socket
                    // gets here; the watcher's onConnected then decides whether this socket wins.
                    if (running) {
                        callbacks.setBody(peerAddr.address);
                        AppLog.debug0(8, "TCP[" + name + connectionId + "]: connected from "
                                + Helpers.toHexString(myAddr.address) + ":" + getLocalPort() + " to "
                                + Helpers.toHexString(peerAddr.address) + ":" + getPeerPort());
                        listener.onConnected(TcpSocket.this);
                    }

                    AppLog.debug3(8, "TCP[", name, connectionId, "]: enter sender run loop");
                    // The queue monitor is held for the whole loop and released only while
                    // waiting, so enqueue blocks while a batch is being written.
                    synchronized (queue) {
                        while (running) {

                            while (queue.isEmpty() && running) {
                                try {
                                    // An interrupt ends the sender loop and the thread without
                                    // reporting a disconnect.
                                    queue.wait();
                                } catch (InterruptedException ex) {
                                    AppLog.exception(ex);
                                    running = false;
                                }
                            }

                            AppLog.debug5(8, "TCP[", name, connectionId, "]: Sender wake-up to send ", queue.size(), " items.");
                            // Packets leave in arrival order. A failed write is reported through
                            // the listener but does not end the loop, so later packets are still
                            // attempted.
                            while (running && !queue.isEmpty()) {
                                try {
                                    final Packet pkt = queue.firstElement();
                                    queue.removeElement(pkt);
                                    // Send the TCP frame ID.
                                    byte[] wrapped = new byte[pkt.len + 4];
                                    wrapped[0] = (byte) 0xfe;
                                    wrapped[1] = (byte) 0xfe;
                                    wrapped[2] = (byte) ((pkt.len >> 8) & 0xff);
                                    wrapped[3] = (byte) (pkt.len & 0xff);
                                    System.arraycopy(pkt.data, 0, wrapped, 4, pkt.len);
                                    output.write(wrapped);
                                } catch (Exception ex2) {
                                    AppLog.debug3(2, "TCP[", name, connectionId, "]: ERROR_WRITE_FAILED");
                                    if (running) {
                                        listener.onDisconnected(TcpSocket.this, ex2.toString());
                                    }
                                }
                            } // while send queue has items
                        } // while sender is running
                    }
                    AppLog.debug3(8, "TCP[", name, connectionId, "]: Exiting TCP sender thread");
                } catch (Exception ex) {
                    // Reported only while running, since after stop such errors come from the
                    // deliberate close.
                    if (running) {
                        AppLog.exception(ex);
                        synchronized(lock) {
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ex2) {
                                    // ignored.
                                }
                                socket = null;
                            }
                        }
                        listener.onDisconnected(TcpSocket.this, ex.toString());
                    }
                }
            }

            /**
             * Enqueue a packet to send
             * @return always true
             */
            public boolean enqueue(final Packet pkt) {
                // Any thread may call this; notifyAll wakes the sender if it is waiting on an
                // empty queue.
                boolean rc = true; // optimism

                AppLog.debug4(8, "TCP[", name, connectionId, "]: queue sendPacket: ", pkt.len);
                synchronized(queue) {
                    queue.addElement(pkt);
                    queue.notifyAll();
                }

                return rc;
            }
        }

        /**
         * Reads frames on its own thread and passes each complete one to the watcher; stop only
         * clears running, so a blocked read ends through the socket close done in TcpSocket.stop.
         */
        public final class Receiver implements Runnable
        {
            private boolean running = true;
            private InputStream input = null;
            private final Thread thread;
            private Packet pending = null;

            public Receiver(String postfix) {
                thread = new Thread(this, LogUtil.newPairMessage("TcpRx-", postfix).append(connectionId).toString());
            }

            public void start() {
                AppLog.debug3(8, "TCP[", name, connectionId, "]: start receiver thread");
                thread.setPriority(priority);
                thread.start();
            }

            public void stop() {
                AppLog.debug3(8, "TCP[", name, connectionId, "]: Receiver.stop");
                running = false;
            }

            @Override
            public void run() {
                // If stop has already run, input stays null and the loop below is skipped because
                // running is false.
                try {
                    synchronized(lock) {
                        if (running && socket != null) {
                            input = socket.getInputStream();
                        }
                    }
                    AppLog.debug3(8, "TCP[", name, connectionId, "]: Enter receiver run loop");
                    while (running) {
                        int octet, count, length;
                        // Resynchronises on the stream: bytes before the first 0xfe are discarded
                        // and count records how many. End of stream raises IOException, which is
                        // reported as a disconnect.
                        for (count = -1, octet = -1; octet != 0xfe;) {
                            octet = input.read();
                            ++count;
                            if (octet < 0) {
                                AppLog.debug4(2, "TCP[", name, connectionId, "]: Read byte fail H1. Discards ", Integer.toString(count));
                                throw new IOException();
                            }
                        }

                        // Bytes are again discarded up to the next 0xfe, so the two marker bytes
                        // need not be adjacent; in a well-formed stream each loop reads one byte
                        // and count ends at 0.
                        for (count = -1, octet = -1; octet != 0xfe;) {
                            octet = input.read();
                            ++count;
                            if (octet < 0) {
                                AppLog.debug4(2, "TCP[", name, connectionId, "]: Read byte fail H2. Discards ", Integer.toString(count));
                                throw new IOException();
                            }
                        }

                        // Length is big-endian. Example: octets 0x01 and 0x2c give 1*256+44 = 300,
                        // and exactly 300 payload bytes are then read one at a time; the largest
                        // possible length is 65535.
                        int octet1 = input.read();
                        int octet2 = input.read();
                        if (octet1 < 0 || octet2 < 0) {
                            AppLog.debug6(2, "TCP[", name, connectionId, "]: Read byte fail L: ", Integer.toString(octet1), ": ", Integer.toString(octet2));
                            throw new IOException();
                        }

                        // A length of 0 yields an empty packet that is still delivered.
                        pending = new Packet((length = octet1 * 256 + octet2));
                        pending.len = length;
                        for (int ii = 0; ii < pending.len; ++ii) {
                            octet = input.read();
                            if (octet < 0) {
                                AppLog.debug4(2, "TCP[", name, connectionId, "]: Read byte fail D", ii);
                                throw new IOException();
                            }
                            pending.data[ii] = (byte) octet;
                        }
                        AppLog.debug5(8, "TCP[", name, connectionId, "]: Got ", pending.len, " byte packet");

                        // Ownership passes to the listener here; clearing pending keeps the
                        // finally block from releasing a delivered packet.
                        listener.onPacket(pending);
                        pending = null;
                    } // while running

                    AppLog.debug3(8, "TCP[", name, connectionId, "]: Exiting TCP receiver thread");
                } catch (Exception ex) {
                    // Failures after stop come from the socket being closed on purpose and are not
                    // reported.
                    if (running) {
                        AppLog.debug4(2, "TCP[", name, connectionId, "]: Socket read failure: ", ex.toString());
                        listener.onDisconnected(TcpSocket.this, ex.toString());
                    }
                } finally {
                    // The partly read packet is never handed to the listener, so it is released
                    // back to the callbacks' packet pool instead.
                    if (pending != null) {
                        callbacks.release(pending);
                    }
                }
            }
        }
    }

    /**
     * The sender thread raises onConnected and onDisconnected, the receiver thread raises onPacket
     * and onDisconnected on read failure.
     */
    public interface SocketListener {
        void onConnected(TcpSocket socket);
        void onDisconnected(TcpSocket socket, String reason);
        void onPacket(Packet packet);
    }

    /**
     * Both flags only go from false to true, so the transport listener hears at most one connect
     * and one error from the checks under this watcher's monitor.
     */
    public final class ConnectionWatcher implements SocketListener {
        private boolean connected = false;
        private boolean disconnected = false;

        private ConnectionWatcher() {
        }

        /**
         * Called on the winning socket's sender thread. The flag is tested and set under this
         * watcher's monitor so only the first socket to connect is announced.
         */
        public void onConnected(TcpSocket s) {
            synchronized (this) {
                AppLog.debug4(8, "TCP[", connectionId, "]: socket ", (s == socketA) ? "A" : "B", " connected");
                if (connected) {
                    AppLog.debug2(2, "TCP[", connectionId, "]: socket already connected. Drop this one.");
                    return;
                }
                connected = true;
            }
            // Close the other socket, one way or another
            if (s == socketA) {
                // Stopping the loser clears its socket field, so it counts as closed when the
                // winner later disconnects.
                AppLog.debug2(8, "TCP[", connectionId, "]: close socket B");
                socketB.stop();
            } else if (s == socketB) {
                AppLog.debug2(8, "TCP[", connectionId, "]: close socket A");
                socketA.stop();
            }

            // Called outside the monitor, after the loser has been stopped.
            listener.onConnected();
        }

        public void onDisconnected(TcpSocket s, String reason) {
            // true when the socket is the reporting one or already closed
            boolean firstUnconnectedA = (s == socketA || socketA.isSocketClosed());
            // Both closed-state checks are made before the monitor is taken. Example with two
            // addresses: A fails while B is still connecting, so B is not closed and the event is
            // dropped; when B then fails, A is closed and the error is raised.
            boolean firstUnconnectedB = (s == socketB || socketB.isSocketClosed());
            synchronized (this) {
                AppLog.debug5(8, "TCP[", connectionId, "]: socket ", (s == socketA) ? "A" : "B", " disconnected. ", reason);
                if (disconnected) {
                    AppLog.debug2(2, "TCP[", connectionId, "]: socket already disconnected. Drop this one.");
                    return;
                }
                // ignore a disconnect event on a loser socket
                if ((s == socketA && firstUnconnectedB) || (s == socketB && firstUnconnectedA)) {
                    disconnected = true;
                }
            }
            if (disconnected) {
                // connected still false means neither socket ever connected, so the connect-phase
                // failure also goes to the callback from callbacks.getState(), when there is one.
                if (!connected) { // a hard failure during connect phase
                    NetworkTransport.Callback cb = callbacks.getState();
                    if (cb != null)
                        cb.onError(NetworkTransport.FailureReason.TCP_CONNECT_FAILURE);
                }
                // The transport listener gets code 0 and the failing socket's reason text whether
                // or not a connection was made.
                listener.onError(0, reason);
            }
        }

        /**
         * Packets go straight to the transport listener on the receiver thread that read them.
         */
        public void onPacket(Packet packet) {
            listener.onPacket(packet);
        }
    }
}
