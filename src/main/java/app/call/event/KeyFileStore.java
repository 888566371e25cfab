/*
 * Creates and persists a key pair for voice privacy. generateKey takes a 145-byte blob from the
 * base class, installs its split halves with setEcDsaKey, then encrypts the whole blob with the
 * master key and writes it to the private file "keyfileE". loadKey reads and decrypts that file
 * and installs the halves again. Both methods log failures and return false instead of throwing.
 */
package app.call.event;

import android.content.Context;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

import app.ptt.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import keystore.KeyStoreHelper;

public class KeyFileStore extends VoicePrivacyManager {

    /**
     * Used only to open the app's private key file.
     */
    public Context context;

    public KeyFileStore(Context context) {
        this.context = context;
    }

    @Override
    public boolean generateKey() {
        String tag = "AVP";
        boolean status = false;
        Debugger.i(tag, "generateKey.");
        byte[] ecDsaKey = generateEcDsaKey();
        // Any other length is rejected before the blob is split.
        if (ecDsaKey == null || ecDsaKey.length != 145) {
            Debugger.e(tag, "Unable to generate EcDsaKey");
            return status;
        }
        LogUtil.logWithValue(LogUtil.buildMessage("generateEcDsaKey done length = "), ecDsaKey.length, tag);
        byte[] privKey = new byte[48];
        byte[] pubKey = new byte[97];
        // Bytes 0 to 47 form the private part and bytes 48 to 144 the public part.
        System.arraycopy(ecDsaKey, 0, privKey, 0, 48);
        System.arraycopy(ecDsaKey, 48, pubKey, 0, 97);
        // The key is installed before it is saved. If saving then fails, the key stays set in
        // memory but generateKey returns false.
        if (!setEcDsaKey(privKey, pubKey)) {
            Debugger.e(tag, "failed to generate ec dsa key");
            return false;
        }
        FileOutputStream fos = null;
        try {
            Debugger.i(tag, "save key.");
            byte[] keyBytes = KeyStoreHelper.encryptWithMasterKey(ecDsaKey);
            // If encryption returns null, no file is opened and status stays false.
            if (keyBytes != null) {
                fos = context.openFileOutput("keyfileE", Context.MODE_PRIVATE);
                // writeKeyBytes closes fos itself; the second close in the finally block ignores
                // any error.
                status = writeKeyBytes(fos, keyBytes);
            }
        } catch (Exception e) {
            Debugger.e(tag, "failure writing keyfile", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return status;
    }

    @Override
    public boolean loadKey() {
        boolean status = false;
        FileInputStream fis = null;
        String tag = "AVP";
        ByteArrayOutputStream output = null;
        try {
            Debugger.i(tag, "load key");
            byte[] buffer = new byte[1024];
            int readCount = 0;
            output = new ByteArrayOutputStream();
            // A missing file throws here; the catch logs it and false is returned.
            fis = context.openFileInput("keyfileE");
            while ((readCount = fis.read(buffer)) != -1) {
                output.write(buffer, 0, readCount);
            }
            byte[] decryptedKeyBytes = KeyStoreHelper.decryptWithMasterKey(output.toByteArray());
            byte[] privKey1 = new byte[48];
            byte[] pubKey1 = new byte[97];
            // These copies run before the length check. A decrypted array shorter than 145 bytes,
            // or null, throws, and the catch turns that into false. A longer array passes the
            // copies but fails the check below.
            System.arraycopy(decryptedKeyBytes, 0, privKey1, 0, 48);
            System.arraycopy(decryptedKeyBytes, 48, pubKey1, 0, 97);
            if (decryptedKeyBytes.length == 145) {
                status = setEcDsaKey(privKey1, pubKey1);
            } else {
                Debugger.e(tag, "Failed to set ec dsa key read count wrong decrypted");
                return status;
            }
            if (!status) {
                Debugger.e(tag, "Failed to set ec dsa key");
            }
        } catch (Exception e) {
            Debugger.e(tag, "failure reading keyfile, " + e.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
        return status;
    }

    /**
     * Writes one byte at a time; writeCount reaches keyBytes.length unless an IOException stops
     * the loop. The stream is always closed on return, so callers cannot reuse it.
     */
    public final boolean writeKeyBytes(FileOutputStream fos, byte[] keyBytes) {
        boolean status = false;
        try {
            int writeCount = 0;
            for (byte keyByte : keyBytes) {
                fos.write(keyByte);
                writeCount++;
            }
            if (writeCount == keyBytes.length) {
                status = true;
            }
        } catch (IOException e) {
            Debugger.e("AVP", "failure writing keyfile", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return status;
    }
}
