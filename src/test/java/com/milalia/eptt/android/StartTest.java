package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.android.fragment.ConsentFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The start as a user meets it: PttApp and PttActivity from the manifest, the service started and
 * bound as the system does it, the consent screen, then the activation screen.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class StartTest {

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
}
