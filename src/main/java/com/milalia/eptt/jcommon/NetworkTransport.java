/*
 * Serves as the platform context: it creates TCP, UDP and HTTP transport objects bound to itself
 * and forwards status queries to one registered Callback. It also relays open, close and
 * status-code events to an optional Listener. The status getters fall back to fixed defaults when
 * no Callback is set, and isSuccess treats status code 20 as success. Host names are resolved on a
 * new thread, and the result goes to the Listener's onResolveHost.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Packet;

import app.core.api.AppLog;
import app.core.api.PlatformContext;
import app.core.api.Transport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

public final class NetworkTransport implements PlatformContext {

    /**
     * Supplies network state to the transport objects and takes back data such as
     * HttpTransaction's pending value.
     */
    public static interface Callback {
        void onData(Object data);

        boolean onResult(boolean value);

        int getStatusCode();

        int getStatusDetail();

        int getRadioType();

        Object getData();

        void onError(NetworkTransport.FailureReason failureReason);
    }

    public static enum FailureReason {
        UDP_BIND_FAILURE, TCP_CONNECT_FAILURE, INET_ADDR_FAILURE, NETWORK_INTERFACE_FAILURE;
    }

    /**
     * Set and read only through setBody and getBody, which store and return the same array
     * reference.
     */
    private byte[] body = null;
    /**
     * Holds the only Callback; getStatusCode, getStatusDetail, isSuccess and HttpTransaction all
     * read it, and setEnabled dereferences it without a null check, so setCallback must run before
     * setEnabled.
     */
    private Callback state = null;
    private PlatformContext.Listener callbackListener = null;

    public NetworkTransport() {
        super();
    }

    public Callback getState() {
        return state;
    }

    public void setCallback(Callback state) {
        this.state = state;
    }

    public int getStatusCode() {
        if (state != null) {
            return state.getStatusCode();
        } else {
            // With no Callback the status code defaults to 6, so isSuccess returns false.
            return 6;
        }
    }

    public int getStatusDetail() {
        if (state != null) {
            return state.getStatusDetail();
        } else {
            return 0;
        }
    }

    public int getRadioType() {
        if (state != null) {
            return state.getRadioType();
        } else {
            return 0;
        }
    }

    public byte[] getBody() {
        return body;
    }

    public boolean isSuccess() {
        // HttpTransaction uses this to choose a 20-second rather than a 10-second connect timeout.
        return getStatusCode() == 20;
    }

    @Override
    public Transport createHandler() {
        // Each call returns a new object tied to this context.
        return new TcpTransport(this);
    }

    @Override
    public UdpTransport createSocket() {
        return new UdpTransport(this);
    }

    public void setBody(byte[] data) {
        body = data;
    }

    @Override
    public HttpTransaction createTransaction() {
        return new HttpTransaction(this);
    }

    @Override
    public void setListener(PlatformContext.Listener listener) {
        callbackListener = listener;
    }

    @Override
    public void release(Packet packet) {}

    @Override
    public void notifyOpened() {
        // The listener is copied to a local so that the null check and the call both see the same
        // value even if setListener runs concurrently.
        PlatformContext.Listener listener = callbackListener;

        if (listener != null) {
            listener.onOpened();
        }
    }

    @Override
    public void notifyClosed() {
        PlatformContext.Listener listener = callbackListener;

        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void notifyCode(int statusCode) {
        PlatformContext.Listener listener = callbackListener;

        if (listener != null) {
            listener.onStatusCode(statusCode);
        }
    }

    @Override
    public boolean setEnabled(boolean value) {
        return state.onResult(value);
    }

    public boolean resolveHost(final Transport networkHandler, final String hostName, boolean useIpV6) {
        // Without a listener nothing could receive the result, so no thread starts and false is
        // returned; otherwise true is returned before resolution finishes.
        if (callbackListener == null)
            return false;

        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<InetAddress> addresses = new ArrayList<InetAddress>(2);
                String errorMessage = "Unknown";

                try {
                    // Blocking DNS lookup; any exception becomes the logged error message and
                    // leaves the result empty.
                    InetAddress[] allAddresses = InetAddress.getAllByName(hostName);

                    if (allAddresses != null) {
                        // keep only the first IPv4 and the first IPv6 address
                        boolean foundV4 = false;
                        boolean foundV6 = false;

                        for (InetAddress netaddr : allAddresses) {
                            AppLog.debug1(8, "RN: IP Address: ", netaddr.getHostAddress());

                            if (!foundV4 && netaddr instanceof Inet4Address) {
                                addresses.add(netaddr);
                                foundV4 = true;
                            }

                            if (!foundV6 && netaddr instanceof Inet6Address) {
                                addresses.add(netaddr);
                                foundV6 = true;
                            }
                        }
                    }
                } catch (Exception ne) {
                    errorMessage = ne.toString();
                }

                PlatformContext.AddressInfo[] nativeAddresses = null;

                // When nothing resolved, the listener is still called, with a null address array.
                if (addresses.size() == 0) {
                    AppLog.debug1(2, "RN: Failed to resolve hostname, err=", errorMessage);
                } else {
                    nativeAddresses = new PlatformContext.AddressInfo[addresses.size()];

                    for (int i = 0; i < addresses.size(); i++) {
                        InetAddress addr = (InetAddress) addresses.get(i);

                        nativeAddresses[i] = new PlatformContext.AddressInfo();
                        // family is 1 for IPv6 and 0 for IPv4; address holds the raw bytes, 4 or
                        // 16 of them.
                        nativeAddresses[i].family = (addr instanceof Inet6Address) ? 1 : 0;

                        nativeAddresses[i].address = addr.getAddress();
                    }
                }

                // The listener is read again at delivery time, so clearing it during the lookup
                // means no result is delivered.
                if (callbackListener != null) {
                    PlatformContext.Listener hostListener = callbackListener;

                    Transport handlerCopy = networkHandler;

                    String hostNameCopy = hostName;

                    PlatformContext.AddressInfo[] nativeAddrsCopy = nativeAddresses;

                    hostListener.onResolveHost(handlerCopy, hostNameCopy, nativeAddrsCopy);
                }
            }
        }).start();

        return true;
    }
}
