/*
 * Signs in as carol, whose configuration shows channels instead of groups. The test picks Dispatch
 * as the transmit channel and presses PTT, then checks that the live call is on group 2002 and
 * active. It then checks that the call widget shows that channel.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.audio.routing.CallItem;
import app.call.adhoc.CallSession;
import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Channel mode, as carol's configuration enables it (channels instead of groups). */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ChannelModeTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * The channel whose Tx button was pressed on the channels tab is the one the PTT button talks
     * on; the call widget then lists it.
     */
    @Test
    public void thePttButtonTalksOnTheSelectedTxChannel() throws Exception {
        // The CAROL1003 account is the one whose configuration enables channel mode.
        Host host = StartTest.registered("CAROL1003");
        host.menu("Channels");
        assertTrue("channels", host.waitUntil(() -> host.texts("tv_group_name").equals(Arrays.asList("Harbour Ops", "Dispatch")), 5000));
        // The Tx button is found through the row that holds the Dispatch label, since each row has
        // its own.
        View row = (View) host.find("Dispatch").getParent();
        row.findViewById(com.bluebirdcorp.eptt.android.R.id.btn_tx_button).performClick();
        host.pump();
        host.touch("btn_ptt", true);
        List<CallItem> calls = host.service.get().core.callManager.calls;
        // The calls list is read while holding its lock, since the service's threads also use it.
        assertTrue("talking on Dispatch", host.waitUntil(() -> {
            synchronized (calls) {
                return !calls.isEmpty() && calls.get(0).session != null
                        && ((CallSession) calls.get(0).callData).getGroupId() == 2002 && calls.get(0).isActive();
            }
        }, 10000));
        // Presence shows Standby for one channel and Talking for the other.
        assertTrue(host.waitUntil(() -> host.texts("tv_presence_label").equals(Arrays.asList("Standby", "Talking")), 5000));
        host.touch("btn_ptt", false);

        host.tap("widget_min_icon");                            // the call widget opens over the tabs with the active channel
        // Opening the widget adds a second Dispatch name to the list and a subtitle with one
        // active channel.
        assertTrue("call widget", host.waitUntil(() -> host.texts("minimize_widget_subtitle").equals(Collections.singletonList("Dispatch :: 1 Active"))
                && host.texts("tv_group_name").equals(Arrays.asList("Harbour Ops", "Dispatch", "Dispatch")), 5000));
    }
}
