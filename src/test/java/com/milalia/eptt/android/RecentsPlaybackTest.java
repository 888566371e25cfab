/*
 * Takes one user through a push-to-talk group call, from the groups menu to the recents list and
 * playback of the recorded burst. The PTT button is held and released through touch events, and
 * each step waits by polling the on-screen texts. The call must be gone from the engine's call
 * list before recents is opened. The elapsed-time text is checked only after playback has moved
 * it.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The recents tab and the playback of a call's recorded talk burst, as alice against the stand-in server. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class RecentsPlaybackTest {

    @After
    public void stopServer() throws Exception {
        // Closes the server that StartTest.registered started, through StartTest's static field.
        new StartTest().stopServer();
    }

    /**
     * A group call talked on with the PTT button opens the in-call screen with its members, shows
     * the floor taken and released, and ends from there; it then shows in recents, and its
     * recorded burst, named after alice, plays back, its time counted from zero in a zone half an
     * hour off the hour.
     */
    @Test
    public void aFinishedCallShowsInRecentsAndItsRecordedBurstPlaysBack() throws Exception {
        // The zone is set before the host starts. A playback clock that mixed in this zone's
        // offset of five and a half hours would therefore fail the last assertion.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Host host = StartTest.registered();
        host.menu("Groups");
        host.tap("Harbour Ops");
        host.touch("btn_ptt", true);
        assertTrue("the in-call screen, talking", host.waitUntil(() -> host.texts("txtCallStatus").equals(Collections.singletonList("Transmitting")), 10000));
        assertEquals(Arrays.asList("alice", "bob", "carol"), host.texts("txtInCallPartName"));
        // Holding the button for two seconds gives the recorded burst some length for the playback
        // checks below.
        host.waitFor(2000);
        host.touch("btn_ptt", false);
        assertTrue("floor released", host.waitUntil(() -> host.texts("txtCallStatus").equals(Collections.singletonList("Idle")), 5000));
        host.menu("End call");
        // Recents is opened only after the engine's call list is empty, so the finished call is
        // the one listed.
        assertTrue("call ended", host.waitUntil(() -> host.service.get().core.callManager.calls.isEmpty(), 10000));

        host.menu("Recents");
        assertTrue(host.waitUntil(() -> host.texts("tv_name").equals(Collections.singletonList("alice (Harbour Ops)")), 5000));
        host.longPress("alice (Harbour Ops)");
        host.tap("Playback");
        assertTrue("alice's burst", host.waitUntil(() -> host.texts("talker_name_tv").equals(Collections.singletonList("alice")), 5000));
        host.tap("talker_name_tv");
        ProgressBar progress = (ProgressBar) host.find("media_progress_bar");
        assertTrue("frames played", host.waitUntil(() -> progress.getProgress() > 0, 5000));
        // Waiting until the clock leaves 0:00 shows that time advanced. The next line then bounds
        // it: 0:02 passes, while 0:10 or 5:30 fails the "0:0" prefix.
        assertTrue("time played", host.waitUntil(() -> !host.texts("media_time_elapsed").equals(Collections.singletonList("0:00")), 5000));
        assertTrue(host.texts("media_time_elapsed").toString(), host.texts("media_time_elapsed").get(0).startsWith("0:0"));
    }
}
