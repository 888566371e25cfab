package app.signal;

import app.eventqueue.EventQueue;
import registration.protocol.RegistrationProtocol;
import app.protocol.eptt.PacketProcessor;

import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.PlatformContext;
import app.core.api.Transport;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

/** Manages a TCP connection to a signaling server. */
public class SignalConnection {
  // Connection state of this signaling connection
  public enum ConnectionState {
    DISCONNECTED,

    DNS_LOOKUP,

    CONNECTING,

    CONNECTED
  }

  // Receives the state changes of a signaling connection
  public interface StateListener {
    void onStateChanged(ConnectionState newState, boolean isRegistered);

    boolean resolveHost(Transport socket, String hostname);

    void onSocketRtt(long rtt);

    void onPacket(Packet packet);
  }

  public EventQueue handler;
  public PlatformContext platform;
  public LocationClientOptions clock;
  public VoicePrivacyManager signer;
  public int connectionId;
  public Transport tcpSocket = null;
  public SocketListener socketListener = new SocketListener();
  public StateListener stateListener = null;
  public String hostname;
  public int port;
  public boolean signingEnabled = false;
  public long lastRxTime = 0;
  public PlatformContext.AddressInfo addresses[];
  public int ttl = 0;

  // Applicable only to registration connections, indicates if connection is registered
  public boolean registered = false;

  public long registrationExpiry = 0;

  // time when signal transfer began (approximate connection time)
  public long connectStartTime = -1;

  // TCP connection state
  public ConnectionState state = ConnectionState.DISCONNECTED;

  public SignalConnection(int connectionId, EventQueue handler, PlatformContext platform, LocationClientOptions clock,
                   VoicePrivacyManager signer) {
    this.handler = handler;
    this.platform = platform;
    this.clock = clock;
    this.signer = signer;
    this.connectionId = connectionId;
  }

  public void clearDns() {
    AppLog.debug2(8, "SC[", connectionId, "]: Clear DNS");
    hostname = null;
    addresses = null;
  }

  /**
   * Called once the host lookup finishes; an empty address list or a failed connect start closes
   * the socket and reports DISCONNECTED.
   */
  public void onAddressesResolved(final String hostname, final PlatformContext.AddressInfo[] addresses) {
    // If the address list is empty, terminate this connection.
    if (addresses.length > 0) {
      this.addresses = addresses;
      AppLog.debug4(32, "SC[", connectionId, "]: Got address for host ", hostname, ". Connect.");
      // Try to connect to the signaling server
      state = ConnectionState.CONNECTING;
      // A true result means the attempt started; CONNECTED is set only later, when the queued
      // StatusEvent runs.
      if (tcpSocket.connect(addresses, port, 6)) {
        stateListener.onStateChanged(state, registered);
        return;
      }
    } else {
      AppLog.debug4(32, "SC[", connectionId, "]: Failed to get address for host ", hostname, ". Disconnect.");
    }
    // Error. Go disconnected.
    state = ConnectionState.DISCONNECTED;
    tcpSocket.close();
    tcpSocket = null;
    stateListener.onStateChanged(state, registered);
  }

  /**
   * Terminate the TCP connection and clear any connection state.
   *
   * @param notify call the stateListener callback
   */
  public void disconnect(boolean notify)
  {
    // Handle any state changes.
    state = ConnectionState.DISCONNECTED;

    // Close any open TCP sockets
    if (tcpSocket != null) {
      tcpSocket.close();
      tcpSocket = null;
    }

    if (notify)
      stateListener.onStateChanged(state, registered);
  }

