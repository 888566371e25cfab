/*
 * Tests activation below the UI, with a new StandInClients for each test: setUp starts the server,
 * and tearDown destroys the clients and removes the server's data. The first test waits for state
 * 4 with the registration protocol idle, then checks the configuration, key agreement, local uid
 * and contact list. The second test checks that refused activations keep no configuration. All
 * waiting goes through clients.await, which runs the main looper.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.callmanager.CallManager;
import com.milalia.eptt.core.common.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import registration.protocol.RegistrationProtocol.ProtocolState;

/**
 * Activation against the stand-in server (stubs/server) in this JVM, through the engine as
 * ESChatService builds it: the code from accounts.json activates, the configuration is fetched
 * and the client registers; an unknown code is refused with the client's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = StandInClients.SuspensionExtras.class)
public class StandInServerActivationTest {

    private StandInClients clients;

    @Before
    public void setUp() throws Exception {
        clients = new StandInClients();
    }

    @After
    public void tearDown() throws Exception {
        clients.close();
    }

    @Test
    public void aKnownCodeActivatesFetchesItsConfigurationAndRegisters() throws Exception {
        // An empty name selects the plain service, the first device.
        StandInClients.Client alice = clients.start("");
        alice.service.core.startCore("alice1001");
        CallManager engine = (CallManager) alice.service.core.core;
        // Also waits for the protocol to be back in IDLE, so the key-agreement flag and local uid
        // are read after registration has finished.
        clients.await(() -> alice.service.core.getSessionState() == 4
                && engine.registrationProtocol.currentState.getState() == ProtocolState.IDLE, "alice registered");

        assertTrue("keys agreed with the certified server", engine.registrationProtocol.keyAgreementDone);
        assertEquals("alice", alice.service.core.getConfiguration().username);
        assertEquals(1001, alice.service.core.getConfiguration().userId);
        // The port arrives in the fetched configuration, so it must match the free port the server
        // picked.
        assertEquals(clients.server.tcpPort(), alice.service.core.getConfiguration().serverPort);
        assertTrue(alice.service.core.getConfiguration().featureKeys[7]);
        // Only the low 16 bits of the user id are kept; 1001 & 0xffff is 1001, because 1001 fits
        // in 16 bits.
        assertEquals(1001 & 0xffff, engine.protocol.localUid);
        // The contact list arrives from the list web service over the agreed keys.
        clients.await(() -> engine.contactList != null, "contact list fetched");
        assertEquals(3, engine.contactList.getEntryCount());
    }

    @Test
    public void anUnknownOrUsedCodeIsRefusedWithTheClientsError() throws Exception {
        StandInClients.Client first = clients.start("");
        first.service.core.startCore("NOSUCH42");
        clients.await(() -> first.errors.contains(ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED), "refusal");
        // After the refusal the session goes back to state 0.
        clients.await(() -> first.service.core.getSessionState() == 0, "session stopped");
        assertNull(first.service.core.getConfiguration());

        // A code that activated one device does not activate another.
        first.service.core.startCore("CAROL1003");
        clients.await(() -> first.service.core.getSessionState() == 4, "carol registered");
        // The second client has its own storage, so it holds no activation and must ask the server
        // itself.
        StandInClients.Client second = clients.start("second");
        second.service.core.startCore("CAROL1003");
        clients.await(() -> second.errors.contains(ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED), "used code refused");
        clients.await(() -> second.service.core.getSessionState() == 0, "second device stopped");
        assertNull(second.service.core.getConfiguration());
    }
}
