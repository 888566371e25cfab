package app.core.api;

import com.milalia.eptt.core.common.Packet;

public interface Transport {

    /**
     * Connection, errors and packets are reported here once a listener is set with
     * setListener.
     */
    interface TransportListener {

        void onError(int id, String desc);

        void onPacket(Packet packet);

        void onConnected();
    }

    void close();

    PlatformContext.AddressInfo getPeerAddress();

    PlatformContext.AddressInfo getLocalAddress();

    boolean send(Packet packet);

    int getPeerPort();

    void setListener(TransportListener listener);

    void setTtl(int dscp);

    int getLocalPort();

    /** Connects to the first address, and to the second one too if there is one. */
    boolean connect(PlatformContext.AddressInfo[] addr, int port, int dscp);
}
