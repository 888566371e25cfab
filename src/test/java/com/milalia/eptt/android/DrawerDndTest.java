/*
 * Turning on DND from the main screen's drawer must change both the service's live state and its
 * stored value. The test signs in through StartTest, opens the drawer, taps the switch and then
 * reads both values straight from the running service.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;


import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The drawer's DND switch on the main screen. Each start test has a class (and so a JVM) of its own, as the app has one process.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class DrawerDndTest {

    /**
     * JUnit runs this after each test even when the test fails, so the server is always stopped
     * through StartTest before the next test class starts.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** The drawer's DND switch sets the service's DND state, stored for the activation. */
    @Test
    public void theDrawersDndSwitchReachesTheServiceStates() throws Exception {
        Host host = StartTest.registered();
        host.navigate();                                  // the toolbar's drawer icon
        host.tap("dndSwitch");
        // One tap must move both the live state and the stored value to 1. Checking only the live
        // state would pass even if nothing were persisted.
        assertEquals(1, host.service.get().core.coreStateManager.states.dnd);
        assertEquals(1, host.service.get().core.coreStateManager.getStoredDnd());
    }
}
