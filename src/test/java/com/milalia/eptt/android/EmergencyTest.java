/*
 * Tests the emergency button as a hold-to-toggle control. The button is pressed, held for 3.5
 * seconds and released, and a second device built by SecondDevice watches for the emergency call
 * on the group. The same hold again must clear the emergency flag on that device's session.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Alice's emergency, raised and cancelled from the emergency button, as bob's device sees it. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class EmergencyTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Held for the configured time, the button raises an emergency call on the emergency group; held again, it cancels it. */
    @Test
    public void theEmergencyButtonRaisesAndCancelsAnEmergencyOnTheGroup() throws Exception {
        Host host = StartTest.registered();
        // Try-with-resources closes the second device even when an assertion inside fails.
        try (SecondDevice bob = new SecondDevice(host)) {
            host.touch("btn_emergency", true);
            // The button is kept down for 3.5 seconds before release; the test depends on this
            // being longer than the configured hold time.
            host.waitFor(3500);
            host.touch("btn_emergency", false);
            assertTrue("bob in alice's emergency", host.waitUntil(() -> bob.call() != null && bob.call().isEmergencyActive(), 10000));
            assertEquals(2001, bob.session().getGroupId());
            // Cancellation is checked on the session's emergency flag only; the call itself is not
            // required to end.
            host.touch("btn_emergency", true);
            host.waitFor(3500);
            host.touch("btn_emergency", false);
            assertTrue("emergency cancelled", host.waitUntil(() -> !bob.session().isEmergencyState(), 10000));
        }
    }
}
