/*
 * Starts a private call from the second device's call manager and follows it on the screens. It
 * checks the in-call screen and the talker status, then the missed-call notification once the
 * caller ends the call unanswered, and finally a call back from that notification. The second
 * device is driven directly through its call object, in place of its user's presses.
 */
package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A call from bob's device reaching alice's screens. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class IncomingCallTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Bob's private call opens alice's in-call screen with him in it and shows him talking; ended
     * without her answering, it is a missed call she is notified of, and tapping the notification
     * calls him back.
     */
    @Test
    public void bobsPrivateCallOpensAlicesInCallScreenAndLeavesAMissedCallToCallBack() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            // The call is addressed to the on-screen account by id 1001 and by name.
            bob.bob.core.callManager.startUserCall(0, 1001, "alice");
            assertTrue("alice's in-call screen", host.waitUntil(() -> host.texts("txtInCallPartName").contains("bob"), 10000));
            bob.call().selectForRx();
            assertTrue("alice hears bob", host.waitUntil(() -> status(host, "bob "), 10000));
            bob.call().resumeCall();
            bob.call().requestFloor(2);                          // bob ends the call (EndCallAction)
            assertTrue("missed call notified", host.waitUntil(() -> host.notifications().contains("Missed call | bob"), 10000));
            // The second device's call must also be gone before the notification is tapped, so the
            // call back is a new call.
            assertTrue("call ended", host.waitUntil(() -> bob.call() == null, 10000));

            host.tapNotification("Missed call");                  // calls bob back
            // The call back is told apart from the original call because the second device's
            // session is not mobile originated.
            assertTrue("bob called back", host.waitUntil(() -> bob.call() != null && !bob.session().isMobileOriginated(), 10000));
        }
    }
}
