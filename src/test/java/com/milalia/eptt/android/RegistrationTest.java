/*
 * Checks that activating with the default code leaves the service in session state 4, with the tab
 * screen shown and at least one tab. It then checks that the overlay-permission message appears
 * once and is gone after the user taps Settings and comes back.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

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
 * A code the stand-in server knows activates, registers and opens the main screen, which asks once
 * for the display over other apps; the device's settings screen allows it, so it is not asked again. Each start test has a class (and so a JVM) of its own, as the app has one process.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class RegistrationTest {

    @After
    public void stopServer() throws Exception {
        // Closes the server that StartTest.registered started; the field is static, so a new
        // instance reaches it.
        new StartTest().stopServer();
    }

    @Test
    public void aKnownCodeActivatesRegistersAndOpensTheMainScreen() throws Exception {
        Host host = StartTest.registered();
        assertEquals(4, host.service.get().core.getSessionState());
        assertTrue(host.find("viewPager2").isShown());
        // A count of zero fails, so a tab screen with no tabs built does not pass.
        assertTrue("the configuration's tabs", ((TabFragment) StartTest.shown(host)).vpAdapter.getItemCount() > 0);

        assertTrue("asked", host.waitUntil(() -> host.texts("message").equals(java.util.List.of("PTT cannot display over other apps.")), 5000));
        host.tap("Settings");
        // After away(), the message text list must be empty. This shows that neither the prompt
        // nor any other message was raised again.
        host.away();
        assertEquals("neither asked again nor failed", java.util.List.of(), host.texts("message"));
    }
}
