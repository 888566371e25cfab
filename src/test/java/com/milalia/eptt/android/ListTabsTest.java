package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;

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

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** Each tab lists the account's entries from the server's lists, and a typed search narrows them. */
    @Test
    public void theTabsShowTheServersEntriesAndASearchNarrowsThem() throws Exception {
        Host host = StartTest.registered();
        assertEquals(Arrays.asList("bob", "carol", "dave"), host.texts("tv_username"));
        host.tap("app_bar_search");
        host.type("search_src_text", "car");
        host.waitFor(2000);
        assertEquals(Collections.singletonList("carol"), host.texts("tv_username"));

        host.menu("Groups");
        host.waitFor(500);
        assertEquals(Arrays.asList("Harbour Ops", "Dispatch", "Night Shift"), host.texts("tv_group_name"));
        host.tap("app_bar_search");
        host.type("search_src_text", "Dis");
        host.waitFor(2000);
        assertEquals(Collections.singletonList("Dispatch"), host.texts("tv_group_name"));
    }
}