  /** Verify the signature of a packet. */
  public boolean verify(Packet pkt) {
    boolean ok = false;
    int endLoc = pkt.loc;  // store previous location to restore later
    int len;
    int ieType;
    int payloadLoc;
    int startLoc;

    try {
      while (pkt.room()) {
        len = pkt.unpack8();
        // A zero length would never advance the cursor, so it is rejected as malformed rather than
        // looping forever.
        if (len == 0) {
          // Malformed packet.
          AppLog.debug2(2, "SC[", connectionId, "]: Invalid IE length 0");
          return false;
        }
        ieType = pkt.unpack8();
        payloadLoc = pkt.loc;
        // The IE header is one length byte plus one type byte, so the IE starts two bytes before
        // its payload; signature checks cover data from that start.
        startLoc = payloadLoc - 2;  // record start location of IE
        switch (ieType) {
          case 13:
            AppLog.debug2(8, "SC[", connectionId, "]: Found DSA Sig");
            byte prefix[] = pkt.unpackData(16);
            byte r[] = pkt.unpackData(48);
            byte s[] = pkt.unpackData(48);
            // Each signature IE overwrites ok, so the result reflects only the last signature
            // found, not all of them.
            ok = ((VoicePrivacyManager) signer).verifyPrefixedDsaSignature(pkt, startLoc, prefix, r, s);  // return state of last signature checked
            break;
          case 12:
            AppLog.debug2(8, "SC[", connectionId, "]: Found HMAC Sig");
            int expected_ssrc = pkt.unpack32();
            byte[] sig = pkt.unpackData(24);
            ok = ((VoicePrivacyManager) signer).verifySignalingPacket(connectionId, pkt, startLoc, expected_ssrc, sig);  // return state of last signature checked
            break;
          case 8:
            int segLen = pkt.unpack16();
            int index; // (currently) a byte
            index = pkt.unpack8();
            AppLog.debug3(8, "SC[", connectionId, "]: Skip Big IE ", Integer.toString(index));
            // The big IE carries a 16-bit segment length that includes the one index byte already
            // read, so only segLen - 1 bytes remain to skip.
            len = segLen - 1;  // 1 byte for index is part of overhead
            pkt.loc = len + pkt.loc;
            break;
          default:
            // unknown IE. Skip over it. Reduce length to include only IE payload.
            len--;
            pkt.loc = len + payloadLoc;
            break;
        }
      }
    }
    catch (IndexOutOfBoundsException e) {  // catch unanticipated IE encoding errors
      AppLog.exception(e);
    }
    // Callers expect the packet cursor unchanged, so it is restored on every path that does not
    // return early.
    pkt.loc = endLoc;  // restore previous location

    if (!ok) {
      AppLog.debug2(2, "SC[", connectionId, "-" + getKeyIdHex() + "]: Signature failed");
    }
    return ok;
  }

  /**
   * Returns true when a connect attempt or DNS lookup has started; completion comes through queued
   * socket events. A changed hostname drops the cached addresses.
   */
  public boolean connect(String hostname, int port, boolean useCachedAddress) {
    // Has the hostname changed?
    if (this.hostname != null && !this.hostname.equals(hostname)) {
      // New hostname. Flush DNS cache.
      AppLog.debug2(8, "SC[", connectionId, "]: Hostname changed. Clear DNS.");
      addresses = null;
    }

    this.hostname = hostname;
    this.port = port;

    // Disconnect TCP socket
    state = ConnectionState.DISCONNECTED;
    connectStartTime = -1;

    // Clean up any old socket
    if (tcpSocket != null) {
      AppLog.debug2(1, "SC[", connectionId, "]: Old TCP socket still around. Cleaning up");
      tcpSocket.close();
    }

    // Create a new TCP socket handler
    tcpSocket = platform.createHandler();
    if (tcpSocket == null)
      return false;
    tcpSocket.setListener(socketListener);

    // Set the TTL
    if (ttl > 0 && ttl < 256)
      tcpSocket.setTtl(ttl);

    // Try establishing a connection with cached addresses
    boolean result = false;
    if (useCachedAddress && this.hostname != null && addresses != null) {
      AppLog.debug2(8, "SC[", connectionId, "]: Try connect without DNS lookup");
      state = ConnectionState.CONNECTING;
      if (tcpSocket.connect(addresses, port, 6)) {
        stateListener.onStateChanged(state, registered);
        result = true;
      }
    }
    if (!result) {
      // Connect failed. Perform DNS lookup
      addresses = null;
      state = ConnectionState.DNS_LOOKUP;
      AppLog.debug3(32, "SC[", connectionId, "]: Resolve hostname ", hostname);
      result = stateListener.resolveHost(tcpSocket, hostname);
      if (!result) {
        // Immediate failure in attempting DNS resolution
        state = ConnectionState.DISCONNECTED;
        tcpSocket.close();
        tcpSocket = null;
      }
      stateListener.onStateChanged(state, registered);
    }
    return result;
  }

