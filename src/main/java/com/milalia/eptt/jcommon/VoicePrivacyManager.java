/*
 * Wraps a native voice privacy engine: key, certificate, signing and cipher work go to it, while
 * Java keeps the sequence counters that refuse replayed messages. Signaling packets use counters
 * indexed by lid with a strict last-seen check. Packets under the eight SOD ids use ReplayWindow
 * bitmasks, and idle messages use one pair of counters. keyAgreement resets every counter on
 * success, setAntiReplayNonce resets only the signaling and idle ones, and setSodKey resets one
 * id. A native null or false becomes either a false return or a ListSyncException, depending on
 * the method.
 */
package com.milalia.eptt.jcommon;

import app.core.api.VoiceBackend;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.vplib.JniVoicePrivacy;
import ptt.error.ListSyncException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class VoicePrivacyManager {
    private static final String TAG = "RVP";

    /**
     * Indexed by lid, so only 0 and 1 are valid. tx holds the next number to send and rx the last
     * one accepted; -1 lets 0 through.
     */
    private int[] signalingTxSeq = new int[2];
    private int[] signalingRxSeq = new int[2];
    /**
     * One next-to-send number and one replay window for each SOD id 0..7.
     */
    private int[] sodTxSeq = new int[8];
    private ReplayWindow[] sodReplayWindows = new ReplayWindow[8];

    /**
     * idleTxSeq is incremented before use, so the first idle message after a reset carries 1.
     * Among the shown methods only verifyTransaction raises idleRxSeq.
     */
    private int idleTxSeq;
    private int idleRxSeq;

    private int voicePrivacyVersion = 0x3;

    private JniVoicePrivacy nativeVoicePrivacy;

    /**
     * All eight windows are built here, so setSodKey and verifySodPacket never meet a null slot;
     * the native engine is initialised before any other call reaches it.
     */
    public VoicePrivacyManager() {
        Debugger.i(TAG, "NEW!");
        for (int i = 0; i < 8; i++) {
            this.sodReplayWindows[i] = new ReplayWindow();
        }
        this.nativeVoicePrivacy = new JniVoicePrivacy();
        this.nativeVoicePrivacy.init();
    }

    /**
     * Generates a new client ECDSA key, applies it and stores it; the subclass keeps the store.
     */
    public abstract boolean generateKey();

    /**
     * Loads the stored client ECDSA key and applies it; false if there is none.
     */
    public abstract boolean loadKey();

    public int setServerPublicKeyCertificate(String serverPublicKeyCertificate) {
        return nativeVoicePrivacy.setServerPublicKeyCertificate(serverPublicKeyCertificate);
    }

    public int setIntermediatePublicKeyCertificate(String intermediatePublicKeyCertificate) {
        return nativeVoicePrivacy.setIntermediatePublicKeyCertificate(intermediatePublicKeyCertificate);
    }

    public int isServerPublicKeyValid(String rootCaPublicCert) {
        return nativeVoicePrivacy.isServerPublicKeyValid(rootCaPublicCert);
    }

    public void setGlobalSequenceStart(int myStart, int peerStart) {
        nativeVoicePrivacy.setGlobalSequenceStart(myStart, peerStart);
    }

    public int getVoicePrivacyVersion() {
        return voicePrivacyVersion;
    }

    /**
     * Only version 3 is applied; any other value is ignored without telling the native side or the
     * caller.
     */
    public void setVersion(int version) {
        if (version == 0x3) {
            this.voicePrivacyVersion = version;
            nativeVoicePrivacy.setVoicePrivacyVersion(version);
        }
    }

    /**
     * SOD counters and windows keep their state here; only keyAgreement and setSodKey reset those.
     */
    public void setAntiReplayNonce(byte[] nonce) {
        nativeVoicePrivacy.setIdleNonce(nonce);
        int i;
        for (i = 0; i < 2; i++) {
            this.signalingRxSeq[i] = -1;
            this.signalingTxSeq[i] = 0;
        }
        this.idleTxSeq = 0;
        this.idleRxSeq = -1;
    }

    public boolean setEcDsaKey(byte[] dsaKey, byte[] serverPublicKey) {
        Debugger.s(TAG, "setEcDsaKey, publicKey=" + Helpers.toHexString(serverPublicKey));
        return nativeVoicePrivacy.setEcDsaKey(dsaKey, serverPublicKey);
    }

    public byte[] generateEcDsaKey() {
        Debugger.i(TAG, "generateEcDsaKey");
        return nativeVoicePrivacy.generateEcDsaKey();
    }

    public byte[] getEcDhPublicKey() throws ListSyncException {
        return nativeVoicePrivacy.getEcDhPublicKey();
    }

    public byte[] getEcDsaPublicKey() throws ListSyncException {
        Debugger.i(TAG, "getEcDsaPublicKey");
        return nativeVoicePrivacy.getEcDsaPublicKey();
    }

    public byte[] generateChallenge() {
        return nativeVoicePrivacy.generateChallenge();
    }

    public byte[] getTransactionNonce() {
        return nativeVoicePrivacy.getTransactionNonce();
    }

    /**
     * Hashes in Java rather than natively and returns null if the runtime lacks SHA-384.
     */
    public byte[] sha384Digest(byte[] message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-384");
            messageDigest.update(message);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] reWrapRecordedCallKey(byte[] digest) throws ListSyncException {
        Debugger.i(TAG, "reWrapRecordedCallKey");

        byte[] result = nativeVoicePrivacy.reWrapRecordedCallKey(digest);
        if (result == null) {
            throw new ListSyncException("JNI Failure");
        }
        return result;
    }

    /**
     * Encodes the transaction as ISO Latin-1 before signing, unlike signTransaction, which uses
     * the platform default charset; a false native result throws.
     */
    public void signListManagementTransaction(String transaction, byte[] nonce, byte[] sigbuf) throws ListSyncException {
        byte[] trans = Helpers.stringToByteArray(transaction, "iso-latin-1");
        if (!nativeVoicePrivacy.signListManagementTransaction(trans, trans.length, nonce, nonce.length, sigbuf, sigbuf.length)) {
            throw new ListSyncException("JNI Failure");
        }
    }

    /**
     * r takes the first 48 bytes of the native result and s the next 48. r and s must each hold at
     * least 48 bytes, or arraycopy throws IndexOutOfBoundsException. A null result gives false,
     * not an exception.
     */
    public boolean ecdsaSign(byte[] message, byte[] r, byte[] s) throws ListSyncException {
        byte[] result = nativeVoicePrivacy.ecdsaSignData(message, message.length);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, r, 0, 48);
        System.arraycopy(result, 48, s, 0, 48);
        return true;
    }

    public boolean verifyDsaSignature(byte[] message, byte[] signature, byte[] dsaPublicKey) throws ListSyncException {
        return nativeVoicePrivacy.verifyDsaSignatureInternal(message, message.length, signature, dsaPublicKey);
    }

    /**
     * The verified data is the first prefixLength bytes of packet.data followed by message; e.g. a
     * prefix of 4 and a 10-byte message make a 14-byte buffer.
     */
    public boolean verifyPrefixedDsaSignature(Packet packet, int prefixLength, byte[] message, byte[] signature, byte[] dsaPublicKey) throws ListSyncException {
        int i;
        byte[] chunk = new byte[(message.length + prefixLength)];
        for (i = 0; i < prefixLength; i++) {
            chunk[i] = packet.data[i];
        }
        for (i = prefixLength; i < message.length + prefixLength; i++) {
            chunk[i] = message[i - prefixLength];
        }
        return nativeVoicePrivacy.verifyDsaSignatureInternal(chunk, chunk.length, signature, dsaPublicKey);
    }

    /*
     *  ECDH Key Agreement; on success all sequence counters start over
     */
    public boolean keyAgreement(byte[] serverPublicKey, byte[] clientPublicKey, byte[] clientPrivateKey, int keySize, boolean keyAgreementFlag) throws ListSyncException {
        Debugger.i(TAG, "keyAgreement");

        // Counters are reset only when the native agreement succeeds; on failure the old sequence
        // state stays.
        boolean result = nativeVoicePrivacy.keyAgreement(serverPublicKey, clientPublicKey, clientPrivateKey, keySize, 0, keyAgreementFlag);
        if (result) {
            for (int i = 0; i < 2; i++) {
                this.signalingTxSeq[i] = 0;
                this.signalingRxSeq[i] = -1;
            }
            for (int i = 0; i < 8; i++) {
                this.sodTxSeq[i] = 0;
                // reset(0) puts head at 0xFFFFFFFF, so 0 is the first number accepted on each SOD
                // id.
                this.sodReplayWindows[i].reset(0);
            }
            this.idleTxSeq = 0;
            this.idleRxSeq = -1;
        }
        return result;
    }

    /*
     *  Call Data Management
     */
    public boolean encryptCallData(int keyId, int sequenceNumber, int roundNumber, byte[] packet, int len, int index) {
        // Copies the first index bytes of the result into packet starting at position len, so
        // packet must be at least len+index long.
        byte[] result = nativeVoicePrivacy.encryptCallData(keyId, packet, len, index, sequenceNumber, roundNumber);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, packet, len, index);
        return true;
    }

    /**
     * Does the same copy as encryptCallData; a null native result gives false rather than an
     * exception.
     */
    public boolean decryptCallData(int keyId, int sequenceNumber, int roundNumber, byte[] packet, int len, int index) {
        byte[] result = nativeVoicePrivacy.decryptCallData(keyId, packet, len, index, sequenceNumber, roundNumber);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, packet, len, index);
        return true;
    }

    public void encryptVoiceBlob(int serverCallId, int voiceBlobId, VoiceBackend.PcmSource audioSource) throws ListSyncException {
        byte[] result = nativeVoicePrivacy.encryptVoiceBlob(serverCallId, voiceBlobId, audioSource.data, audioSource.pad + audioSource.length);
        if (result == null) {
            throw new ListSyncException("JNI Failure");
        }
        // The native call covers the length data bytes and the pad bytes after them, and the
        // result overwrites the same span in place.
        System.arraycopy(result, 0, audioSource.data, 0, audioSource.pad + audioSource.length);

    }

    public void decryptVoiceBlob(int serverCallId, int voiceBlobId, VoiceBackend.PcmSource audioSource) throws ListSyncException {
        // Writes back the same in-place span as encryptVoiceBlob: pad plus length bytes from the
        // start of data.
        byte[] result = nativeVoicePrivacy.decryptVoiceBlob(serverCallId, voiceBlobId, audioSource.data, audioSource.pad + audioSource.length);
        if (result == null) {
            throw new ListSyncException("JNI Failure");
        }
        System.arraycopy(result, 0, audioSource.data, 0, audioSource.pad + audioSource.length);
    }

    public void setRecordedCallKey(byte[] key, byte[] kek, int version) throws ListSyncException {
        if (!nativeVoicePrivacy.setRecordedCallKey(key, kek, version)) {
            throw new ListSyncException("JNI Failure");
        }
    }

    /**
     * Unlike decryptVoiceBlob, it passes no server call id; the span written back is the same.
     */
    public void decryptRecordedVoiceBlob(int voiceBlobId, VoiceBackend.PcmSource audioSource) throws ListSyncException {
        byte[] result = nativeVoicePrivacy.decryptRecordedVoiceBlob(voiceBlobId, audioSource.data, audioSource.pad + audioSource.length);
        if (result == null) {
            throw new ListSyncException("JNI Failure");
        }
        System.arraycopy(result, 0, audioSource.data, 0, audioSource.pad + audioSource.length);
    }

    /*
     *  Transaction Management
     */
    public void signTransaction(String transaction, byte[] signature) throws ListSyncException {
        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // than in signListManagementTransaction.
        byte[] trans = transaction.getBytes();
        if (!nativeVoicePrivacy.signTransaction(trans, trans.length, signature)) {
            throw new ListSyncException("JNI Failure");
        }
    }

    public boolean verifyTransaction(int sn, String transaction, byte[] clientsig) throws ListSyncException {
        byte[] trans = transaction.getBytes();
        boolean result = nativeVoicePrivacy.verifyTransaction(trans, trans.length, clientsig);
        // A verified transaction sets the idle receive floor, so receiveIdleMessage then refuses
        // sn and anything lower.
        if (result) {
            this.idleRxSeq = sn;
        }
        return result;
    }

    /**
     * Uses the caller's sequence number and touches no counter; length bytes from offset are
     * overwritten in place.
     */
    public boolean encrypt(Packet packet, int offset, int length, int sequenceNumber) {
        byte[] result = nativeVoicePrivacy.encryptIdleMessage(packet.data, offset, length, sequenceNumber);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, packet.data, offset, length);
        return true;
    }

    /**
     * Decrypts with the same in-place copy as encrypt and does no replay check.
     */
    public boolean decrypt(Packet packet, int offset, int length, int sequenceNumber) {
        byte[] result = nativeVoicePrivacy.decryptIdleMessage(packet.data, offset, length, sequenceNumber);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, packet.data, offset, length);
        return true;
    }

    public int sendIdleMessage(byte[] data) throws ListSyncException {
        // The counter is incremented before encrypting, so a failed attempt still uses up its
        // number. The return is the number the message was encrypted with, or -1 on failure.
        this.idleTxSeq++;
        byte[] result = nativeVoicePrivacy.encryptIdleMessage(data, 0, data.length, this.idleTxSeq);
        if (result != null) {
            // Copies result.length bytes, so the native result must not be longer than data.
            System.arraycopy(result, 0, data, 0, result.length);
            return this.idleTxSeq;
        }
        return -1;
    }

    public boolean receiveIdleMessage(int sequenceNumber, byte[] data) throws ListSyncException {
        // Makes a signed comparison against the floor set by verifyTransaction, or -1 after a
        // reset.
        if (sequenceNumber <= this.idleRxSeq) {
            Debugger.i("EIC", "Sequence number replication " + sequenceNumber + " <= " + this.idleRxSeq);
            return false;
        }
        byte[] result = nativeVoicePrivacy.decryptIdleMessage(data, 0, data.length, sequenceNumber);
        if (result == null) {
            return false;
        }
        System.arraycopy(result, 0, data, 0, result.length);
        return true;
    }

    public void setSodKey(final int sodID, byte[] message, byte[] key, final int seq) throws ListSyncException {
        // An id outside 0..7 is ignored silently. The window and tx counter are reset to seq
        // before setKey runs, so they stay reset even when it fails and throws.
        if (sodID >= 0 && sodID < 8) {
            this.sodTxSeq[sodID] = seq;
            sodReplayWindows[sodID].reset(seq);
            if (!this.nativeVoicePrivacy.setKey(sodID, message, key)) {
                throw new ListSyncException("JNI Failure");
            }
        }
    }

    public void signSodPacket(final int sodID, final Packet packet) throws ListSyncException {
        if (sodID < 0 || sodID >= 8) {
            return;
        }
        // The HMAC covers the first packet.len bytes as they stand before the trailer is appended,
        // together with the current tx number.
        final byte[] mac = this.nativeVoicePrivacy.signSodPacketHmac(sodID, packet.data, packet.len, this.sodTxSeq[sodID]);
        if (mac == null) {
            throw new ListSyncException("MAC key invalid");
        }
        // Appends two fixed bytes, the tx number and the first 24 bytes of the MAC; the tx number
        // advances only after a successful sign.
        packet.pack8(29);
        packet.pack8(11);
        packet.pack32(this.sodTxSeq[sodID]);
        packet.packData(mac, 0, 24);
        int[] txSeq = this.sodTxSeq;
        txSeq[sodID] = txSeq[sodID] + 1;
    }

    public boolean verifySodPacket(final int sodID, final Packet packet, final int calculationLen, final int seq, final byte[] mac) throws ListSyncException {
        if (sodID < 0 || sodID >= 8) {
            return false;
        }
        // The window check comes before the HMAC, and commit runs only after it verifies, so a
        // packet with a bad MAC never marks its number as seen.
        if (!this.sodReplayWindows[sodID].isAcceptable(seq)) {
            Debugger.i("EIC", "Sequence number replication on call " + sodID + ", " + seq + " <= " + this.sodReplayWindows[sodID]);
            return false;
        }
        final boolean result = this.nativeVoicePrivacy.verifySodHmacSignature(sodID, packet.data, calculationLen, seq, mac);
        if (result) {
            sodReplayWindows[sodID].commit(seq);
        }
        return result;
    }

    public void signSignalingPacket(int lid, Packet packet) throws ListSyncException {
        // lid must be 0 or 1, or the array access throws ArrayIndexOutOfBoundsException. The
        // trailer matches signSodPacket except that the second fixed byte is 12 rather than 11.
        byte[] mac = this.nativeVoicePrivacy.signSignalingPacketHmac(lid, packet.data, packet.len, this.signalingTxSeq[lid]);
        if (mac == null) {
            throw new ListSyncException("MAC key invalid");
        }
        packet.pack8(29);
        packet.pack8(12);
        packet.pack32(this.signalingTxSeq[lid]);
        packet.packData(mac, 0, 24);
        int[] txSeq = this.signalingTxSeq;
        txSeq[lid] = txSeq[lid] + 1;
    }

    public boolean verifySignalingPacket(int lid, Packet packet, int len, int seq, byte[] mac) throws ListSyncException {
        // Numbers must rise strictly per lid, with no window: after 5 is accepted, 4 is refused
        // even if it never arrived. The floor moves only when the HMAC verifies.
        if (seq <= this.signalingRxSeq[lid]) {
            Debugger.i("EIC", "Sequence number replication " + seq + " <= " + this.signalingRxSeq[lid]);
            return false;
        }
        boolean result = this.nativeVoicePrivacy.verifySignalingHmacSignature(lid, packet.data, len, seq, mac);
        if (result) {
            this.signalingRxSeq[lid] = seq;
        }
        return result;
    }

}
