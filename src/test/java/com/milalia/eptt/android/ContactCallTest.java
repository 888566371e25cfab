/*
 * Places an ad hoc call from the contacts tab while a SecondDevice signed in as bob listens. It
 * checks that bob hears alice in a call that is not a group call. After the call ends, it checks
 * the recents entry and playback of alice's burst.
 */
package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** An ad hoc call to contacts chosen on the contacts tab, reaching bob's device. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ContactCallTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Bob and carol chosen, the PTT button calls them both: bob, signed in, hears alice. Ended, the
     * call is listed in recents by the count of the others, and alice's burst in it is hers.
     */
    @Test
    public void thePttButtonCallsTheChosenContacts() throws Exception {
        Host host = StartTest.registered();
        // SecondDevice is closed by try-with-resources, so bob signs out even when an assertion
        // fails.
        try (SecondDevice bob = new SecondDevice(host)) {
            // Tapping contacts selects them, and the PTT press then calls everyone selected.
            host.tap("bob");
            host.tap("carol");
            host.touch("btn_ptt", true);
            assertTrue("alice talks", host.waitUntil(() -> status(host, "Transmitting"), 10000));
            assertTrue("bob hears alice", host.waitUntil(() -> "alice".equals(bob.talker()), 10000));
            assertFalse("an ad hoc call", bob.session().isGroupCall());
            assertTrue(host.texts("txtInCallPartName").containsAll(java.util.Arrays.asList("alice", "bob", "carol")));
            host.waitFor(1000);
            host.touch("btn_ptt", false);
            host.menu("End call");
            assertTrue("call ended", host.waitUntil(() -> bob.call() == null, 10000));
            host.menu("Recents");
            // The recents row is named by the count of the other parties, bob and carol.
            assertTrue(host.waitUntil(() -> host.texts("tv_name").equals(java.util.Collections.singletonList("2 participants")), 5000));
            // A long press on the recents row offers Playback, which lists who spoke in the call.
            host.longPress("2 participants");
            host.tap("Playback");
            assertTrue("alice's burst", host.waitUntil(() -> host.texts("talker_name_tv").equals(java.util.Collections.singletonList("alice")), 5000));
        }
    }
}
