/*
 * Keeps named AES keys in shared preferences, each wrapped by an RSA key pair that the Android
 * Keystore holds under one alias, and uses them to encrypt and decrypt strings and byte arrays.
 * init opens the preferences and creates the RSA pair if it is absent. The encrypt methods unwrap
 * the named AES key through retrieveKey, or generate and store a new 256-bit one, then put the
 * 16-byte CBC IV in front of the ciphertext; the decrypt methods split it off again. A tunable
 * flag bypasses all of this: the data methods return their input unchanged, and storeKey and
 * retrieveKey keep keys as given. All state is static; prefs must be set by init before any key
 * can be stored or read.
 */
package keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("WeakerAccess")
public class KeyStoreHelper {

    private static final String TAG = "KSH";

    private static final String RSA_KEY_ALG = KeyProperties.KEY_ALGORITHM_RSA;
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * The single RSA entry in the Android Keystore; every master-key lookup, creation and deletion
     * uses this alias.
     */
    private static final String KEY_ALIAS = "EPTT_KSH_ALIAS";
    private static final int KEY_SIZE = 2048;

    /**
     * Opened in init with mode 0, which is Context.MODE_PRIVATE, so only this app can read the
     * wrapped keys.
     */
    private static final String PREF_KEY_PREFS = "eschat-prefs";

    /**
     * Encryption lets the cipher choose a random IV, so decryption needs that IV, which is why it
     * is stored in front of each ciphertext.
     */
    private static final String MASTER_CIPHER_ALGO = KeyProperties.KEY_ALGORITHM_AES
            + "/" + KeyProperties.BLOCK_MODE_CBC
            + "/" + "PKCS5Padding";

    /**
     * True only while createKeys is generating the pair; keyExists reports false during that
     * window.
     */
    public static boolean creatingKey;

    /**
     * Guards init and destroy; the key and data methods read prefs without taking it.
     */
    public static final Object lock = new Object();
    /**
     * Null until init runs with encryption enabled; until then storeKey returns false, retrieveKey
     * returns null and removeKey does nothing.
     */
    public static SharedPreferences prefs;

    public static void init(Context context) {
        // Under the bypass, init returns before setting prefs.
        if (PlatformTunablesHelper.tunables().disableLocalEncryption){
            logWarning("Bypass KeyStoreHelper enabled");
            return;
        }

        // Holding the lock keeps two concurrent inits from both generating the pair, because
        // createKeys checks keyExists first.
        synchronized (lock) {
            if (prefs == null) {
                prefs = context.getSharedPreferences(PREF_KEY_PREFS, 0);
            }

            try {
                createKeys();
            }
            catch (Exception e) {
                // A failure is only logged and init returns normally; later wrap and unwrap calls
                // then fail and return null or false.
                final String msg = "Failed to create key store helper. WE ARE DOOMED: " + e.toString();
                // Falls back to the platform Log when the Debugger has not been set up yet.
                if (Debugger.getInstance() == null) {
                    Log.e(TAG, msg);
                }
                else {
                    Debugger.e(TAG, msg);
                }
            }
        }
    }

