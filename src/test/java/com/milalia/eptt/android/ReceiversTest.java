/*
 * Checks the app's broadcast receivers from start to finish. A registered device's service is
 * destroyed, and a boot broadcast must bring a service back that reaches session state 4, which
 * the assertion names as registered. A connectivity broadcast must then make the engine register
 * over a different TCP socket.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.callmanager.CallManager;

import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The boot receiver starts the service from a stored activation; the connectivity receiver's network change re-registers. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ReceiversTest {

    @After
    public void stopServer() throws Exception {
        // StartTest.server is static, so a fresh StartTest instance can close the server that
        // StartTest.registered started for this test.
        new StartTest().stopServer();
    }

    /**
     * Once activated, the device restarts: the boot broadcast starts the service, which registers
     * again. The device then changes networks, and the engine registers once more.
     */
    @Test
    public void aBootStartsTheServiceAndANetworkChangeRegistersAgain() throws Exception {
        Host host = StartTest.registered();
        host.service.destroy();                                   // the device powers off
        // Clearing the reference lets the wait below tell a service started by the boot broadcast
        // apart from the destroyed one.
        host.service = null;
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("registered again", host.waitUntil(() -> host.service != null
                && host.service.get().core.getSessionState() == 4, 30000));

        CallManager engine = (CallManager) host.service.get().core.core;
        // The socket object is kept only for its identity: the state is already 4, so registering
        // again can only be shown by a different socket object afterwards.
        Object link = engine.registrationProtocol.primarySocket.tcpSocket;
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("registered again over a new connection", host.waitUntil(() -> host.service.get().core.getSessionState() == 4
                && engine.registrationProtocol.primarySocket.tcpSocket != link, 30000));
    }
}
