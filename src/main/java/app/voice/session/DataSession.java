/*
 * Runs the data path of one floor-controlled voice call: it sends and receives voice frames and
 * the small signaling elements that ride in the same packets. Outgoing audio comes from the voice
 * backend through VoiceListener. It becomes events on the EventQueue, is queued in voiceQueue and
 * is drained by sendVoiceData while state is 3 or 4, and short acks can be piggybacked on those
 * frames through the SigBuffer pool and queue. Incoming packets arrive through SocketListener as
 * PacketEvents; handleSignaling parses their signaling, then the event orders voice frames by
 * sequence number before handleVoicePacket hands them to the backend. State, sequence counters,
 * the socket and the recorder are fields shared by all these paths, and signing and encryption go
 * through the VoicePrivacyManager.
 */
package app.voice.session;

import app.call.control.CallController;
import app.eventqueue.EventQueue;
import app.protocol.eptt.SqmState;
import app.state.SessionStates;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.NetworkTransport;
import app.core.api.AppLog;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.Transport;
import app.core.api.PlatformContext;
import app.core.api.RawTransport;
import app.core.api.VoiceBackend;
import app.core.api.VoiceBackend.PcmSource;
import app.ptt.util.LogUtil;
import ptt.error.ListSyncException;

import java.util.UUID;
import java.util.Vector;

/**
 * Wire layout used by both directions: a 4-byte header of 16-bit call id, 8-bit voice sequence and
 * 8-bit voice length, then that many voice bytes, then signaling elements. Each element is a
 * length byte that counts the type byte plus payload, then the type, then the payload.
 */
public final class DataSession {

    /**
     * Key under which this session registers with the voice backend and identifies itself in every
     * crypto call.
     */
    public final int instanceId;
    public final EventQueue eventDispatcher;
    public final PlatformContext endpoint;
    public final VoiceBackend voiceBlobPool;
    public final VoicePrivacyManager crypto;
    /**
     * Gates remote-address updates, packet handling and reconnect after socket errors; stop clears
     * it so events already queued turn into no-ops.
     */
    public boolean running = false;
    /**
     * At 13 or more, every voice packet is signed when signing is on, and handleSignaling verifies
     * a signature even on packets carrying no signaling after the voice.
     */
    public int version = 12;
    /**
     * Observed transitions: 0 is idle; 1 and 3 accept recorded voice; 3 and 4 send queued voice;
     * recording completion moves 1 to 2 and 3 to 4; 5 plays received voice. Only setState changes
     * it.
     */
    public int state = 0;

    /**
     * Both counters are 8-bit sequence numbers that wrap from 255 to 0; rxSeq holds the sequence
     * expected next from the peer.
     */
    public int txSeq = 0;
    public int rxSeq = 0;
    /**
     * Packets whose first 16 bits differ from this value are dropped in PacketEvent, so it must be
     * set before voice or signaling can be received.
     */
    public int callId = 0xffff;
    /**
     * Sequence handed to the crypto calls for location elements; it advances only after a location
     * element has been packed successfully.
     */
    public int locationSeq = 0;
    /**
     * Until set, the first voice packet received in state 5 defines rxSeq instead of being judged
     * late or early.
     */
    public boolean seqInitialized = false;

    public SqmState remoteAddress = null;

    /**
     * Used as the socket type-of-service value when it lies in 1..255; 0 leaves the socket
     * default.
     */
    public int payloadType = 0;
    /**
     * When set, voice blobs are padded to 16-byte multiples and encrypted, and location payloads
     * are padded to 32 bytes and encrypted.
     */
    public boolean encrypted = false;
    /**
     * When set, outgoing signaling gets a signature and incoming signaling must pass
     * verifySignature.
     */
    public boolean signed = false;
    /**
     * When set, messages gain a PayloadType element and, where a report is passed, voice-quality
     * report elements.
     */
    public boolean extendedMode = false;

    public RawTransport socket = null;

    /**
     * Free list of the 16 buffers made in the constructor. A buffer moves from sigPool to sigQueue
     * when an ack is piggybacked, and back to sigPool once sendVoiceData has copied it into a
     * voice packet.
     */
    public final Vector<SigBuffer> sigPool = new Vector<SigBuffer>();
    public final Vector<SigBuffer> sigQueue = new Vector<SigBuffer>();
    /**
     * Holds at most one voice packet that arrived ahead of rxSeq, until the gap is filled or
     * abandoned.
     */
    public Packet queuedPacket = null;
    /**
     * Filled by the recorder events and drained by sendVoiceData or dropVoiceBlobs; guarded by
     * synchronizing on the vector itself.
     */
    public final Vector<PcmSource> voiceQueue = new Vector<PcmSource>();

    public final SocketListener socketListener;
    /**
     * Every use casts this to CallController.DataProtocolListener, so a listener of any other type
     * fails at its first callback.
     */
    public SessionCallback listener = null;

    /**
     * Written by handleSignaling and read by PacketEvent immediately afterwards to decide whether
     * the voice part of the packet is dropped.
     */
    private boolean signatureRejected = false;

    /**
     * Recording happens only when both recorder and recordingId are set; in encrypted calls the
     * recorder receives ciphertext on both the send and the receive side.
     */
    public VoiceBurstRecorder recorder = null;
    public UUID recordingId = null;

    /**
     * Names indexed directly by signaling type code, 0 through 48; lookups accept only 1..48. For
     * example type 0x18 is 24, which gives "Bye".
     */
    public final String sigNames[] = {
            "Unknown",
            "Notify",
            "FloorDeny",
            "Hello",
            "FloorTaken",
            "NotifyAck",
            "TryingAck",
            "Ack",
            "FloorGrantAck",
            "FloorTakenName",
            "HelloAck",
            "HmacSignature",
            "FloorTakenPing",
            "FloorRequest",
            "FloorGrant",
            "FloorTakenAck",
            "FloorRelease",
            "FloorIdle",
            "FloorIdleAck",
            "FloorDenyAck",
            "FloorRevoke",
            "FloorRevokeAck",
            "Cancel",
            "CancelAck",
            "Bye",
            "ByeAck",
            "Ok",
            "Location",
            "Ringing",
            "RingingAck",
            "LocationV9",
            "NotifyV11",
            "FIXME",
            "FIXME",
            "FIXME",
            "FIXME",
            "FIXME",
            "EmergencyState",
            "EmergencyStateAck",
            "VoiceQualityTxReport",
            "VoiceQualityRxReport",
            "PayloadType",
            "LocationV13",
            "EmergencyStateV13",
            "FloorTakenV13",
            "EmergencyStateNack",
            "PlayTones",
            "TalkerName",
            "TalkerNameAck",
    };

    /**
     * Registers a VoiceListener under instanceId, so backend callbacks reach this session only as
     * events on eventDispatcher. It also preallocates the 16 signaling buffers.
     */
    public DataSession(int instanceId,
                       EventQueue eventDispatcher,
                       PlatformContext endpoint,
                       VoiceBackend blobPool,
                       VoicePrivacyManager crypto)
    {
        this.instanceId = instanceId;
        this.eventDispatcher = eventDispatcher;
        this.endpoint = endpoint;
        this.voiceBlobPool = blobPool;
        voiceBlobPool.setObserver(instanceId, new VoiceListener());
        this.crypto = crypto;
        socketListener = new SocketListener();
        for (int i = 0; i < 16; i++)
            sigPool.addElement(new SigBuffer());
    }

