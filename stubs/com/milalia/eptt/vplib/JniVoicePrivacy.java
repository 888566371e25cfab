/*
 * STAND-IN for the app's native voice privacy library (libjnivp over libcrypto), whose Java
 * wrapper com.milalia.eptt.vplib.JniVoicePrivacy was not recovered. The real class declared 33
 * native methods; this one does the same work in plain Java with the JDK's crypto (JCA/SunEC):
 * ECDSA and ECDH on P-384 (secp384r1), HMAC-SHA384, AES-256, and X.509 checks of the server
 * certificate (validity dates, host name, chain to the intermediate bundle). Only the members
 * that com.milalia.eptt.jcommon.VoicePrivacyManager calls are here. libjnivp itself is reduced to
 * an empty library (stubs/native/jnivp.c) so that System.loadLibrary("jnivp") still succeeds.
 *
 * ------------------------------------------------------------------------------------------------
 * SCHEME (what a server stand-in must match). All integers are big-endian.
 *
 * Encodings
 *   EC public key   97 bytes: 0x04 || X(48) || Y(48)    (uncompressed P-384 point)
 *   EC private key  48 bytes: d, unsigned big-endian
 *   ECDSA signature r(48) || s(48) = SHA384withECDSA in IEEE P1363 form; r and s travel as two
 *                   48-byte fields (challenge response, KeyAgreement IE 17, DSA IE 13).
 *   HMAC            HMAC-SHA384 (48 bytes); signalling and SOD trailers carry the first 24.
 *
 * KDF(secret, label, context, L)  (NIST SP 800-108 counter mode, PRF = HMAC-SHA384)
 *   T(i) = HMAC-SHA384(secret, i(32) || ASCII(label) || 0x00 || context || (8*L)(32)), i = 1,2,..
 *   result = first L bytes of T(1) || T(2) || ...
 *
 * Server trust: setServerPublicKeyCertificate(PEM | base64 DER | hex DER) gives the server's
 *   long-term ECDSA P-384 key; setIntermediatePublicKeyCertificate(bundle, one or more certs) gives
 *   the chain. isServerPublicKeyValid(serverName) returns 0 valid, 1 no certificate, 10 server or
 *   chain certificate expired / not yet valid, 11 serverName matches neither a SAN dNSName
 *   (one-label "*." wildcard allowed), a SAN iPAddress, nor (without such SANs) the subject CN,
 *   12 a bundle was given but the server certificate does not chain to it (issuer name +
 *   signature, issuers must be CAs). setServerPublicKeyCertificate returns 0, 2 (unparsable) or 13
 *   (key is not EC P-384). Signature checks with the server key and key agreement also refuse an
 *   out-of-date server certificate.
 *
 * Authentication (signalling)
 *   client answers the server's challenge c: ECDSA_clientKey(c) (the 48-byte challenge as is).
 *   client challenge = 48 random bytes; the server answers ECDSA_serverKey(challenge).
 *   DSA IE 13: ECDSA_serverKey(packet[0 .. IE start) || prefix16).
 *
 * Key agreement  keyAgreement(Ps, r, s, localUid, 0, onPrimary)
 *   Ps = server ephemeral ECDH key (97), (r,s) = ECDSA_serverKey(Ps), checked first.
 *   Pc = client ephemeral ECDH key (getEcDhPublicKey(); a fresh one after each agreement).
 *   Z  = ECDH x-coordinate (48 bytes), ctx = (localUid & 0xFFFF)(16) || Pc || Ps
 *   keys = KDF(Z, label, ctx, L):
 *     "VP-WRAP"    32  wraps call keys                     (K_wrap)
 *     "IDLE-C2S"   32  idle messages client -> server      "IDLE-S2C" 32 server -> client
 *     "SIG-P-C2S"  48  signalling HMAC, the link the agreement ran on, client -> server
 *     "SIG-P-S2C"  48  ... server -> client
 *     "SIG-S-C2S"  48  signalling HMAC, the other link     "SIG-S-S2C" 48
 *     "HTTP-C2S"   48  signTransaction                     "HTTP-S2C"  48 verifyTransaction
 *     "HTTP-LM"    48  signListManagementTransaction
 *   onPrimary true: link id 0 is "P" and 1 is "S"; false: link id 1 is "P" and 0 is "S".
 *   The reserved 5th argument (always 0) is ignored. Refused unless the voice privacy version
 *   (setVoicePrivacyVersion) is 3, the only one implemented.
 *
 * Per-call keys  setKey(callIndex, wrappedKey32, nonce9)  (the two arrays are told apart by their
 *   lengths 32 and 9, so either order is accepted)
 *   callKey = AES-256-CBC-decrypt(K_wrap, IV = 0^16, wrappedKey32)   (two blocks, no padding)
 *   K_voice = KDF(callKey, "VOICE", nonce9, 32)     K_data = KDF(callKey, "DATA", nonce9, 32)
 *   K_sod_c2s = KDF(callKey, "SOD-C2S", nonce9, 48) K_sod_s2c = KDF(callKey, "SOD-S2C", nonce9, 48)
 *
 * Encryption: AES-256-CBC, IV = AES-256-ECB_K(counter block B), no padding added (the callers pad
 *   to 16 bytes themselves); a trailing partial block, if a caller ever passes one, is XORed with
 *   AES_K(last ciphertext block or IV) (residual block termination), so length is always kept.
 *   voice blob  K_voice, B = nonce9 || 0x56 || globalStart(32) || (blobSeq & 0xFF) || 0x00
 *               globalStart = setGlobalSequenceStart(callIndex, start), 0 until set
 *   call data   K_data,  B = nonce9 || 0x44 || (type & 0xFF) || (seq & 0xFF) || 0x00 0x00 0x00 0x00
 *   idle msg    K_idle_c2s (encrypt) / K_idle_s2c (decrypt), B = idleNonce12 || seq(32)
 *               idleNonce = setIdleNonce (12 bytes), 0^12 until set.
 *
 * MACs
 *   signalling  HMAC(K_sig[link][dir], idleNonce12 || seq(32) || packet[0 .. len))
 *   SOD         HMAC(K_sod_dir[callIndex], seq(32) || packet[0 .. len))
 *   transaction HMAC(K_http_c2s, body)   verify: HMAC(K_http_s2c, body)
 *   list mgmt   nonce = fresh random (nonceLen bytes, 4 on the wire); HMAC(K_http_lm, nonce || body)
 *   sign* return the full 48 bytes; verify* compare against the 16..48 bytes given.
 *
 * Recording (client-local only, the server never sees it)
 *   K_rec = KDF(clientEcdsaPrivate48, "REC-WRAP", clientEcdsaPublic97, 32)  (survives restarts)
 *   reWrapRecordedCallKey(wrapped32 or keyId9 of an installed call)
 *       = AES-256-CBC(K_rec, IV = 0^16, callKey)(32) || nonce9          (41 bytes)
 *   setRecordedCallKey(those 41 bytes, any, globalStart) (or rewrapped32, nonce9, globalStart);
 *   decryptRecordedVoiceBlob(blobSeq, ..) decrypts as a voice blob with
 *   KDF(callKey, "VOICE", nonce9, 32) and that globalStart.
 * Other: generateChallenge = 48 random bytes; getTransactionNonce = 16 random bytes;
 *   generateEcDsaKey = private48 || public97 (145 bytes, not installed until setEcDsaKey).
 * ------------------------------------------------------------------------------------------------
 */
