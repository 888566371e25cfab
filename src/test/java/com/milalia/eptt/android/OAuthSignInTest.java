/*
 * Activates an account whose sign-in goes through a web page. The activation code opens
 * OauthFragment, credentials are submitted on that page through host.web, and the test then waits
 * for TabFragment and a registered session. A wrong password is tried first, and the app must stay
 * on the sign-in page with the session not in state 4.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.fragment.OauthFragment;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** An account that signs in by OAuth, from its activation code through the operator's sign-in page. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class OAuthSignInTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Dave's code opens the sign-in page; a wrong password leaves him there with nothing registered,
     * his own signs him in: the code is exchanged, the configuration fetched, and he registers on
     * the main screen.
     */
    @Test
    public void daveSignsInOnTheSignInPageAndReachesTheMainScreen() throws Exception {
        StartTest.startServer();
        Host host = StartTest.toActivation();
        host.type("activationCodeEditText", "DAVE1004");
        host.tap("provisionButton");
        // Up to thirty seconds are allowed for the code to be checked and the sign-in page to
        // open.
        assertTrue("sign-in page", host.waitUntil(() -> StartTest.shown(host) instanceof OauthFragment, 30000));

        host.web("username=dave", "password=wrong");
        // A fixed two-second wait gives the rejected sign-in time to take effect before the checks
        // that nothing changed.
        host.waitFor(2000);
        assertTrue(StartTest.shown(host) instanceof OauthFragment);
        assertNotEquals(4, host.service.get().core.getSessionState());

        host.web("username=dave", "password=harbour4");
        assertTrue("main screen", host.waitUntil(() -> StartTest.shown(host) instanceof TabFragment, 30000));
        // Session state 4 is the value this test takes as registered. It is polled separately
        // because the main screen can show before that state is reached.
        assertTrue("registered", host.waitUntil(() -> host.service.get().core.getSessionState() == 4, 10000));
    }
}
