package com.milalia.eptt.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.ESChatServiceTest;
import java.nio.file.Files;
import java.nio.file.Path;
import launcher.Host;
import launcher.Launcher;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Channel mode with a configuration that enables the groups tab as well. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ChannelsWithGroupsTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** The channels tab is listed and shows the channels, whose Tx buttons choose what the PTT button talks on. */
    @Test
    public void theChannelsTabShowsTheChannels() throws Exception {
        Path accounts = Files.createTempFile("accounts", ".json");
        Files.write(accounts, new String(Files.readAllBytes(StartTest.accounts), UTF_8)
                .replace("\"FK_SHOW_CHANNELS\": true", "\"FK_SHOW_CHANNELS\": true, \"FK_SHOW_GROUPS\": true").getBytes(UTF_8));
        StartTest.accounts = accounts;
        Host host = StartTest.registered("CAROL1003");
        host.menu("Channels");
        assertTrue("channels", host.waitUntil(() -> host.shown("btn_tx_button")
                && host.texts("tv_group_name").equals(java.util.Arrays.asList("Harbour Ops", "Dispatch")), 5000));
    }
}
