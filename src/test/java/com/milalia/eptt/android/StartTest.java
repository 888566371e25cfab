package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.view.GravityCompat;

import androidx.fragment.app.Fragment;

import android.widget.TextView;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.android.fragment.ConsentFragment;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.PttServer;

/**
 * The start as a user meets it: PttApp and PttActivity from the manifest, the service started and
 * bound as the system does it, the consent screen, then the activation screen.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class StartTest {

    static PttServer server;
    /** The accounts the stand-in server is started with. */
    static Path accounts = Paths.get("stubs/server/accounts.json");

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
        server = null;
    }

    /** The stand-in server on free loopback ports; the manifest's provisionUrl points at it. */
    static void startServer() throws Exception {
        server = new PttServer(accounts, Files.createTempDirectory("ptt-server"), 0, 0, 0);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("provisionUrl", server.provisionUrl());
    }

    /** Activates with a code the server knows; registration ends on the main screen. */
    static Host registered() throws Exception {
        return registered("ALICE1001");
    }

    static Host registered(String code) throws Exception {
        startServer();
        Host host = toActivation();
        host.type("activationCodeEditText", code);
        host.tap("provisionButton");
        assertTrue("main screen", host.waitUntil(() -> shown(host) instanceof TabFragment, 30000));
        return host;
    }

    /** How many support logs the server has received. */
    static int supportLogs() {
        try {
            return server.supportLogs();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static Fragment shown(Host host) {
        return host.current().getSupportFragmentManager().findFragmentById(com.bluebirdcorp.eptt.android.R.id.fragmentContainer);
    }

    /** Starts the app and accepts the data-use consent; the activation screen follows. */
    static Host toActivation() throws Exception {
        Host host = new Host(System.out);
        host.start();
        assertTrue("consent", host.waitUntil(() -> shown(host) instanceof ConsentFragment, 10000));
        host.tap("consent_accept_button");
        assertTrue("activation", host.waitUntil(() -> shown(host) instanceof ActivationFragment, 10000));
        return host;
    }

    @Test
    public void theStartAsksForConsentThenActivationWithTheServiceRunning() throws Exception {
        Host host = toActivation();
        assertTrue(shown(host) instanceof ActivationFragment);
        assertNotNull(host.service);
        assertTrue(ESChatServiceConnection.bound);
        assertEquals(0, host.service.get().core.getSessionState());
    }
}
