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

import com.google.android.material.textfield.TextInputLayout;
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
import java.nio.file.Paths;

import server.PttServer;

/**
 * The start as a user meets it: PttApp and PttActivity from the manifest, the service started and
 * bound as the system does it, the consent screen, then the activation screen.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class StartTest {

    private PttServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /** The stand-in server on free loopback ports; the manifest's provisionUrl points at it. */
    private void startServer() throws Exception {
        server = new PttServer(Paths.get("stubs/server/accounts.json"), Files.createTempDirectory("ptt-server"), 0, 0, 0);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("provisionUrl", server.provisionUrl());
    }

    /** Activates with a code the server knows; registration ends on the main screen. */
    private Host registered() throws Exception {
        startServer();
        Host host = toActivation();
        host.type("activationCodeEditText", "ALICE1001");
        host.tap("provisionButton");
        assertTrue("main screen", host.waitUntil(() -> shown(host) instanceof TabFragment, 30000));
        return host;
    }

    private static Fragment shown(Host host) {
        return host.current().getSupportFragmentManager().findFragmentById(com.bluebirdcorp.eptt.android.R.id.fragmentContainer);
    }

    /** Starts the app and accepts the data-use consent; the activation screen follows. */
    static Host toActivation() throws Exception {
        Host host = new Host(System.out);
        host.start();
        assertTrue(shown(host) instanceof ConsentFragment);
        host.tap("consent_accept_button");
        host.waitFor(500);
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

    /** Helpers refuses the code: the screen says why, and the service neither stores nor sends it. */
    @Test
    public void aCodeThatHelpersRefusesIsRefusedOnTheScreen() throws Exception {
        Host host = toActivation();
        host.type("activationCodeEditText", "12AB");
        host.tap("provisionButton");
        host.waitFor(300);
        TextInputLayout field = (TextInputLayout) host.find("editTextWrapper");
        assertNotNull(field.getError());
        assertFalse(field.getError().toString().isEmpty());
        assertNull(host.app.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).getString("activationCode", null));
        assertNull(host.service.get().core.configManager.getProvisionInfo());
    }

    @Test
    public void aKnownCodeActivatesRegistersAndOpensTheMainScreen() throws Exception {
        Host host = registered();
        assertEquals(4, host.service.get().core.getSessionState());
        assertTrue(host.find("viewPager2").isShown());
        assertTrue("the configuration's tabs", ((TabFragment) shown(host)).vpAdapter.getItemCount() > 0);
    }

    /** The drawer's DND switch sets the service's DND state, stored for the activation. */
    @Test
    public void theDrawersDndSwitchReachesTheServiceStates() throws Exception {
        Host host = registered();
        TabFragment.getTabBinder((TabFragment) shown(host)).drawerLayout.openDrawer(GravityCompat.START);
        host.pump();
        host.tap("dndSwitch");
        assertEquals(1, host.service.get().core.coreStateManager.states.dnd);
        assertEquals(1, host.service.get().core.coreStateManager.getStoredDnd());
    }
}