  /**
   * Also clears registration and signing, and disconnects without notifying the listener.
   */
  public void reset() {
    registered = false;
    signingEnabled = false;
    connectStartTime = -1;
    disconnect(false);
  }

  /** Send just the supplied packet on this signaling tcpSocket, without waiting for any response. */
  public boolean sendSignal(Packet pkt)
  {
    // Log the transmitted packet.
    int type = pkt.data[0] & 0xFF;
    int seq = (int) pkt.data[1] & 0xFF;
    String msg_name = PacketProcessor.messageName(type);

    // Don't transmit the packet if no connection
    if (state != ConnectionState.CONNECTED)
    {
      AppLog.debug9(4, "SC[", connectionId, "-" + getKeyIdHex() + "]: DROP SIG ", msg_name, "(", type, ") len=", pkt.len,
              ", seq=", seq);
      return false;
    }

    // Sign signaling packets if enabled
    if (signingEnabled) {
      AppLog.debug3(8, "SC[", connectionId, "]: Sign packet ", pkt.pktNum);
      if (pkt.signed) {
        AppLog.debug2(8, "SC[", connectionId, "]: Re-signing");
        // A signed packet already ends with a 30-byte signature; removing it first keeps
        // re-signing from stacking a second one.
        pkt.len -= 30;  // "back out" a previous HMAC if any
      }
      ((VoicePrivacyManager) signer).signSignalingPacket(connectionId, pkt);  // packet should now be complete
      pkt.signed = true;
    }

    AppLog.debug9(4, "SC[", connectionId, "-" + getKeyIdHex() + "]: TX SIG ", msg_name, "(", type, ") len=", pkt.len,
            ", seq=", seq);

    // Record when signal transfer began
    if (connectStartTime < 0)
    {
      connectStartTime = System.currentTimeMillis();
    }

    // State can read CONNECTED while the socket was cleared, so the null check is still needed
    // before sending.
    boolean ok = tcpSocket != null && tcpSocket.send(pkt);
    if (ok)
    {
      lastRxTime = System.currentTimeMillis();
    }
    return ok;
  }

  /** Indicate if this connection is registered and, if required, connected. */
  public boolean isReady(boolean partnershipRequired) {
    // Check for expired registration
    if (registered && System.currentTimeMillis() > registrationExpiry) {
      AppLog.debug3(2, "SC[", connectionId, "]: registration expired at ", registrationExpiry);
      registered = false;
    }
    // Every state except CONNECTED counts as not yet connected.
    final boolean kaInProgress =
            state == ConnectionState.DISCONNECTED ||
                    state == ConnectionState.DNS_LOOKUP ||
                    state == ConnectionState.CONNECTING;
    if (partnershipRequired && kaInProgress) {   // Connection required, but not connected yet
      AppLog.debug5(2, "SC[", connectionId, "]: connection required=", partnershipRequired, ", state=", state);
      return false;
    }

    AppLog.debug5(8, "SC[", connectionId, "]: isReady, connected=", state == ConnectionState.CONNECTED ? "Yes" : "No", ", registered=", registered ? "Yes" : "No");
    return registered;
  }

  /**
   * Local address of the current socket in hex, or "(unknown)" when there is no socket or
   * address.
   */
  public final String getKeyIdHex() {
     final PlatformContext.AddressInfo addressInfo = tcpSocket == null ? null : tcpSocket.getLocalAddress();
     final byte keyId[] = addressInfo == null ? null : addressInfo.address;
    return keyId != null ? Helpers.toHexString(keyId) : "(unknown)";
  }

