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

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Bob's private call opens alice's in-call screen with him in it, and shows him talking. */
    @Test
    public void bobsPrivateCallOpensAlicesInCallScreen() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            bob.bob.core.callManager.startUserCall(0, 1001, "alice");
            assertTrue("alice's in-call screen", host.waitUntil(() -> host.texts("txtInCallPartName").contains("bob"), 10000));
            bob.call().selectForRx();
            assertTrue("alice hears bob", host.waitUntil(() -> status(host, "bob "), 10000));
        }
    }
}
