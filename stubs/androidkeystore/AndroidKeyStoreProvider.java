// Stand-in for Android's "AndroidKeyStore" JCA provider (android.security.keystore2.
// AndroidKeyStoreProvider and its KeyStore / KeyPairGenerator SPIs, backed by keystore2 and
// Keymint on a device), which Robolectric does not offer: Robolectric 4.18's shadows have no
// AndroidKeyStore, and KeyStore.getInstance("AndroidKeyStore") fails there
// (robolectric/robolectric#1517, #1518).
//
// What it does, for keystore/KeyStoreHelper.java:
//  - KeyStore "AndroidKeyStore": entries kept in memory for the life of the process (a device keeps
//    them in secure hardware across restarts); load(null) is required as on Android.
//  - KeyPairGenerator "RSA": initialised with android.security.keystore.KeyGenParameterSpec or the
//    older android.security.KeyPairGeneratorSpec; the alias, key size, public exponent and
//    certificate subject/serial/validity are read from the spec. It makes a real RSA key pair with
//    the JDK, a real self-signed X.509 certificate (SHA256withRSA) for the public key, and stores
//    both under the alias.
//  - Cipher "RSA/ECB/PKCS1Padding" (alias "RSA/NONE/PKCS1Padding", the name KeyStoreHelper asks
//    for, which the JDK's own providers do not know; Android's providers accept it), done by the
//    JDK's RSA/ECB/PKCS1Padding cipher.
//  - The keys are ordinary JDK RSA keys. Unlike a device, the private key material is not kept out
//    of the process, and the spec's purposes, paddings, digests and user-authentication settings
//    are not enforced.
// Call install() once where the program starts under Robolectric. Nothing here changes the tunable
// disableLocalEncryption.
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String PROVIDER_NAME = "AndroidKeyStore";

    /** Android's defaults for a generated key's self-signed certificate. */
    private static final X500Principal DEFAULT_SUBJECT = new X500Principal("CN=fake");
    private static final BigInteger DEFAULT_SERIAL = BigInteger.ONE;
    private static final Date DEFAULT_NOT_BEFORE = new Date(0L);             // 1970-01-01
    private static final Date DEFAULT_NOT_AFTER = new Date(2461449600000L);  // 2048-01-01
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    /** The key store's contents: alias to entry, shared by every KeyStore instance. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final class Entry {
        final Key key;                 // PrivateKey or SecretKey; null for a certificate entry
        final Certificate[] chain;     // chain for a private key, or the single trusted certificate
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public AndroidKeyStoreProvider() {
        super(PROVIDER_NAME, "1.0", "AndroidKeyStore stand-in: in-memory key store, JDK RSA keys");
        // Only KeyStore, the RSA KeyPairGenerator and the RSA PKCS#1 cipher are registered here.
        // Android's AndroidKeyStore provider also offers EC key pairs and AES and HMAC key
        // generators, which fail here with NoSuchAlgorithmException.
        putService(new Service(this, "KeyStore", PROVIDER_NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaKeyPairGenerator();
            }
        });
    }

    // The Cipher service (instance initializer, runs with the constructor).
    {
        putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", RsaPkcs1Cipher.class.getName(),
                java.util.Arrays.asList("RSA/NONE/PKCS1Padding", "RSA/None/PKCS1Padding"), null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return new RsaPkcs1Cipher();
            }
        });
    }

    /** Registers the provider with java.security.Security, once. */
    public static synchronized void install() {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    // ---------------------------------------------------------------------------------------
    // KeyStore

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
            if (password != null) {
                throw new IllegalArgumentException("password not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            // The stored JDK key object itself is returned, so a private key's getEncoded gives
            // its PKCS#8 bytes, whereas Android returns a key-store handle whose getEncoded is
            // null.
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.key == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        /**
         * KeyStore.setEntry is not overridden. With Android's KeyProtection it falls to
         * KeyStoreSpi's default, which accepts only a PasswordProtection and throws
         * KeyStoreException, whereas Android imports the key under those settings.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof PrivateKey) {
                if (chain == null || chain.length == 0) {
                    throw new KeyStoreException("Must supply at least one Certificate with PrivateKey");
                }
                ENTRIES.put(alias, new Entry(key, chain.clone()));
            } else if (key instanceof SecretKey) {
                ENTRIES.put(alias, new Entry(key, null));
            } else {
                throw new KeyStoreException("Only PrivateKey and SecretKey are supported");
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (cert == null) {
                throw new NullPointerException("cert == null");
            }
            Entry e = ENTRIES.get(alias);
            if (e != null && e.key != null) {
                throw new KeyStoreException("Entry exists and is not a trusted certificate");
            }
            ENTRIES.put(alias, new Entry(null, new Certificate[] {cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> me : ENTRIES.entrySet()) {
                Certificate[] chain = me.getValue().chain;
                if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                    return me.getKey();
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // KeyPairGenerator

    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {

        private String alias;
        private int keySize;
        private BigInteger publicExponent;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException(KeyGenParameterSpec.class.getName() + " or "
                    + KeyPairGeneratorSpec.class.getName() + " required to initialize this KeyPairGenerator");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            AlgorithmParameterSpec algSpec;
            int size;
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                algSpec = spec.getAlgorithmParameterSpec();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                String type = spec.getKeyType();
                if (type != null && !"RSA".equalsIgnoreCase(type)) {
                    throw new InvalidAlgorithmParameterException("Key type " + type + " does not match RSA");
                }
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                algSpec = spec.getAlgorithmParameterSpec();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported params class: "
                        + (params == null ? "null" : params.getClass().getName()) + ". Supported: "
                        + KeyGenParameterSpec.class.getName() + ", " + KeyPairGeneratorSpec.class.getName());
            }
            if (alias == null || alias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("Keystore alias must be set");
            }
            publicExponent = RSAKeyGenParameterSpec.F4;
            if (algSpec instanceof RSAKeyGenParameterSpec) {
                RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) algSpec;
                if (size > 0 && size != rsa.getKeysize()) {
                    throw new InvalidAlgorithmParameterException("RSA key size must match between key size ("
                            + size + ") and RSAKeyGenParameterSpec (" + rsa.getKeysize() + ")");
                }
                size = rsa.getKeysize();
                if (rsa.getPublicExponent() != null) {
                    publicExponent = rsa.getPublicExponent();
                }
            } else if (algSpec != null) {
                throw new InvalidAlgorithmParameterException("RSA may only use RSAKeyGenParameterSpec");
            }
            keySize = size > 0 ? size : DEFAULT_RSA_KEY_SIZE;
            if (subject == null) subject = DEFAULT_SUBJECT;
            if (serial == null) serial = DEFAULT_SERIAL;
            if (notBefore == null) notBefore = DEFAULT_NOT_BEFORE;
            if (notAfter == null) notAfter = DEFAULT_NOT_AFTER;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator jdk = jdkRsaGenerator();
                RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(keySize, publicExponent);
                if (random != null) {
                    jdk.initialize(rsaSpec, random);
                } else {
                    jdk.initialize(rsaSpec);
                }
                KeyPair kp = jdk.generateKeyPair();
                Certificate cert = selfSignedCertificate(kp, subject, serial, notBefore, notAfter);
                // Generating under an existing alias replaces that entry, as on Android.
                ENTRIES.put(alias, new Entry(kp.getPrivate(), new Certificate[] {cert}));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to generate RSA key pair for " + alias, e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Cipher RSA/ECB/PKCS1Padding (= RSA/NONE/PKCS1Padding), done by the JDK's cipher.

    public static final class RsaPkcs1Cipher extends CipherSpi {
        private final Cipher jdk;

        public RsaPkcs1Cipher() throws NoSuchAlgorithmException {
            Cipher found = null;
            Provider[] providers = Security.getProviders("Cipher.RSA");
            if (providers != null) {
                for (Provider p : providers) {
                    if (PROVIDER_NAME.equals(p.getName())) continue;
                    try {
                        found = Cipher.getInstance("RSA/ECB/PKCS1Padding", p);
                        break;
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException ignored) {
                    }
                }
            }
            if (found == null) {
                throw new NoSuchAlgorithmException("No RSA/ECB/PKCS1Padding cipher outside " + PROVIDER_NAME);
            }
            jdk = found;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("Unsupported mode " + mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Unsupported padding " + padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return jdk.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return jdk.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    /** The first installed RSA KeyPairGenerator that is not this provider (the JDK's). */
    private static KeyPairGenerator jdkRsaGenerator() throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders("KeyPairGenerator.RSA");
        if (providers != null) {
            for (Provider p : providers) {
                if (!PROVIDER_NAME.equals(p.getName())) {
                    return KeyPairGenerator.getInstance("RSA", p);
                }
            }
        }
        throw new NoSuchAlgorithmException("No RSA KeyPairGenerator outside " + PROVIDER_NAME);
    }

    // ---------------------------------------------------------------------------------------
    // Self-signed X.509 v1 certificate, DER-encoded by hand and parsed by the JDK's
    // CertificateFactory, signed with SHA256withRSA by the new private key.

    /** DER of AlgorithmIdentifier { sha256WithRSAEncryption (1.2.840.113549.1.1.11), NULL }. */
    private static final byte[] SHA256_WITH_RSA = {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00
    };

    static Certificate selfSignedCertificate(KeyPair kp, X500Principal subject, BigInteger serial,
                                             Date notBefore, Date notAfter) throws Exception {
        byte[] name = subject.getEncoded();
        byte[] tbs = der(0x30,
                der(0x02, serial.toByteArray()),
                SHA256_WITH_RSA,
                name,
                der(0x30, time(notBefore), time(notAfter)),
                name,
                kp.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(kp.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bitString = new byte[sig.length + 1];  // leading 0: no unused bits
        System.arraycopy(sig, 0, bitString, 1, sig.length);
        byte[] cert = der(0x30, tbs, SHA256_WITH_RSA, der(0x03, bitString));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /** UTCTime for 1950..2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5). */
    private static byte[] time(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat fmt = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, fmt.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** A DER tag-length-value with the given contents concatenated. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (len > 0xffffff) ? 4 : (len > 0xffff) ? 3 : (len > 0xff) ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write((len >>> (8 * i)) & 0xff);
            }
        }
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
