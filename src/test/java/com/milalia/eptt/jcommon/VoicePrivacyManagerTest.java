/*
 * Plays the server against a KeyFileStore and a SignalConnection. setUp creates and stores the
 * client's keys, installs a self-signed server certificate and wires the connection to a proxy
 * that records sent packets. The tests then run the key agreement with a server-signed ephemeral
 * key and recompute in Java the shared secret, both direction keys and each packet's MAC. The
 * store and the test must derive identical bytes, so a change to the derivation, the context or
 * the trailer layout shows as a mismatch.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import androidkeystore.AndroidKeyStoreProvider;
import app.call.event.KeyFileStore;
import app.core.api.Transport;
import app.signal.SignalConnection;
import com.milalia.eptt.core.common.Packet;
import keystore.KeyStoreHelper;
import ptt.error.ListSyncException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Signalling is signed and checked with the keys agreed with the certified server, through the calls
 * RegistrationProtocol and SignalConnection make; the test plays the server (scheme: JniVoicePrivacy). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoicePrivacyManagerTest {
    private static final String HOST = "ptt.example.net";
    private static final int UID = 0x1234;
    private static final String P1363 = "SHA384withECDSAinP1363Format";
    /**
     * Given to the store as the anti-replay nonce; it leads every MAC input built in trailer.
     */
    private final byte[] nonce = "anti-replay!".getBytes(StandardCharsets.US_ASCII);
    private final List<Packet> sent = new ArrayList<>();
    private KeyPair server;
    private KeyFileStore vp;
    private SignalConnection link;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        KeyStoreHelper.init(context);
        System.loadLibrary("crypto");                // as ESChatService.onCreate does
        System.loadLibrary("jnivp");
        vp = new KeyFileStore(context);
        assertFalse(vp.loadKey());                   // first start: no key file yet
        assertTrue(vp.generateKey());
        server = p384();
        // 0 is the success value both calls return; the certificate names HOST, so the host check
        // passes.
        assertEquals(0, vp.setServerPublicKeyCertificate(certificate(server)));
        assertEquals(0, vp.isServerPublicKeyValid(HOST));
        vp.setVersion(3);
        vp.setAntiReplayNonce(nonce);
        link = new SignalConnection(0, null, null, null, vp);
        // The proxy answers send by recording the packet and returning add's true; every other
        // method returns null.
        link.tcpSocket = (Transport) Proxy.newProxyInstance(Transport.class.getClassLoader(), new Class<?>[] {Transport.class},
                (p, m, a) -> m.getName().equals("send") ? sent.add((Packet) a[0]) : null);
        // Set directly so that sendSignal and verify run without a real connection or
        // registration.
        link.state = SignalConnection.ConnectionState.CONNECTED;
        link.signingEnabled = true;
    }

    @Test
    public void signallingIsSignedAndCheckedWithTheAgreedKeys() throws Exception {
        KeyFileStore restarted = new KeyFileStore(RuntimeEnvironment.getApplication());
        // A second store on the same context reads the key that generateKey stored.
        assertTrue("the stored key is loaded on the next start", restarted.loadKey());
        assertArrayEquals(vp.getEcDsaPublicKey(), restarted.getEcDsaPublicKey());
        // KeyAgreement as RegistrationProtocol.handleKeyAgreement runs it.
        KeyPair ephemeral = p384();
        // ps is the 97-byte point. The P1363 signature is r then s, 48 bytes each for P-384, hence
        // the split at 48 and 96.
        byte[] ps = raw(ephemeral.getPublic());
        byte[] sig = sign(P1363, server.getPrivate(), ps);
        byte[] pc = vp.getEcDhPublicKey();
        assertTrue(vp.keyAgreement(ps, Arrays.copyOf(sig, 48), Arrays.copyOfRange(sig, 48, 96), UID, true));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ephemeral.getPrivate());
        // The ephemeral private key with the client's point gives the same z as the client's
        // private key with ps.
        ka.doPhase(key(pc), true);
        byte[] z = ka.generateSecret();
        // The uid's two bytes big-endian (0x12, 0x34), then the client's point, then the server's:
        // 2 + 97 + 97 = 196 bytes.
        byte[] ctx = concat(new byte[] {(byte) (UID >> 8), (byte) UID}, pc, ps);
        // Each direction has its own label, so a MAC made with one key fails under the other, as
        // the c2s check below shows.
        byte[] c2s = kdf(z, "SIG-P-C2S", ctx);
        byte[] s2c = kdf(z, "SIG-P-S2C", ctx);

        // Outgoing: an IE 12 trailer with the send counter and the first 24 bytes of the MAC.
        for (int seq = 0; seq < 2; seq++) {
            assertTrue(link.sendSignal(header()));
            Packet out = sent.get(seq);
            // The last 30 bytes are length 29, IE 12, the 4-byte counter and 24 MAC bytes (1 + 4 +
            // 24 = 29); the MAC covers everything before them.
            assertArrayEquals(trailer(c2s, seq, out.data, out.len - 30), Arrays.copyOfRange(out.data, out.len - 30, out.len));
        }

        // Incoming: a tampered packet fails, the genuine one passes once and its replay fails.
        Packet tampered = fromServer(s2c, 0);
        // Flips the low bit of the uid's low byte after the MAC was taken, so the recomputed MAC
        // no longer matches.
        tampered.data[3] ^= 1;
        assertFalse(link.verify(tampered));
        assertTrue(link.verify(fromServer(s2c, 0)));
        assertFalse("replayed sequence number", link.verify(fromServer(s2c, 0)));
        // Fails with seq 1 under the wrong key; the next line shows that this failure did not use
        // up seq 1.
        assertFalse("signed with the client-to-server key", link.verify(fromServer(c2s, 1)));
        assertTrue(link.verify(fromServer(s2c, 1)));
    }

    @Test
    public void anEphemeralKeyNotSignedByTheCertifiedServerIsRefused() throws Exception {
        byte[] ps = raw(p384().getPublic());
        // Signed by a fresh key instead of the certified one, so the store must refuse the
        // ephemeral key.
        byte[] forged = sign(P1363, p384().getPrivate(), ps);
        assertFalse(vp.keyAgreement(ps, Arrays.copyOf(forged, 48), Arrays.copyOfRange(forged, 48, 96), UID, true));
        // With no agreed keys, sendSignal throws before reaching the transport's send, which
        // leaves sent empty.
        assertThrows("signed without agreed keys", ListSyncException.class, () -> link.sendSignal(header()));
        assertTrue(sent.isEmpty());
    }

    private static Packet header() {                 // message 17, stream 5, uid, IE (length 2, id 40, 1)
        Packet p = new Packet();
        p.packData(new byte[] {17, 5, 0x12, 0x34, 2, 40, 1}, 0, 7);
        return p;
    }

    /** A server packet as PacketProcessor hands it to verify: header read, IEs next. */
    private Packet fromServer(byte[] key, int seq) throws Exception {
        Packet p = header();
        // The 30-byte trailer goes after the 7 header bytes, and its MAC is taken over those 7.
        p.packData(trailer(key, seq, p.data, p.len), 0, 30);
        // 4 is past the message, the stream and the two uid bytes.
        p.loc = 4;
        return p;
    }

    private byte[] trailer(byte[] key, int seq, byte[] data, int len) throws Exception {
        // MAC input: the nonce, the 4-byte big-endian counter, then the first len bytes of data.
        // Only 24 of the 48 HMAC-SHA384 bytes are kept.
        byte[] mac = mac(key, nonce, int32(seq), Arrays.copyOf(data, len));
        return concat(new byte[] {29, 12}, int32(seq), Arrays.copyOf(mac, 24));
    }

    /** SP 800-108 counter mode with HMAC-SHA384, one 48-byte block. */
    private static byte[] kdf(byte[] secret, String label, byte[] ctx) throws Exception {
        // Input: counter 1, the ASCII label, one zero byte, the context, then the output length in
        // bits, 48 * 8 = 384. One HMAC-SHA384 output gives all 48 bytes.
        return mac(secret, int32(1), label.getBytes(StandardCharsets.US_ASCII), new byte[1], ctx, int32(48 * 8));
    }

    private static byte[] mac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA384");
        mac.init(new SecretKeySpec(key, "HmacSHA384"));
        return mac.doFinal(concat(parts));
    }

    private static byte[] int32(int v) {
        // Big-endian, as ByteBuffer writes by default: 1 gives 00 00 00 01.
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static KeyPair p384() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp384r1"));
        return g.generateKeyPair();
    }

    private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** The 97-byte uncompressed point ends a P-384 SubjectPublicKeyInfo. */
    private static byte[] raw(PublicKey key) {
        byte[] spki = key.getEncoded();
        // The point is 0x04 then X and Y of 48 bytes each: 1 + 48 + 48 = 97.
        return Arrays.copyOfRange(spki, spki.length - 97, spki.length);
    }

    private PublicKey key(byte[] point) throws Exception {
        byte[] spki = server.getPublic().getEncoded();
        // The prefix holds only the algorithm, the curve and the bit string's header, so any P-384
        // key's prefix fits the client's point.
        byte[] spkiPrefix = Arrays.copyOf(spki, spki.length - 97);  // same curve, another point
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(spkiPrefix, point)));
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        Arrays.stream(parts).forEach(b::put);
        return b.array();
    }

    /** A self-signed certificate for HOST, base64 DER as the configuration may carry it. */
    private static String certificate(KeyPair kp) throws Exception {
        long now = System.currentTimeMillis();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA384);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        X500Name name = new X500Name("CN=" + HOST);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Valid from an hour before (3,600,000 ms) to a day after (86,400,000 ms), so setUp's
        // check falls well inside the window.
        tbs.setStartDate(new Time(new Date(now - 3_600_000L)));
        tbs.setEndDate(new Time(new Date(now + 86_400_000L)));
        tbs.setSignature(alg);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate body = tbs.generateTBSCertificate();
        // The certificate's signature is DER-encoded ECDSA, unlike the P1363 r-and-s form that
        // signs the ephemeral key.
        byte[] signature = sign("SHA384withECDSA", kp.getPrivate(), body.getEncoded());
        // A certificate is the SEQUENCE of the to-be-signed part, the algorithm and the signature
        // as a BIT STRING.
        byte[] der = new DERSequence(new ASN1Encodable[] {body, alg, new DERBitString(signature)}).getEncoded();
        return Base64.getEncoder().encodeToString(der);
    }
}
