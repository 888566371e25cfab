package app.core.api;

import com.milalia.eptt.core.common.Packet;

public interface RawTransport {

    /**
     * Send or receive statistics of a UDP transport.
     */
    final class TransferStats {
    }

    void close();

    /** Connection, errors and packets are reported to listener. */
    void setListener(Transport.TransportListener listener);

    /**
     * Connects to port at the address addr of family where (0 is IPv4), with priority passed along.
     */
    boolean connect(int where, byte[] addr, int port, int priority);

    int getQueueDepth();

    TransferStats getSendStats();

    TransferStats getRecvStats();

    int getLocalPort();

    boolean send(Packet packet);

    void setTos(int flags);

}
