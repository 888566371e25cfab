/*
 * Feeds server configuration responses straight into the ConfigUpdater of a CallManager that is
 * wired to a service, a CoreEventListener and a recording UI listener, then checks what the engine
 * keeps. A valid response replaces engine.configuration at once. It reaches the stored
 * configuration and the UI only after the main looper runs its posted work. Each invalid response
 * or server failure must leave the same configuration object in place and report exactly one
 * status.
 */
package app.config.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import app.audio.routing.ConfigManager;
import app.audio.routing.CoreEventListener;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;
import app.call.event.AlarmTimers;
import com.milalia.eptt.android.service.AlarmReceiver;
import app.call.event.KeyFileStore;
import app.call.event.SecureFileDb;
import app.callmanager.CallManager;
import app.core.api.VoiceBackend;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.RealJsonParser;
import keystore.KeyStoreHelper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A configuration fetched from the server replaces the engine's only when it is a valid user configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigUpdaterTest {

    /** A platform interface none of these paths calls: every method answers null, 0 or false. */
    @SuppressWarnings("unchecked")
    static <T> T unused(Class<T> type) {
        // The handler decides by return type alone: boolean gives FALSE, any other primitive gives
        // the boxed 0, and void and every object type give null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? (Object) 0 : null;
        });
    }

    /**
     * Statuses are kept as code:status strings, so each refusal can be compared against one
     * literal such as 10:Bad config.
     */
    static final class UiListener extends ServiceListener {
        final List<String> statuses = new ArrayList<>();
        final List<Configuration> configs = new ArrayList<>();
        @Override public void onStatus(int code, String status) { statuses.add(code + ":" + status); }
        @Override public void onConfigChanged(Configuration cfg) { configs.add(cfg); }
    }

    /**
     * Wraps the given clientInfo fields in a full response that also turns on both feature keys
     * whose interplay is checked below.
     */
    static String config(String clientInfo) {
        return "{\"ENCODING\":\"iso-latin-1\",\"PROTOCOL_VERSION\":13,\"clientInfo\":{" + clientInfo + "},"
                + "\"featureKeys\":{\"FK_ALLOW_LOCATION_DISABLE\":true,\"FK_FORCE_DUTY_MODE\":true}}";
    }

    /**
     * Every field here is valid, and each refused case below edits or removes exactly one of them
     * with String.replace.
     */
    static final String GOOD = "\"USERNAME\":\"alice\",\"USERID\":42,\"PASSWORD\":\"pw\",\"USERTOKEN\":\"7\","
            + "\"SERVERNAME\":\"127.0.0.1\",\"SERVERPORT\":\"5060\",\"URL\":\"http://127.0.0.1/ws\",\"GLOBALTOKEN\":\"9\"";

    @Test
    public void appliesAValidConfigurationAndRefusesInvalidOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // The key store setup runs before SecureFileDb, KeyFileStore and the engine are built.
        AndroidKeyStoreProvider.install();
        KeyStoreHelper.init(context);

        // Wired as ESChatService does: the engine, its session listener on the service, the UI listener.
        RealJsonParser parser = new RealJsonParser();
        CoreServiceManager service = new CoreServiceManager(context, null);
        service.configManager = new ConfigManager(context, parser);
        // The callback is a proxy that answers every call with null, 0 or false.
        service.configManager.callback = unused(ConfigManager.ConfigCallback.class);
        service.configManager.config = new Configuration();   // the one stored on the device
        CallManager engine = new CallManager(new SecureFileDb(context), new NetworkTransport(), new AlarmTimers(context, AlarmReceiver.class),
                unused(VoiceBackend.class), new KeyFileStore(context), parser);
        service.core = engine;
        CoreEventListener events = new CoreEventListener(service);
        engine.sessionListener = events;
        UiListener ui = new UiListener();
        events.listeners.add(ui);
        // A running session that is registering (state 1), as when the server asks for a config update.
        engine.running = true;
        engine.sessionState = 1;
        // accessClient is the updater the engine itself holds, so its handler acts on this
        // engine's state.
        ConfigUpdater updater = engine.accessClient;

        // The bytes are handed over as a response body would arrive, encoded in ISO-8859-1 to
        // match the ENCODING the JSON declares.
        updater.responseHandler.onData(null, config(GOOD).getBytes(StandardCharsets.ISO_8859_1));
        Configuration applied = engine.configuration;
        assertEquals("alice", applied.username);
        assertEquals(42, applied.userId);
        assertEquals(5060, applied.serverPort);
        // featureKeys[9] is the slot checked for FK_ALLOW_LOCATION_DISABLE, which arrived true but
        // must end false.
        assertFalse("FK_FORCE_DUTY_MODE turns FK_ALLOW_LOCATION_DISABLE off", applied.featureKeys[9]);
        // Acceptance reports no status.
        assertTrue(ui.statuses.isEmpty());
        // Until the posted work runs the UI has no config; after idle it has exactly one, and the
        // service's stored config carries the new values.
        shadowOf(Looper.getMainLooper()).idle();   // ConfigUpdateTask stores it and tells the UI
        assertEquals(1, ui.configs.size());
        assertEquals("alice", service.getConfiguration().username);
        assertEquals(9, service.getConfiguration().globalToken);

        // Each refusal leaves the applied configuration in place and reports error 10 (no usable
        // config) or the server's failure mapped to the config-update errors.
        String[][] refused = {
                {config(GOOD.replace("\"USERID\":42", "\"USERID\":0")), "10:Bad config"},
                {config(GOOD.replace("\"USERTOKEN\":\"7\"", "\"USERTOKEN\":\"x\"")), "10:Bad config"},
                {config(GOOD.replace("\"GLOBALTOKEN\":\"9\"", "\"GLOBALTOKEN\":\"-1\"")), "10:Bad config"},
                {config(GOOD.replace("\"SERVERPORT\":\"5060\",", "")), "10:Bad config"},
                {config(GOOD.replace("\"USERNAME\":\"alice\",", "")), "10:Config Update Failure: ERROR_BAD_CONFIG"},
                {config(GOOD.replace("\"SERVERNAME\":\"127.0.0.1\",", "")), "10:Config Update Failure: ERROR_BAD_CONFIG"},
                {config(GOOD.replace("\"URL\":\"http://127.0.0.1/ws\",", "")), "10:Config Update Failure: ERROR_BAD_CONFIG"},
                {"{\"failure\":{\"code\":1,\"details\":\"no such device\"}}", "39:no such device"},
                {"{\"failure\":{\"code\":9,\"details\":\"code expired\"}}", "57:code expired"},
                {"{\"failure\":{\"code\":20,\"details\":\"other\"}}", "52:other"},
        };
        for (String[] c : refused) {
            // Cleared for each case, so each case must add exactly one status.
            ui.statuses.clear();
            updater.responseHandler.onData(null, c[0].getBytes(StandardCharsets.ISO_8859_1));
            // assertSame rather than equals: the engine must still hold the very object applied
            // above, so no refusal swaps in a new one.
            assertSame(c[0], applied, engine.configuration);
            // A zero user id, a non-numeric user token, a global token of -1 or a missing port
            // give Bad config. A missing username, server name or URL gives the update-failure
            // text. Server failures pass their details through under codes 39, 57 and 52.
            assertEquals(c[0], List.of(c[1]), ui.statuses);
        }
        // Running posted work once more shows that no refusal posted a store or a UI update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing refused reaches the stored config", 1, ui.configs.size());
        assertEquals("alice", service.getConfiguration().username);
    }
}
