/*
 * Walks through creating a group and changing its members on the screens, checking each step
 * against the list the server sends back. The create form is first left without a name, and its
 * submit button must stay disabled. It is then named and submitted. The new group's members page
 * is reached by swiping its entry, a contact is added from the picker, and one member is removed
 * by long press. Each check waits for the server's version of the list rather than reading the
 * form.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Arrays;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Creating a group on the screen and removing one of its members, as alice against the stand-in server. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class GroupListManagementTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * The create button stays off without a name; a personal group with bob reaches the server and
     * comes back in the group list; carol added on its members page joins it, and bob removed leaves.
     */
    @Test
    public void aGroupCreatedOnTheScreenReachesTheServerAndItsMembersChangeThere() throws Exception {
        Host host = StartTest.registered();
        host.menu("Groups");
        host.menu("create_group_menu_item");
        host.tap("personal_radio_button");
        host.tap("bob");
        // The personal type and one contact are already picked, yet without a name the submit
        // button must stay disabled.
        assertFalse("no name, no group", host.find("create_group_submit_button").isEnabled());

        host.type("create_group_edit_text", "FerryCrew");
        host.menu("create_group_submit_button");
        // The new name must come back in the group list within ten seconds.
        assertTrue("listed by the server", host.waitUntil(() -> host.texts("tv_group_name").contains("FerryCrew"), 10000));

        host.swipe("FerryCrew");
        assertTrue(host.waitUntil(() -> host.texts("txtGroupMemberName").equals(Arrays.asList("alice", "bob")), 10000));
        host.menu("nav_add_contact_to_group");
        // The picker lists only contacts not yet in the group, so the two current members are
        // absent.
        assertTrue("contacts not in the group", host.waitUntil(() -> host.texts("tv_username").equals(Arrays.asList("carol", "dave")), 5000));
        host.tap("carol");
        host.menu("add_contacts_to_group");
        assertTrue(host.waitUntil(() -> host.texts("message").contains("The contact was added to the group."), 10000));
        // Two backs return to the members page, where the added contact must now be listed after
        // the existing members.
        host.back();
        host.back();
        assertTrue(host.waitUntil(() -> host.texts("txtGroupMemberName").equals(Arrays.asList("alice", "bob", "carol")), 10000));

        host.longPress("bob");
        host.tap("Remove from group");
        // After the removal, the member list must match exactly and in order.
        assertTrue("members as the server has them", host.waitUntil(
                () -> host.texts("txtGroupMemberName").equals(Arrays.asList("alice", "carol")), 10000));
    }
}