package com.milalia.eptt.vplib;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class JniVoicePrivacy {

    private static final int COORD = 48;           // P-384 field / scalar size
    private static final int PUB_LEN = 2 * COORD + 1;
    private static final int HMAC_LEN = 48;
    private static final int MIN_MAC_LEN = 16;
    private static final int BLOCK = 16;
    private static final int AES_KEY_LEN = 32;
    private static final int CALL_NONCE_LEN = 9;
    private static final int WRAPPED_KEY_LEN = 32;
    private static final int IDLE_NONCE_LEN = 12;
    private static final int CHALLENGE_LEN = 48;
    private static final int TRANSACTION_NONCE_LEN = 16;

    private static final int VP_OK = 0;
    private static final int VP_ERR_NO_CERT = 1;
    private static final int VP_ERR_BAD_CERT = 2;
    private static final int VP_ERR_EXPIRED = 10;
    private static final int VP_ERR_NAME_MISMATCH = 11;
    private static final int VP_ERR_CHAIN = 12;
    private static final int VP_ERR_KEY_TYPE = 13;

    private static final int SUPPORTED_VP_VERSION = 3;

    private static final int C2S = 0;
    private static final int S2C = 1;

    private static final String SIG_ALG = "SHA384withECDSAinP1363Format";
    private static final ECParameterSpec P384;

    static {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec("secp384r1"));
            P384 = ap.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Keys of one call (one SOD channel / data session index). */
    private static final class CallKeys {
        byte[] wrapped;
        byte[] callKey;
        byte[] nonce;
        byte[] voiceKey;
        byte[] dataKey;
        byte[][] sodKey = new byte[2][];
    }

    private SecureRandom random = new SecureRandom();
    private KeyPair ecdhKeyPair;

    private ECPrivateKey dsaPrivate;
    private byte[] dsaPrivateRaw;
    private byte[] dsaPublicRaw;

    private X509Certificate serverCertificate;
    private final List<X509Certificate> intermediates = new ArrayList<>();

    private byte[] wrapKey;
    private final byte[][] idleKey = new byte[2][];
    private final byte[][][] signalingKey = new byte[2][2][];
    private final byte[][] httpKey = new byte[2][];
    private byte[] listManagementKey;

    private byte[] idleNonce = new byte[IDLE_NONCE_LEN];
    private int voicePrivacyVersion = SUPPORTED_VP_VERSION;

    private final Map<Integer, CallKeys> calls = new HashMap<>();
    private final Map<Integer, Integer> globalSequenceStart = new HashMap<>();

    private byte[] recordedVoiceKey;
    private byte[] recordedNonce;
    private int recordedGlobalStart;

    /** Sets up the random source and the first ephemeral ECDH key pair. */
    public synchronized void init() {
        if (random == null) {
            random = new SecureRandom();
        }
        if (ecdhKeyPair == null) {
            ecdhKeyPair = newKeyPair();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Server certificate
    // ---------------------------------------------------------------------------------------

    /** Installs the server's certificate (its key verifies server signatures); null clears it. */
    public synchronized int setServerPublicKeyCertificate(String certificate) {
        if (certificate == null || certificate.trim().isEmpty()) {
            serverCertificate = null;
            return VP_OK;
        }
        List<X509Certificate> certs;
        try {
            certs = parseCertificates(certificate);
        } catch (CertificateException | IllegalArgumentException e) {
            return VP_ERR_BAD_CERT;
        }
        if (certs.isEmpty()) {
            return VP_ERR_BAD_CERT;
        }
        X509Certificate cert = certs.get(0);
        if (!isP384Key(cert.getPublicKey())) {
            return VP_ERR_KEY_TYPE;
        }
        serverCertificate = cert;
        return VP_OK;
    }

    /** Installs the intermediate certificate bundle the server certificate must chain to. */
    public synchronized int setIntermediatePublicKeyCertificate(String bundle) {
        if (bundle == null || bundle.trim().isEmpty()) {
            intermediates.clear();
            return VP_OK;
        }
        List<X509Certificate> certs;
        try {
            certs = parseCertificates(bundle);
        } catch (CertificateException | IllegalArgumentException e) {
            return VP_ERR_BAD_CERT;
        }
        if (certs.isEmpty()) {
            return VP_ERR_BAD_CERT;
        }
        intermediates.clear();
        intermediates.addAll(certs);
        return VP_OK;
    }

    /**
     * Checks the installed server certificate now: 0 valid, 1 none installed, 10 expired or not yet
     * valid (server or chain), 11 serverName not in the certificate, 12 does not chain to the
     * intermediate bundle.
     */
    public synchronized int isServerPublicKeyValid(String serverName) {
        X509Certificate cert = serverCertificate;
        if (cert == null) {
            return VP_ERR_NO_CERT;
        }
        List<X509Certificate> chain = new ArrayList<>();
        boolean chainOk = buildChain(cert, chain);
        Date now = new Date();
        try {
            cert.checkValidity(now);
            for (X509Certificate c : chain) {
                c.checkValidity(now);
            }
        } catch (CertificateException e) {     // expired or not yet valid
            return VP_ERR_EXPIRED;
        }
        if (!nameMatches(cert, serverName)) {
            return VP_ERR_NAME_MISMATCH;
        }
        if (!chainOk) {
            return VP_ERR_CHAIN;
        }
        return VP_OK;
    }

    // ---------------------------------------------------------------------------------------
    // Plain state setters
    // ---------------------------------------------------------------------------------------

    /** Sets the global sequence start of a call's current talk burst (enters the voice IVs). */
    public synchronized void setGlobalSequenceStart(int callIndex, int start) {
        globalSequenceStart.put(callIndex, start);
    }

    /** Records the negotiated voice privacy version; key agreement runs only for version 3. */
    public synchronized void setVoicePrivacyVersion(int version) {
        voicePrivacyVersion = version;
    }

    /** Sets the 12-byte anti-replay nonce that enters idle-message IVs and signalling HMACs. */
    public synchronized void setIdleNonce(byte[] nonce) {
        byte[] n = new byte[IDLE_NONCE_LEN];
        if (nonce != null) {
            System.arraycopy(nonce, 0, n, 0, Math.min(nonce.length, IDLE_NONCE_LEN));
        }
        idleNonce = n;
    }

    // ---------------------------------------------------------------------------------------
    // ECDSA client key, ECDH ephemeral key, challenges
    // ---------------------------------------------------------------------------------------

    /** Installs the client's long-term ECDSA key: private 48 bytes, public 97 bytes. */
    public synchronized boolean setEcDsaKey(byte[] privateKey, byte[] publicKey) {
        if (privateKey == null || privateKey.length != COORD || publicKey == null) {
            return false;
        }
        try {
            BigInteger d = new BigInteger(1, privateKey);
            if (d.signum() <= 0 || d.compareTo(P384.getOrder()) >= 0) {
                return false;
            }
            ECPublicKey pub = decodePublicKey(publicKey);
            if (pub == null) {
                return false;
            }
            ECPrivateKey priv = (ECPrivateKey) KeyFactory.getInstance("EC")
                    .generatePrivate(new ECPrivateKeySpec(d, P384));
            // The two halves must belong together: sign a random probe and verify it.
            byte[] probe = randomBytes(32);
            Signature s = Signature.getInstance(SIG_ALG);
            s.initSign(priv);
            s.update(probe);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(SIG_ALG);
            v.initVerify(pub);
            v.update(probe);
            if (!v.verify(sig)) {
                return false;
            }
            dsaPrivate = priv;
            dsaPrivateRaw = privateKey.clone();
            dsaPublicRaw = publicKey.clone();
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Generates a new ECDSA P-384 key pair: private 48 bytes followed by public 97 bytes. */
    public synchronized byte[] generateEcDsaKey() {
        KeyPair kp = newKeyPair();
        if (kp == null) {
            return null;
        }
        byte[] out = new byte[COORD + PUB_LEN];
        System.arraycopy(fixed(((ECPrivateKey) kp.getPrivate()).getS()), 0, out, 0, COORD);
        System.arraycopy(encodePublicKey((ECPublicKey) kp.getPublic()), 0, out, COORD, PUB_LEN);
        return out;
    }

    /** The client's current ephemeral ECDH public key (97 bytes). */
    public synchronized byte[] getEcDhPublicKey() {
        if (ecdhKeyPair == null) {
            ecdhKeyPair = newKeyPair();
            if (ecdhKeyPair == null) {
                return null;
            }
        }
        return encodePublicKey((ECPublicKey) ecdhKeyPair.getPublic());
    }

    /** The client's ECDSA public key (97 bytes), or null when none is installed. */
    public synchronized byte[] getEcDsaPublicKey() {
        return dsaPublicRaw == null ? null : dsaPublicRaw.clone();
    }

    public synchronized byte[] generateChallenge() {
        return randomBytes(CHALLENGE_LEN);
    }

    public synchronized byte[] getTransactionNonce() {
        return randomBytes(TRANSACTION_NONCE_LEN);
    }

    /** Signs data[0..len) with the client ECDSA key; returns r(48) || s(48), or null. */
    public synchronized byte[] ecdsaSignData(byte[] data, int len) {
        if (dsaPrivate == null || data == null || len < 0 || len > data.length) {
            return null;
        }
        try {
            Signature s = Signature.getInstance(SIG_ALG);
            s.initSign(dsaPrivate, random);
            s.update(data, 0, len);
            return s.sign();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Verifies a server ECDSA signature (r, s) over data[0..len) with the certificate's key. */
    public synchronized boolean verifyDsaSignatureInternal(byte[] data, int len, byte[] r, byte[] s) {
        if (data == null || len < 0 || len > data.length) {
            return false;
        }
        return verifyWithServerKey(data, 0, len, r, s);
    }

    /**
     * ECDH key agreement with the server's signed ephemeral key; derives the session keys (see the
     * scheme above) and then replaces the client's ephemeral key pair.
     */
    public synchronized boolean keyAgreement(byte[] serverEphemeralKey, byte[] signatureR, byte[] signatureS,
                                             int localUid, int reserved, boolean agreementOnPrimaryLink) {
        if (serverEphemeralKey == null || serverEphemeralKey.length != PUB_LEN || ecdhKeyPair == null) {
            return false;
        }
        if (voicePrivacyVersion != SUPPORTED_VP_VERSION) {
            return false;                       // only the version 3 scheme is implemented
        }
        if (!verifyWithServerKey(serverEphemeralKey, 0, PUB_LEN, signatureR, signatureS)) {
            return false;
        }
        try {
            ECPublicKey peer = decodePublicKey(serverEphemeralKey);
            if (peer == null) {
                return false;
            }
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ecdhKeyPair.getPrivate());
            ka.doPhase(peer, true);
            byte[] z = ka.generateSecret();
            byte[] clientPub = encodePublicKey((ECPublicKey) ecdhKeyPair.getPublic());
            byte[] ctx = concat(new byte[] {(byte) (localUid >> 8), (byte) localUid}, clientPub, serverEphemeralKey);

            int primary = agreementOnPrimaryLink ? 0 : 1;
            int secondary = 1 - primary;
            wrapKey = kdf(z, "VP-WRAP", ctx, AES_KEY_LEN);
            idleKey[C2S] = kdf(z, "IDLE-C2S", ctx, AES_KEY_LEN);
            idleKey[S2C] = kdf(z, "IDLE-S2C", ctx, AES_KEY_LEN);
            signalingKey[primary][C2S] = kdf(z, "SIG-P-C2S", ctx, HMAC_LEN);
            signalingKey[primary][S2C] = kdf(z, "SIG-P-S2C", ctx, HMAC_LEN);
            signalingKey[secondary][C2S] = kdf(z, "SIG-S-C2S", ctx, HMAC_LEN);
            signalingKey[secondary][S2C] = kdf(z, "SIG-S-S2C", ctx, HMAC_LEN);
            httpKey[C2S] = kdf(z, "HTTP-C2S", ctx, HMAC_LEN);
            httpKey[S2C] = kdf(z, "HTTP-S2C", ctx, HMAC_LEN);
            listManagementKey = kdf(z, "HTTP-LM", ctx, HMAC_LEN);
            Arrays.fill(z, (byte) 0);
        } catch (GeneralSecurityException e) {
            return false;
        }
        // Forward secrecy: the next agreement uses a new ephemeral key.
        KeyPair next = newKeyPair();
        if (next != null) {
            ecdhKeyPair = next;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Per-call keys, voice and call data
    // ---------------------------------------------------------------------------------------

    /** Installs a call's key: the 32-byte key wrapped under K_wrap and its 9-byte nonce. */
    public synchronized boolean setKey(int callIndex, byte[] first, byte[] second) {
        if (first == null || second == null || wrapKey == null) {
            return false;
        }
        byte[] wrapped;
        byte[] nonce;
        if (first.length == WRAPPED_KEY_LEN && second.length == CALL_NONCE_LEN) {
            wrapped = first;
            nonce = second;
        } else if (first.length == CALL_NONCE_LEN && second.length == WRAPPED_KEY_LEN) {
            wrapped = second;
            nonce = first;
        } else {
            return false;
        }
        byte[] callKey = unwrapKey(wrapKey, wrapped);
        if (callKey == null) {
            return false;
        }
        CallKeys k = new CallKeys();
        k.wrapped = wrapped.clone();
        k.callKey = callKey;
        k.nonce = nonce.clone();
        k.voiceKey = kdf(callKey, "VOICE", nonce, AES_KEY_LEN);
        k.dataKey = kdf(callKey, "DATA", nonce, AES_KEY_LEN);
        k.sodKey[C2S] = kdf(callKey, "SOD-C2S", nonce, HMAC_LEN);
        k.sodKey[S2C] = kdf(callKey, "SOD-S2C", nonce, HMAC_LEN);
        if (k.voiceKey == null || k.dataKey == null || k.sodKey[C2S] == null || k.sodKey[S2C] == null) {
            return false;
        }
        calls.put(callIndex, k);
        return true;
    }

    public synchronized byte[] encryptVoiceBlob(int callIndex, int blobSeq, byte[] buffer, int len) {
        CallKeys k = calls.get(callIndex);
        if (k == null) {
            return null;
        }
        return cryptVoice(k.voiceKey, k.nonce, startOf(callIndex), blobSeq, buffer, len, true);
    }

    public synchronized byte[] decryptVoiceBlob(int callIndex, int blobSeq, byte[] buffer, int len) {
        CallKeys k = calls.get(callIndex);
        if (k == null) {
            return null;
        }
        return cryptVoice(k.voiceKey, k.nonce, startOf(callIndex), blobSeq, buffer, len, false);
    }

    /** Encrypts data[offset..offset+length) of a SOD message; returns the length ciphertext bytes. */
    public synchronized byte[] encryptCallData(int callIndex, byte[] data, int offset, int length, int seq, int type) {
        return cryptCallData(callIndex, data, offset, length, seq, type, true);
    }

    public synchronized byte[] decryptCallData(int callIndex, byte[] data, int offset, int length, int seq, int type) {
        return cryptCallData(callIndex, data, offset, length, seq, type, false);
    }

    // ---------------------------------------------------------------------------------------
    // Recording
    // ---------------------------------------------------------------------------------------

    /**
     * Re-wraps a call's key under the long-term K_rec for the call history. The argument names the
     * call: its 32-byte wrapped key as received, or its 9-byte key id (nonce). Returns
     * AES-256-CBC(K_rec, 0^16, callKey)(32) || nonce(9), or null when no such call key is known.
     */
    public synchronized byte[] reWrapRecordedCallKey(byte[] wrappedKeyOrKeyId) {
        if (wrappedKeyOrKeyId == null) {
            return null;
        }
        byte[] recKey = recordingKey();
        if (recKey == null) {
            return null;
        }
        byte[] callKey = null;
        byte[] nonce = null;
        if (wrappedKeyOrKeyId.length == WRAPPED_KEY_LEN) {
            for (CallKeys k : calls.values()) {
                if (Arrays.equals(k.wrapped, wrappedKeyOrKeyId)) {
                    callKey = k.callKey;
                    nonce = k.nonce;
                    break;
                }
            }
        } else if (wrappedKeyOrKeyId.length == CALL_NONCE_LEN) {
            for (CallKeys k : calls.values()) {
                if (Arrays.equals(k.nonce, wrappedKeyOrKeyId)) {
                    callKey = k.callKey;
                    nonce = k.nonce;
                    break;
                }
            }
        }
        if (callKey == null) {
            return null;
        }
        byte[] rewrapped = wrapKey(recKey, callKey);
        return rewrapped == null ? null : concat(rewrapped, nonce);
    }

    /**
     * Loads the key of a recorded burst: the 41-byte result of reWrapRecordedCallKey (its nonce
     * inside; a 9-byte nonce given as well must match it, anything else there is ignored), or a
     * 32-byte re-wrapped key together with the 9-byte nonce; and the burst's global sequence start.
     */
    public synchronized boolean setRecordedCallKey(byte[] recordedKey, byte[] nonceArg, int globalStart) {
        if (recordedKey == null) {
            return false;
        }
        byte[] rewrapped;
        byte[] nonce;
        if (recordedKey.length == WRAPPED_KEY_LEN + CALL_NONCE_LEN) {
            rewrapped = Arrays.copyOf(recordedKey, WRAPPED_KEY_LEN);
            nonce = Arrays.copyOfRange(recordedKey, WRAPPED_KEY_LEN, recordedKey.length);
            if (nonceArg != null && nonceArg.length == CALL_NONCE_LEN && !Arrays.equals(nonceArg, nonce)) {
                return false;
            }
        } else if (recordedKey.length == WRAPPED_KEY_LEN && nonceArg != null && nonceArg.length == CALL_NONCE_LEN) {
            rewrapped = recordedKey;
            nonce = nonceArg;
        } else {
            return false;
        }
        byte[] recKey = recordingKey();
        if (recKey == null) {
            return false;
        }
        byte[] callKey = unwrapKey(recKey, rewrapped);
        if (callKey == null) {
            return false;
        }
        byte[] voiceKey = kdf(callKey, "VOICE", nonce, AES_KEY_LEN);
        if (voiceKey == null) {
            return false;
        }
        recordedVoiceKey = voiceKey;
        recordedNonce = nonce.clone();
        recordedGlobalStart = globalStart;
        return true;
    }

    public synchronized byte[] decryptRecordedVoiceBlob(int blobSeq, byte[] buffer, int len) {
        if (recordedVoiceKey == null) {
            return null;
        }
        return cryptVoice(recordedVoiceKey, recordedNonce, recordedGlobalStart, blobSeq, buffer, len, false);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP transactions and idle messages
    // ---------------------------------------------------------------------------------------

    /** Fills nonce[0..nonceLen) with a fresh nonce and sig[0..sigLen) with HMAC(K_lm, nonce||body). */
    public synchronized boolean signListManagementTransaction(byte[] body, int bodyLen, byte[] nonce, int nonceLen,
                                                              byte[] sig, int sigLen) {
        if (listManagementKey == null || body == null || bodyLen < 0 || bodyLen > body.length
                || nonce == null || nonceLen <= 0 || nonceLen > nonce.length
                || sig == null || sigLen <= 0 || sigLen > sig.length) {
            return false;
        }
        byte[] n = randomBytes(nonceLen);
        byte[] mac = hmac(listManagementKey, n, 0, nonceLen, body, 0, bodyLen);
        if (mac == null) {
            return false;
        }
        System.arraycopy(n, 0, nonce, 0, nonceLen);
        System.arraycopy(mac, 0, sig, 0, Math.min(sigLen, HMAC_LEN));
        return true;
    }

    /** sig = HMAC(K_http_c2s, body[0..len)) (up to 48 bytes). */
    public synchronized boolean signTransaction(byte[] body, int len, byte[] sig) {
        if (httpKey[C2S] == null || body == null || len < 0 || len > body.length || sig == null || sig.length == 0) {
            return false;
        }
        byte[] mac = hmac(httpKey[C2S], body, 0, len, null, 0, 0);
        if (mac == null) {
            return false;
        }
        System.arraycopy(mac, 0, sig, 0, Math.min(sig.length, HMAC_LEN));
        return true;
    }

    /** Checks a server reply's HMAC(K_http_s2c, body[0..len)). */
    public synchronized boolean verifyTransaction(byte[] body, int len, byte[] sig) {
        if (httpKey[S2C] == null || body == null || len < 0 || len > body.length) {
            return false;
        }
        return macEquals(hmac(httpKey[S2C], body, 0, len, null, 0, 0), sig);
    }

    public synchronized byte[] encryptIdleMessage(byte[] data, int offset, int length, int seq) {
        return cryptIdle(idleKey[C2S], data, offset, length, seq, true);
    }

    public synchronized byte[] decryptIdleMessage(byte[] data, int offset, int length, int seq) {
        return cryptIdle(idleKey[S2C], data, offset, length, seq, false);
    }

    // ---------------------------------------------------------------------------------------
    // Packet HMACs
    // ---------------------------------------------------------------------------------------

    public synchronized byte[] signSodPacketHmac(int callIndex, byte[] data, int len, int seq) {
        CallKeys k = calls.get(callIndex);
        if (k == null || data == null || len < 0 || len > data.length) {
            return null;
        }
        return hmac(k.sodKey[C2S], int32(seq), 0, 4, data, 0, len);
    }

    public synchronized boolean verifySodHmacSignature(int callIndex, byte[] data, int len, int seq, byte[] mac) {
        CallKeys k = calls.get(callIndex);
        if (k == null || data == null || len < 0 || len > data.length) {
            return false;
        }
        return macEquals(hmac(k.sodKey[S2C], int32(seq), 0, 4, data, 0, len), mac);
    }

    public synchronized byte[] signSignalingPacketHmac(int link, byte[] data, int len, int seq) {
        if (link < 0 || link > 1 || signalingKey[link][C2S] == null
                || data == null || len < 0 || len > data.length) {
            return null;
        }
        byte[] prefix = concat(idleNonce, int32(seq));
        return hmac(signalingKey[link][C2S], prefix, 0, prefix.length, data, 0, len);
    }

    public synchronized boolean verifySignalingHmacSignature(int link, byte[] data, int len, int seq, byte[] mac) {
        if (link < 0 || link > 1 || signalingKey[link][S2C] == null
                || data == null || len < 0 || len > data.length) {
            return false;
        }
        byte[] prefix = concat(idleNonce, int32(seq));
        return macEquals(hmac(signalingKey[link][S2C], prefix, 0, prefix.length, data, 0, len), mac);
    }

    // =======================================================================================
    // Helpers
    // =======================================================================================

    private int startOf(int callIndex) {
        Integer s = globalSequenceStart.get(callIndex);
        return s == null ? 0 : s;
    }

    private byte[] cryptVoice(byte[] key, byte[] nonce, int globalStart, int blobSeq, byte[] buffer, int len,
                              boolean encrypt) {
        if (buffer == null || len < 0 || len > buffer.length) {
            return null;
        }
        byte[] block = new byte[BLOCK];
        System.arraycopy(nonce, 0, block, 0, CALL_NONCE_LEN);
        block[9] = 0x56;
        System.arraycopy(int32(globalStart), 0, block, 10, 4);
        block[14] = (byte) blobSeq;
        block[15] = 0;
        return cbc(key, block, buffer, 0, len, encrypt);
    }

    private byte[] cryptCallData(int callIndex, byte[] data, int offset, int length, int seq, int type,
                                 boolean encrypt) {
        CallKeys k = calls.get(callIndex);
        if (k == null || data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return null;
        }
        byte[] block = new byte[BLOCK];
        System.arraycopy(k.nonce, 0, block, 0, CALL_NONCE_LEN);
        block[9] = 0x44;
        block[10] = (byte) type;
        block[11] = (byte) seq;
        return cbc(k.dataKey, block, data, offset, length, encrypt);
    }

    private byte[] cryptIdle(byte[] key, byte[] data, int offset, int length, int seq, boolean encrypt) {
        if (key == null || data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return null;
        }
        byte[] block = concat(idleNonce, int32(seq));
        return cbc(key, block, data, offset, length, encrypt);
    }

    /**
     * AES-256-CBC with IV = AES_K(counterBlock); a trailing partial block is XORed with
     * AES_K(previous ciphertext block). Returns length bytes, or null on a crypto failure.
     */
    private static byte[] cbc(byte[] key, byte[] counterBlock, byte[] in, int offset, int length, boolean encrypt) {
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher enc = Cipher.getInstance("AES/ECB/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, k);
            byte[] prev = enc.doFinal(counterBlock);
            Cipher dec = null;
            if (!encrypt) {
                dec = Cipher.getInstance("AES/ECB/NoPadding");
                dec.init(Cipher.DECRYPT_MODE, k);
            }
            byte[] out = new byte[length];
            byte[] buf = new byte[BLOCK];
            int full = length - (length % BLOCK);
            for (int i = 0; i < full; i += BLOCK) {
                if (encrypt) {
                    for (int j = 0; j < BLOCK; j++) {
                        buf[j] = (byte) (in[offset + i + j] ^ prev[j]);
                    }
                    prev = enc.doFinal(buf);
                    System.arraycopy(prev, 0, out, i, BLOCK);
                } else {
                    System.arraycopy(in, offset + i, buf, 0, BLOCK);
                    byte[] p = dec.doFinal(buf);
                    for (int j = 0; j < BLOCK; j++) {
                        out[i + j] = (byte) (p[j] ^ prev[j]);
                    }
                    prev = buf.clone();
                }
            }
            if (full < length) {
                byte[] ks = enc.doFinal(prev);
                for (int j = 0; j < length - full; j++) {
                    out[full + j] = (byte) (in[offset + full + j] ^ ks[j]);
                }
            }
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] wrapKey(byte[] kek, byte[] key) {
        return cbcZeroIv(kek, key, true);
    }

    private static byte[] unwrapKey(byte[] kek, byte[] wrapped) {
        return cbcZeroIv(kek, wrapped, false);
    }

    private static byte[] cbcZeroIv(byte[] kek, byte[] data, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new javax.crypto.spec.IvParameterSpec(new byte[BLOCK]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private byte[] recordingKey() {
        if (dsaPrivateRaw == null || dsaPublicRaw == null) {
            return null;
        }
        return kdf(dsaPrivateRaw, "REC-WRAP", dsaPublicRaw, AES_KEY_LEN);
    }

    /** NIST SP 800-108 counter-mode KDF with HMAC-SHA384. */
    private static byte[] kdf(byte[] secret, String label, byte[] context, int outLen) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(secret, "HmacSHA384"));
            byte[] out = new byte[outLen];
            byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
            int done = 0;
            for (int i = 1; done < outLen; i++) {
                mac.update(int32(i));
                mac.update(labelBytes);
                mac.update((byte) 0);
                mac.update(context);
                mac.update(int32(outLen * 8));
                byte[] t = mac.doFinal();
                int n = Math.min(t.length, outLen - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        if (key == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(key, "HmacSHA384"));
            mac.update(a, aOff, aLen);
            if (b != null) {
                mac.update(b, bOff, bLen);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Constant-time check that given (16..48 bytes) equals the start of computed. */
    private static boolean macEquals(byte[] computed, byte[] given) {
        if (computed == null || given == null || given.length < MIN_MAC_LEN || given.length > computed.length) {
            return false;
        }
        return MessageDigest.isEqual(Arrays.copyOf(computed, given.length), given);
    }

    private boolean verifyWithServerKey(byte[] data, int off, int len, byte[] r, byte[] s) {
        X509Certificate cert = serverCertificate;
        if (cert == null || r == null || s == null || r.length > COORD || s.length > COORD) {
            return false;
        }
        try {
            cert.checkValidity(new Date());    // expiry stays enforced
            byte[] sig = new byte[2 * COORD];
            System.arraycopy(r, 0, sig, COORD - r.length, r.length);
            System.arraycopy(s, 0, sig, 2 * COORD - s.length, s.length);
            Signature v = Signature.getInstance(SIG_ALG);
            v.initVerify(cert.getPublicKey());
            v.update(data, off, len);
            return v.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp384r1"), random);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] encodePublicKey(ECPublicKey key) {
        ECPoint w = key.getW();
        byte[] out = new byte[PUB_LEN];
        out[0] = 0x04;
        System.arraycopy(fixed(w.getAffineX()), 0, out, 1, COORD);
        System.arraycopy(fixed(w.getAffineY()), 0, out, 1 + COORD, COORD);
        return out;
    }

    /** Decodes a 97-byte uncompressed P-384 point, checking that it lies on the curve. */
    private static ECPublicKey decodePublicKey(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != PUB_LEN || raw[0] != 0x04) {
            return null;
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 1 + COORD));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 1 + COORD, PUB_LEN));
        BigInteger p = ((ECFieldFp) P384.getCurve().getField()).getP();
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
            return null;
        }
        BigInteger lhs = y.multiply(y).mod(p);
        BigInteger rhs = x.pow(3).add(P384.getCurve().getA().multiply(x)).add(P384.getCurve().getB()).mod(p);
        if (!lhs.equals(rhs)) {
            return null;
        }
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), P384));
    }

    private static boolean isP384Key(PublicKey key) {
        if (!(key instanceof ECPublicKey)) {
            return false;
        }
        ECParameterSpec ps = ((ECPublicKey) key).getParams();
        return ps.getOrder().equals(P384.getOrder())
                && ps.getCurve().getField().equals(P384.getCurve().getField())
                && ps.getCurve().getA().equals(P384.getCurve().getA())
                && ps.getCurve().getB().equals(P384.getCurve().getB())
                && ps.getGenerator().equals(P384.getGenerator());
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[COORD];
        if (b.length > COORD) {
            System.arraycopy(b, b.length - COORD, out, 0, COORD);
        } else {
            System.arraycopy(b, 0, out, COORD - b.length, b.length);
        }
        return out;
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, o, p.length);
            o += p.length;
        }
        return out;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    // ---- certificates -----------------------------------------------------------------------

    /** Parses PEM (one or more certificates), base64 DER or hex DER. */
    private static List<X509Certificate> parseCertificates(String text) throws CertificateException {
        String t = text.trim();
        byte[] input;
        if (t.contains("-----BEGIN")) {
            input = t.getBytes(StandardCharsets.US_ASCII);
        } else if (t.matches("(?s)[0-9a-fA-F\\s:]+")) {
            String hex = t.replaceAll("[\\s:]", "");
            if (hex.length() % 2 != 0) {
                throw new CertificateException("odd hex length");
            }
            input = new byte[hex.length() / 2];
            for (int i = 0; i < input.length; i++) {
                input[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            input = Base64.getMimeDecoder().decode(t);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(input));
        List<X509Certificate> out = new ArrayList<>();
        for (Certificate c : certs) {
            if (c instanceof X509Certificate) {
                out.add((X509Certificate) c);
            }
        }
        return out;
    }

    /**
     * Walks from the server certificate up through the intermediate bundle, adding each issuer
     * found to chain. With no bundle there is nothing to chain to (the configured certificate is
     * pinned) and true is returned; with a bundle the server certificate must be signed by one of
     * its CA certificates.
     */
    private boolean buildChain(X509Certificate cert, List<X509Certificate> chain) {
        if (intermediates.isEmpty()) {
            return true;
        }
        X509Certificate current = cert;
        while (chain.size() < intermediates.size()) {
            X509Certificate issuer = null;
            for (X509Certificate cand : intermediates) {
                if (chain.contains(cand) || cand == current
                        || !cand.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    current.verify(cand.getPublicKey());
                    issuer = cand;
                    break;
                } catch (GeneralSecurityException e) {
                    // not this one
                }
            }
            if (issuer == null) {
                break;
            }
            if (issuer.getBasicConstraints() < 0) {
                return false;                   // issuer is not a CA
            }
            chain.add(issuer);
            if (issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
                break;                          // reached a self-signed root
            }
            current = issuer;
        }
        return !chain.isEmpty();
    }

    private static boolean nameMatches(X509Certificate cert, String serverName) {
        if (serverName == null) {
            return false;
        }
        String host = serverName.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty()) {
            return false;
        }
        byte[] hostIp = ipLiteral(host);
        boolean hasSanNames = false;
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    int type = (Integer) san.get(0);
                    Object value = san.get(1);
                    if (!(value instanceof String)) {
                        continue;
                    }
                    if (type == 2) {            // dNSName
                        hasSanNames = true;
                        if (hostIp == null && dnsMatches((String) value, host)) {
                            return true;
                        }
                    } else if (type == 7) {     // iPAddress
                        hasSanNames = true;
                        byte[] sanIp = ipLiteral(((String) value).toLowerCase(Locale.ROOT));
                        if (hostIp != null && sanIp != null && Arrays.equals(hostIp, sanIp)) {
                            return true;
                        }
                    }
                }
            }
        } catch (CertificateException e) {
            return false;
        }
        if (hasSanNames) {
            return false;
        }
        String cn = commonName(cert.getSubjectX500Principal());
        if (cn == null) {
            return false;
        }
        if (hostIp != null) {
            byte[] cnIp = ipLiteral(cn.toLowerCase(Locale.ROOT));
            return cnIp != null && Arrays.equals(hostIp, cnIp);
        }
        return dnsMatches(cn, host);
    }

    private static boolean dnsMatches(String pattern, String host) {
        String p = pattern.trim().toLowerCase(Locale.ROOT);
        while (p.endsWith(".")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return false;
        }
        if (p.startsWith("*.")) {
            String suffix = p.substring(1);                     // ".example.com"
            if (suffix.indexOf('.', 1) < 0 || !host.endsWith(suffix)) {
                return false;                                   // no "*.com"-style wildcards
            }
            String label = host.substring(0, host.length() - suffix.length());
            return !label.isEmpty() && label.indexOf('.') < 0;
        }
        return p.equals(host);
    }

    /** The address bytes of an IPv4 (dotted quad) or IPv6 literal, else null. Never uses DNS. */
    private static byte[] ipLiteral(String s) {
        boolean v4 = s.matches("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
        boolean v6 = s.indexOf(':') >= 0 && s.matches("[0-9a-f:.%a-z]+");
        if (!v4 && !v6) {
            return null;
        }
        try {
            return InetAddress.getByName(s).getAddress();   // literal: parsed, not looked up
        } catch (java.net.UnknownHostException e) {
            return null;
        }
    }

    /** The last CN attribute of a subject in RFC 2253 form. */
    private static String commonName(X500Principal principal) {
        String dn = principal.getName(X500Principal.RFC2253);
        String found = null;
        StringBuilder cur = new StringBuilder();
        List<String> rdns = new ArrayList<>();
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\' && i + 1 < dn.length()) {
                cur.append(c).append(dn.charAt(++i));
            } else if (c == ',' || c == '+') {
                rdns.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        rdns.add(cur.toString());
        for (String rdn : rdns) {
            int eq = rdn.indexOf('=');
            if (eq > 0 && rdn.substring(0, eq).trim().equalsIgnoreCase("CN")) {
                String v = rdn.substring(eq + 1).trim();
                StringBuilder u = new StringBuilder();
                for (int i = 0; i < v.length(); i++) {
                    char c = v.charAt(i);
                    if (c == '\\' && i + 1 < v.length()) {
                        c = v.charAt(++i);
                    }
                    u.append(c);
                }
                found = u.toString();
            }
        }
        return found;
    }
}
