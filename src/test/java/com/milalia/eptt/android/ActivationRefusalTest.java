/*
 * Drives the app through Host to the activation screen, enters a code that Helpers refuses, and
 * checks that a dialog shows the refusal while the service stays stopped and unprovisioned. The
 * server started for the test is stopped after it through a new StartTest.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.view.GravityCompat;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * A code that Helpers refuses is refused on the activation screen. Each start test has a class (and so a JVM) of its own, as the app has one process.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ActivationRefusalTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Helpers refuses the code: a dialog says why, and the service sends nothing: no provisioning, the session stays stopped. */
    @Test
    public void aCodeThatHelpersRefusesIsRefusedOnTheScreen() throws Exception {
        Host host = StartTest.toActivation();
        host.type("activationCodeEditText", "12AB");
        host.tap("provisionButton");
        // Any non-empty message text counts as the refusal; the wait gives up after 5 seconds.
        assertTrue("the refusal shows", host.waitUntil(() -> host.texts("message").stream().anyMatch(t -> !t.isEmpty()), 5000));
        assertEquals(0, host.service.get().core.getSessionState());
        // A null provision info shows that no provisioning result was recorded.
        assertNull(host.service.get().core.configManager.getProvisionInfo());
    }
}
