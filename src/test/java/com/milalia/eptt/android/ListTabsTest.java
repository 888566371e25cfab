/*
 * Checks that the contacts and groups tabs list the server's entries in its order, and that the
 * search field filters each tab. The contacts tab is the one shown after sign-in, so it is checked
 * first. The groups tab is then opened from the menu and searched the same way.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Arrays;
import java.util.Collections;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The contacts and groups tabs of the main screen, signed in as alice against the stand-in server. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ListTabsTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Each tab lists the account's entries from the server's lists, and a typed search narrows them. */
    @Test
    public void theTabsShowTheServersEntriesAndASearchNarrowsThem() throws Exception {
        Host host = StartTest.registered();
        // The list must be exact and in order, and the signed-in account is not among the
        // contacts.
        assertTrue(host.waitUntil(() -> host.texts("tv_username").equals(Arrays.asList("bob", "carol", "dave")), 5000));
        host.tap("app_bar_search");
        host.type("search_src_text", "car");
        // Typing "car" must narrow the list to its one matching entry.
        assertTrue(host.waitUntil(() -> host.texts("tv_username").equals(Collections.singletonList("carol")), 5000));

        host.menu("Groups");
        assertTrue(host.waitUntil(() -> host.texts("tv_group_name").equals(Arrays.asList("Harbour Ops", "Dispatch", "Night Shift")), 5000));
        host.tap("app_bar_search");
        host.type("search_src_text", "Dis");
        // A fresh search on the groups tab narrows its own list, in the same way as on the
        // contacts tab.
        assertTrue(host.waitUntil(() -> host.texts("tv_group_name").equals(Collections.singletonList("Dispatch")), 5000));
    }
}
