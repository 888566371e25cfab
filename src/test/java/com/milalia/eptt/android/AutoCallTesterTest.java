/*
 * Runs the auto call tester end to end on a registered device. It unlocks the tester from About,
 * sets custom timings in the settings, starts it, and checks two calls, one uploaded report and
 * the return to Start.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Collections;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The auto call tester, unlocked in About and opened from the settings. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class AutoCallTesterTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Six taps on About's version show the tester in the settings, with the group it calls by name. In custom mode, one burst a
     * call and a report after two calls: it makes two calls to the group, uploads its report and stops.
     */
    @Test
    public void theTesterCallsTheGroupCountsTheCallsAndReports() throws Exception {
        Host host = StartTest.registered();
        host.menu("About");
        // Six taps on the version unlock the tester entry in the settings.
        for (int i = 0; i < 6; i++) host.tap("about_versionVal");
        host.back();
        host.menu("Settings");
        host.tap("Advanced");
        host.scroll("Auto Call Tester");
        host.tap("Auto Call Tester");
        assertEquals("its group by name", Collections.singletonList("Harbour Ops"), host.texts("text1"));
        host.tap("auto_call_radio_custom");
        host.type("input1_voice_bursts_per_call", "1");
        host.type("input2_floor_idle_duration", "500");
        host.type("input4_floor_granted_duration", "1500");
        host.type("input5_start_delay", "1000");
        host.type("input_6_email_after_call_num", "2");
        // The upload count is taken before starting, so exactly one more report is expected
        // afterwards.
        int reports = StartTest.supportLogs();
        host.tap("act_start_stop_button");
        assertEquals(Collections.singletonList("Stop"), host.texts("act_start_stop_button"));
        // The button reads Stop while the tester runs and Start again once it stops, which is
        // allowed to take up to 30 seconds.
        assertTrue("two calls, a report, stopped", host.waitUntil(() -> host.texts("act_start_stop_button").equals(Collections.singletonList("Start")), 30000));
        assertEquals(2, calls(host));
        assertTrue("report", host.waitUntil(() -> StartTest.supportLogs() == reports + 1, 5000));
    }

    private static int calls(Host host) {
        // Calls are counted as rows of the recents table; try-with-resources closes the cursor.
        try (Cursor c = host.service.get().core.recentsManager.store.database.rawQuery("SELECT _id FROM recents", null)) {
            return c.getCount();
        }
    }
}