    /**
     * Sends a standalone element of type and uid. The last initDataHeader argument equals that
     * element's length byte: 2 here, 3 in Bye, Cancel and EmergencyState where a third byte
     * follows.
     */
    public void sendFloorTakenAck(int uid)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0xf); // FloorTakenAck
        packet.pack8(uid);
        if (signed) signPacket(packet);
        sendPacket(packet);
    }

    /**
     * Replies OK to message uid. In extended mode it appends a PayloadType element whose value is
     * 0x80 plus the low five bits of the next voice sequence; a next sequence of 37 gives 37 &
     * 0x1f = 5, so 0x85.
     */
    public Packet sendOk(int uid)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x1a); // OK
        packet.pack8(uid);
        if (extendedMode) {
            packet.pack8(0x02); // Len
            packet.pack8(0x29); // PayloadType
            packet.pack8(0x80 + (voiceBlobPool.nextVoiceSeq() & 0x1f));
        }
        if (signed)
            signPacket(packet);

        // use() is called before sending, and the packet is returned so the caller can keep it and
        // later hand it to resendPacket, which calls use() the same way.
        packet.use();
        sendPacket(packet);
        return packet;
    }

    public void sendRingingAck(int uid)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x1d); // RingingAck
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    /**
     * Drains voiceQueue, one blob per packet. Each packet carries the header, the voice bytes, at
     * most one queued signaling element, an optional PayloadType element and an optional
     * signature. An encryption failure reports status 2 and returns, leaving the remaining blobs
     * queued. Once the queue is empty in state 4, the session goes idle and any pending floor
     * release is processed.
     */
    public final void sendVoiceData()
    {
        PcmSource blob = pollVoiceBlob();
        while (blob != null) {
            // The stamp is read now because the blob goes back to the backend before the
            // PayloadType element that uses it is packed.
            final int stamp = voiceBlobPool.blobSeq(blob);
            Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);

            packet.pack16(callId);
            packet.pack8(txSeq);
            if (encrypted) {
                // Pads up to the next multiple of 16: a 33-byte blob gets 16 - 1 = 15 pad bytes,
                // while a 32-byte blob would get 16, which is reset to 0.
                blob.pad = 16 - (blob.length % 16);
                if (blob.pad == 16)
                    blob.pad = 0;
                // The receiver checks these bytes for zero after decryption, so they must be
                // cleared. blob.data needs room for up to 15 bytes past length.
                for (int i = 0 ; i < blob.pad ; i++) {
                    blob.data[blob.length + i] = 0;
                }
                try {
                    crypto.encryptVoiceBlob(instanceId, txSeq, blob);
                } catch (ListSyncException e) {
                    AppLog.exception(e);
                    voiceBlobPool.releaseBlob(blob);
                    ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                    return;
                }
                if (recorder != null && recordingId != null)
                    recorder.recordBlob(recordingId, txSeq, blob);
                // The length byte counts the pad-count byte as well, so the 33-byte example
                // becomes 33 + 15 + 1 = 49, followed by 15 and then 48 bytes.
                packet.pack8(blob.length + blob.pad + 1);
                packet.pack8(blob.pad);
                packet.packData(blob.data, 0, blob.length + blob.pad);
            } else {
                // In the unencrypted path, do not pad blob
                if (recorder != null && recordingId != null)
                    recorder.recordBlob(recordingId, txSeq, blob);
                packet.pack8(blob.length);
                packet.packData(blob.data, 0, blob.length);
            }

            // The blob's bytes are already copied into the packet, so it goes back to the backend
            // even if the send below fails.
            voiceBlobPool.releaseBlob(blob);

            // A packet is signed only when signing is on and there is something worth protecting:
            // a version 13 peer, a piggybacked element, or the extended PayloadType element.
            boolean sign = version >= 13;
            // Only one queued element rides on each voice packet; any others wait for later
            // frames.
            SigBuffer sigbuf = pollSigPacket();
            if (sigbuf != null) {
                packet.packData(sigbuf.buffer, 0, sigbuf.length);
                releaseSigPacket(sigbuf);
                sign = true;
            }
            if (extendedMode) {
                packet.pack8(0x02);
                packet.pack8(0x29);
                packet.pack8(0x80 + (stamp & 0x1f));
                sign = true;
            }
            if (signed && sign)
                signPacket(packet);

            AppLog.debug7(4, "DP[", instanceId, "]: TX ", Integer.toString(packet.pktNum), " DATA: ", Integer.toString(txSeq), ": ", Integer.toString(packet.len));

            // Wraps the sequence number after use: 255 becomes 0.
            txSeq = (txSeq + 1) % 256;

            // A missing socket or a failed send rebuilds the connection; this packet is not queued
            // again.
            if (socket == null || !socket.send(packet))
                connectSocket();

            ((CallController.DataProtocolListener) listener).callController.floorMetrics.framesSent++;

            blob = pollVoiceBlob();
        }
        // State 4 means recording is complete, so an empty queue ends the talk burst.
        if (state == 4) {
            AppLog.debug2(8, "DP[", instanceId, "]: done sending data");
            setState(STATE_ID_IDLE);
            ((CallController.DataProtocolListener) listener).processPendingFloorRelease();
        }
    }

    /**
     * Sends a standalone Ringing element naming uid, signed when signing is on.
     */
    public void sendRinging(int uid)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);

        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x1c); // Ringing
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    /**
     * Restarts both counters at 0; seqInitialized keeps its value, so rxSeq stays 0 until the
     * peer's sequence matches it or a gap rule moves it.
     */
    public void resetSequence()
    {
        txSeq = 0;
        rxSeq = 0;
    }

    /**
     * Acknowledges Trying for uid, piggybacking on the next voice frame while sending and
     * otherwise sending its own packet.
     */
    public void sendTryingAck(int uid)
    {
        AppLog.debug2(8, "DP[", instanceId, "]: Send SoD TryingAck");

        // The ack is piggybacked only while voice is going out and no TryingAck is already queued,
        // so repeated requests collapse into one queued element. If the pool is drained, the code
        // falls through to a standalone packet.
        if ((state == 3 || state == 4) && !hasQueuedSig(0x6)) {
            // While sending voice, piggyback the ack on the next voice packet
            SigBuffer sigBuf = allocateSigPacket();
            if (sigBuf != null) {
                // The buffer holds a complete element: length 2 (type plus uid), type, and uid
                // truncated to one byte.
                sigBuf.buffer[0] = 2;
                sigBuf.buffer[1] = 6; // TryingAck
                sigBuf.buffer[2] = (byte) (uid & 0xff);
                sigBuf.length = 3;
                queueSigPacket(sigBuf);
                return;
            }
        }

        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x6); // TryingAck
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    // IDs for Call State
    private static final int STATE_ID_IDLE = 0;

    /**
     * state is assigned before acting, so the code it calls sees the new state. Entering 3 or 4
     * flushes queued voice at once; in state 4 with an empty queue that flush calls back here with
     * idle. Entering idle discards queued voice, and leaving 3, 4 or 5 for idle ends the
     * recorder's current burst.
     */
    public final void setState(int newState)
    {
        int oldState = state;
        state = newState;
        AppLog.debug5(4, "DP[", instanceId, "]: StateChange: ", SessionStates.name(oldState) ,"->", SessionStates.name(newState));
        if (newState == 3 || newState == 4) {
            sendVoiceData();
        } else if (newState == STATE_ID_IDLE) {
            // Because state is already 0, dropVoiceBlobs takes its discard branch here and reports
            // the discarded count, which is 0 for an empty queue.
            dropVoiceBlobs();
            if (oldState == 3 || oldState == 4 || oldState == 5) {
                if (recorder != null && recordingId != null) {
                    recorder.stopVoiceBurst(recordingId);
                }
            }
        }
    }

    /**
     * Matches on byte 1 of each queued buffer, which is the element type.
     */
    public final boolean hasQueuedSig(int sig)
    {
        for (SigBuffer sig_buf: sigQueue) {
            if (sig_buf.buffer[1] == sig)
                return true;
        }
        return false;
    }

    /**
     * Returns a sending or recording session (states 1 to 4) to idle; a playing session in state 5
     * is left alone.
     */
    public synchronized void abort()
    {
        if (state == 1 || state == 3 || state == 2 || state == 4) {
            setState(STATE_ID_IDLE);
        }
    }

    /**
     * Playback may start only from idle. The crypto sequence start is set before state 5 so the
     * first received frame decrypts against it.
     */
    public synchronized void startPlaying(int seq)
    {
        if (state == STATE_ID_IDLE) {
            if (crypto != null)
                crypto.setGlobalSequenceStart(instanceId, seq);
            setState(5);
        } else {
            AppLog.debug4(2, "DP[", instanceId, "]: Bad state(", SessionStates.name(state), ") in startPlaying");
        }
    }

    /**
     * Abandons only the states reached after recording completed (2 and 4); states 1, 3 and 5 are
     * kept.
     */
    public synchronized void cancelPending()
    {
        if (state == 2 || state == 4) {
            setState(STATE_ID_IDLE);
        }
    }

    /**
     * Closes any previous socket, then creates, configures and connects a new one to
     * remoteAddress. It returns early when there is no remote address or no socket could be
     * created.
     */
    public final void connectSocket()
    {
        if (socket != null) {
            AppLog.debug2(1, "DP[", instanceId, "]: Old socket still around. Cleaning up");
            socket.close();
        }

        if (remoteAddress == null || remoteAddress.address == null) {
            AppLog.debug2(1, "DP[", instanceId, "]: desc==null in trySocketConnect");
            return;
        }

        socket = ((NetworkTransport) endpoint).createSocket();
        if (socket == null)
            return;

        socket.setListener(socketListener);
        if (payloadType > 0 && payloadType < 256)
            socket.setTos(payloadType);
        AppLog.debug7(8, "DP[", instanceId, "]: Connect data socket to addr=",
              Helpers.toHexString(remoteAddress.address), ", port=", Integer.toString(remoteAddress.port), ", callid=", Integer.toString(callId));

        // On a failed connect the socket is closed and cleared, so the next send or error event
        // tries again from scratch.
        if (!socket.connect(remoteAddress.addressType, remoteAddress.address, remoteAddress.port, 5)) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Moves 1 to 3 and 2 to 4, in both cases setting the crypto sequence start first; setState
     * then immediately sends whatever voice is already queued.
     */
    public synchronized void startSending(int streamId)
    {
        if (state == 1) {
            if (crypto != null)
                crypto.setGlobalSequenceStart(instanceId, streamId);
            setState(3);
        } else if (state == 2) {
            if (crypto != null)
                crypto.setGlobalSequenceStart(instanceId, streamId);
            setState(4);
        } else {
            AppLog.debug4(2, "DP[", instanceId, "]: Bad state(", SessionStates.name(state), ") in startSending");
        }
    }

    /**
     * Returns null once all 16 buffers are out, and callers then fall back to a standalone packet.
     */
    public final SigBuffer allocateSigPacket()
    {
        synchronized (sigPool) {
            if (!sigPool.isEmpty()) {
                SigBuffer pkt = sigPool.firstElement();
                sigPool.removeElement(pkt);
                return pkt;
            }
            AppLog.debug2(2, "DP[", instanceId, "]: Fail allocateSigPacket: SigPacket pool drained");
            return null;
        }
    }

    /**
     * Plays a fill blob for a missing sequence number and advances rxSeq. Outside state 5 it does
     * nothing, including not advancing rxSeq.
     */
    public final void fillHole(int sequence)
    {
        if (state != 5) {
            AppLog.debug3(2, "DP[", instanceId, "]: Incorrect state in fillHole: ", SessionStates.name(state));
            return;
        }

        PcmSource blob = voiceBlobPool.obtainFillBlob(instanceId, sequence);
        voiceBlobPool.queueBlob(instanceId, blob);
        if (recorder != null && recordingId != null) {
            // Make a copy of the blob since queueBlob passes it on to be played
            PcmSource tmpBlob = blob.clone();
            if (encrypted && crypto != null)
                crypto.encryptVoiceBlob(instanceId, sequence, tmpBlob);
            recorder.recordBlob(recordingId, sequence, tmpBlob);
            voiceBlobPool.releaseBlob(tmpBlob);
        }

        // This increment is what lets the gap-filling loop in PacketEvent reach the arriving
        // sequence number.
        rxSeq = (rxSeq + 1) % 256;
    }

    /**
     * Sends FloorRelease for uid. In extended mode with a report it adds a transmit-quality
     * element of length 0x0c: the type byte plus 11 payload bytes (1+1+2+2+4+1).
     */
    public void sendFloorRelease(int uid, FloorMetrics report)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x10); // FloorRelease
        packet.pack8(uid);
        if (extendedMode && report != null) {
            packet.pack8(0x0c); // Len
            packet.pack8(0x27); // VoiceQualityTxReport
            packet.pack8(0);
            packet.pack8(report.codec);
            packet.pack16(report.framesSent);
            packet.pack16(report.packetsSent);
            packet.pack32(report.bytesSent);
            packet.pack8(report.quality);
        }
        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    /**
     * Sends the state's ordinal as one byte; the receiving side of this class recognises only the
     * EMERGENCY ordinal and treats any other value as NO_EMERGENCY.
     */
    public void sendEmergencyState(int uid, EmergencyState state)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 3);
        packet.pack8(0x25); // EmergencyState
        packet.pack8(uid);
        packet.pack8(state.ordinal());
        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    /**
     * Elements follow in a fixed order: location, receive-quality report, PayloadType, then
     * signature. A location encryption failure abandons the whole message.
     */
    public void sendFloorIdleAck(int uid, LocationInfo info, CallStats report)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x12); // FloorIdleAck
        packet.pack8(uid);
        if (!packLocation(packet, info))
            return;
        packRxQualityReport(packet, report);
        if (extendedMode) {
            packet.pack8(0x02);
            packet.pack8(0x29);
            packet.pack8(0x80 + (voiceBlobPool.nextVoiceSeq() & 0x1f));
        }
        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    /**
     * Without location data, the ack can be piggybacked like TryingAck. With location, or when the
     * pool is drained, it is sent as its own packet with an optional transmit-quality report.
     */
    public void sendFloorGrantAck(int uid, LocationInfo info, FloorMetrics report)
    {
        AppLog.debug2(8, "DP[", instanceId, "]: Send SoD FloorGrantAck");

        if (info == null && (state == 3 || state == 4) && !hasQueuedSig(0x8)) {
            SigBuffer sigbuf = allocateSigPacket();
            if (sigbuf != null) {
                sigbuf.buffer[0] = 2;
                sigbuf.buffer[1] = 8; // FloorGrantAck
                sigbuf.buffer[2] = (byte) (uid & 0xff);
                sigbuf.length = 3;
                queueSigPacket(sigbuf);
                return;
            }
        }
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x8); // FloorGrantAck
        packet.pack8(uid);
        // packLocation returns false only after reporting an encryption failure, so nothing is
        // sent in that case.
        if (!packLocation(packet, info))
            return;

        if (extendedMode && report != null) {
            packet.pack8(0x0c);
            packet.pack8(0x27);
            packet.pack8(0);
            packet.pack8(report.codec);
            packet.pack16(report.framesSent);
            packet.pack16(report.packetsSent);
            packet.pack32(report.bytesSent);
            packet.pack8(report.quality);
        }
        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    /**
     * Requests the floor and optionally attaches a TalkerName element and a PlayTones element,
     * each repeating uid after its type.
     */
    public void sendFloorRequest(int uid, String talkerName, int[] tones)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0xd); // FloorRequest
        packet.pack8(uid);
        if (talkerName != null) {
            int len = talkerName.length();
            if (len > 72) {
                AppLog.debug3(2, "DP[", instanceId, "]: talker name too long ", len);
                len = 72;
            }

            // The element length counts the type, the uid and the name bytes: a 10-character name
            // gives 12.
            packet.pack8(len + 2);
            packet.pack8(0x2F); // TalkerName
            packet.pack8(uid);
            packet.packFixedString(talkerName, len);
        }
        if (tones != null) {
            int len = tones.length;
            // Counts the type, uid and count bytes plus two bytes per tone: two tones give 2 * 2 +
            // 3 = 7.
            packet.pack8((2 * len) + 3);
            packet.pack8(0x2E); // PlayTones
            packet.pack8(uid);
            packet.pack8(len);

            for (int i : tones)
                packet.pack16(i);
        }

        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    /**
     * Appends to the FIFO that sendVoiceData reads, one element per outgoing voice frame.
     */
    public final void queueSigPacket(SigBuffer sigBuf)
    {
        synchronized (sigQueue) {
            sigQueue.addElement(sigBuf);
        }
    }

    /**
     * Reconnects only when the new description differs from the current one in family, port or
     * leading address bytes; ignored while not running.
     */
    public void updateRemoteAddress(SqmState newDesc)
    {
        if (!running) {
            AppLog.debug2(8, "DP[", instanceId, "]: not running in update desc");
            return;
        }

        boolean same = false;
        // Family 0 compares 4 address bytes and any other family 16; if either array is shorter,
        // the addresses count as different.
        if (remoteAddress != null && newDesc.addressType == remoteAddress.addressType && newDesc.port == remoteAddress.port) {
            // Family 0 compares 4 address bytes, any other 16
            int n = newDesc.addressType == 0 ? 4 : 16;
            if (newDesc.address.length >= n && remoteAddress.address.length >= n) {
                same = true;
                for (int i = 0 ; i < n ; i++) {
                    if (newDesc.address[i] != remoteAddress.address[i]) {
                        same = false;
                        break;
                    }
                }
            }
        }
        if (!same) {
            AppLog.debug2(2, "DP[", instanceId, "]: desc changed. re-connect socket");
            if (socket != null) {
                socket.close();
                socket = null;
            }
            remoteAddress = newDesc;
            connectSocket();
        }
    }

    /**
     * Parses one voice frame already known to be in order, hands the blob to the backend and
     * advances rxSeq. rxSeq also advances when the frame is rejected for length, for lack of a
     * free blob or for bad packing.
     */
    public final void handleVoicePacket(Packet pkt)
    {
        PcmSource blob;
        PcmSource stash = null;
        CallController controller = ((CallController.DataProtocolListener) listener).callController;
        controller.callStats.framesReceived++;
        // Tracks the gap between successive received frames in milliseconds. The first frame after
        // statsStartTime is 0 only starts the clock.
        long now = System.currentTimeMillis();
        if (controller.statsStartTime > 0L) {
            long totalTime = now - controller.statsStartTime;
            controller.statsCount++;
            controller.statsSum += (int)totalTime;
            if (totalTime > (long)controller.statsMax) {
                controller.statsMax = (int)totalTime;
            }
        }
        controller.statsStartTime = now;
        pkt.reset();
        pkt.unpack16(); // CallID
        int seq = pkt.unpack8();
        int len = pkt.unpack8();
        // The frame must hold the 4-byte header plus len voice bytes: a length byte of 49 needs
        // pkt.len of at least 53.
        if (pkt.len < len + 4) {
            AppLog.debug5(2, "DP[", instanceId, "]: dropping invalid frame: ", Integer.toString(pkt.pktNum), ":", Integer.toString(pkt.len));
            rxSeq = (rxSeq + 1) % 256;
            return;
        }
        if (len > 0) {
            blob = voiceBlobPool.obtainBlob();
            if (blob == null) {
                AppLog.debug2(1, "DP[", instanceId, "]: out of voice blobs");
                rxSeq = (rxSeq + 1) % 256;
                return;
            }
            if (encrypted) {
                try {
                    // Encrypted frames start with a pad-count byte that the length byte includes,
                    // hence the decrement.
                    blob.pad = pkt.unpack8();
                    len--;
                    // An oversized pad is turned into the same exception as a short read, so one
                    // handler rejects both.
                    if (blob.pad > len)
                        throw new IndexOutOfBoundsException("pad " + blob.pad + " > " + len);
                    blob.length = len;

                    for (int i = 0; i < len; i++) {
                        blob.data[i] = (byte) pkt.unpack8();
                    }

                    // blob.length excludes the pad, while the pad bytes stay in data right after
                    // it for the zero check below.
                    blob.length = len - blob.pad;
                } catch (IndexOutOfBoundsException e) {
                    AppLog.debug2(1, "DP[", instanceId, "]: voice data packing invalid");
                    AppLog.exception(e);
                    voiceBlobPool.releaseBlob(blob);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }
                // A clone is taken before decryption so the recorder gets the still-encrypted
                // frame.
                if (recorder != null && recordingId != null)
                    stash = blob.clone(); // Keep the still encrypted copy for the recorder
                try {
                    crypto.decryptVoiceBlob(instanceId, seq, blob);
                } catch (ListSyncException e) {
                    AppLog.exception(e);
                    voiceBlobPool.releaseBlob(blob);
                    ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                    return;
                }
                // Decryption must leave the pad bytes zero, matching what sendVoiceData wrote;
                // otherwise the blob is discarded.
                for (int i = 0 ; i < blob.pad ; i++) {
                    if (blob.data[blob.length + i] != 0) {
                        AppLog.debug5(2, "DP[", instanceId, "]: pad failure @ ", Integer.toString(i), "=", Integer.toString(blob.data[blob.length + i]));
                        voiceBlobPool.releaseBlob(blob);
                        return;
                    }
                }
                // The recorded copy gets the same stamp as the played blob.
                blob.stamp = voiceBlobPool.stampBlob(blob, true);
                if (recorder != null && recordingId != null && stash != null) {
                    stash.stamp = blob.stamp;
                    recorder.recordBlob(recordingId, seq, stash);
                    voiceBlobPool.releaseBlob(stash);
                }
            } else {
                try {
                    blob.length = len;

                    for (int i = 0; i < len; i++) {
                        blob.data[i] = (byte) pkt.unpack8();
                    }

                    blob.stamp = voiceBlobPool.stampBlob(blob, true);
                } catch (IndexOutOfBoundsException e) {
                    AppLog.debug2(1, "DP[", instanceId, "]: voice data packing invalid");
                    AppLog.exception(e);
                    voiceBlobPool.releaseBlob(blob);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }

                if (recorder != null && recordingId != null)
                    recorder.recordBlob(recordingId, seq, blob);
            }
        } else {
            blob = null;
        }
        // Only a frame with voice bytes reaches playback; a zero-length frame leaves rxSeq
        // unchanged.
        if (blob != null) {
            voiceBlobPool.queueBlob(instanceId, blob);
            rxSeq = (rxSeq + 1) % 256;
        }
    }

    /**
     * Appends a receive-quality element of length 0x0b: the type byte plus 10 payload bytes
     * (1+1+2+2+1+1+1+1), but only in extended mode with a report.
     */
    public final void packRxQualityReport(Packet packet, CallStats report)
    {
        if (extendedMode && report != null) {
            packet.pack8(0xb);
            packet.pack8(0x28); // VoiceQualityRxReport
            packet.pack8(0);
            packet.pack8(report.codec);
            packet.pack16(report.framesReceived);
            packet.pack16(report.packetsLost);
            packet.pack8(report.jitter);
            packet.pack8(report.delay);
            packet.pack8(report.lossRate);
            packet.pack8(report.quality);
        }
    }

    /**
     * Appends a LocationV9 element and returns false only when encryption fails. A null
     * locationInfo appends nothing and returns true.
     */
    public final boolean packLocation(Packet packet, LocationInfo locationInfo)
    {
        if (locationInfo != null) {
            if (encrypted) {
                // 0x23 = 35 is the encrypted length: type, sequence, zero byte, 17 location bytes
                // and 15 pad bytes; 0x14 = 20 is the same without pad.
                packet.pack8(0x23);
            } else {
                packet.pack8(0x14);
            }
            packet.pack8(0x1e); // LocationV9
            packet.pack8(locationSeq);
            packet.pack8(0);
            // idx marks the first location byte; the 17 location bytes plus 15 zero bytes form the
            // 32-byte block encrypted in place.
            int idx = packet.len;
            packet.pack8(locationInfo.valid);
            packet.pack32(locationInfo.latitude);
            packet.pack32(locationInfo.longitude);
            packet.pack16(locationInfo.altitude);
            packet.pack16(locationInfo.heading);
            packet.pack16(locationInfo.speed);
            packet.pack16(locationInfo.accuracy);

            if (encrypted) {
                for (int i = 0; i < 15; i++)
                    packet.pack8(0);
                if (!crypto.encryptCallData(instanceId, locationSeq, 0x1e, packet.data, idx, 32)) {
                    AppLog.debug2(1, "DP[", instanceId, "]: Encrypt Failure in Location IE");
                    ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                    return false;
                }
            }
            locationSeq++;
        }
        return true;
    }

    /**
     * FIFO removal; returns null when nothing is waiting to be piggybacked.
     */
    public final SigBuffer pollSigPacket()
    {
        synchronized (sigQueue) {
            if (!sigQueue.isEmpty()) {
                SigBuffer pkt = sigQueue.firstElement();
                sigQueue.removeElement(pkt);
                return pkt;
            }

            return null;
        }
    }

    /**
     * Sends Cancel with a reason byte, so the element length is 3; the packet is kept and returned
     * like sendOk's.
     */
    public Packet sendCancel(int uid, int reason)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 3);
        packet.pack8(0x16); // Cancel
        packet.pack8(uid);
        packet.pack8(reason);
        if (signed)
            signPacket(packet);

        packet.use();
        sendPacket(packet);
        return packet;
    }

    /**
     * Piggybacks the Ack while sending, unless an Ack is already queued or the pool is drained.
     * The standalone form may carry the PayloadType element in extended mode.
     */
    public void sendAck(int uid)
    {
        AppLog.debug2(8, "DP[", instanceId, "]: Send SoD Ack");

        if ((state == 3 || state == 4) && !hasQueuedSig(0x7)) {
            SigBuffer sigbuf = allocateSigPacket();
            if (sigbuf != null) {
                sigbuf.buffer[0] = 2;
                sigbuf.buffer[1] = 7; // Ack
                sigbuf.buffer[2] = (byte) (uid & 0xff);
                sigbuf.length = 3;
                queueSigPacket(sigbuf);
                return;
            }
        }

        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x7); // Ack
        packet.pack8(uid);
        if (extendedMode) {
            packet.pack8(0x2);
            packet.pack8(0x29);
            packet.pack8(0x80 + (voiceBlobPool.nextVoiceSeq() & 0x1f));
        }
        if (signed)
            signPacket(packet);

        sendPacket(packet);
    }

    /**
     * Rejects a buffer already in the pool, so a buffer returned twice throws instead of being
     * handed out twice.
     */
    public final void releaseSigPacket(SigBuffer pkt) throws RuntimeException
    {
        synchronized (sigPool) {
            if (sigPool.contains(pkt))
                throw new RuntimeException("Double Free SigPacket");

            sigPool.addElement(pkt);
        }
    }

    /**
     * Parses the signaling elements after the voice bytes and dispatches each known type to the
     * listener. A length or value check failure on any element stops processing the remaining
     * elements of this packet; elements before it have already been delivered.
     */
    public final void handleSignaling(Packet pkt)
    {
        // Cleared on every packet so that a rejection on one packet does not drop the next.
        signatureRejected = false;
        try {
            pkt.reset();
            pkt.unpack16();
            pkt.unpack8();
            // This is the voice length from the header; the voice bytes are skipped so parsing
            // resumes at the first signaling element.
            int len = pkt.unpack8();
            if (pkt.len < len + 4)
                return;
            // XXX: 4 is the sod header size...
            pkt.unpackData(len);
            // Verification runs when signing is on and either signaling follows the voice or the
            // peer is version 13 or later; a pure voice packet from an older peer is not checked.
            if (signed && (pkt.room() || version >= 13) && !verifySignature(pkt)) {
                signatureRejected = true;
                AppLog.debug2(2, "DP[", instanceId, "]: Signature Failed");
                return;
            }
            while (pkt.room()) {
                len = pkt.unpack8();
                int type = pkt.unpack8();
                String typeString = "Unknown";
                // Codes outside 1..48 keep the "Unknown" name, so the table index never goes out
                // of range.
                if (type > 0 && type < 49)
                    typeString = sigNames[type];
                AppLog.debug7(4, "DP[", instanceId, "]: RX SIG ", typeString, "(", Integer.toString(type), ") len=", Integer.toString(len));
                // From here len is the payload length, excluding the type byte.
                len--;
                switch (type) {
                    case 1: { // Notify
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD Notify");
                        // Payload: uid, one ignored byte, then bytes that each carry two 4-bit
                        // values, low nibble first.
                        if (len < 3 || len > 130) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid notify length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        pkt.unpack8();
                        // Each byte after the first two yields two values: len 4 gives 2 bytes and
                        // 4 values, and a byte 0x3A yields 10 then 3.
                        int count = (len - 2) * 2;
                        int[] data = new int[count];
                        int value = 0;

                        for (int i = 0; i < count; i++) {
                            if (i % 2 == 0) value = pkt.unpack8();
                            data[i] = 15 & (value >> (4 * (i % 2)));
                        }

                        ((CallController.DataProtocolListener) listener).presenceMsgInd(uid, -1, data);
                        break;
                    }
                    case 2: { // FloorDeny
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor deny length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).floorDenyMsgInd(uid);
                        break;
                    }
                    case 4: { // FloorTaken
                        AppLog.debug2(2, "DP[", instanceId, "]: Got SoD Floor Taken");
                        // Payload is uid, priority and a 16-bit talker, with an optional fifth
                        // byte flagging a collision.
                        if (len != 4 && len != 5) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor taken length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int priority = pkt.unpack8();
                        int talker = pkt.unpack16();
                        boolean collided = false;
                        if (len == 5 && pkt.room())
                            collided = pkt.unpack8() != 0;
                        ((CallController.DataProtocolListener) listener).floorTakenMsgInd(uid, priority, talker, collided);
                        break;
                    }
                    case 7: { // Ack
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid Ack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).ackMsgInd(uid);
                        break;
                    }
                    case 9: { // FloorTakenName
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD Floor Taken Name");
                        // Payload is 7 fixed bytes (uid, 16-bit talker, priority, 16-bit floor
                        // value, collision flag) followed by len - 7 name bytes.
                        if (len < 8 || len > Helpers.getUsernameBytesMax() + 7) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor taken named length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int talker = pkt.unpack16();
                        int priority = pkt.unpack8();
                        int floorGate = pkt.unpack16();
                        boolean collided = pkt.unpack8() != 0;
                        String name = pkt.unpackFixedString(len - 7);
                        ((CallController.DataProtocolListener) listener).floorTakenNameMsgInd(uid, talker, priority, name, floorGate, collided);
                        break;
                    }
                    // These payloads are skipped by length; the signature was already checked by
                    // verifySignature before this loop.
                    case 0xa: // HelloAck
                    case 0xb: // HmacSignature
                        pkt.loc += len;
                        break;
                    case 0xe: { // FloorGrant
                        if (len != 3) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor grant length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int duration = pkt.unpack16();
                        ((CallController.DataProtocolListener) listener).floorGrantMsgInd(uid, duration);
                        break;
                    }
                    case 0x11: { // FloorIdle
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor idle length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).floorIdleMsgInd(uid);
                        break;
                    }
                    case 0x14: { // FloorRevoke
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor revoke length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).floorRevokeMsgInd(uid);
                        break;
                    }
                    case 0x16: { // Cancel
                        if (len != 2) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid cancel: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int reason = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).cancelMsgInd(uid, reason);
                        break;
                    }
                    case 0x17: { // CancelAck
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid cancel ack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).cancelAckMsgInd(uid);
                        break;
                    }
                    case 0x18: { // Bye
                        if (len != 2) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid bye: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int reason = pkt.unpack8();
                        AppLog.debug3(8, "DP[", instanceId, "]: reason=", Integer.toString(reason));
                        ((CallController.DataProtocolListener) listener).byeMsgInd(uid, 1 == (reason & 0x1), (reason >> 1));
                        break;
                    }
                    case 0x19: { // ByeAck
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid bye ack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).byeAckMsgInd(uid);
                        break;
                    }
                    case 0x1a: { // OK
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid OK: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).okMsgInd(uid);
                        break;
                    }
                    case 0x1c: { // Ringing
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid ringing: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).ringingMsgInd(uid);
                        break;
                    }
                    case 0x1d: { // RingingAck
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid ringing ack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).ringingAckMsgInd(uid);
                        break;
                    }
                    case 0x1e: { // LocationV9
                        // Payload is sequence, uid and 17 location bytes (19 in total); encrypted
                        // calls carry a 32-byte block instead (34 in total).
                        if ((encrypted && len != 34) || (!encrypted && len != 19)) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid location: ", Integer.toString(len));
                            return;
                        }
                        int seq = pkt.unpack8();
                        int uid = pkt.unpack8();
                        // start is where the encrypted block begins; decryption works in place, so
                        // the unpack calls below read plaintext.
                        int start = pkt.loc; // LocationIE starting point
                        if (encrypted) {
                            if (!crypto.decryptCallData(instanceId, seq, type, pkt.data, start, 32)) {
                                AppLog.debug2(1, "DP[", instanceId, "]: Decrypt Failure in Location IE");
                                ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                                return;
                            }

                            // Bytes 17 to 31 of the decrypted block are padding and must be zero,
                            // matching packLocation's 15 zero bytes.
                            for (int i = 17; i < 32; i++) {
                                if (pkt.data[start + i] != 0) {
                                    AppLog.debug5(2, "DP[", instanceId, "]: Pad Failure in Location IE @ ", Integer.toString(i), " = ", Byte.toString(pkt.data[start + i]));
                                    return;
                                }
                            }
                        }
                        LocationInfo locationInfo = new LocationInfo();
                        locationInfo.valid = pkt.unpack8();
                        locationInfo.latitude = pkt.unpack32();
                        locationInfo.longitude = pkt.unpack32();
                        locationInfo.altitude = pkt.unpack16();
                        locationInfo.heading = pkt.unpack16();
                        locationInfo.speed = pkt.unpack16();
                        locationInfo.accuracy = pkt.unpack16();
                        // Steps over the 15 pad bytes so the next element is read from the right
                        // offset.
                        if (encrypted)
                            pkt.unpackData(15);
                        ((CallController.DataProtocolListener) listener).locationMsgInd(uid, locationInfo);
                        break;
                    }
                    case 0x1f: { // NotifyV11
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD NotifyV11");
                        // Same nibble layout as Notify, but with a 16-bit value after the ignored
                        // byte, so the fixed part is 4 bytes and count is (len - 4) * 2.
                        if (len < 5 || len > 132) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid notify length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        pkt.unpack8();
                        int uid2 = pkt.unpack16();
                        int count = (len - 4) * 2;
                        int[] data = new int[count];
                        int value = 0;

                        for (int i = 0; i < count; i++) {
                            if (i % 2 == 0) value = pkt.unpack8();
                            data[i] = 15 & (value >> (4 * (i % 2)));
                        }

                        ((CallController.DataProtocolListener) listener).presenceMsgInd(uid, uid2, data);
                        break;
                    }
                    case 0x25: { // EmergencyState
                        AppLog.debug2(2, "DP[", instanceId, "]: Got SoD EmergencyState");
                        int uid = pkt.unpack8();
                        EmergencyState state = EmergencyState.NO_EMERGENCY;
                        // The state byte, list count and list are optional and read only when len
                        // shows they are present; the list holds one-byte ids.
                        if (len > 1) {
                            int value = pkt.unpack8();
                            if (value == EmergencyState.EMERGENCY.ordinal())
                                state = EmergencyState.EMERGENCY;
                        }
                        int p = 0;
                        int[] measUids = null;
                        if (len > 2) {
                            p = pkt.unpack16();
                            int c = pkt.unpack8();
                            measUids = new int[c];
                            for (int i = 0; i < c; i++) {
                                measUids[i] = pkt.unpack8();
                            }
                        }
                        ((CallController.DataProtocolListener) listener).emergencyStateMsgInd(uid, state, p, measUids);
                        break;
                    }
                    case 0x26: { // EmergencyStateAck
                        AppLog.debug2(2, "DP[", instanceId, "]: Got SoD EmergencyStateAck");
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid emergency state ack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).emergencyStateAckMsgInd(uid);
                        break;
                    }
                    case 0x2a: { // LocationV13
                        // Payload is sequence, 32-bit uid and a 32-byte block. In encrypted calls
                        // the block is 21 location bytes including a 32-bit timestamp plus 11 zero
                        // bytes, so len must be 1 + 4 + 32 = 37.
                        if (encrypted && len != 37) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid location V13: ", Integer.toString(len));
                            return;
                        }
                        int seq = pkt.unpack8();
                        int uid = pkt.unpack32();
                        int start = pkt.loc; // LocationIE starting point
                        if (encrypted) {
                            if (!crypto.decryptCallData(instanceId, seq, type, pkt.data, start, 32)) {
                                AppLog.debug2(1, "DP[", instanceId, "]: Decrypt Failure in Location IE");
                                ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                                return;
                            }

                            // Bytes 21 to 31 of the decrypted block are padding and must be zero.
                            for (int i = 21; i < 32; i++) {
                                if (pkt.data[start + i] != 0) {
                                    AppLog.debug5(2, "DP[", instanceId, "]: Pad Failure in Location IE @ ", Integer.toString(i), " = ", Byte.toString(pkt.data[start + i]));
                                    return;
                                }
                            }
                        }
                        LocationInfo locationInfo = new LocationInfo();
                        locationInfo.valid = pkt.unpack8();
                        locationInfo.latitude = pkt.unpack32();
                        locationInfo.longitude = pkt.unpack32();
                        locationInfo.altitude = pkt.unpack16();
                        locationInfo.heading = pkt.unpack16();
                        locationInfo.speed = pkt.unpack16();
                        locationInfo.accuracy = pkt.unpack16();
                        locationInfo.timestamp = pkt.unpack32();
                        if (encrypted)
                            pkt.unpackData(11);
                        ((CallController.DataProtocolListener) listener).locationV13MsgInd(uid, locationInfo);
                        break;
                    }
                    case 0x2b: { // EmergencyStateV13
                        AppLog.debug2(2, "DP[", instanceId, "]: Got SoD EmergencyStateV13");
                        int uid = pkt.unpack8();
                        EmergencyState state = EmergencyState.NO_EMERGENCY;
                        if (len > 1) {
                            int value = pkt.unpack8();
                            if (value == EmergencyState.EMERGENCY.ordinal())
                                state = EmergencyState.EMERGENCY;
                        }
                        int[] measUids = null;
                        if (len > 2) {
                            int c = pkt.unpack8();
                            // The list holds 32-bit ids, so len must equal uid, state and count
                            // bytes plus 4 per id: c = 2 requires len 11.
                            if (len != 3 + 4 * c) {
                                AppLog.debug3(2, "DP[", instanceId, "]: Invalid EmergencyStateV13 len: ", len);
                                return;
                            }
                            measUids = new int[c];
                            for (int i = 0; i < c; i++) {
                                measUids[i] = pkt.unpack32();
                            }
                        }
                        ((CallController.DataProtocolListener) listener).emergencyStateV13MsgInd(uid, state, measUids);
                        break;
                    }
                    case 0x2c: { // FloorTakenV13
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD Floor Taken V13: "
                                + Helpers.toHexString(pkt.data, 0, pkt.len));
                        if (len < 11 || len > 11 + Helpers.getUsernameBytesMax()) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid floor taken V13 length: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        int talker = pkt.unpack16();
                        // Everything after uid and the 16-bit talker is one encrypted block
                        // rounded up to 16 bytes: len 19 gives ((19 - 4) / 16 + 1) * 16 = 16.
                        int encLen = (((len - 4) / 16) + 1) * 16;
                        int start = pkt.loc;
                        // Here uid serves as the crypto sequence, and the block decrypts in place
                        // before its fields are read.
                        if (!crypto.decryptCallData(instanceId, uid, type, pkt.data, start, encLen)) {
                            AppLog.debug2(1, "DP[", instanceId, "]: Decrypt Failure in Floor Taken V13");
                            ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                            return;
                        }
                        int userId = pkt.unpack32();
                        int floorGate = pkt.unpack16();
                        boolean floorTaken = pkt.unpack8() == 1;
                        int nameLen = pkt.unpack8();
                        AppLog.debug5(8, "DP[", instanceId, "]: FloorTakenV13: uid=", userId,
                                ", gss=", floorGate);
                        String name = null;
                        if (nameLen > 0) {
                            name = pkt.unpackFixedString(nameLen);
                            AppLog.debug3(32, "DP[", instanceId, "]: FloorTakenV13: name=", name);
                        }
                        // The block holds 8 fixed bytes plus the name, and the rest must be zero:
                        // a 5-byte name in a 16-byte block leaves 3 pad bytes to check.
                        if (encLen > nameLen + 8) {
                            int padLen = encLen - (nameLen + 8);
                            AppLog.debug7(8, "DP[", instanceId, "]: Check pad encLen=", encLen, ", padLen=", padLen, ", total=", len);
                            for (int i = 0 ; i < padLen ; i++) {
                                int pb = pkt.unpack8();
                                if (pb != 0) {
                                    AppLog.debug5(1, "DP[", instanceId, "]: Pad Failure in FloorTakenV13 @ ", i, " = ", pb);
                                    ((CallController.DataProtocolListener) listener).onDataPathStatus(2);
                                    return;
                                }
                            }
                        }
                        ((CallController.DataProtocolListener) listener).floorTakenV13MsgInd(uid, talker, userId, name, floorGate, floorTaken);
                        break;
                    }
                    case 0x2d: { // EmergencyStateNack
                        AppLog.debug2(2, "DP[", instanceId, "]: Got SoD EmergencyStateNack");
                        if (len != 1) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid emergency state nack: ", Integer.toString(len));
                            return;
                        }
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).emergencyStateNackMsgInd(uid);
                        break;
                    }
                    case 0x2e: { // PlayTones
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD Play Tone");
                        int uid = pkt.unpack8();
                        int b = 0;
                        // Payload is uid, tone count b, then b 16-bit tones, so len must be 2 + 2
                        // * b; with len 1 the count stays 0 and len must be 2.
                        if (len > 1)
                            b = pkt.unpack8(); // NumTones
                        if (len != 2 + 2 * b) {
                            AppLog.debug3(2, "DP[", instanceId, "]: invalid play tones: ", Integer.toString(len));
                            return;
                        }
                        int tones[] = new int[b];
                        // At most five tone values are read into the array of b entries.
                        for (int i = 0; i < Math.min(b, 5); i++) {
                            tones[i] = b > 0 ? pkt.unpack16() : 0;
                        }
                        ((CallController.DataProtocolListener) listener).playTones(uid, tones);
                        break;
                    }
                    case 0x30: { // TalkerNameAck
                        AppLog.debug2(8, "DP[", instanceId, "]: Got SoD TalkerNameAck");
                        int uid = pkt.unpack8();
                        ((CallController.DataProtocolListener) listener).talkerNameAck(uid);
                        break;
                    }
                    default:
                        // Unknown elements are skipped by their payload length so later elements
                        // in the same packet are still parsed.
                        AppLog.debug5(2, "DP[", instanceId, "]: Unknown SoD: ", Integer.toString(type), ":", Integer.toString(len));
                        if (len > 0)
                            pkt.loc += len;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // A truncated element ends parsing here; listener callbacks made for earlier elements
            // stand.
            AppLog.debug2(1, "DP[", instanceId, "]: SoD unpacking exception");
            AppLog.exception(e);
        }
    }

    /**
     * FIFO removal under the same lock the recorder events use for adding; returns null when the
     * queue is empty.
     */
    public final PcmSource pollVoiceBlob()
    {
        synchronized (voiceQueue) {
            if (!voiceQueue.isEmpty()) {
                PcmSource blob = voiceQueue.firstElement();
                voiceQueue.removeElement(blob);
                return blob;
            }

            return null;
        }
    }

    /** Sends a two-byte data message: the message type and the uid it answers. */
    private void sendUidMessage(int type, int uid) {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(type);
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    public void sendByeAck(int uid) {
        sendUidMessage(0x19, uid); // ByeAck
    }

    public void sendFloorDenyAck(int uid) {
        sendUidMessage(0x13, uid); // FloorDenyAck
    }

    public void sendFloorRevokeAck(int uid) {
        sendUidMessage(0x15, uid); // FloorRevokeAck
    }

    public void sendNotifyAck(int uid) {
        sendUidMessage(0x5, uid); // NotifyAck
    }

    /**
     * Same shape as sendCancel: type, uid and reason, with the packet kept and returned for a
     * possible resend.
     */
    public Packet sendBye(int uid, int reason)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 3);
        packet.pack8(0x18); // Bye
        packet.pack8(uid);
        packet.pack8(reason);
        if (signed)
            signPacket(packet);

        packet.use();
        sendPacket(packet);
        return packet;
    }

    /**
     * Carries the location and receive-quality elements under the FloorTakenPing type; an
     * encryption failure in the location abandons the send.
     */
    public void sendLocationPing(int uid, LocationInfo info, CallStats report)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0xc); // FloorTakenPing
        packet.pack8(uid);
        if (!packLocation(packet, info))
            return;
        packRxQualityReport(packet, report);
        if (signed) {
            signPacket(packet);
        }
        sendPacket(packet);
    }

    // The name is cut to 72 bytes, as in sendFloorRequest.
    public void sendTalkerName(CallController controller, String talkerName, int uid)
    {
        int len = talkerName.length();
        if (len > 72)
            len = 72;
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        // The name is the first element after the header, so the length argument counts the type,
        // the uid and the name bytes.
        LogUtil.initDataHeader(packet, callId, 0, 0, len + 2);
        packet.pack8(0x2F); // TalkerName
        packet.pack8(uid);
        packet.packFixedString(talkerName, len);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    public boolean isRunning() {
        return running;
    }

    // Ends the data path: sending or playing stops and the socket is closed.
    public synchronized void stop()
    {
        // Cleared first, so packet and error events still in the queue are ignored once they run.
        running = false;
        if (state != STATE_ID_IDLE)
            setState(STATE_ID_IDLE);
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    // Verifies the HMAC signature IE; the read position is restored afterwards.
    public final boolean verifySignature(Packet pkt)
    {
        boolean b = false;
        int start = pkt.loc;
        try {
            while (pkt.room()) {
                int len = pkt.unpack8();
                int type = pkt.unpack8();
                // ptr points at the signature element's length byte, two bytes before the current
                // position, and is passed with the sequence and 24-byte signature to the crypto
                // check.
                int ptr = pkt.loc - 2;
                if (type == 0xb) { // HmacSignature
                    int seq = pkt.unpack32();
                    byte[] sig = pkt.unpackData(24);
                    b = crypto.verifySignalingPacket(instanceId, pkt, ptr, seq, sig);
                } else {
                    // len counts the type byte that was already read, hence len - 1 to reach the
                    // next element.
                    pkt.loc += len - 1;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            AppLog.exception(e);
        }
        // The read position is restored so handleSignaling walks the elements again from the same
        // place.
        pkt.loc = start;
        if (!b) {
            AppLog.debug2(2, "DP[", instanceId, "]: Signature failed");
        }
        return b;
    }

    /**
     * While sending, flushes the queue instead of discarding it. Otherwise it releases every
     * queued blob and reports how many were discarded, including 0.
     */
    public void dropVoiceBlobs()
    {
        if (state == 3 || state == 4)
            sendVoiceData();
        else {
            PcmSource blob = pollVoiceBlob();
            int dropped = 0;
            while (blob != null) {
                AppLog.debug4(8, "DP[", instanceId, "]: Drop ", Integer.toString(blob.length), " byte blob");
                voiceBlobPool.releaseBlob(blob);
                blob = pollVoiceBlob();
                dropped++;
            }
            ((CallController.DataProtocolListener) listener).onBlobsLost(dropped);
        }
    }

    /**
     * Standalone CancelAck naming uid, signed when signing is on.
     */
    public void sendCancelAck(int uid) {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x17); // CancelAck
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    /**
     * Re-signs only packets that were signed before, so an unsigned packet is resent as it is.
     */
    public void resendPacket(Packet packet) {
        if (packet == null) {
            AppLog.debug2(2, "DP[", instanceId, "]: packet was null in resendPacket");
            return;
        }
        if (packet.signed) {
            AppLog.debug2(8, "DP[", instanceId, "]: Re-signing packet");
            signPacket(packet);
        }
        packet.use();
        sendPacket(packet);
    }

    public void sendEmergencyStateAck(int uid)
    {
        Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
        LogUtil.initDataHeader(packet, callId, 0, 0, 2);
        packet.pack8(0x26); // EmergencyStateAck
        packet.pack8(uid);
        if (signed)
            signPacket(packet);
        sendPacket(packet);
    }

    /**
     * Logs bytes 4 and 5 of the packet and sends it; a missing socket or failed send starts a
     * reconnect.
     */
    public final void sendPacket(Packet packet)
    {
        byte[] data = packet.data;
        String typeString = data[4] > 0 && data[4] < 49 ? sigNames[data[4]] : "Unknown";
        AppLog.debug9(4, "DP[", instanceId, "]: TX SIG ", typeString, "(", packet.data[4], ") len=", packet.len, ", seq=", packet.data[5]);

        if (socket == null || !socket.send(packet))
            connectSocket();
    }

    /**
     * Trims 30 bytes, the size of the element verifySignature reads (length byte, type, 4-byte
     * sequence, 24-byte signature), so a resent packet ends up with one signature rather than two.
     */
    public final void signPacket(Packet packet)
    {
        // Drop the previous signature before signing again
        if (packet.signed)
            packet.len -= 30;
        crypto.signSodPacket(instanceId, packet);
        packet.signed = true;
    }

// EVENTS

    public final class SocketErrorEvent extends EventQueue.Event
    {
        public final RawTransport source;
        public final int errorCode;
        public final String errorText;

        public SocketErrorEvent(RawTransport source, int errorCode, String errorText)
        {
            this.source = source;
            this.errorCode = errorCode;
            this.errorText = errorText;
        }

        @Override
        public void process()
        {
            if (source != socket) {
                AppLog.debug2(8, "DP[", instanceId, "]: UDP Socket mismatch. Drop error event.");
                return;
            }

            AppLog.debug4(1, "DP[", instanceId, "]: Socket error: ", LogUtil.buildName(new StringBuilder(), errorCode, ": "), errorText);

            if (running) {
                connectSocket();
            }
        }
    }

/**
 * When the current socket connects, it announces itself with a one-byte Hello element and reports
 * data-path status 0 to the listener.
 */
public final class SocketStatusEvent extends EventQueue.Event {

    public final RawTransport source;

    public SocketStatusEvent(RawTransport source) {this.source = source;}

    @Override
    public void process() {
        if (source != socket)
        {
            AppLog.debug2(8, "DP[", instanceId, "]: UDP Socket mismatch. Drop status event.");
            return;
        }

        if (running) {
            Packet packet = LogUtil.newPacket((NetworkTransport) endpoint);
            LogUtil.initDataHeader(packet, callId, 0, 0, 1);
            packet.pack8(0x3); // Hello
            if (signed) {
                signPacket(packet);
            }

            sendPacket(packet);
            ((CallController.DataProtocolListener) listener).onDataPathStatus(0);
        }
    }
}

    /**
     * Filters the packet (current socket, running, at least 4 bytes, matching call id) and
     * processes its signaling. It then places the voice frame relative to rxSeq: in order, late, a
     * small gap or a large gap.
     */
    public final class PacketEvent extends EventQueue.Event
    {
        public final RawTransport source;
        public final Packet packet;

        public PacketEvent(RawTransport source, Packet p)
        {
            this.source = source;
            packet = p;
        }

        @Override
        public void process()
        {
            if (source != socket) {
                AppLog.debug2(8, "DP[", instanceId, "]: UDP Socket mismatch. Drop packet event.");
                return;
            }

            if (!running) {
                AppLog.debug2(2, "DP[", instanceId, "]: not running in packet event");
                return;
            }

            if (packet.len < 4) {
                AppLog.debug3(2, "DP[", instanceId, "]: invalid length packet ", Integer.toString(packet.len));
                return;
            }

            int id = packet.unpack16();
            if (id != callId) {
                AppLog.debug5(2, "DP[", instanceId, "]: Dropping packet with invalid callid: ", Integer.toString(id), " != ", Integer.toString(callId));
                return;
            }

            // Signaling is processed first, and a signature failure there also drops the voice in
            // the same packet.
            handleSignaling(packet);
            if (signatureRejected) {
                AppLog.debug2(2, "DP[", instanceId, "]: Dropping packet with failed signature");
                return;
            }

            packet.reset();
            packet.unpack16();
            int sn = packet.unpack8();
            int audioLen = packet.unpack8();
            // Sequence 0 with no voice marks a signaling-only packet, so nothing is played.
            if (sn == 0 && audioLen == 0)
                return;
            // Voice is accepted only while playing; in any other state it is dropped after its
            // signaling was handled.
            if (state != 5) {
                AppLog.debug3(2, "DP[", instanceId, "]: Dropping audio packet in state ", SessionStates.name(state));
                return;
            }

            ((CallController.DataProtocolListener) listener).callController.currentState.onVoiceActivity();

            AppLog.debug7(4, "DP[", instanceId, "]: RX ", Integer.toString(packet.pktNum), " DATA: ", Integer.toString(sn), ": ", Integer.toString(packet.len));

            if (!seqInitialized) {
                seqInitialized = true;
                rxSeq = sn;
            }

            // In order: play it, then the held packet too if it is exactly the next sequence. With
            // rxSeq 10, a held 11 and an arriving 10, both play and rxSeq becomes 12.
            if (rxSeq == sn)
            {
                handleVoicePacket(packet);
                if (queuedPacket != null)
                {
                    queuedPacket.reset();
                    queuedPacket.unpack16(); // CallID
                    int qsn = queuedPacket.unpack8();
                    if (qsn == rxSeq) {
                        handleVoicePacket(queuedPacket);
                        queuedPacket = null;
                    }
                }
            } else if ((sn < rxSeq && rxSeq - sn < 64) || (rxSeq < 64 && 255 - sn + rxSeq < 64)) { // Late
                AppLog.debug2(2, "DP[", instanceId, "]: Dropping late packet");
            } else if ((sn > rxSeq && sn - rxSeq < 64) || (sn < 64 && 255 - rxSeq + sn < 64)) { // Gap
                if (queuedPacket != null) {
                    queuedPacket.reset();
                    queuedPacket.unpack16();
                    int qsn = queuedPacket.unpack8();

                    AppLog.debug3(2, "DP[", instanceId, "]: Filling hole and playing queued packet, seq=", Integer.toString(qsn));

                    // With rxSeq 10, a held 12 and an arriving 14: holes 10 and 11 are filled, 12
                    // plays, hole 13 is filled, and then 14 plays, so 3 blobs are reported lost.
                    int numBlobs = 0;
                    while (rxSeq != sn) {
                        if (queuedPacket != null && rxSeq == qsn) {
                            AppLog.debug3(2, "DP[", instanceId, "]: Play queued packet, seq=", Integer.toString(qsn));
                            handleVoicePacket(queuedPacket);
                            queuedPacket = null;
                        } else {
                            fillHole(rxSeq);
                            numBlobs++;
                        }
                    }
                    ((CallController.DataProtocolListener) listener).onBlobsLost(numBlobs);

                    handleVoicePacket(packet);

                    if (queuedPacket != null) {
                        if (rxSeq == qsn) {
                            handleVoicePacket(queuedPacket);
                            queuedPacket = null;
                        }
                    }
                } else {
                    // The first early packet is only held; it is played once a later packet shows
                    // the gap is real, or sooner if the missing one arrives.
                    AppLog.debug6(2, "DP[", instanceId, "]: Seq gap ", Integer.toString(rxSeq), " != ", Integer.toString(sn),
                            ". Queueing for later");
                    queuedPacket = packet;
                }
            } else {
                // Anything farther than 63 either way resynchronises: the loss is reported as 255
                // blobs, rxSeq jumps to sn and any held packet is discarded.
                AppLog.debug2(2, "DP[", instanceId, "]: Large sequence gap. Fixing...");
                ((CallController.DataProtocolListener) listener).onBlobsLost(255); // A LOT of blobs...
                rxSeq = sn;
                handleVoicePacket(packet);
                if (queuedPacket != null) {
                    queuedPacket.reset();
                    queuedPacket.unpack16(); // CallID
                    int qsn = queuedPacket.unpack8();

                    AppLog.debug3(2, "DP[", instanceId, "]: drop queued packet: ", Integer.toString(qsn));

                    queuedPacket = null;
                }
            }
        }
    }

    /**
     * Encodes recorded PCM into a blob and queues it in states 1 and 3; other states drop the
     * samples. Queueing does not send: sendVoiceData runs on a state change, a flush or an
     * underflow.
     */
    public final class RecordedVoiceDataEvent extends EventQueue.Event
    {
        public final short[] samples;

        public RecordedVoiceDataEvent(short[] samples)
        {
            this.samples = samples;
        }

        @Override
        public void process()
        {
            PcmSource blob;

            if (state != 1 && state != 3)
                AppLog.debug4(2, "DP[", instanceId, "]: Wrong state(", SessionStates.name(state), ") in recordedVoiceData");
            else {
                blob = voiceBlobPool.encodeBlob(samples);
                if (blob != null) {
                    synchronized(voiceQueue) {
                        voiceQueue.addElement(blob);
                    }
                }
            }
        }
    }

    /**
     * Queues an already encoded blob in states 1 and 3, and otherwise returns it to the backend so
     * it is not lost from the pool.
     */
    public final class RecordedVoiceBlobEvent extends EventQueue.Event
    {
        public final PcmSource blob;

        public RecordedVoiceBlobEvent(PcmSource blob) {
            this.blob = blob;
        }

        @Override
        public void process() {
            if (state != 1 && state != 3) {
                AppLog.debug4(2, "DP[", instanceId, "]: Wrong state(", SessionStates.name(state), ") in recordedVoiceBlob");
                voiceBlobPool.releaseBlob(blob);
            } else {
                synchronized (voiceQueue) {
                    voiceQueue.addElement(blob);
                }
            }
        }
    }

    /**
     * Raised by the backend's flush callback; drains queued voice only while sending.
     */
    public final class FlowDisabledEvent extends EventQueue.Event
    {
        @Override
        public void process()
        {
            if (state == 3 || state == 4)
                sendVoiceData();
            else
                AppLog.debug2(8, "DP[", instanceId, "]: flow disabled");
        }
    }

    /**
     * Recording has ended, so 3 becomes 4, which drains the queue and goes idle when it is empty,
     * and 1 becomes 2.
     */
    public final class RecordCompleteEvent extends EventQueue.Event
    {
        @Override
        public void process()
        {
            AppLog.debug3(8, "DP[", instanceId, "]: recordComplete in state ", SessionStates.name(state));
            if (state == 3)
                setState(4);
            else if (state == 1)
                setState(2);
            else
                AppLog.debug4(2, "DP[", instanceId, "]: Bad state(", SessionStates.name(state), ") in recordComplete");
        }
    }

    /**
     * A recorder error ends the burst and processes any pending floor release. An underflow while
     * sending drains the queue; otherwise it is reported as status 1. A player error is only
     * logged.
     */
    public final class PlayerStoppedEvent extends EventQueue.Event
    {
        public final int errorType;
        public final String message;

        public PlayerStoppedEvent(int errorType, String message) {
            this.errorType = errorType;
            this.message = message;
        }

        // errorType 0: player error, 2: recorder error, 1: player underflow
        @Override
        public void process() {
            if (errorType == 0) {
                AppLog.debug3(1, "DP[", instanceId, "]: Player stopped error: ", message);
            } else if (errorType == 2) {
                AppLog.debug5(1, "DP[", instanceId, "]: Recorder stopped error: ", SessionStates.name(state), ": ", message);
                setState(STATE_ID_IDLE);
                ((CallController.DataProtocolListener) listener).processPendingFloorRelease();
            } else if (errorType == 1) {
                AppLog.debug2(2, "DP[", instanceId, "]: Player Underflow");
                if (state == 3 || state == 4)
                    sendVoiceData();
                else
                    ((CallController.DataProtocolListener) listener).onDataPathStatus(1);
            }
        }
    }

    /**
     * Turns every backend callback into an event on eventDispatcher, so the session's state is
     * only touched where that queue processes events.
     */
    public final class VoiceListener implements VoiceBackend.VoiceObserver
    {
        @Override
        public void onPacket(PcmSource blob) {
            eventDispatcher.enqueue(new RecordedVoiceBlobEvent(blob));
        }

        @Override
        public void onRecordStopped() {
            eventDispatcher.enqueue(new RecordCompleteEvent());
        }

        @Override
        public void onPcmData(short[] samples) {
            eventDispatcher.enqueue(new RecordedVoiceDataEvent(samples));
        }

        @Override
        public void flush() {
            eventDispatcher.enqueue(new FlowDisabledEvent());
        }

        @Override
        public void onRecordError(int errorType, String message) { eventDispatcher.enqueue(new PlayerStoppedEvent(errorType, message)); }
    }

    /**
     * Each callback captures the socket current at that moment; the events compare it again when
     * processed, so callbacks from a replaced socket are ignored.
     */
    public final class SocketListener implements Transport.TransportListener
    {
        @Override
        public void onConnected()
        {
            eventDispatcher.enqueue(new SocketStatusEvent(socket));
        }

        @Override
        public void onPacket(Packet packet)
        {
            eventDispatcher.enqueue(new PacketEvent(socket, packet));
        }

        @Override
        public void onError(int errorCode, String errorText)
        {
            eventDispatcher.enqueue(new SocketErrorEvent(socket, errorCode, errorText));
        }
    }

    /**
     * Holds one piggybacked element of up to 8 bytes; the acks built in this class use 3.
     */
    public static final class SigBuffer
    {
        public byte[] buffer = new byte[8];
        public int length = 0;
    }

    /**
     * Notifications the session raises toward call control; the code reaches them through casts of
     * listener to CallController.DataProtocolListener.
     */
    public interface SessionCallback
    {
        void ackMsgInd(int seq);

        void onBlobsLost(int count);

        void cancelMsgInd(int seq, int reason);

        void floorTakenNameMsgInd(int seq, int localId, int uid, String talkerName, int priority, boolean overridable);

        void floorTakenMsgInd(int seq, int localId, int uid, boolean overridable);

        void presenceMsgInd(int seq, int version, int[] states);

        void emergencyStateMsgInd(int seq, EmergencyState emergencyState, int version, int[] states);

        void emergencyStateV13MsgInd(int seq, EmergencyState emergencyState, int[] states);

        void locationMsgInd(int seq, LocationInfo location);

        void byeMsgInd(int seq, boolean fromEmergency, int reason);

        void playTones(int seq, int[] activeParticipants);

        void byeAckMsgInd(int seq);

        void floorGrantMsgInd(int seq, int uid);

        void floorTakenV13MsgInd(int seq, int localId, int uid, String talkerName, int priority, boolean overridable);

        void locationV13MsgInd(int userId, LocationInfo location);

        void processPendingFloorRelease();

        void cancelAckMsgInd(int seq);

        void emergencyStateNackMsgInd(int seq);

        void ringingMsgInd(int seq);

        void emergencyStateAckMsgInd(int seq);

        void floorDenyMsgInd(int seq);

        void talkerNameAck(int seq);

        void okMsgInd(int seq);

        void floorRevokeMsgInd(int seq);

        void floorIdleMsgInd(int seq);

        void onDataPathStatus(int errorCode);

        void ringingAckMsgInd(int seq);
    }
}
