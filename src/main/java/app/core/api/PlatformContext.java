package app.core.api;

import com.milalia.eptt.core.common.Packet;

public interface PlatformContext {

    /**
     * Told when the network opens, closes or reports a status code, and given the addresses
     * found by a host name lookup.
     */
    interface Listener {
        void onOpened();

        void onClosed();

        void onStatusCode(int statusCode);

        void onResolveHost(Transport socket, String hostName, AddressInfo[] addresses);
    }

    interface FrameMarker {

    }

    /**
     * length is kept apart from payload, so it need not equal payload.length.
     */
    final class FrameData {
        public byte[] payload;
        public int length;
    }

    /**
     * One resolved address: family 1 is IPv6 and 0 is IPv4; address holds the raw bytes, 4 for
     * IPv4 and 16 for IPv6.
     */
    final class AddressInfo {
        public int family;
        public byte[] address;
    }

    /** Creates a TCP signalling socket. */
    Transport createHandler();

    /** Creates a UDP data socket. */
    RawTransport createSocket();

    /** Creates an HTTP transaction. */
    WebService createTransaction();

    void setListener(Listener listener);

    /** Returns packet to the pool once it has been handled. */
    void release(Packet packet);

    void notifyOpened();

    void notifyClosed();

    void notifyCode(int statusCode);

    boolean setEnabled(boolean value);

    /** Network status code; 20 is the only value treated as success. */
    int getStatusCode();

    /** Network status detail, such as the signal strength. */
    int getStatusDetail();
}
