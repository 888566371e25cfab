package app.core.api;

import com.milalia.eptt.core.common.Packet;

public interface Transport {

    /**
     * Errors, packets and readiness are reported here once a listener is set with
     * setTransportListener.
     */
    interface TransportListener {

        void onTransportError(int id, String desc);

        void onPacket(Packet packet);

        void onReady();
    }

    void close();

    PlatformContext.FrameData pollFrame();

    PlatformContext.FrameData receiveFrame();

    boolean sendPacket(Packet packet);

    int getAvailable();

    void setTransportListener(TransportListener listener);

    void setCapacity(int capacity);

    int getCapacity();
}
