/*
 * Decodes inbound signalling packets for a push-to-talk session and builds a few outbound ones.
 * processPacket reads a message id and a stream byte, parses that message's fixed fields and its
 * length-prefixed information elements (IEs), checks the signature through the SignalConnection
 * when encryption is on, and hands the result to one of four public listener fields, which must be
 * set before matching messages arrive. IEs shared by several messages go through
 * processOptionalIes, which reaches processProtocolVersion, processFeatureSupported and
 * processPresenceContacts and, through casts of callListener, the call manager and service
 * manager. State kept across calls includes localUid, encrypted, protocolVersion,
 * subProtocolVersions and locationSequence.
 */
package app.protocol.eptt;

import app.listmanagement.ListManager;
import app.location2.LocationManager2;
import app.ptt.client.engine.location.TrackingManager;
import app.callmanager.CallManager;
import app.messaging.MessageManager;
import app.core.CoreEngine;
import app.list.cache.ListCache;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;
import app.audio.routing.CoreEventListener;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.PlatformContext;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.VoiceBackend;
import app.ptt.util.LogUtil;

import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.NetworkTransport;

import app.signal.SignalConnection;
import registration.protocol.RegistrationProtocol;

public final class PacketProcessor {
    /**
     * Display names indexed by message id, used only by messageName; index 0 is never returned
     * because messageName requires an id above zero.
     */
    public static final String[] messageNames = {
        "ERROR",
        "Register",
        "RegisterAck",
        "Invite-ERROR",
        "Trying",
        "TryingAck-ERROR",
        "Ringing-ERROR",
        "RingingAck-ERROR",
        "OK-ERROR",
        "Ack-ERROR",
        "Cancel",
        "CancelAck",
        "Bye-ERROR",
        "ByeAck-ERROR",
        "Notify-ERROR",
        "NotifyAck-ERROR",
        "UpdatePresence",
        "Presence-ERROR",
        "PresenceAck-ERROR",
        "ListRequest-ERROR",
        "ListRowAck",
        "ListComplete",
        "ListCompleteAck",
        "FloorRequest-ERROR",
        "FloorGrant-ERROR",
        "FloorGrantAck-ERROR",
        "FloorTaken-ERROR",
        "FloorTakenAck-ERROR",
        "FloorRelease-ERROR",
        "FloorIdle-ERROR",
        "FloorIdleAck-ERROR",
        "FloorDeny-ERROR",
        "FloorDenyAck-ERROR",
        "FloorRevoke-ERROR",
        "FloorRevokeAck-ERROR",
        "ListRowBundle-ERROR",
        "FloorTakenPing-ERROR",
        "NetStartPing-ERROR",
        "GroupPresenceReq-ERROR",
        "GroupPresenceAck-ERROR",
        "AuthChallenge-ERROR",
        "AuthResponse-ERROR",
        "ConfigUpdate",
        "ConfigUpdateAck",
        "Ping",
        "PingAck",
        "Debug-ERROR",
        "DebugAck-ERROR",
        "FloorTakenName",
        "IdleUpdate",
        "IdleUpdateAck",
        "InviteEx",
        "ListRowBundleEx",
        "Authenticate",
        "KeyAgreement",
        "PagingHello-ERROR",
        "GroupPresenceReqV9",
        "GroupPresenceAckV9",
        "RegisterV12",
        "GroupPresenceReqV13",
        "GroupPresenceAckV13",
        "CancelV13",
        "CancelAckV13"
    };

    /**
     * Message ids; each equals the index of its name in messageNames, for example 2 is
     * "RegisterAck", 51 is "InviteEx" and 62 is "CancelAckV13".
     */
    private static final int MID_REGISTER_ACK = 2;
    private static final int MID_TRYING = 4;
    private static final int MID_CANCEL = 10;
    private static final int MID_CANCEL_ACK = 11;
    private static final int MID_LIST_ROW_ACK = 20;
    private static final int MID_LIST_COMPLETE = 21;
    private static final int MID_CONFIG_UPDATE = 42;
    private static final int MID_PING = 44;
    private static final int MID_PING_ACK = 45;
    private static final int MID_IDLE_UPDATE = 49;
    private static final int MID_IDLE_UPDATE_ACK = 50;
    private static final int MID_INVITE_EX = 51;
    private static final int MID_LIST_ROW_BUNDLE_EX = 52;
    private static final int MID_AUTHENTICATE = 53;
    private static final int MID_KEY_AGREEMENT = 54;
    private static final int MID_GROUP_PRESENCE_ACK_V9 = 57;
    private static final int MID_GROUP_PRESENCE_ACK_V13 = 60;
    private static final int MID_CANCEL_V13 = 61;
    private static final int MID_CANCEL_ACK_V13 = 62;

    /**
     * Size of subProtocolVersions; processProtocolVersion keeps at most this many sub-protocol
     * bytes and skips the rest.
     */
    static final int MAX_SUB_PROTOCOLS = 6;
    /**
     * Cap on presence entries decoded by processPresenceContacts; bytes for entries past the cap
     * are skipped, not decoded.
     */
    static final int MAX_CONTACTS = 895;

    /**
     * processPacket calls these listeners without null checks, so each must be set before its
     * messages can arrive; processOptionalIes and the helpers also cast callListener to
     * RegistrationProtocol.ChallengeListener to reach the call manager.
     */
    public CallListener callListener = null;
    public SessionListener sessionListener = null;
    public OptionalHandler optionalListener = null;
    public ListRows listListener = null;

    public PlatformInfo platformInfo = null;

    /**
     * 65535 marks the local uid as not yet known; while it holds that value, the uid checks in
     * RegisterAck, Authenticate and KeyAgreement let any uid through. The value is also packed
     * into every outbound packet built here.
     */
    public int localUid = 65535;

    public int flagBits = 0;
    /**
     * When true, most inbound messages are dropped unless connection.verify accepts them, and
     * packLocation encrypts and pads the location payload.
     */
    public boolean encrypted = false;

    /** Radio type sent in the last full registration (low 5 bits). */
    public int networkType = 0;

    /**
     * Overwritten by the first byte of each ProtocolVersion IE (id 51) and passed on to the call
     * manager callbacks.
     */
    public int protocolVersion = 12;

    /** Vocoder format reported in the debug report (Protocol.VOCODER_FORMAT_*). */
    public int vocoderFormat = 0;
    /**
     * Filled by processProtocolVersion in index order; slots the server does not send keep their
     * earlier values.
     */
    public final int[] subProtocolVersions = new int[MAX_SUB_PROTOCOLS];

    /**
     * Sent in each location IE; increases only after a successful encryption, so in clear mode the
     * same value is sent every time.
     */
    public int locationSequence = 0;

    /**
     * True only while processOptionalIes runs for a RegisterAck that arrived encrypted but failed
     * verification; during that time ConfigUpdate IEs (id 11) are ignored. The finally block in
     * the RegisterAck branch clears it again.
     */
    private boolean optionalIesUnverified = false;

    /**
     * transport is cast to NetworkTransport to create and release packets, clock supplies the
     * current time for TTL checks, and cipher is cast to VoicePrivacyManager to decrypt and
     * encrypt IE payloads.
     */
    public final PlatformContext transport;
    public final LocationClientOptions clock;
    public final VoicePrivacyManager cipher;
    public final VoiceBackend dispatcher;

    /**
     * Only stores the collaborators; listeners, localUid and the encryption flag are assigned
     * afterwards through the public fields.
     */
    public PacketProcessor(PlatformContext transport, final LocationClientOptions clock, final VoicePrivacyManager cipher, VoiceBackend dispatcher) {
        this.transport = transport;
        this.clock = clock;
        this.cipher = cipher;
        this.dispatcher = dispatcher;
    }

    /**
     * Ids 1 to 62 map to their table name; anything else, such as 0, a negative id or 70, becomes
     * "MID-" plus the number, for example "MID-70".
     */
    public static String messageName(final int message) {
        return message > 0 && message < messageNames.length ? messageNames[message] : "MID-" + message;
    }

    /**
     * Builds an InviteEx packet through LogUtil with code as the second header byte, then the
     * local uid, then IE 54 of length 7 (the id byte plus six payload bytes). In the parser that
     * layout is a 32-bit group id followed by two flag bytes, so streamNo fills the group id slot
     * and both flags are sent as zero. With conversation set, the payload-free IE 61 is appended,
     * the id parsed on input as EmergencyCall.
     */
    public Packet createCallPacket(final int code, final int streamNo, final boolean conversation) {
        final Packet packet = LogUtil.createPacket((NetworkTransport) transport, MID_INVITE_EX, code);
        packet.pack16(localUid);

        packet.pack8(7);
        packet.pack8(54);
        packet.pack32(streamNo);
        packet.pack8(0);
        packet.pack8(0);

        if (conversation) {
            packet.pack8(1);
            packet.pack8(61);
        }

        return packet;
    }

    /**
     * Appends IE 76 with length 6, counting the id byte, the byte 3 and a 32-bit zero.
     */
    public void appendTrailer(Packet packet) {
        packet.pack8(6);
        packet.pack8(76);
        packet.pack8(3);
        packet.pack32(0);
    }

