/*
 * Drives the support e-mail form on the activation screen twice. The first send has no sender
 * address: the form must show a toast, stay open as the "email_support" fragment and upload
 * nothing. The second send has an address, and exactly one debug report must then reach the
 * server. StartTest.supportLogs counts the reports the server has received.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.fragment.EmailSupportFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The support e-mail from the activation screen, before the device is activated. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class EmailSupportTest {

    /**
     * Runs after each test, even a failing one, so the server started by StartTest.startServer is
     * stopped before the next class.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Without an address the form refuses to send; with one, the debug report reaches the server. */
    @Test
    public void theSupportFormNeedsAnAddressAndUploadsTheDebugReport() throws Exception {
        StartTest.startServer();
        Host host = StartTest.toActivation();
        host.tap("emailfab");
        host.type("msg", "the PTT button does nothing");
        host.tap("send_icon");
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current().getSupportFragmentManager().findFragmentByTag("email_support") instanceof EmailSupportFragment);
        // The half-second pause gives any upload time to arrive, so the zero count below means
        // nothing was sent rather than not sent yet.
        host.waitFor(500);
        assertEquals("nothing sent", 0, StartTest.supportLogs());

        host.type("email_adr", "alice@example.com");
        host.tap("send_icon");
        // Polls for up to ten seconds until the server holds exactly one report.
        assertTrue("report uploaded", host.waitUntil(() -> StartTest.supportLogs() == 1, 10000));
    }
}
