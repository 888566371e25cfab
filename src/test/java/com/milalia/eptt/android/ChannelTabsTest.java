package com.milalia.eptt.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import launcher.Host;
import launcher.Launcher;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Channel mode with a configuration that enables the groups tab as well and leaves the contacts tab out. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ChannelTabsTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * The channels tab is listed and shows the channels, whose Tx buttons choose what the PTT button
     * talks on. A channel swiped opens its members on that tab, and back returns to the channels.
     */
    @Test
    public void theChannelsTabShowsTheChannelsAndTheirMembers() throws Exception {
        Path accounts = Files.createTempFile("accounts", ".json");
        Files.write(accounts, new String(Files.readAllBytes(StartTest.accounts), UTF_8)
                .replace("\"FK_SHOW_CHANNELS\": true", "\"FK_SHOW_CHANNELS\": true, \"FK_SHOW_GROUPS\": true")
                .replace("\"FK_MESSAGING\": true, \"FK_SHOW_CONTACTS\": true", "\"FK_MESSAGING\": true").getBytes(UTF_8));
        StartTest.accounts = accounts;
        Host host = StartTest.registered("CAROL1003");
        host.back();                                            // closes the prompt to display over other apps
        host.menu("Channels");
        assertTrue("channels", host.waitUntil(() -> host.shown("btn_tx_button")
                && host.texts("tv_group_name").equals(Arrays.asList("Harbour Ops", "Dispatch")), 5000));

        host.swipe("Dispatch");
        assertTrue("members", host.waitUntil(() -> host.shown("rv_groupMembers"), 5000));
        host.back();
        assertTrue("channels again", host.waitUntil(() -> host.shown("btn_tx_button"), 5000));
    }
}