    /**
     * Dispatches one received packet. The transport releases the packet in the finally block
     * whatever the outcome, so no caller or listener may use it after this returns. Message ids
     * without a case are read and ignored.
     */
    public void processPacket(Packet packet, SignalConnection connection) {
        try {
            // The header is the message id byte and a stream byte; the stream byte is passed as
            // the first argument of most listener callbacks.
            int message = packet.unpack8();
            int stream = packet.unpack8();
            switch (message) {
                case MID_REGISTER_ACK: {
                    int result = packet.unpack8();
                    int uid = packet.unpack16();
                    // The mismatch test applies only when both uids are known; if either side is
                    // 65535 the acknowledgement is accepted.
                    if (localUid != 65535 && uid != 65535 && localUid != uid) {
                        AppLog.debug3(2, "EP: uid mismatch: ", Integer.toString(localUid), " != ", Integer.toString(uid));
                        return;
                    }
                    int status = packet.unpack8();
                    int listVersion = packet.unpack16();
                    // Takes bits 1 to 7 of the status byte and drops bit 0; for example status
                    // 0x0B gives flags 5.
                    int flags = status >> 1 & 0x7f;
                    // Verification runs only when a cipher exists; otherwise the packet counts as
                    // unverified. The result goes both to the listener and to the
                    // optionalIesUnverified check below.
                    boolean verified = cipher != null ? connection.verify(packet) : false;
                    // The IEs are scanned here for the redundancy status, then again as optional IEs
                    int start = packet.loc;
                    // The first pass only extracts RedundancyStatus (IE 55) for registerAck. Every
                    // other IE is stepped over, and the read position is then rewound so
                    // processOptionalIes sees the full IE list again.
                    int redundancyType = 0;
                    boolean isPrimary = false;
                    while (packet.room()) {
                        int length = packet.unpack8();
                        // A zero length would never advance the position, so the whole
                        // acknowledgement is dropped without any callback.
                        if (length == 0) {
                            AppLog.debug0(2, "EP: Invalid IE length 0");
                            return;
                        }
                        int id;
                        // If the length byte is the last byte, id becomes -1 and the generic skip
                        // below applies.
                        if (packet.room()) {
                            id = packet.unpack8();
                        } else {
                            id = -1;
                        }
                        // Big IE: a 16-bit length counting the inner id byte, then the inner id,
                        // then the payload. Skipping bigLength - 1 after reading the inner id
                        // lands on the next IE; for bigLength 10 that is 9 payload bytes.
                        if (id == 8) {
                            int bigLength = packet.unpack16();
                            packet.unpack8();
                            packet.loc += bigLength - 1;
                        } else if (id == 55) {
                            if (length != 3) {
                                AppLog.debug2(2, "EP: IE RedundancyStatus length mistmatch: ", Integer.toString(length), " != 3");
                            }
                            redundancyType = packet.unpack8();
                            isPrimary = packet.unpack8() == 1;
                            AppLog.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimary ? "Yes" : "No");
                        } else {
                            // The length counts the id byte, which is already read, so length - 1
                            // bytes remain in the IE.
                            packet.loc += length - 1;
                        }
                    }
                    packet.loc = start;
                    // Set just before the second pass, so a ConfigUpdate IE carried by an
                    // encrypted acknowledgement that failed verification is not acted on.
                    optionalIesUnverified = encrypted && !verified;
                    try {
                        processOptionalIes(packet, connection, callListener);
                    } finally {
                        // Cleared in finally so later processOptionalIes calls from IdleUpdate or
                        // IdleUpdateAck are not affected, even if the first pass throws.
                        optionalIesUnverified = false;
                    }
                    // True whenever the server's uid differs from the stored one, including the
                    // first registration: with localUid 65535 and uid 12, remote is true.
                    boolean remote = localUid != uid;
                    callListener.registerAck(stream, result, uid, remote, flags, listVersion, redundancyType, isPrimary, verified);
                    break;
                }
                // Trying: a 16-bit uid, a signature check when encrypted, then IEs. The
                // optionalListener hears about it only if a Data Desc IE (id 34) was present;
                // without one the message is dropped silently.
                case MID_TRYING: {
                    int uid = packet.unpack16();
                    if (encrypted && !connection.verify(packet)) return;
                    boolean emergency = false;
                    int originator = -1;
                    int callId = -1;
                    SqmState sqm = null;
                    CallTimers timers = null;
                    int initialSeq = 0;
                    while (packet.room()) {
                        int rlen = packet.unpack8();
                        if (rlen == 0) {
                            AppLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", message);
                            return;
                        }
                        int temp = packet.unpack8();
                        switch (temp) {
                            // Reads the 16-bit big length and skips bigLength bytes, inner id
                            // included; the RegisterAck pass reads the inner id first and skips
                            // one byte less, so both move the same distance.
                            case 8: {
                                int bigLength = packet.unpack16();
                                packet.loc += bigLength;
                                break;
                            }
                            // IE 12 is stepped over here; processOptionalIes logs it as an HMAC
                            // signature and skips it too.
                            case 12:
                                packet.loc += rlen - 1;
                                break;
                            case 61:
                                // No payload bytes are read for this IE; its presence alone sets
                                // the emergency flag.
                                if (rlen != 1) {
                                    AppLog.debug2(2, "EP: IE EmergencyCall length mismatch: ", rlen, " != 1");
                                }
                                emergency = true;
                                break;
                            // A 32-bit originator; rlen 5 is the id byte plus four bytes. On a
                            // length mismatch the value stays -1.
                            case 74:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE OriginatorV12 length mismatch: ", rlen);
                                    break;
                                }
                                originator = packet.unpack32();
                                AppLog.debug1(8, "EP: Got originatorV12: ", originator);
                                break;
                            case 77:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE Call ID length mismatch: ", rlen);
                                    break;
                                }
                                callId = packet.unpack32();
                                AppLog.debug1(8, "EP: Got new Call ID: ", callId);
                                break;
                            // A 32-bit initial sequence number, passed to the listener as
                            // initialSeq; it stays 0 when the IE is absent.
                            case 79:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE Initialize HMAC length mismatch: ", rlen);
                                    break;
                                }
                                initialSeq = packet.unpack32();
                                AppLog.debug1(8, "EP: Got DP initial seq num: ", initialSeq);
                                break;
                            // Fifteen payload bytes are expected (2+2+4+2+2+1+1+1), plus the id
                            // byte gives 16; any other length drops the whole message.
                            case 33:
                                AppLog.debug0(8, "EP: Got Call Timer IE");
                                if (rlen != 16) {
                                    AppLog.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(rlen));
                                    return;
                                }
                                timers = new CallTimers();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32();
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                                break;
                            // Either 21 bytes (id, address type, 16 address bytes, 16-bit port,
                            // protocol) or 62 bytes (the same plus a 9-byte key id and a 32-byte
                            // key). The address field is 16 bytes wide on the wire; type 0 keeps
                            // only its first four bytes, and the other type keeps all 16.
                            case 34:
                                AppLog.debug0(8, "EP: Got Data Desc IE");
                                if (rlen != 21 && rlen != 62) {
                                    AppLog.debug1(2, "EP: IE Data Desc length mismatch: ", rlen);
                                    return;
                                }
                                sqm = new SqmState();
                                sqm.addressType = packet.unpack8();
                                sqm.address = packet.unpackData(16);
                                sqm.port = packet.unpack16();
                                sqm.protocol = packet.unpack8();
                                AppLog.debug2(8, "EP: Got IPv", sqm.addressType == 0 ? "4" : "6", " server address");
                                if (sqm.addressType == 0) {
                                    final byte[] tmp = new byte[4];
                                    System.arraycopy(sqm.address, 0, tmp, 0, 4);
                                    sqm.address = tmp;
                                }
                                if (rlen == 62) {
                                    sqm.keyId = packet.unpackData(9);
                                    sqm.key = packet.unpackData(32);
                                } else {
                                    sqm.keyId = null;
                                    sqm.key = null;
                                }
                                break;
                            default:
                                AppLog.debug3(2, "EP: Unknown IE TRYING: ", temp, ":", rlen);
                                packet.loc += rlen - 1;
                                break;
                        }
                    }
                    // The Data Desc IE is the only one required; the timers may still be null and
                    // the call id and originator -1.
                    if (sqm != null) {
                        optionalListener.trying(stream, uid, callId, sqm, timers, initialSeq, emergency, originator);
                    }
                    break;
                }
                // The 16-bit uid is passed as the second argument of onListComplete.
                case MID_LIST_COMPLETE: {
                    int uid = packet.unpack16();
                    if (encrypted && !connection.verify(packet)) return;
                    listListener.onListComplete(stream, uid);
                    break;
                }
                // The URL is read with the charset name "iso-latin-1" before the signature check,
                // and the check then decides whether sessionListener sees it.
                case MID_CONFIG_UPDATE: {
                    String url = packet.unpackString("iso-latin-1");
                    if (encrypted && !connection.verify(packet)) return;
                    sessionListener.configUpdate(connection, stream, url);
                    break;
                }
                // GroupPresenceAckV9: the whole packet is hex-dumped at debug level 32, then the
                // uid, a count byte and that many 4-bit presence states.
                case MID_GROUP_PRESENCE_ACK_V9: {
                    AppLog.debug0(32, AppLog.hexDump(packet.data, 0, packet.len).toString());
                    int uid = packet.unpack16();
                    int count = packet.unpack8();
                    int[] states = new int[count];
                    // Two 4-bit presence values per byte, low nibble first
                    int bits = count > 0 && packet.room() ? packet.unpack8() : 0;
                    int shift = 4;
                    for (int i = 0; i < count; i++) {
                        states[i] = bits >> 4 - shift & 0xf;
                        if (shift == 0) {
                            if (i + 1 < count && packet.room()) {
                                bits = packet.unpack8();
                            }
                            shift = 4;
                        } else {
                            shift -= 4;
                        }
                    }
                    // A bit field with one bit per group follows; it is skipped
                    int bit;
                    // A shift of 4 means the last nibble byte was used up, so the bit field starts
                    // in a fresh byte. A shift of 0, from an odd count, means it continues in the
                    // byte already read. For count 3 its three bits fit in that byte; for count 2
                    // one new byte is read.
                    if (shift == 4 && packet.room()) {
                        packet.unpack8();
                        bit = 7;
                    } else {
                        bit = 3;
                    }
                    for (int i = 0; i < count; i++) {
                        if (bit == 0) {
                            if (i + 1 < count && packet.room()) {
                                packet.unpack8();
                            }
                            bit = 7;
                        } else {
                            bit--;
                        }
                    }
                    // The signature is checked after the packed fields and before the trailing
                    // IEs.
                    if (encrypted && !connection.verify(packet)) return;
                    int contactListVersion = -1;
                    int groupListVersion = -1;
                    int groupListId = -1;
                    while (packet.room()) {
                        int l = packet.unpack8();
                        if (l == 0) {
                            AppLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(message));
                            return;
                        }
                        int id = packet.unpack8();
                        // IE 12 is stepped over, as in the other parsers.
                        if (id == 12) {
                            packet.loc += l - 1;
                        } else if (id == 52) {
                            if (l != 8) {
                                AppLog.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(l), " != 8");
                            }
                            int listType = packet.unpack8();
                            int listId = packet.unpack32();
                            if (listType == 1) {
                                contactListVersion = packet.unpack16();
                            } else {
                                groupListVersion = packet.unpack16();
                                groupListId = listId;
                            }
                        } else {
                            AppLog.debug3(2, "EP: Unknown IE in GroupPresenceAckV9: ", Integer.toString(id), ":", Integer.toString(l));
                            packet.loc += l - 1;
                        }
                    }
                    sessionListener.groupPresenceAckV9(stream, uid, states, contactListVersion, groupListVersion, groupListId);
                    break;
                }
                // The legacy Cancel passes the uid and 0 in the next slot; CancelV13 below passes
                // 0 and the call id instead.
                case MID_CANCEL: {
                    int uid = packet.unpack16();
                    int reason = packet.unpack8();
                    if (encrypted && !connection.verify(packet)) return;
                    optionalListener.cancel(connection, stream, uid, 0, reason);
                    break;
                }
                case MID_CANCEL_ACK: {
                    int uid = packet.unpack16();
                    if (encrypted && !connection.verify(packet)) return;
                    optionalListener.cancelAck(stream, uid, 0);
                    break;
                }
                // Ping and PingAck carry no fields and are passed on without a signature check.
                case MID_PING:
                    sessionListener.ping(connection, stream);
                    break;
                case MID_PING_ACK:
                    sessionListener.pingAck(connection, stream);
                    break;
                // The listener's idleUpdate runs before the trailing IEs are processed, so it sees
                // the message before any list versions or presence the same packet carries.
                case MID_IDLE_UPDATE:
                    if (encrypted && !connection.verify(packet)) return;
                    sessionListener.idleUpdate(connection, stream);
                    processOptionalIes(packet, connection, sessionListener);
                    break;
                case MID_IDLE_UPDATE_ACK:
                    if (encrypted && !connection.verify(packet)) return;
                    sessionListener.idleUpdateAck(stream);
                    processOptionalIes(packet, connection, sessionListener);
                    break;
                // InviteEx: the uid and the signature check come first, then every IE is collected
                // and a single adhoc or group callback is chosen at the end.
                case MID_INVITE_EX: {
                    int uid = packet.unpack16();
                    if (encrypted && !connection.verify(packet)) return;
                    boolean expired = false;
                    boolean override = false;
                    int callId = -1;
                    boolean isReinvite = false;
                    int messageType = 0;
                    boolean adhoc = false;
                    boolean group = false;
                    boolean emergency = false;
                    // Starts true. The GroupCallV11 IE (id 54) sets it from its flag byte and the
                    // ReInvite IE (id 62) clears it, so whichever comes later in the packet
                    // decides.
                    boolean initialInvite = true;
                    SqmState sqm = null;
                    CallTimers timers = null;
                    int initialSeq = 0;
                    int originator = -1;
                    int memberCount = 0;
                    int listVersion = -1;
                    int[] members = null;
                    int[] uids = null;
                    int groupId = -1;
                    byte[] listToken = null;
                    while (packet.room()) {
                        int rlen = packet.unpack8();
                        if (rlen == 0) {
                            AppLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", message);
                            return;
                        }
                        int temp = packet.unpack8();
                        switch (temp) {
                            // rlen is decremented to drop the id byte, and the count byte leaves
                            // rlen - 1 bytes of packed 10-bit entries. That must equal the bits
                            // rounded up to bytes; for three members that is (30 + 7) / 8 = 4
                            // bytes, so rlen 6. A smaller rlen or a mismatch drops the message.
                            case 6: {
                                AppLog.debug0(8, "EP: Got AdhocCall IE");
                                if (rlen < 5) {
                                    AppLog.debug1(2, "EP: IE Adhoc Call invalid length: ", rlen);
                                    return;
                                }
                                rlen--;
                                memberCount = packet.unpack8();
                                int remaining = rlen - 1;
                                if (remaining != (memberCount * 10 + 7) / 8) {
                                    AppLog.debug3(2, "EP: IE Adhoc Call invalid: ", remaining, ": ", memberCount);
                                    return;
                                }
                                members = new int[memberCount];
                                AppLog.debug2(8, "EP: Got ", memberCount, " entries");
                                // Entries are 10 bits wide and packed back to back, most significant bit first
                                int high = packet.unpack8();
                                int low = packet.unpack8();
                                remaining -= 2;
                                int highMask = 1020;
                                int index = 0;
                                int shift = 0;
                                int lowMask = 3;
                                while (index < memberCount) {
                                    int nextShift = shift + 2;
                                    members[index] = high << nextShift & highMask | low >> 6 - shift & lowMask;
                                    // After the entry at shift 6, both bytes are used up, so two
                                    // fresh bytes are loaded and the masks reset for the next
                                    // group of four.
                                    if (shift == 6) {
                                        if (packet.room() && remaining > 0) {
                                            high = packet.unpack8();
                                            remaining--;
                                        }
                                        if (packet.room() && remaining > 0) {
                                            low = packet.unpack8();
                                            remaining--;
                                        }
                                        nextShift = 0;
                                    } else {
                                        int next;
                                        // When the counted bytes run out, the current low byte is
                                        // reused, so the last entries decode from bytes already
                                        // held and no extra bytes are consumed.
                                        if (packet.room() && remaining > 0) {
                                            next = packet.unpack8();
                                            remaining--;
                                        } else {
                                            next = low;
                                        }
                                        high = low;
                                        low = next;
                                    }
                                    if (nextShift > 0) {
                                        highMask &= highMask << 2;
                                    } else {
                                        highMask = 1020;
                                    }
                                    if (nextShift > 0) {
                                        lowMask = lowMask * 4 + 3;
                                    } else {
                                        lowMask = 3;
                                    }
                                    index++;
                                    shift = nextShift;
                                }
                                adhoc = true;
                                break;
                            }
                            case 12:
                                packet.loc += rlen - 1;
                                break;
                            // A one-byte call message type, passed to adhocInvite only; any length
                            // other than 2 drops the message.
                            case 38:
                                AppLog.debug0(8, "EP: Got Call MessageType IE");
                                if (rlen != 2) {
                                    AppLog.debug1(2, "EP: IE Call MessageType length mismatch: ", rlen);
                                    return;
                                }
                                messageType = packet.unpack8();
                                break;
                            // Only the 16-bit version is kept; the list type and the 32-bit list
                            // id are read and discarded.
                            case 52:
                                if (rlen != 8) {
                                    AppLog.debug2(2, "EP: IE ListVersion length mismatch: ", rlen, " != 8");
                                }
                                packet.unpack8();
                                packet.unpack32();
                                listVersion = packet.unpack16();
                                break;
                            // Seven bytes including the id: a 32-bit group id, then a flag whose
                            // value 1 marks an initial invite, then an override flag where any
                            // non-zero value counts.
                            case 54:
                                if (rlen != 7) {
                                    AppLog.debug2(2, "EP: IE GroupCallV11 length mistmatch: ", rlen, " != 7");
                                    return;
                                }
                                groupId = packet.unpack32();
                                initialInvite = packet.unpack8() == 1;
                                override = packet.unpack8() != 0;
                                AppLog.debug3(8, "EP: Got GroupCallV11 IE, gid=", groupId, ", override=", override ? "true" : "false");
                                group = true;
                                break;
                            case 74:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE OriginatorV12 length mismatch: ", rlen);
                                    break;
                                }
                                originator = packet.unpack32();
                                AppLog.debug1(8, "EP: Got originatorV12: ", originator);
                                break;
                            case 77:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE Call ID length mismatch: ", rlen);
                                    break;
                                }
                                callId = packet.unpack32();
                                AppLog.debug1(8, "EP: Got new Call ID: ", callId);
                                break;
                            case 79:
                                if (rlen != 5) {
                                    AppLog.debug1(2, "EP: IE Initialize HMAC length mismatch: ", rlen);
                                    break;
                                }
                                initialSeq = packet.unpack32();
                                AppLog.debug1(8, "EP: Got DP initial seq num: ", initialSeq);
                                break;
                            // 33 bytes including the id: a 32-bit expiry, a 32-bit nonce and a
                            // 24-byte signature. It needs the uids from the AdhocCallV13 big IE,
                            // so that IE must come earlier in the same packet or the message is
                            // dropped.
                            case 81: {
                                if (rlen != 33) {
                                    AppLog.debug1(2, "EP: IE Adhoc List Token length mismatch: ", rlen);
                                    return;
                                }
                                if (uids == null) {
                                    AppLog.debug0(2, "EP: Did not get the AdhocCallV13 IE");
                                    return;
                                }
                                int expires = packet.unpack32();
                                int nonce = packet.unpack32();
                                byte[] signature = packet.unpackData(24);
                                // The token is the member uids followed by expiry, nonce and signature
                                Packet tokenPacket = new Packet();
                                for (int i = 0; i < uids.length; i++) {
                                    tokenPacket.pack32(uids[i]);
                                }
                                tokenPacket.pack32(expires);
                                tokenPacket.pack32(nonce);
                                tokenPacket.packData(signature, 0, 24);
                                tokenPacket.loc = 0;
                                listToken = tokenPacket.unpackData(tokenPacket.len);
                                AppLog.debug3(8, "EP: Got Adhoc List Token, expires=", expires, ", nonce=", nonce);
                                AppLog.debug1(8, "EP: Adhoc List Token length: ", listToken.length);
                                break;
                            }
                            // Big IE: the 16-bit length counts the inner id byte and the payload;
                            // a zero length drops the message.
                            case 8: {
                                int l = packet.unpack16();
                                if (l == 0) {
                                    AppLog.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", message);
                                    return;
                                }
                                int bigId = packet.unpack8();
                                // Rows go to listListener at once, before the invite callback is
                                // chosen, so they are delivered even if the invite itself is later
                                // dropped. A 32-bit value is skipped, then a row count; every row
                                // must be of type 70 or the whole message is dropped.
                                if (bigId == 10) {
                                    AppLog.debug0(8, "EP: Got ListRowBundle IE");
                                    packet.unpack32();
                                    int rowCount = packet.unpack8();
                                    ListRows.ListRow[] rows = new ListRows.ListRow[rowCount];
                                    for (int i = 0; i < rowCount; i++) {
                                        rows[i] = new ListRows.ListRow();
                                        int rowType = packet.unpack8();
                                        if (rowType != 70) {
                                            AppLog.debug1(2, "EP: Unkown row type in adhoc list sync: ", rowType);
                                            return;
                                        }
                                        rows[i].rowId = packet.unpack16();
                                        rows[i].rowFlags = packet.unpack16();
                                        rows[i].rowVersion = packet.unpack32();
                                        int rowLen = packet.unpack8();
                                        rows[i].rowName = packet.unpackFixedString(rowLen);
                                    }
                                    listListener.onListRowBundleAdhoc(rows);
                                } else if (bigId == 78) {
                                    AppLog.debug0(8, "EP: Got AdhocCallV13 IE");
                                    int src = packet.unpack32();
                                    if (!((VoicePrivacyManager) cipher).decrypt(packet, packet.loc, l - 5, src)) {
                                        AppLog.debug0(2, "EP: Failed to decrypt AdhocCallV13 IE");
                                        return;
                                    }
                                    memberCount = packet.unpack8();
                                    l -= 6;
                                    final int pad = l - memberCount * 4;
                                    uids = new int[memberCount];
                                    for (int i = 0; i < memberCount && packet.room(); i++) {
                                        uids[i] = packet.unpack32();
                                        AppLog.debug1(8, "EP: Got UID=", uids[i]);
                                    }
                                    for (int i = 0; i < pad; i++) {
                                        if (!packet.room() || packet.unpack8() != 0) {
                                            AppLog.debug3(2, "EP: pad failure in AdhocCallV13 IE at index ", i, " of ", pad);
                                            return;
                                        }
                                    }
                                    adhoc = true;
                                } else {
                                    AppLog.debug3(2, "EP: Unknown BigIE: ", bigId, ":", l);
                                    packet.loc += l - 1;
                                }
                                break;
                            }
                            // The TTL and now are both 16-bit second counts, now being epoch
                            // seconds modulo 65536, and 8192 and 57344 are the bottom and top
                            // eighths of that range. Examples: ttl 5000 with now 6000 expires; ttl
                            // 65000 with now 100 expires across the wrap; ttl 100 with now 65000
                            // does not. An expired invite is still delivered, flagged as expired.
                            case 9: {
                                AppLog.debug0(8, "EP: Got TTL IE");
                                if (rlen != 3) {
                                    AppLog.debug1(2, "EP: IE TTL length mismatch: ", rlen);
                                    return;
                                }
                                int ttl = packet.unpack16();
                                int now = (int) (((LocationClientOptions) clock).currentTimeMillis() / 1000L) & 0xffff;
                                // Both values are 16-bit seconds, so allow for the counter wrapping
                                if (((ttl >= 8192 || now <= 57344) && ttl < now) || (ttl > 57344 && now < 8192)) {
                                    AppLog.debug3(2, "EP: InviteEx Expired: ", ttl, " < ", now);
                                    expired = true;
                                }
                                break;
                            }
                            // Same 16-byte timer layout as in Trying.
                            case 33:
                                AppLog.debug0(8, "EP: Got Call Timer IE");
                                if (rlen != 16) {
                                    AppLog.debug1(2, "EP: IE CallTimers length mismatch: ", rlen);
                                    return;
                                }
                                timers = new CallTimers();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32();
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                                break;
                            // Same 21- or 62-byte layout as in Trying, including cutting an
                            // address of type 0 down to four bytes.
                            case 34:
                                AppLog.debug0(8, "EP: Got Data Desc IE");
                                if (rlen != 21 && rlen != 62) {
                                    AppLog.debug1(2, "EP: IE Data Desc length mismatch: ", rlen);
                                    return;
                                }
                                sqm = new SqmState();
                                sqm.addressType = packet.unpack8();
                                sqm.address = packet.unpackData(16);
                                sqm.port = packet.unpack16();
                                sqm.protocol = packet.unpack8();
                                AppLog.debug2(8, "EP: Got IPv", sqm.addressType == 0 ? "4" : "6", " server address");
                                if (sqm.addressType == 0) {
                                    final byte[] tmp = new byte[4];
                                    System.arraycopy(sqm.address, 0, tmp, 0, 4);
                                    sqm.address = tmp;
                                }
                                if (rlen == 62) {
                                    sqm.keyId = packet.unpackData(9);
                                    sqm.key = packet.unpackData(32);
                                } else {
                                    sqm.keyId = null;
                                    sqm.key = null;
                                }
                                break;
                            case 61:
                                if (rlen != 1) {
                                    AppLog.debug2(2, "EP: IE EmergencyCall length mismatch: ", rlen, " != 1");
                                }
                                AppLog.debug0(8, "EP: Got EmergencyCall IE");
                                emergency = true;
                                break;
                            // Marks a re-invite and clears initialInvite; no payload byte is read.
                            case 62:
                                if (rlen != 1) {
                                    AppLog.debug2(2, "EP: IE ReInvite length mismatch: ", rlen, " != 1");
                                }
                                isReinvite = true;
                                initialInvite = false;
                                break;
                            default:
                                AppLog.debug3(2, "EP: Unknown IE INVITE_EX: ", temp, ":", rlen);
                                AppLog.debug1(2, "EP: ", AppLog.hexDump(packet.data, 0, packet.len));
                                packet.loc += rlen - 1;
                                break;
                        }
                    }
                    // An invite needs a Data Desc IE and either an adhoc IE (6 or big 78) or a
                    // group IE (54). If both adhoc and group are present, the adhoc callback wins.
                    if (sqm != null && (adhoc || group)) {
                        if (adhoc) {
                            optionalListener.adhocInvite(stream, uid, callId, expired, isReinvite, messageType, sqm, timers, initialSeq, originator, listVersion, memberCount, members, uids, listToken);
                        } else {
                            optionalListener.groupInvite(stream, uid, callId, expired, override, isReinvite, emergency, initialInvite, sqm, timers, initialSeq, originator, listVersion, groupId);
                        }
                    } else {
                        AppLog.debug0(2, "EP: InviteEx without group or adhoc IE");
                    }
                    break;
                }
                // ListRowBundleEx: after the signature check, one byte is skipped. The next byte
                // must be 8, introducing a big IE with a non-zero 16-bit length and inner id 10,
                // followed by a 32-bit src value. Decryption over the l - 5 remaining payload
                // bytes happens only when encrypted.
                case MID_LIST_ROW_BUNDLE_EX: {
                    if (encrypted && !connection.verify(packet)) return;
                    packet.unpack8();
                    if (packet.unpack8() != 8) {
                        AppLog.debug0(2, "EP: Invalid ListRowBundleEx");
                        return;
                    }
                    int l = packet.unpack16();
                    if (l == 0) {
                        AppLog.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(message));
                        return;
                    }
                    if (packet.unpack8() != 10) {
                        AppLog.debug0(2, "EP: Invalid ListRowBundleEx");
                        return;
                    }
                    int src = packet.unpack32();
                    if (encrypted) {
                        if (!((VoicePrivacyManager) cipher).decrypt(packet, packet.loc, l - 5, src)) {
                            AppLog.debug0(2, "EP: Failed to decrypt ListRowBundle IE");
                            return;
                        }
                    }
                    int rlen = packet.unpack8();
                    ListRows.ListRow[] rows = new ListRows.ListRow[rlen];
                    // A row whose type byte is not 70 keeps its default field values and no
                    // further bytes are read for it.
                    for (int i = 0; i < rlen; ++i) {
                        rows[i] = new ListRows.ListRow();
                        if (packet.unpack8() == 70) {
                            rows[i].rowId = packet.unpack16();
                            rows[i].rowFlags = packet.unpack16();
                            rows[i].rowVersion = packet.unpack32();
                            int rowLen = packet.unpack8();
                            rows[i].rowName = packet.unpackFixedString(rowLen);
                        }
                    }
                    listListener.onListRowBundle(stream, rows);
                    break;
                }
                // Authenticate: unlike RegisterAck, once localUid is known a uid of 65535 from the
                // server is rejected. The single IE must have length 49 and id 14, carrying a
                // 48-byte challenge; anything else is logged and dropped.
                case MID_AUTHENTICATE: {
                    int uid = packet.unpack16();
                    if (localUid != 65535 && localUid != uid) {
                        AppLog.debug3(2, "EP: uid mismatch: ", Integer.toString(localUid), " != ", Integer.toString(uid));
                        return;
                    }
                    int rlen = packet.unpack8();
                    int temp = packet.unpack8();
                    if (rlen == 49 && temp == 14) {
                        byte[] challenge = packet.unpackData(48);
                        callListener.authenticate(stream, uid, challenge);
                        break;
                    }
                    AppLog.debug3(2, "EP: Incorrect IE in Authenticate: ", Integer.toString(rlen), ": ", Integer.toString(temp));
                    return;
                }
                // KeyAgreement: any IE order is accepted. The callback fires only if IE 17
                // supplied all three key arrays, and an IE 15 ChallengeResponse is forwarded to
                // callListener the moment it is parsed.
                case MID_KEY_AGREEMENT: {
                    int uid = packet.unpack16();
                    if (localUid != 65535 && localUid != uid) {
                        AppLog.debug3(2, "EP: uid mismatch: ", Integer.toString(localUid), " != ", Integer.toString(uid));
                        return;
                    }
                    byte[] hmid = null;
                    byte[] pubsig = null;
                    byte[] pubenc = null;
                    while (packet.room()) {
                        int rlen = packet.unpack8();
                        if (rlen == 0) {
                            AppLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(message));
                            return;
                        }
                        int no = packet.unpack8();
                        switch (no) {
                            // 97 bytes including the id: two 48-byte values, forwarded at once.
                            case 15: {
                                if (rlen != 97) {
                                    AppLog.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(rlen));
                                    return;
                                }
                                byte[] authBytes = packet.unpackData(48);
                                byte[] authsig = packet.unpackData(48);
                                callListener.challengeResponse(authBytes, authsig);
                                break;
                            }
                            // Twelve bytes are read and handed to the cipher as its anti-replay
                            // nonce.
                            case 16: {
                                byte[] nonce = packet.unpackData(12);
                                ((VoicePrivacyManager) cipher).setAntiReplayNonce(nonce);
                                break;
                            }
                            // 194 bytes including the id: a 97-byte public key followed by two
                            // 48-byte values, kept for the keyAgreement callback.
                            case 17:
                                if (rlen != 194) {
                                    AppLog.debug1(2, "EP: EphemeralPublicKey IE length mismatch: ", Integer.toString(rlen));
                                    return;
                                }
                                pubenc = packet.unpackData(97);
                                hmid = packet.unpackData(48);
                                pubsig = packet.unpackData(48);
                                break;
                            default:
                                AppLog.debug3(2, "EP: Unknown IE KEY_AGREE: ", Integer.toString(no), ":", Integer.toString(rlen));
                                packet.loc += rlen - 1;
                                break;
                        }
                    }
                    if (pubenc != null && hmid != null && pubsig != null) {
                        callListener.keyAgreement(stream, uid, pubenc, hmid, pubsig);
                        break;
                    }
                    AppLog.debug0(2, "EP: Invalid key agreement msg");
                    return;
                }
                // GroupPresenceAckV13 carries no uid: a 32-bit sequence, a count byte, a 16-bit
                // version, then 4-bit states packed low nibble first as in V9. The signature check
                // follows the packed states.
                case MID_GROUP_PRESENCE_ACK_V13: {
                    int seq = packet.unpack32();
                    int rlen = packet.unpack8();
                    int version = packet.unpack16();
                    int[] groups = new int[rlen];
                    AppLog.debug0(8, "EP: GroupPresenceAckV13");
                    int bits;
                    if (rlen > 0 && packet.room()) {
                        bits = packet.unpack8();
                    } else {
                        bits = 0;
                    }
                    int shift = 4;
                    for (int i = 0; i < rlen; i++) {
                        groups[i] = bits >> 4 - shift & 0xf;
                        AppLog.debug3(8, "EP: GroupPres: ", i, ": p=", groups[i]);
                        if (shift == 0) {
                            if (i + 1 < rlen && packet.room()) {
                                bits = packet.unpack8();
                            }
                            shift = 4;
                        } else {
                            shift -= 4;
                        }
                    }
                    if (encrypted && !connection.verify(packet)) return;
                    sessionListener.groupPresenceAckV13(stream, seq, version, groups);
                    break;
                }
                // The leading 16-bit field is read and discarded; the 32-bit call id identifies
                // the call and the uid slot passes 0.
                case MID_CANCEL_V13: {
                    packet.unpack16();
                    int callId = packet.unpack32();
                    int reason = packet.unpack8();
                    if (encrypted && !connection.verify(packet)) return;
                    optionalListener.cancel(connection, stream, 0, callId, reason);
                    break;
                }
                case MID_CANCEL_ACK_V13: {
                    packet.unpack16();
                    int callId = packet.unpack32();
                    if (encrypted && !connection.verify(packet)) return;
                    optionalListener.cancelAck(stream, 0, callId);
                    break;
                }
                // Other ids, including Register and outbound-only messages, are ignored.
                default:
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            AppLog.debug3(2, "EP: Got bad packet(", Integer.toString(packet.len), "): ",
                    AppLog.hexDump(packet.data, 0, packet.len));
            AppLog.exception(e);
        } finally {
            ((NetworkTransport) transport).release(packet);
        }
    }

    /**
     * Walks the remaining IEs until the packet ends; a zero length or a bad ChallengeResponse
     * length stops the walk and abandons the rest. The listener argument is used only for session
     * reset and redundancy status; the other IEs go straight to sessionListener or callListener.
     */
    public final void processOptionalIes(final Packet packet, final SignalConnection connection, final BaseListener listener) {
        AppLog.debug0(8, "EP: Process OptionalIes");
        while (packet.room()) {
            int length = packet.unpack8();
            if (length == 0) {
                AppLog.debug0(2, "EP: Invalid IE length 0");
                return;
            }

            int no;
            // A length byte at the very end gives id -1, which falls to the default skip.
            if (packet.room()) {
                no = packet.unpack8();
            } else {
                no = -1;
            }

            switch (no) {
                case 3:
                    if (length != 1) {
                        AppLog.debug2(2, "EP: IE Session Reset length mistmatch: ", Integer.toString(length), " != 1");
                    }
                    listener.resetSession();
                    break;
                // A zero big length is only logged. Inner id 53 is decoded as contact presence,
                // the same as IE 27; other inner ids skip temp - 1 bytes because the inner id byte
                // is already read.
                case 8: {
                    int temp = packet.unpack16();
                    if (temp == 0) {
                        AppLog.debug0(2, "EP: Invalid big IE length 0.");
                    }
                    int temp2 = packet.unpack8();
                    if (temp2 == 53) {
                        AppLog.debug0(8, "EP: Presence Contacts V11");
                        processPresenceContacts(packet);
                        break;
                    }
                    AppLog.debug3(2, "EP: Unknown BigIE: ", Integer.toString(temp2), ":", Integer.toString(temp));
                    packet.loc += temp - 1;
                    break;
                }
                case 27:
                    processPresenceContacts(packet);
                    break;
                case 31:
                    // Only logged and skipped.
                    AppLog.debug0(2, "EP: LocationTrackingConfig IE no longer supported");
                    if (length > 0) {
                        packet.loc += length - 1;
                    }
                    break;
                // A 16-bit group count, then one presence bit per group, read from bit 0 upward
                // within each byte; for example 3 groups with byte 0x05 give 1, 0, 1. A new byte
                // is read only if more groups follow.
                case 35: {
                    int temp = packet.unpack16();
                    int[] temp42 = new int[temp];
                    AppLog.debug2(8, "EP: Unpack ", Integer.toString(temp), " groups");
                    // One presence bit per group
                    int temp2 = temp > 0 && packet.room() ? packet.unpack8() : 0;
                    int tmp = 7;
                    for (int i = 0; i < temp; i++) {
                        temp42[i] = temp2 >> 7 - tmp & 1;
                        if (tmp == 0) {
                            if (i + 1 < temp && packet.room()) {
                                temp2 = packet.unpack8();
                            }
                            tmp = 7;
                        } else {
                            tmp--;
                        }
                    }
                    sessionListener.groupPresence(temp, temp42);
                    break;
                }
                case 46:
                    if (length != 1) {
                        AppLog.debug2(2, "EP: IE SentMessageStateNotify length mismatch: ", Integer.toString(length), " != 1");
                    }
                    sessionListener.sentMessageStateChanged();
                    break;
                // Reaches redundancyStatus only when the listener passed in is a SessionListener;
                // in the RegisterAck pass it depends on whether callListener is one.
                case 55: {
                    if (length != 3) {
                        AppLog.debug2(2, "EP: IE RedundancyStatus length mismatch: ", Integer.toString(length), " != 3");
                    }
                    final int type = packet.unpack8();
                    final boolean isPrimary = packet.unpack8() == 1;
                    AppLog.debug3(8, "EP: Got RedundancyStatus type=", type, ", isPrimary=", isPrimary);
                    if (listener instanceof SessionListener) {
                        ((SessionListener) listener).redundancyStatus(type, isPrimary, connection);
                    }
                    break;
                }
                // IE 57 is skipped; it is the same id that createAckPacket and createFloorReport
                // write with the local uid.
                case 57:
                    packet.loc += length - 1;
                    break;
                // One flag byte, where only 1 counts as true, then a name filling the rest; length
                // 7 gives a 5-character name after the id and flag bytes. A length below 3 is only
                // logged.
                case 63: {
                    if (length < 3) {
                        AppLog.debug2(2, "EP: IE RequestToTalk length mismatch: ", Integer.toString(length), " < 3");
                    }
                    final boolean talkie = packet.unpack8() == 1;
                    length -= 2;
                    final String user = packet.unpackFixedString(length);
                    sessionListener.requestToTalk(talkie, user);
                    break;
                }
                // Unlike most IEs here, a wrong length returns and abandons every IE after it.
                case 15: {
                    if (length != 97) {
                        AppLog.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(length));
                        return;
                    }
                    final byte[] authBytes = packet.unpackData(48);
                    final byte[] authsig = packet.unpackData(48);
                    callListener.challengeResponse(authBytes, authsig);
                    break;
                }
                case 16:
                    AppLog.debug0(8, "EP: Found nonce. Ignoring");
                    packet.loc += length - 1;
                    break;
                // The whole IE length is passed on, because processProtocolVersion works out the
                // sub-protocol count from it.
                case 51:
                    processProtocolVersion(packet, length);
                    break;
                case 52: {
                    if (length != 8) {
                        AppLog.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(length), " != 8");
                    }
                    final int listType = packet.unpack8();
                    final int listId = packet.unpack32();
                    final int version = packet.unpack16();
                    AppLog.debug5(8, "EP: Got List ", listType, ":", listId, " Version ", version);
                    sessionListener.listVersion(listType, listId, version);
                    break;
                }
                // The URL is read first so the position moves past it even when the IE is ignored.
                // Otherwise the call manager is put into session state 9, stopped, and asked to
                // fetch configuration from the URL with its device token. This needs callListener
                // to be a ChallengeListener whose protocol.callbacks is a SessionResetListener.
                case 11: {
                    String url = packet.unpackString("iso-latin-1");
                    if (optionalIesUnverified) {
                        AppLog.debug0(2, "EP: ConfigUpdate IE without valid signature, ignoring");
                        break;
                    }
                    RegistrationProtocol.ChallengeListener joiner = (RegistrationProtocol.ChallengeListener) callListener;
                    AppLog.debug0(2, "RP: Got configUpdateInd");
                    CallManager.SessionResetListener callbacks = (CallManager.SessionResetListener) joiner.protocol.callbacks;
                    callbacks.callManager.setSessionState(9);
                    AppLog.debug0(32, "CM: Do config update, url=" + url
                            + ", username=" + callbacks.callManager.configuration.username);
                    callbacks.callManager.stopRunning();
                    CallManager manager = callbacks.callManager;
                    manager.accessClient.requestConfig(url, manager.provisionInfo.deviceToken, true);
                    break;
                }
                case 12:
                    AppLog.debug0(8, "EP: Found HMAC sig. Ignoring");
                    packet.loc += length - 1;
                    break;
                case 13:
                    AppLog.debug0(8, "EP: Found DSA sig. Ignoring");
                    packet.loc += length - 1;
                    break;
                // A single feature byte; a length mismatch is only logged.
                case 21:
                    if (length != 2) {
                        AppLog.debug2(2, "EP: IE Feature Supported length mistmatch: ", Integer.toString(length), " != 2");
                    }
                    processFeatureSupported(packet.unpack8());
                    break;
                // Two 16-bit counts, total and unopened, forwarded to sessionListener.
                case 22: {
                    if (length != 5) {
                        AppLog.debug2(2, "EP: IE Message Notify length mistmatch: ", Integer.toString(length), " != 5");
                    }
                    final int total = packet.unpack16();
                    final int unopened = packet.unpack16();
                    AppLog.debug3(8, "EP: IE Message Notify, total=", total, ", unopened=", unopened);
                    sessionListener.messageNotify(total, unopened);
                    break;
                }
                // Only logged; no payload bytes are read past the id.
                case 23:
                    AppLog.debug0(2, "EP: IE Subscription Timeout obsolete");
                    break;
                default:
                    AppLog.debug3(2, "EP: Unknown IE: ", Integer.toString(no), ":", Integer.toString(length));
                    if (length > 0) {
                        packet.loc += length - 1;
                    }
                    break;
            }
        }
    }

    /**
     * Handles one feature code in three steps: the call manager flags, then the service manager
     * state, then every registered ServiceListener through onCode. Codes 0, 1 and 2 change state;
     * any other code only reaches the listeners.
     */
    private void processFeatureSupported(final int feature) {
        CallManager.SessionResetListener callbacks = (CallManager.SessionResetListener) ((RegistrationProtocol.ChallengeListener) callListener).protocol.callbacks;
        AppLog.debug1(8, "CM: featureSupportedInd: ", Integer.toString(feature));
        if (feature == 0) {
            CallManager manager = callbacks.callManager;
            // The messaging setup runs only on the first code 0; a repeat finds messagingSupported
            // already true and does nothing in this step.
            if (!manager.messagingSupported) {
                manager.messagingSupported = true;
                manager.updateMessaging();
                CallManager current = callbacks.callManager;
                if (current.messagingReady) {
                    current.messagingStarted = true;
                    ((CoreEventListener) current.sessionListener).onStateReady();
                }
            }
        } else if (feature == 1) {
            CallManager manager = callbacks.callManager;
            // locationSupported is set even while locManager is null. processProtocolVersion
            // checks that flag later, so location can still start once the location manager
            // exists.
            if (!manager.locationSupported) {
                manager.locationSupported = true;
                if (manager.locManager != null) {
                    manager.updateLocation();
                    CallManager current = callbacks.callManager;
                    if (current.configuration.featureKeys[1]) {
                        current.locationStarted = true;
                        ((CoreEventListener) current.sessionListener).createFeatureIfEnabled();
                    }
                }
            }
        } else if (feature == 2) {
            callbacks.callManager.featureState.extendedFeatureSupported = true;
        }
        CoreEventListener observer = (CoreEventListener) callbacks.callManager.sessionListener;
        Debugger.i("MO", "featureSupported: " + feature);
        final CoreServiceManager escManager = observer.core;
        Debugger.i("ESCMan", "featureSupported: " + feature);
        // messagesAllowed follows feature key 7, or false with no config. createMessageManager is
        // called first on every code 0; if messages are not allowed, any existing message manager
        // then has its three caches evicted, its cache reset, and is dropped.
        if (feature == 0) {
            Configuration configuration = escManager.configManager.getConfig();
            boolean allowed = configuration != null && configuration.featureKeys[7];
            escManager.featureReceived = true;
            if (escManager.messagesAllowed != allowed) {
                escManager.messagesAllowed = allowed;
            }
            escManager.createMessageManager();
            if (!escManager.messagesAllowed && escManager.messageManager != null) {
                Debugger.i("ESCMan", "featureSupported: messaging disabled: reset");
                app.audio.routing.MessageManager cache = escManager.messageManager;
                cache.textMessageCache.evictAll();
                cache.positionCache.evictAll();
                cache.systemMessageCache.evictAll();
                cache.cache.reset(true);
                escManager.messageManager = null;
            }
        } else if (feature == 1) {
            if (!escManager.locationSupported) {
                escManager.locationSupported = true;
                // updateLocation is posted to mainHandler rather than run here, and only on the
                // first code 1.
                escManager.mainHandler.post(() -> escManager.updateLocation());
            }
        } else if (feature == 2) {
            escManager.featureState.extendedFeatureSupported = true;
        }
        // The listener set is copied to an array, and each copy is notified while the lock is
        // still held.
        synchronized (observer.listeners) {
            if (!observer.listeners.isEmpty()) {
                ServiceListener[] listeners = observer.listeners.toArray(new ServiceListener[0]);
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].onCode(feature);
                }
            }
        }
    }

    /**
     * The length counts the id byte, the main version byte and one byte per sub-protocol; length 8
     * gives six sub-protocol versions. A length below 2 is only logged. Each index has a minimum
     * version: below it, error 48 is reported and the call manager is aborted, and the loop goes
     * on to the next index.
     */
    private void processProtocolVersion(final Packet packet, int length) {
        if (length < 2) {
            AppLog.debug2(2, "EP: IE ProtocolVersion length mismatch: ", Integer.toString(length), " != 2");
        }
        protocolVersion = packet.unpack8();
        AppLog.debug1(4, "EP: Server Protocol Version ", protocolVersion);
        ((CallManager.SessionResetListener) ((RegistrationProtocol.ChallengeListener) callListener).protocol.callbacks).setProtocolVersion(protocolVersion);
        int subProtocols = length - 2;
        if (subProtocols > MAX_SUB_PROTOCOLS) {
            AppLog.debug3(2, "EP: Server sent more sub protocols than we support: ", subProtocols, ">", MAX_SUB_PROTOCOLS);
            // Example: length 10 announces 8 sub-protocols, 6 are read, and the final position
            // step skips the other 2.
            subProtocols = MAX_SUB_PROTOCOLS;
        }
        for (int i = 0; i < subProtocols; i++) {
            subProtocolVersions[i] = packet.unpack8();
            AppLog.debug3(4, "EP: Server SubProtocol ", i, ", Version ", subProtocolVersions[i]);
            int version = subProtocolVersions[i];
            CallManager.SessionResetListener callbacks = (CallManager.SessionResetListener) ((RegistrationProtocol.ChallengeListener) callListener).protocol.callbacks;
            if (i == 0) {
                // Index 0 needs at least version 5.
                if (version < 5) {
                    ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "List Syncer");
                    CallManager.abort(callbacks.callManager);
                } else {
                    AppLog.debug1(8, "CM: setListSyncerVersion: ", version);
                    CallManager manager = callbacks.callManager;
                    manager.listSyncerVersion = version;
                    ListCache syncer = manager.listCache;
                    // The version is copied to the manager, the list cache and its fetcher.
                    syncer.serverVersion = version;
                    syncer.webserviceClient.listServerVersion = version;
                }
            } else if (i == 1) {
                // Index 1 needs at least version 3 and sets the voice privacy version.
                if (version < 3) {
                    ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "List Syncer");
                    CallManager.abort(callbacks.callManager);
                } else {
                    AppLog.debug1(8, "CM: setVoicePrivacyVersion: ", version);
                    ((VoicePrivacyManager) callbacks.callManager.crypto).setVersion(version);
                }
            } else if (i == 2) {
                // Index 2 needs at least version 2. The list manager is created only once, and
                // later versions are not applied to it. A contacts cache is created only if none
                // exists, the engine already has a list manager, a configuration exists and
                // feature key 3 or 4 is set. Listeners are then told about it through onDevice.
                if (version < 2) {
                    ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "List Manager");
                    CallManager.abort(callbacks.callManager);
                } else {
                    AppLog.debug1(8, "CM: setListManagerVersion=", version);
                    CallManager manager = callbacks.callManager;
                    if (manager.listManager == null) {
                        manager.listManager = new ListManager(manager.eventQueue, manager.parser, manager.crypto,
                                manager.platform, manager.transactionProcessor);
                        CallManager current = callbacks.callManager;
                        ListManager listManager = current.listManager;
                        listManager.maxRetries = version;
                        // Contacts (feature key 3) and groups (feature key 4) may be edited only
                        // as the server grants.
                        listManager.url = current.configuration.serverUrl;
                        listManager.connected = current.configuration.featureKeys[3];
                        listManager.allowRetry = current.configuration.featureKeys[4];
                        CoreEventListener observer = (CoreEventListener) callbacks.callManager.sessionListener;
                        CoreServiceManager escManager = observer.core;
                        Configuration configuration = escManager.configManager.getConfig();
                        CoreEngine engine = (CoreEngine) escManager.core;
                        if (engine != null
                                && ((CallManager) engine).listManager != null
                                && escManager.contactsCache == null
                                && configuration != null) {
                            boolean[] featureKeys = configuration.featureKeys;
                            if (featureKeys[3] || featureKeys[4]) {
                                escManager.contactsCache = new app.audio.routing.ListManager(escManager);
                            }
                        }
                        app.audio.routing.ListManager controller = observer.core.contactsCache;
                        if (controller != null) {
                            controller.refreshSink();
                            synchronized (observer.listeners) {
                                if (!observer.listeners.isEmpty()) {
                                    ServiceListener[] listeners = observer.listeners.toArray(new ServiceListener[0]);
                                    for (ServiceListener serviceListener : listeners) {
                                        serviceListener.onDevice(controller);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (i == 3) {
                // Index 3 needs at least version 2 and acts only if feature key 19 or 1 is set.
                // The location manager is created once. Location starts once if it is supported
                // and key 1 is set. With key 19 a tracking manager is created once, and
                // startTracking runs every time this IE is processed.
                if (version < 2) {
                    ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "Location Manager");
                    CallManager.abort(callbacks.callManager);
                } else {
                    Configuration configuration = callbacks.callManager.configuration;
                    boolean allowed;
                    if (configuration != null) {
                        boolean[] featureKeys = configuration.featureKeys;
                        allowed = featureKeys[19] || featureKeys[1];
                    } else {
                        allowed = false;
                    }
                    AppLog.debug3(8, "CM: setLocationManagerVersion=", version, ", allowed=", allowed);
                    if (allowed) {
                        CallManager manager = callbacks.callManager;
                        if (manager.locManager == null) {
                            manager.locManager = new LocationManager2(manager.eventQueue, manager.parser,
                                    manager.crypto, manager.transactionProcessor);
                            callbacks.callManager.updateLocation();
                        }
                    }
                    if (allowed) {
                        CallManager manager = callbacks.callManager;
                        if (manager.locationSupported && !manager.locationStarted && manager.configuration.featureKeys[1]) {
                            manager.locationStarted = true;
                            ((CoreEventListener) manager.sessionListener).createFeatureIfEnabled();
                        }
                    }
                    if (allowed) {
                        CallManager manager = callbacks.callManager;
                        if (manager.configuration.featureKeys[19]) {
                            if (manager.trackingManager == null) {
                                manager.trackingManager = new TrackingManager(manager.platform);
                                CallManager current = callbacks.callManager;
                                current.trackingManager.listener = current.new TrackingListener();
                            }
                            callbacks.callManager.startTracking();
                        }
                    }
                }
            } else if (i == 4) {
                // Index 4 needs at least version 2 and acts only with feature key 7. The message
                // manager is created once, and onStateReady fires if messaging is both supported
                // and ready at that point.
                if (version < 2) {
                    ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "Message Message");
                    CallManager.abort(callbacks.callManager);
                } else {
                    Configuration configuration = callbacks.callManager.configuration;
                    boolean allowed = configuration != null && configuration.featureKeys[7];
                    AppLog.debug3(8, "CM: setMessageManagerVersion=", version, ", allowed=", allowed);
                    if (allowed) {
                        CallManager manager = callbacks.callManager;
                        if (manager.msgManager == null) {
                            manager.msgManager = new MessageManager(manager.eventQueue, manager.parser,
                                    manager.crypto, manager.transactionProcessor);
                            callbacks.callManager.updateMessaging();
                            CallManager current = callbacks.callManager;
                            if (current.messagingSupported && current.messagingReady) {
                                ((CoreEventListener) current.sessionListener).onStateReady();
                            }
                        }
                    }
                }
            } else if (i == 5 && version < 1) {
                ((CoreEventListener) callbacks.callManager.sessionListener).onError(48, "Config Updater");
                CallManager.abort(callbacks.callManager);
            }
        }
        // Skips the sub-protocol bytes beyond MAX_SUB_PROTOCOLS, or moves zero bytes when all were
        // read.
        packet.loc += length - 2 - subProtocols;
    }

    /**
     * Writes the location IE (id 50) with a 32-bit sequence and a 21-byte body (1+4+4+2+2+2+2+4);
     * the clear length 26 counts id, sequence and body. When encrypted, 11 zero bytes pad the body
     * to 32 bytes, making length 37. On encryption failure it returns false with the IE already
     * partly written.
     */
    public final boolean packLocation(final Packet packet, final LocationInfo loc) {
        if (encrypted)
            packet.pack8(37);
        else
            packet.pack8(26);

        packet.pack8(50);
        packet.pack32(locationSequence);
        // The offset is taken after the sequence, so the sequence stays readable while the 32
        // bytes from here are encrypted in place.
        final int startLocation = packet.len;
        packet.pack8(loc.valid);
        packet.pack32(loc.latitude);
        packet.pack32(loc.longitude);
        packet.pack16(loc.altitude);
        packet.pack16(loc.heading);
        packet.pack16(loc.speed);
        packet.pack16(loc.accuracy);
        packet.pack32(loc.timestamp);
        if (encrypted) {
            for (int i = 0; i < 11; i++)
                packet.pack8(0);//padding
            if (!((VoicePrivacyManager) cipher).encrypt(packet, startLocation, 32, locationSequence)) {
                AppLog.debug0(1, "EP: failed to encrypt location ie");
                return false;
            }
            ++locationSequence;
        }
        return true;
    }

    /**
     * Builds a message with id MID_CANCEL: the code byte, a 16-bit rseq, one byte from value32,
     * then IE 57 of length 5 holding the local uid as 32 bits. The packet is created directly, not
     * through the transport.
     */
    public Packet createAckPacket(final int code, final int rseq, final int value32) {
        final Packet packet = new Packet();
        packet.pack8(MID_CANCEL);
        packet.pack8(code);
        packet.pack16(rseq);
        packet.pack8(value32);
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(localUid);
        return packet;
    }

    /**
     * Builds an IdleUpdate message with the code byte and the same uid IE 57, adding a location IE
     * when loc is given. Returns null when encrypting the location fails.
     */
    public Packet createFloorReport(final int code, final int rseq, final LocationInfo loc) {
        final Packet packet = new Packet();
        packet.pack8(MID_IDLE_UPDATE);
        packet.pack8(code);

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(localUid);
        if (loc != null && !packLocation(packet, loc)) return null;
        return packet;
    }

    /**
     * A 16-bit count, then 4-bit presence values packed low nibble first, as in
     * GroupPresenceAckV9; for example 3 contacts in bytes 0x21 0x03 give 1, 2, 3. At most
     * MAX_CONTACTS values are decoded.
     */
    public final void processPresenceContacts(final Packet packet) {
        final int count = packet.unpack16();
        int temp = count;
        if (temp > MAX_CONTACTS) {
            AppLog.debug0(1, "EP: numContacts greater than max contacts");
            temp = MAX_CONTACTS;
        }
        int[] visibilities = new int[temp];
        AppLog.debug2(8, "EP: Unpack ", Integer.toString(temp), " contacts");
        // Two 4-bit presence values per byte, low nibble first
        int temp2 = temp > 0 && packet.room() ? packet.unpack8() : 0;
        int tmp = 4;

        for (int i = 0; i < temp; i++) {
            visibilities[i] = temp2 >> 4 - tmp & 0x0F;
            if (tmp == 0) {
                if (i + 1 < temp && packet.room()) {
                    temp2 = packet.unpack8();
                }
                tmp = 4;
            } else
                tmp -= 4;
        }
        // Skips the bytes of entries past the cap: a count of 900 uses 450 bytes, 448 are decoded
        // for 895 entries, so 2 are skipped. With no cap applied this adds 0.
        packet.loc += (count + 1) / 2 - (temp + 1) / 2;
        sessionListener.contactsPresence(temp, visibilities);
    }

    /**
     * Builds a ListRowAck message through LogUtil with streamNo as the second header byte,
     * followed by the local uid.
     */
    public Packet createRefreshPacket(final int streamNo) {
        final Packet packet = LogUtil.createPacket((NetworkTransport) transport, MID_LIST_ROW_ACK, streamNo);
        packet.pack16(localUid);
        return packet;
    }

    /**
     * Receives list rows decoded from ListRowBundleEx messages and from the ListRowBundle big IE
     * inside InviteEx.
     */
    public interface ListRows {
        /**
         * One row of type 70: a 16-bit id, 16-bit flags, a 32-bit version and a name whose length
         * is given by a preceding byte.
         */
        final class ListRow {
            public int rowId;
            public int rowFlags;
            public String rowName;
            public int rowVersion;
        }

        /**
         * processPacket passes the header stream byte as the first argument.
         */
        void onListRowBundle(int listId, ListRow[] listRows);

        /**
         * Called from InviteEx parsing before the invite itself is accepted or dropped.
         */
        void onListRowBundleAdhoc(ListRow[] listRows);

        /**
         * processPacket passes the header stream byte and the 16-bit uid from ListComplete.
         */
        void onListComplete(int listId, int rowCount);
    }

    /**
     * Receives call setup and teardown. processPacket passes arguments by position, so the order
     * below is what each slot actually carries.
     */
    public interface OptionalHandler {
        /**
         * Arguments in order: stream, uid, call id, expired, re-invite, message type, Data Desc,
         * timers, initial sequence, originator, list version, member count, the 10-bit members
         * (null without IE 6), the V13 uids (null without big IE 78) and the list token (null
         * without IE 81).
         */
        void adhocInvite(int seq, int callId, int peerCallId, boolean cancel, boolean emergencyCall, int audioCaps, SqmState sqmState, CallTimers theCallTimers, int fdn, int originatorUid, int originatorGid, int callType, int[] dgroups, int[] adhocUids, byte[] tones);

        /**
         * Arguments in order: stream, uid, call id, expired, override, re-invite, emergency,
         * initial invite, Data Desc, timers, initial sequence, originator, list version and group
         * id.
         */
        void groupInvite(int seq, int callId, int peerCallId, boolean cancel, boolean normalCancel, boolean driverConfigAlreadyDone, boolean emergencyCall, boolean settingFlag, SqmState sqmState, CallTimers theCallTimers, int fdn, int originatorUid, int originatorGid, int gid);

        /**
         * Arguments in order: stream, uid, call id, Data Desc, timers, initial sequence, emergency
         * flag and originator.
         */
        void trying(int seq, int callId, int audioCaps, SqmState sqmState, CallTimers theCallTimers, int fdn, boolean tryingSeen, int gid);

        /**
         * The legacy Cancel fills the third slot with the uid and the fourth with 0; CancelV13
         * passes 0 and the 32-bit call id instead.
         */
        void cancel(SignalConnection from, int seq, int remoteUid, int retryAfter, int reason);

        /**
         * The legacy CancelAck passes the uid and 0; CancelAckV13 passes 0 and the call id.
         */
        void cancelAck(int seq, int callId, int ocid);
    }

    /**
     * Receives session-level results: pings, idle updates, presence, list versions and the IEs
     * handled by processOptionalIes.
     */
    public interface SessionListener extends BaseListener {
        void listVersion(int listType, int listId, int version);

        void sentMessageStateChanged();

        void pingAck(SignalConnection connection, int stream);

        void idleUpdateAck(int stream);

        void contactsPresence(int count, int[] states);

        void groupPresenceAckV9(int stream, int uid, int[] states, int contactListVersion, int groupListVersion, int groupListId);

        void redundancyStatus(int type, boolean isPrimary, SignalConnection connection);

        void requestToTalk(boolean available, String user);

        void ping(SignalConnection connection, int stream);

        void configUpdate(SignalConnection connection, int stream, String url);

        void groupPresenceAckV13(int stream, int seq, int version, int[] states);

        void messageNotify(int total, int unopened);

        void idleUpdate(SignalConnection connection, int stream);

        void groupPresence(int count, int[] states);
    }

    public interface CallListener extends BaseListener {
        /**
         * Arguments in order: stream, result byte, server uid, remote flag, flags from the status
         * byte, the 16-bit list version, redundancy type, primary flag and the verification
         * result.
         */
        void registerAck(int sequenceNumber, int transactionId, int localUid, boolean listReset, int statusCode, int registrationLifetimeMinutes, int redundancyType, boolean isPrimary, boolean serverChallengeOK);

        /**
         * The third argument is the 48-byte challenge from IE 14.
         */
        void authenticate(int sequenceNumber, int localUid, byte[] mpi);

        /**
         * Arguments after stream and uid are, in wire order, the 97-byte key and the two 48-byte
         * values from IE 17.
         */
        void keyAgreement(int sequenceNumber, int localUid, byte[] mpi, byte[] certR, byte[] certS);

        /**
         * Called with the two 48-byte halves of IE 15, from either KeyAgreement or
         * processOptionalIes.
         */
        void challengeResponse(byte[] signatureR, byte[] signatureS);
    }

    public interface BaseListener {
        /**
         * Called by processOptionalIes for IE 3, on whichever listener was passed in.
         */
        void resetSession();
    }
}
