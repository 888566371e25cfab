/*
 * Registers alice through the screens and signs bob in on a second service. It then watches
 * alice's presence in bob's contact list while alice silences the ringer and turns on DND in
 * silent mode from settings. The check reads bob's copy, so it passes only once the change has
 * travelled through the server.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Presence;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The settings screen from the drawer: its DND switch reaches the server, which tells bob. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class SettingsDndTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** With the ringer silent, turning on "DND in silent mode" makes alice do-not-disturb for bob. */
    @Test
    public void dndInSilentModeReachesTheServerAsPresence() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            // Waiting for AVAILABLE first ensures that a later DND comes from the switch, not from
            // the starting state.
            assertTrue("alice available", host.waitUntil(() -> alice(bob) == Presence.AVAILABLE, 10000));
            host.ringer("silent");
            host.menu("Settings");
            host.tap("Advanced");
            host.tap("DND in silent mode");
            assertTrue("alice in DND for bob", host.waitUntil(() -> alice(bob) == Presence.DND, 10000));
        }
    }

    private static int alice(SecondDevice bob) {
        ContactList.Entry alice = (ContactList.Entry) bob.bob.core.contacts.getEntryById(1001);
        // A missing entry gives -1 rather than a NullPointerException, so both waits keep polling
        // until bob's list has alice.
        return alice == null ? -1 : alice.presence;
    }
}