  public final class SocketListener implements Transport.TransportListener {

    @Override
    public void onConnected() {
      // Queue the connected status
      handler.enqueue(new StatusEvent(tcpSocket));
    }

    @Override
    public void onError(int result, String string) {
      handler.enqueue(new ErrorEvent(tcpSocket, result, string));
    }

    @Override
    public void onPacket(Packet pkt) {
      handler.enqueue(new PacketEvent(tcpSocket, pkt));
    }
  }

  // Queue a "Connected" status event so socket state is handled consistently
  public final class StatusEvent extends EventQueue.Event {
    public Transport socket;

    public StatusEvent(Transport socket) {
      this.socket = socket;
    }

    @Override
    public void process() {
      // Ignore if socket has been invalidated
      if (tcpSocket != socket) {
        AppLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop status event.");
        return;
      }
      AppLog.debug2(8, "SC[", connectionId, "-" + getKeyIdHex() + "]: TCP Socket Connected");
      state = ConnectionState.CONNECTED;
      stateListener.onStateChanged(state, registered);
    }
  }

  // Queue a socket error event so socket state is handled consistently
  public final class ErrorEvent extends EventQueue.Event {
    public Transport socket;
    public int code;
    public String reason;

    public ErrorEvent(Transport socket, int code, String reason) {
      this.socket = socket;
      this.code = code;
      this.reason = reason;
    }

    @Override
    public void process() {
      // Ignore if socket has been invalidated
      if (tcpSocket != socket) {
        AppLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop error event.");
        return;
      }
      // Log the failure reason
      AppLog.debug7(1, "SC[", connectionId, "-" + getKeyIdHex() + "]: TCP socket error: ",
              Integer.toString(code), ": ", reason, ", state=", state);

      // Set the connection states.
      state = ConnectionState.DISCONNECTED;
      connectStartTime = -1;
      // Close the broken socket
      if (tcpSocket != null) {
        tcpSocket.close();
        tcpSocket = null;
      }

      // Reset signing state if not already registered
      if (!registered)
        signingEnabled = false;

      stateListener.onStateChanged(state, registered);
    }
  }

  // Queue an incoming packet event so everything is serialized
  public final class PacketEvent extends EventQueue.Event {
    public Transport socket;
    public Packet packet;

      public PacketEvent(Transport socket, Packet packet) {
      this.socket = socket;
      this.packet = packet;
    }

    @Override
    public void process()
    {
      // Ignore if socket has been invalidated
      if (tcpSocket != socket)
      {
        AppLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop packet event.");
        return;
      }

      // Report the round trip time of the first exchange
      if(connectStartTime > 0) {
        stateListener.onSocketRtt(System.currentTimeMillis() - connectStartTime);
        connectStartTime = 0;
      }

      // Ignore if connection is not up
      if (state != ConnectionState.CONNECTED && !(registered && (state == ConnectionState.DNS_LOOKUP || state == ConnectionState.CONNECTING)))
      {
        AppLog.debug3(2, "SC[", connectionId, "-" + getKeyIdHex() + "]: Drop packet in state=", state);
        return;
      }

      // Log the received packet.
      int type = (int) packet.data[0];
      int seq = (int) packet.data[1];
      String msg_name;
      if (type > 0 && type < 63) {
        msg_name = PacketProcessor.messageName(type);
      }
      else {
        msg_name = "UNKNOWN";
      }
      AppLog.debug9(4, "SC[", connectionId, "-" + getKeyIdHex() + "] RX SIG: ", msg_name, "(", Integer.toString(type), "): ", Integer.toString(seq), ": ", Integer.toString(packet.pktNum));

      // Update the timestamp of the last received packet.
      lastRxTime = System.currentTimeMillis();

      // Allow registration client to process the packet
      stateListener.onPacket(packet);
    }
  }
}
