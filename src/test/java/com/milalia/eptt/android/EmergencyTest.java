package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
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

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Held for the configured time, the button raises an emergency call on the emergency group; held
     * again, it cancels it. Bob's emergency, unacknowledged, stays shown on alice's in-call screen
     * while he talks.
     */
    @Test
    public void theEmergencyButtonRaisesAndCancelsAnEmergencyOnTheGroup() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            host.touch("btn_emergency", true);
            host.waitFor(3500);
            host.touch("btn_emergency", false);
            assertTrue("bob in alice's emergency", host.waitUntil(() -> bob.call() != null && bob.call().isEmergencyActive(), 10000));
            assertEquals(2001, bob.session().getGroupId());
            host.touch("btn_emergency", true);
            host.waitFor(3500);
            host.touch("btn_emergency", false);
            assertTrue("emergency cancelled", host.waitUntil(() -> !bob.session().isEmergencyState(), 10000));
            bob.call().requestFloor(2);                          // bob leaves the call (EndCallAction)
            assertTrue("call ended", host.waitUntil(() -> bob.call() == null, 10000));

            bob.bob.core.callManager.startEmergencyCall();     // bob's emergency, unacknowledged on alice's screen
            assertTrue("alice in bob's emergency", host.waitUntil(() -> host.shown("talkerViewLayout") && emergencyShown(host), 10000));
            bob.call().selectForRx();
            assertTrue("alice hears bob", host.waitUntil(() -> status(host, "bob "), 10000));
            assertTrue("still an emergency", emergencyShown(host));
        }
    }

    private static boolean emergencyShown(Host host) {
        android.graphics.drawable.Drawable background = host.find("talkerViewLayout").getBackground();
        return background instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) background).getColor().getDefaultColor() == 0xFFE53935;
    }
}
