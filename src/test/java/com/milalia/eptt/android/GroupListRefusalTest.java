/*
 * Checks how a refused list management request reaches the user. The second device's own engine
 * queues a personal-group creation on its ListManager webservice, so the group belongs to that
 * account and has the on-screen account as a member. The on-screen account then tries to add a
 * contact to it. The test expects the refusal both in a dialog titled "List management result" and
 * in a toast.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.callmanager.CallManager;
import app.listmanagement.CreatePersonalGroupTask;
import app.listmanagement.ListManager;
import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.ContactList;

import java.util.Arrays;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A list management request that the stand-in server refuses, told to the user. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class GroupListRefusalTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Bob's personal group with alice in it offers her its "Add contacts" (as every personal group's
     * members page does); the server refuses a change by a user who does not own the group, and
     * alice is told why.
     */
    @Test
    public void addingContactsToAnotherUsersPersonalGroupIsRefusedAndTold() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            // The second device's core is cast to CallManager to reach its list manager. The task
            // goes straight onto that manager's webservice queue, not through any screen.
            ListManager lists = ((CallManager) bob.bob.core.core).listManager;
            // The group is created with only entry 1001. The member check below expects that entry
            // and the creator as the two members.
            lists.webservice.enqueue(new CreatePersonalGroupTask(lists, new ContactList.Entry[] {bob.bob.core.contacts.getEntryByUid(1001)}, "Bobs"));
            host.menu("Groups");
            // Fifteen seconds allow for the queued task to run and for the screen's group list to
            // refresh.
            assertTrue("bob's group", host.waitUntil(() -> host.texts("tv_group_name").contains("Bobs"), 15000));
            host.swipe("Bobs");
            assertTrue(host.waitUntil(() -> host.texts("txtGroupMemberName").equals(Arrays.asList("alice", "bob")), 10000));
            host.menu("nav_add_contact_to_group");
            host.tap("carol");
            host.menu("add_contacts_to_group");
            // The refusal text must appear in the dialog message, and the dialog title and the
            // latest toast are asserted as well.
            assertTrue("refused", host.waitUntil(() -> host.texts("message").contains("Not allowed"), 10000));
            assertTrue(host.texts("alertTitle").contains("List management result"));
            assertEquals("Not allowed", ShadowToast.getTextOfLatestToast());
        }
    }
}
