/*
 * Runs two clients against one server: alice on the plain service and bob on SecondDevice storage.
 * The tests drive calls, group creation and messaging through the engines' own objects rather than
 * the screens. setUp waits until both clients have group lists, contacts and the member list of
 * group 2001, because the tests start calls and build groups from these at once. The helpers read
 * each side's first call under the call list's lock. talk() attaches floor listeners to both
 * sessions before PTT is pressed, so no floor event is missed.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.audio.routing.CallItem;
import app.audio.routing.CallListener;
import app.call.adhoc.CallSession;
import app.callmanager.CallManager;
import app.listmanagement.CreateMemberGroupTask;
import app.messaging.SendMessageTask;
import app.ptt.util.LogUtil;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.OutgoingMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Two registered clients of the stand-in server (stubs/server), each an ESChatService as the app
 * builds it: a group call and a private call with floor control and voice relayed between them,
 * a group one creates reaching the other's group list, and a text message from one reaching the
 * other's message database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = StandInClients.SuspensionExtras.class)
public class StandInServerCallTest {

    private StandInClients clients;
    private StandInClients.Client alice;
    private StandInClients.Client bob;

    @Before
    public void setUp() throws Exception {
        clients = new StandInClients();
        alice = clients.start("");
        bob = clients.start("second");
        alice.service.core.startCore("ALICE1001");
        bob.service.core.startCore("BOB1002");
        // Registration alone is not enough: every list used below must also have arrived on both
        // clients.
        clients.await(() -> engine(alice).groupList != null && engine(bob).groupList != null
                && engine(alice).callManagerImpl.contacts != null && engine(bob).callManagerImpl.contacts != null
                && engine(alice).listCache.memberLists.get(2001) != null && engine(bob).listCache.memberLists.get(2001) != null,
                "both registered with their lists");
    }

    @After
    public void tearDown() throws Exception {
        clients.close();
    }

    private static CallManager engine(StandInClients.Client c) {
        return (CallManager) c.service.core.core;
    }

    private static CallItem call(StandInClients.Client c) {
        // Same rule as SecondDevice.call: a call counts only once it has a session.
        List<CallItem> calls = c.service.core.callManager.calls;
        synchronized (calls) {
            return calls.isEmpty() || calls.get(0).session == null ? null : calls.get(0);
        }
    }

    private static CallSession session(StandInClients.Client c) {
        // Throws NullPointerException when the client has no call with a session.
        return (CallSession) call(c).callData;
    }

    /** Floor events a call's screen hears. */
    private static final class FloorEvents extends CallListener {
        /**
         * Copy-on-write, so await can read it with contains while floor callbacks add to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onFloorGrant(int index) { events.add("grant"); }
        @Override public void onFloorDeny() { events.add("deny"); }
        @Override public void onFloorIdle() { events.add("idle"); }
        @Override public void onFloorTaken(com.milalia.eptt.core.common.Participant p, boolean persistent, boolean rx, boolean tx) { events.add("taken"); }
    }

    private FloorEvents listen(StandInClients.Client c) {
        FloorEvents e = new FloorEvents();
        call(c).session.addListener(e, 1);
        return e;
    }

    /** A talks while B listens; B's request while A holds the floor is denied; the floor goes idle. */
    private void talk(StandInClients.Client a, StandInClients.Client b) throws InterruptedException {
        // Both listeners are attached before the floor request, so the grant and taken events
        // cannot come before there is a listener.
        FloorEvents aEvents = listen(a);
        FloorEvents bEvents = listen(b);
        call(a).selectForRx();                                   // PTT pressed, as PttEventHandler does
        clients.await(() -> aEvents.events.contains("grant"), "floor granted");
        // Frames received on the listening side show that voice, not just signalling, crossed the
        // server.
        clients.await(() -> session(b).callProcessor.callStats.framesReceived > 0, "voice relayed");
        assertTrue(bEvents.events.contains("taken"));

        // B pressing PTT while A holds the floor must be answered with deny.
        call(b).selectForRx();
        clients.await(() -> bEvents.events.contains("deny"), "floor denied while taken");

        call(a).resumeCall();                                    // PTT released
        // Both sides must see the floor go idle after the release.
        clients.await(() -> bEvents.events.contains("idle") && aEvents.events.contains("idle"), "floor idle");
    }

    @Test
    public void groupAndPrivateCallsCarryTheTalkersVoice() throws Exception {
        CallManager a = engine(alice);
        LogUtil.startGroupCall(a.callManagerImpl, false, a.groupList.getEntryByGid(2001), a.callManagerImpl.scheduler);
        // Waits for both calls, because talk() also needs alice's own call item to have a session.
        clients.await(() -> call(bob) != null && call(alice) != null, "group invite reached bob");
        assertEquals(2001, session(bob).getGroupId());
        talk(alice, bob);
        call(alice).requestFloor(2);                             // end call (EndCallAction)
        // Both lists must be empty before the private call, since call() looks only at the first
        // call.
        clients.await(() -> call(alice) == null && call(bob) == null, "group call ended");

        // Bob now calls uid 1001 privately, so the roles swap in talk(bob, alice).
        bob.service.core.callManager.startUserCall(0, 1001, "alice");
        clients.await(() -> call(alice) != null && call(bob) != null, "private call reached alice");
        talk(bob, alice);
    }

    @Test
    public void aGroupAliceCreatesWithBobReachesBobsGroupList() throws Exception {
        CallManager a = engine(alice);
        CallManager b = engine(bob);
        ContactList.Entry bobEntry = a.callManagerImpl.contacts.getEntryByUid(1002);
        // The task is queued on alice's event queue rather than run directly on the test thread.
        a.eventQueue.enqueue(new CreateMemberGroupTask(a.listManager, new ContactList.Entry[] {bobEntry}, "Pier Crew"));
        // Bob's list holds the new group under its name joined to the creator's name with %.
        clients.await(() -> b.groupList != null && b.groupList.getEntry("Pier Crew%alice") != null, "new group in bob's list");
        assertEquals(3, b.groupList.getEntryCount());
    }

    @Test
    public void aMessageFromAliceReachesBobsMessageDatabase() throws Exception {
        CallManager a = engine(alice);
        // Sending waits until alice's messaging is connected and bob's message manager exists, so
        // the count below starts from bob's store.
        clients.await(() -> a.msgManager != null && a.msgManager.connected && bob.service.core.messageManager != null,
                "messaging ready");
        OutgoingMessage m = new OutgoingMessage("Meet at pier 4", null);
        // Addressed by uid only; 1002 is the uid setUp's contacts give for bob.
        m.toUids = new int[] {1002};
        a.eventQueue.enqueue(new SendMessageTask(a.msgManager, m));
        clients.await(() -> bob.service.core.messageManager.getTotalMessageCount() == 1, "message stored by bob");
        // The unopened count equals the total, so the one stored message is still unread.
        assertEquals(1, bob.service.core.messageManager.getUnopenedCount());
    }
}
