/*
 * Sets up KeyStoreHelper on an application context with the key store provider installed. It
 * checks that a key stored by name lands in the app's shared preferences in a different form and
 * reads back equal. It also checks that a string encrypted with encryptAesString decrypts to
 * itself under the same key name.
 */
package keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The database and configuration keys are kept wrapped by the key store's RSA master key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyStoreHelperTest {

    @Test
    public void aStoredKeyIsKeptWrappedAndReadBack() {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        KeyStoreHelper.init(context);
        assertTrue(KeyStoreHelper.keyExists());

        String secret = "c2HoreT3QNFrzUJuUHYkRSozvM7zJYHlGZU8Kjk4JAUq";
        assertTrue(KeyStoreHelper.storeKey(secret, "dbkey"));
        String stored = context.getSharedPreferences("eschat-prefs", 0).getString("dbkey", null);
        assertNotNull(stored);
        // The stored preference differs from the input, so the key is not kept as given;
        // retrieveKey turns it back into the original.
        assertNotEquals(secret, stored);
        assertEquals(secret, KeyStoreHelper.retrieveKey("dbkey"));

        String sealed = KeyStoreHelper.encryptAesString("config json", "config_key_json");
        assertNotEquals("config json", sealed);
        // Encryption and decryption must name the same key to round-trip.
        assertEquals("config json", KeyStoreHelper.decryptAesString(sealed, "config_key_json"));
    }
}
