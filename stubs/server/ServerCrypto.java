/*
 * STAND-IN for the operator's PTT server (its voice privacy side). Part of the stand-in server in
 * stubs/server (see PttServer). The server's half of the scheme that the client's voice privacy
 * stand-in (stubs/com/milalia/eptt/vplib/JniVoicePrivacy.java, whose header describes it) runs:
 * a long-term ECDSA P-384 key with a certificate the server signs itself for its host name
 * (kept in the data folder, valid for a year), challenges, ECDH key agreement and the keys
 * derived from it, HMAC-SHA384 signatures and AES-256 in the scheme's CBC mode, all with the JDK.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ServerCrypto {

    static final String SIG_ALG = "SHA384withECDSAinP1363Format";
    static final SecureRandom RANDOM = new SecureRandom();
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

    final KeyPair signingKey;
    final String certificatePem;

    /** Loads the server key and certificate from dataDir, or makes new ones for serverName. */
    ServerCrypto(Path dataDir, String serverName) throws Exception {
        Path keyFile = dataDir.resolve("server-key.pk8");
        Path certFile = dataDir.resolve("server-cert.pem");
        if (Files.exists(keyFile) && Files.exists(certFile)) {
            String pem = new String(Files.readAllBytes(certFile), StandardCharsets.US_ASCII);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            boolean current = cert.getNotAfter().getTime() > System.currentTimeMillis() + 86_400_000L
                    && cert.getSubjectX500Principal().getName().equals("CN=" + serverName);
            if (current) {
                PrivateKey priv = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile)));
                signingKey = new KeyPair(cert.getPublicKey(), priv);
                certificatePem = pem;
                return;
            }
        }
        signingKey = newKeyPair();
        certificatePem = selfSignedCertificate(signingKey, serverName);
        Files.write(keyFile, signingKey.getPrivate().getEncoded());
        Files.write(certFile, certificatePem.getBytes(StandardCharsets.US_ASCII));
    }

    /** ECDSA with the server's long-term key: r(48) || s(48). */
    byte[] sign(byte[] data, int off, int len) {
        try {
            Signature s = Signature.getInstance(SIG_ALG);
            s.initSign(signingKey.getPrivate(), RANDOM);
            s.update(data, off, len);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(byte[] publicKey97, byte[] data, byte[] rs) {
        try {
            Signature v = Signature.getInstance(SIG_ALG);
            v.initVerify(publicKey(publicKey97));
            v.update(data);
            return v.verify(rs);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp384r1"), RANDOM);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] raw(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[97];
        out[0] = 4;
        System.arraycopy(fixed(w.getAffineX()), 0, out, 1, 48);
        System.arraycopy(fixed(w.getAffineY()), 0, out, 49, 48);
        return out;
    }

    static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != 97 || raw[0] != 4) {
            throw new GeneralSecurityException("not an uncompressed P-384 point");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 49));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 49, 97));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), P384));
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[48];
        if (b.length > 48) {
            System.arraycopy(b, b.length - 48, out, 0, 48);
        } else {
            System.arraycopy(b, 0, out, 48 - b.length, b.length);
        }
        return out;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    // ---- the keys of one key agreement -----------------------------------------------------------

    /** Keys agreed with one client on its primary link ("P"); the server's directions mirror the client's. */
    static final class SessionKeys {
        final byte[] wrap;
        final byte[] idleC2S;
        final byte[] idleS2C;
        final byte[] sigC2S;
        final byte[] sigS2C;
        final byte[] httpC2S;
        final byte[] httpS2C;
        final byte[] listManagement;
        final byte[] idleNonce;

        SessionKeys(KeyPair serverEphemeral, byte[] clientEphemeral, byte[] serverEphemeralRaw, int uid, byte[] idleNonce)
                throws GeneralSecurityException {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(serverEphemeral.getPrivate());
            ka.doPhase(publicKey(clientEphemeral), true);
            byte[] z = ka.generateSecret();
            byte[] ctx = concat(new byte[] {(byte) (uid >> 8), (byte) uid}, clientEphemeral, serverEphemeralRaw);
            wrap = kdf(z, "VP-WRAP", ctx, 32);
            idleC2S = kdf(z, "IDLE-C2S", ctx, 32);
            idleS2C = kdf(z, "IDLE-S2C", ctx, 32);
            sigC2S = kdf(z, "SIG-P-C2S", ctx, 48);
            sigS2C = kdf(z, "SIG-P-S2C", ctx, 48);
            httpC2S = kdf(z, "HTTP-C2S", ctx, 48);
            httpS2C = kdf(z, "HTTP-S2C", ctx, 48);
            listManagement = kdf(z, "HTTP-LM", ctx, 48);
            this.idleNonce = idleNonce;
            Arrays.fill(z, (byte) 0);
        }

        /** HMAC of a signalling packet: idleNonce || seq || packet[0..len). */
        byte[] signalMac(byte[] key, int seq, byte[] data, int len) {
            return hmac(key, concat(idleNonce, int32(seq)), Arrays.copyOf(data, len));
        }

        byte[] idle(byte[] key, byte[] data, int off, int len, int seq, boolean encrypt) {
            return cbc(key, concat(idleNonce, int32(seq)), data, off, len, encrypt);
        }
    }

    /** A call's key, wrapped for each participant under the key agreed with that participant. */
    static final class CallKey {
        final byte[] key = random(32);
        final byte[] nonce = random(9);
        final byte[] dataKey = kdf(key, "DATA", nonce, 32);

        byte[] wrappedFor(SessionKeys keys) {
            return cbcZeroIv(keys.wrap, key);
        }

        /** Encrypts or decrypts a call data IE: B = nonce || 'D' || type || seq || 0000. */
        byte[] callData(byte[] data, int off, int len, int seq, int type, boolean encrypt) {
            byte[] block = new byte[16];
            System.arraycopy(nonce, 0, block, 0, 9);
            block[9] = 0x44;
            block[10] = (byte) type;
            block[11] = (byte) seq;
            return cbc(dataKey, block, data, off, len, encrypt);
        }
    }

    // ---- primitives -----------------------------------------------------------------------------

    static byte[] kdf(byte[] secret, String label, byte[] context, int outLen) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(secret, "HmacSHA384"));
            byte[] out = new byte[outLen];
            int done = 0;
            for (int i = 1; done < outLen; i++) {
                mac.update(int32(i));
                mac.update(label.getBytes(StandardCharsets.US_ASCII));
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
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(key, "HmacSHA384"));
            for (byte[] p : parts) {
                mac.update(p);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares a received MAC (16 to 48 bytes) with the start of the computed one. */
    static boolean macEquals(byte[] computed, byte[] given) {
        return given != null && given.length >= 16 && given.length <= computed.length
                && MessageDigest.isEqual(Arrays.copyOf(computed, given.length), given);
    }

    /** AES-256-CBC with IV = AES_K(counterBlock); a trailing partial block is XORed with AES_K(last block). */
    static byte[] cbc(byte[] key, byte[] counterBlock, byte[] in, int off, int length, boolean encrypt) {
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher enc = Cipher.getInstance("AES/ECB/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, k);
            Cipher dec = Cipher.getInstance("AES/ECB/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, k);
            byte[] prev = enc.doFinal(counterBlock);
            byte[] out = new byte[length];
            int full = length - length % 16;
            for (int i = 0; i < full; i += 16) {
                byte[] block = Arrays.copyOfRange(in, off + i, off + i + 16);
                if (encrypt) {
                    for (int j = 0; j < 16; j++) {
                        block[j] ^= prev[j];
                    }
                    prev = enc.doFinal(block);
                    System.arraycopy(prev, 0, out, i, 16);
                } else {
                    byte[] p = dec.doFinal(block);
                    for (int j = 0; j < 16; j++) {
                        out[i + j] = (byte) (p[j] ^ prev[j]);
                    }
                    prev = block;
                }
            }
            if (full < length) {
                byte[] ks = enc.doFinal(prev);
                for (int j = 0; j < length - full; j++) {
                    out[full + j] = (byte) (in[off + full + j] ^ ks[j]);
                }
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] cbcZeroIv(byte[] kek, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    // ---- a self-signed X.509 certificate, DER written by hand (the JDK has no public writer) ----

    private static String selfSignedCertificate(KeyPair kp, String cn) throws GeneralSecurityException {
        byte[] alg = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x03}));
        byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[] {0x55, 0x04, 0x03}),
                der(0x0c, cn.getBytes(StandardCharsets.UTF_8))))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, concat(utcTime(now - 3_600_000L), utcTime(now + 365L * 86_400_000L)));
        byte[] serial = der(0x02, new BigInteger(1, random(8)).add(BigInteger.ONE).toByteArray());
        byte[] tbs = der(0x30, concat(der(0xa0, der(0x02, new byte[] {2})), serial, alg, name, validity, name,
                kp.getPublic().getEncoded()));
        Signature s = Signature.getInstance("SHA384withECDSA");
        s.initSign(kp.getPrivate(), RANDOM);
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] cert = der(0x30, concat(tbs, alg, der(0x03, concat(new byte[] {0}, sig))));
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert)
                + "\n-----END CERTIFICATE-----\n";
    }

    private static byte[] utcTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.length;
        if (n < 128) {
            out.write(n);
        } else if (n < 256) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.write(body, 0, n);
        return out.toByteArray();
    }
}