    public static boolean hasKey(String name) {
        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return true;
        }
        // This fully unwraps the stored key, so an entry that can no longer be decrypted counts as
        // absent.
        return retrieveAesKey(name) != null;
    }

    /**
     * Wraps the key text with the RSA public key from the alias's certificate and stores the
     * result as Base64 under name. Returns the commit result, or false if prefs is null, the
     * certificate is missing or encryption throws.
     */
    public static boolean storeKey(String key, String name) {
        Debugger.i(TAG, "storeKey key for name = " + name);

        if (prefs == null) {
            Debugger.w(TAG, "sharedPref is null");
            return false;
        }

        String key2store =  key;

        if (!PlatformTunablesHelper.tunables().disableLocalEncryption) {

            Debugger.i(TAG, "encrypt key using master RSA key");
            // Reset to null so any failure below ends in the false branch instead of storing the
            // key unwrapped.
            key2store = null;
            try {
                Certificate cert = getCertificate();

                if (cert != null) {

                    PublicKey pubKey = cert.getPublicKey();
                    final Cipher cipher = getRsaCipher();
                    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                    // With 2048-bit RSA and PKCS#1 padding the input may be at most 245 bytes; a
                    // 32-byte AES key in Base64 with DEFAULT's trailing newline is 45 bytes.
                    final byte[] keyBytes = key.getBytes();
                    final byte[] encryptedKeyBytes = cipher.doFinal(keyBytes);

                    key2store = Base64.encodeToString(encryptedKeyBytes, Base64.DEFAULT);
                }
            }
            catch (Exception e) {
                Debugger.e(TAG, "Exception encrypting data with master key: ", e);
            }
        }

        if (key2store != null) {
            SharedPreferences.Editor editor = prefs.edit();
            Debugger.i(TAG, "storeKey encrypted key bytes length " + key2store.length());
            editor.putString(name, key2store);
            // commit writes synchronously and reports whether the write succeeded.
            return editor.commit();
        }
        else {
            Debugger.e(TAG, "Failed to store key for " + name);
            return false;
        }
    }

    public static String encryptAesString(String data, String name) {
        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return data;
        }

        Debugger.i(TAG, "encryptAESData length =" + data.length());
        SecretKey secretKey = retrieveAesKey(name);

        // First use of a name: a fresh key is generated and stored as Base64 text, so that
        // retrieveAesKey can decode it back to raw bytes.
        if (secretKey == null) {
            //need to generate key
            secretKey = generateAesKey();
            if (secretKey == null) {
                Debugger.e(TAG, "Failed to generate AES key for name = " + name);
                return null;
            }

            storeKey(Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT), name);
        }

        String encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance(MASTER_CIPHER_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] dataBytes = data.getBytes();
            byte[] encryptedData = cipher.doFinal(dataBytes);
            byte[] iv = cipher.getIV();

            // Output layout: 16-byte IV followed by the ciphertext
            final int ivLen = 16;
            // Example: a 10-byte string pads to one 16-byte block, so combo is 32 bytes and the
            // Base64 output is 44 characters plus a newline.
            byte[] combo = new byte[encryptedData.length + ivLen];
            System.arraycopy(iv, 0, combo, 0, ivLen);
            System.arraycopy(encryptedData, 0, combo, ivLen, encryptedData.length);

            encrypted = Base64.encodeToString(combo, Base64.DEFAULT);
        }
        catch (Exception e) {
            Debugger.e(TAG, "encryptAES failed to get cipher " + e.toString());
            return null;
        }
        return encrypted;
    }

    /**
     * Reverses encryptAesString: decodes the Base64, takes the first 16 bytes as the IV and
     * decrypts the rest with the named key. Returns null when the key is missing or any step
     * throws.
     */
    public static String decryptAesString(String data, String name) {

        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return data;
        }

        Debugger.i(TAG, "decryptAESData length =" + data.length());
        SecretKey secretKey = retrieveAesKey(name);

        if (secretKey == null) {
            //Failed to retrieve key
            return null;
        }

        String decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance(MASTER_CIPHER_ALGO);
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);

            final int ivLen = 16;

            byte[] iv = new byte[ivLen];
            // Input that decodes to fewer than 16 bytes gives a negative array size; the exception
            // is caught and null is returned.
            byte[] dataBytes = new byte[decoded.length - ivLen];
            System.arraycopy(decoded, 0, iv, 0, ivLen);
            System.arraycopy(decoded, ivLen, dataBytes, 0, decoded.length - ivLen);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] decryptStr = cipher.doFinal(dataBytes);
            // Uses the platform default charset, which matches getBytes in encryptAesString.
            decrypted = new String(decryptStr);

        }
        catch (Exception e) {
            Debugger.e(TAG, "decryptAES failed to get cipher " + e.toString());
            return null;
        }
        return decrypted;
    }

    /**
     * Same flow as encryptAesString, including key generation on first use, but returns the raw
     * IV-plus-ciphertext bytes without Base64.
     */
    public static byte[] encryptAesBytes(byte[] data, String name) {
        if (PlatformTunablesHelper.tunables().disableLocalEncryption){
            return data;
        }

        Debugger.i(TAG, "encryptAESData length =" + data.length);
        SecretKey secretKey = retrieveAesKey(name);

        if (secretKey == null) {
            //need to generate key
            secretKey = generateAesKey();
            if (secretKey == null) {
                Debugger.e(TAG, "Failed to generate AES key for name = " + name);
                return null;
            }

            storeKey(Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT), name);
        }

        try {
            Cipher cipher = Cipher.getInstance(MASTER_CIPHER_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] encryptedData = cipher.doFinal(data);

            byte[] iv = cipher.getIV();
            final int ivLen = 16;
            byte[] combo = new byte[encryptedData.length + ivLen];
            System.arraycopy(iv, 0, combo, 0, ivLen);
            System.arraycopy(encryptedData, 0, combo, ivLen, encryptedData.length);

            return combo;
        }
        catch (Exception e) {
            Debugger.e(TAG, "encryptAES failed to get cipher " + e);
        }

        return null;
    }

    /**
     * Expects the layout produced by encryptAesBytes: a 16-byte IV followed by the ciphertext.
     * Input shorter than 16 bytes, or ciphertext that fails to decrypt, returns null.
     */
    public static byte[] decryptAesBytes(byte[] data, String name) {

        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return data;
        }

        Debugger.i(TAG, "decryptAESData length =" + data.length);
        SecretKey secretKey = retrieveAesKey(name);

        if (secretKey == null) {
            //Failed to retrieve key
            return null;
        }

        try {
            final int ivLen = 16;
            byte[] iv = new byte[ivLen];
            byte[] dataBytes = new byte[data.length - ivLen];
            Cipher cipher = Cipher.getInstance(MASTER_CIPHER_ALGO);

            System.arraycopy(data, 0, iv, 0, ivLen);
            System.arraycopy(data, ivLen, dataBytes, 0, data.length - ivLen);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(dataBytes);

        }
        catch (Exception e) {
            Debugger.e(TAG, "decryptAESData failed to get cipher " + e);
            return null;
        }
    }

    /**
     * Unwraps the stored entry through retrieveKey and Base64-decodes it into an AES key spec. The
     * key length is whatever was stored, which is 32 bytes for keys from generateAesKey. Returns
     * null for a missing, empty or undecryptable entry.
     */
    public static SecretKey retrieveAesKey(String name) {

        SecretKey secretKey = null;

        String keyB64 = retrieveKey(name);

        if (keyB64 != null && keyB64.length() > 0) {
            byte[] key = Base64.decode(keyB64, 0);
            secretKey = new SecretKeySpec(key, "AES");
        }
        else {
            Debugger.w(TAG, "retrieveAESKey error retrieving key for name = " + name);
        }

        return secretKey;
    }

    /**
     * Creates a 256-bit key from the default provider without storing it; callers persist it with
     * storeKey. Returns null only if the AES generator is unavailable.
     */
    public static SecretKey generateAesKey() {

        Debugger.i(TAG, "generateAesKey key");
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        }
        catch (Exception e) {
            return null;
        }

        final int keySize = 256;
        keyGenerator.init(keySize);

        SecretKey secretKey =  keyGenerator.generateKey();
        Debugger.i(TAG, "generateAesKey key = " +  secretKey.getEncoded().length);
        return secretKey;
    }

    /**
     * Removes one named wrapped key; the master pair and the other entries are left in place.
     */
    public static void removeKey(String name) {
        Debugger.i(TAG, "removeKey for name = " + name);

        if (prefs == null) {
            Debugger.w(TAG, "sharedPref is null");
            return;
        }
        SharedPreferences.Editor sharedPrefeditor = prefs.edit();
        sharedPrefeditor.remove(name);
        sharedPrefeditor.commit();
    }

    /**
     * Deletes the master key; the keys stored wrapped under it can no longer be read, so the
     * locally encrypted data is reset.
     */
    public static void destroy() {
        synchronized (lock) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                // The wrapped entries in prefs are kept. After this, keyExists reports false, so
                // the next init generates a new pair under the same alias.
                keyStore.deleteEntry(KEY_ALIAS);
            } catch (Exception e) {
                Debugger.e(TAG, "Exception deleting master key: ", e);
            }
        }
    }

    /**
     * Returns the unwrapped key text for name. Under the bypass it returns the stored string as
     * is; otherwise it RSA-decrypts the Base64 entry with the private key. Returns null if prefs
     * is null, the entry is missing or empty, or decryption throws.
     */
    public static String retrieveKey(String name) {

        Debugger.i(TAG, "retrieveKey retrieving key for name = " + name);

        if (prefs == null) {
            Debugger.w(TAG, "sharedPref is null");
            return null;
        }

        final String keyB64 = prefs.getString(name, null);
        String key2retrieve = null;


        // An empty stored string is treated the same as a missing one.
        if (keyB64 != null && keyB64.length() > 0) {
            if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
                key2retrieve =  keyB64;

            } else {
                Debugger.i(TAG, "decrypt key using master RSA key");
                try {
                    PrivateKey privateKey = getPrivateKey();
                    final Cipher cipher = getRsaCipher();
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    final byte[] encryptedKeyBytes = android.util.Base64.decode(keyB64, Base64.DEFAULT);
                    final byte[] keyBytes = cipher.doFinal(encryptedKeyBytes);
                    key2retrieve = new String(keyBytes);
                } catch (Exception e) {
                    Debugger.e(TAG, "Exception decrypting data with master key: ", e);
                }
            }
        }
        else {
            Debugger.w(TAG, "retrieveKey error retrieving key for name = " + name);
        }

        return key2retrieve;
    }

    //############################################
    // Master Key Management
    //############################################

    public static void createKeys() throws RuntimeException {
        // Returns early when the alias is already present, so init can run more than once without
        // replacing the pair.
        if (keyExists()) {
            logWarning("keys already exist for " + KEY_ALIAS);
            return;
        }
        logWarning("create keys for " + KEY_ALIAS);

        // Reset in the finally block, so an exception cannot leave keyExists stuck returning
        // false.
        creatingKey = true;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
            // The PKCS#1 encryption padding matches the transformation from getRsaCipher. F4 is
            // the public exponent 65537. No user authentication is needed, so the key works
            // without an unlock prompt.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT  | KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(KEY_SIZE, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512)
                    .setUserAuthenticationRequired(false);
            kpg.initialize(builder.build());

            // The AndroidKeyStore provider stores the generated pair under KEY_ALIAS with a
            // certificate, which getCertificate later reads.
            KeyPair kp = kpg.generateKeyPair();
            PublicKey pub = kp.getPublic();

            Debugger.s(TAG, "Public Key is: " + pub.toString());

        }
        catch (NoSuchProviderException|NoSuchAlgorithmException| InvalidAlgorithmParameterException e) {
            // Checked provider errors are rethrown unchecked; init catches them along with any
            // other exception.
            throw new RuntimeException(e);
        }
        finally {
            creatingKey = false;
        }
        logWarning("done creating keys for " + KEY_ALIAS);
    }

    /**
     * Encrypts a small block directly with the RSA public key; a 2048-bit key gives 256 bytes of
     * output. Returns the input unchanged under the bypass, and null if the certificate is missing
     * or encryption throws, for example when the input is longer than 245 bytes.
     */
    public static byte[] encryptWithMasterKey(byte[] bdata) {
        byte[] encbdata = bdata;

        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return encbdata;
        }

        Debugger.i(TAG, "encrypt key using master RSA key");
        try {
            Certificate cert = getCertificate();

            if (cert != null) {

                PublicKey pubKey = cert.getPublicKey();
                final Cipher cipher = getRsaCipher();
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                encbdata = cipher.doFinal(bdata);
            }
            else {
                encbdata = null;
            }
        }
        catch (Exception e) {
            Debugger.e(TAG, "Exception encrypting bdata with master key: ", e);
            encbdata = null;
        }
        return encbdata;
    }

    /**
     * Reverses encryptWithMasterKey with the private key. Returns the input under the bypass and
     * null on any failure.
     */
    public static byte[] decryptWithMasterKey(byte[] encdata) {

        byte[] data = encdata;

        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return data;
        }

        Debugger.i(TAG, "decrypt key using master RSA key");
        try {
            PrivateKey privateKey = getPrivateKey();
            final Cipher cipher = getRsaCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            data = cipher.doFinal(encdata);
        } catch (Exception e) {
            Debugger.e(TAG, "Exception decrypting bdata with master key: ", e);
            data = null;
        }

        return data;
    }

    /**
     * Creates a new Cipher on each call because Cipher instances keep state and are not shared
     * between threads.
     */
    public static Cipher getRsaCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(RSA_KEY_ALG + "/" + "NONE" + "/" +
                KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
    }

    /**
     * load(null) opens the Android Keystore without an input stream. getKey returns null when the
     * alias is absent, and any exception is logged and also gives null.
     */
    public static PrivateKey getPrivateKey() {

        PrivateKey key = null;
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            ks.load(null);
            key = (PrivateKey)ks.getKey(KEY_ALIAS, null);
        } catch (Exception e) {
            Debugger.s(TAG, "Fail getPrivateKey: " + KEY_ALIAS);
            Debugger.e(TAG, e.getMessage(), e);
            key = null;
        }
        return key;
    }

    /**
     * Returns null when the alias is absent or the keystore cannot be loaded; storeKey and
     * encryptWithMasterKey treat null as a failure.
     */
    public static Certificate getCertificate() {

        KeyStore ks;
        Certificate cert = null;
        try {
            ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            ks.load(null);
            cert = ks.getCertificate(KEY_ALIAS);
        } catch (Exception e) {
            Debugger.s(TAG, "Fail getCertificate: " + KEY_ALIAS);
            Debugger.e(TAG, e.getMessage(), e);
        }
        return cert;
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean keyExists() {

        if (PlatformTunablesHelper.tunables().disableLocalEncryption) {
            return true;
        }

        // The flag is logged before it is checked, so the log shows whether a generation was in
        // progress.
        final String msg = "isSigningKey alias=" + KEY_ALIAS + ", creating=" + creatingKey;
        if (Debugger.getInstance() == null) {
            Log.i(TAG, msg);
        }
        else {
            Debugger.i(TAG, msg);
        }

        // TODO:  try to remove this.
        if (creatingKey) {
            return false;
        }

        // Any keystore exception is treated as a missing key, so createKeys will try to generate
        // the pair.
        boolean exists = true;
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            ks.load(null);
            exists = ks.containsAlias(KEY_ALIAS);
        } catch (Exception e) {
            Debugger.w(TAG, e.getMessage(), e);
            exists = false;
        }
        return exists;
    }

    /**
     * Sends warnings to the Debugger when one exists, and otherwise to the platform Log, so they
     * can be logged before the Debugger is set up.
     */
    public static void logWarning(String msg) {
        if (Debugger.getInstance() == null) {
            Log.w(TAG, msg);
        }
        else {
            Debugger.w(TAG, msg);
        }
    }

}
