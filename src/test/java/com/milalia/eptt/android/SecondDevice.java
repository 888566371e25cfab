/*
 * Runs a second ESChatService with storage of its own and activates it as bob, so that UI tests
 * can check what the other side sees. The constructor waits until bob's group list holds group
 * 2001, so callers can query bob's calls straight away. close() destroys that service, which lets
 * tests use it in try-with-resources.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertTrue;

import app.audio.routing.CallItem;
import app.call.adhoc.CallSession;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.StandInClientsAccess;

import java.util.Collections;
import java.util.List;

import launcher.Host;

import org.robolectric.android.controller.ServiceController;

/**
 * Bob beside alice's screens: a second device's service (as StandInClients makes it) signed in on
 * the stand-in server, and what a call shows on either side.
 */
final class SecondDevice implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so the service is already created and
     * started when startCore is called on it.
     */
    final ServiceController<? extends ESChatService> device = StandInClientsAccess.secondDevice();
    final ESChatService bob = device.get();

    SecondDevice(Host host) throws InterruptedException {
        bob.core.startCore("BOB1002");
        assertTrue("bob registered", host.waitUntil(() -> bob.core.groups != null && bob.core.groups.getEntryById(2001) != null, 20000));
    }

    /** Bob's first call with its session, or null. */
    CallItem call() {
        List<CallItem> calls = bob.core.callManager.calls;
        // Locking the list keeps the empty check and get(0) consistent with each other. A first
        // call whose session is still null counts as no call.
        synchronized (calls) {
            return calls.isEmpty() || calls.get(0).session == null ? null : calls.get(0);
        }
    }

    CallSession session() {
        // Throws NullPointerException when bob has no call with a session.
        return (CallSession) call().callData;
    }

    /** Whom bob hears, or null. */
    String talker() {
        CallItem c = call();
        CallSession session = c == null ? null : (CallSession) c.callData;
        // Returns null both when there is no call and when nobody holds the floor, so a wait on it
        // never throws.
        return session == null || session.currentTalker == null ? null : session.currentTalker.name;
    }

    /** Alice's in-call screen shows this call status. */
    static boolean status(Host host, String text) {
        return host.texts("txtCallStatus").equals(Collections.singletonList(text));
    }

    @Override
    public void close() {
        device.destroy();
    }
}
