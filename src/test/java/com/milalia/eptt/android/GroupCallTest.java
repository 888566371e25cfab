/*
 * Plays a whole group call between the on-screen account and a second device from SecondDevice. It
 * checks floor control from both sides, the audio output switch and the absence of missed-call
 * notices. The screen side is read through SecondDevice.status and the PTT button's texts, while
 * the second device is read from its call and session objects. output() reads which device
 * currently plays from the running service. The steps must run in this order, since each floor
 * change waits for the previous one to settle.
 */
package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import com.milalia.eptt.android.service.ESChatServiceTest;

import java.util.Collections;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A group call between alice on the screens and bob on a second device. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class GroupCallTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Follows the static ESChatServiceConnection.service chain on every call, so it gives the
     * output device at the moment of each check. The assertions compare its type with
     * AudioDeviceInfo constants.
     */
    private static AudioDeviceInfo output() {
        return ESChatServiceConnection.service.service.core.headsetManager.audioController.outputDevice;
    }

    /**
     * A group call from the groups tab reaches bob, who hears alice; his request while she talks
     * is denied; once she releases he talks and her screen shows him, and her press is refused
     * meanwhile. The in-call screen's audio path icon opens the audio path widget, and taking the
     * speaker off its list switches the call to the earpiece. Ended, the call leaves neither of them
     * a missed-call notice.
     */
    @Test
    public void aGroupCallReachesBobAndTheFloorPassesBetweenThem() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            host.menu("Groups");
            host.tap("Harbour Ops");
            host.touch("btn_ptt", true);
            // "Transmitting" in the status shows the floor was granted to the on-screen side.
            assertTrue("alice talks", host.waitUntil(() -> status(host, "Transmitting"), 10000));
            assertTrue("bob hears alice", host.waitUntil(() -> "alice".equals(bob.talker()), 10000));
            assertEquals(2001, bob.session().getGroupId());

            bob.call().selectForRx();                             // bob's PTT, as PttEventHandler presses it
            // selectForRx makes a floor request from the second device. While the screen side
            // talks, the request must be answered and cleared, and the talker must stay unchanged.
            assertTrue("bob denied", host.waitUntil(() -> !bob.call().hasPendingRequest(), 5000));
            assertEquals("alice", bob.talker());

            host.touch("btn_ptt", false);
            // Both conditions are awaited so the second device's next request does not race the
            // release it has not yet seen.
            assertTrue("floor idle", host.waitUntil(() -> status(host, "Idle") && bob.talker() == null, 5000));
            bob.call().selectForRx();
            // The trailing space in "bob " is part of the expected status text. The PTT button's
            // only text must be "Receiving".
            assertTrue("alice hears bob", host.waitUntil(() -> status(host, "bob ")
                    && host.texts("btn_ptt").equals(Collections.singletonList("Receiving")), 10000));
            host.touch("btn_ptt", true);
            // The screen's press is held for a second, and the floor must stay with the second
            // device throughout.
            host.waitFor(1000);
            assertEquals("bob keeps the floor", "bob", bob.talker());
            host.touch("btn_ptt", false);

            host.tap("imvAudioPath");                             // the in-call screen's audio path icon opens the audio path widget
            assertTrue("audio path widget", host.waitUntil(() -> host.texts("minimize_widget_title").equals(Collections.singletonList("Audio output")), 5000));
            // The widget must list exactly these two outputs, in this order, and the speaker must
            // be playing before it is tapped.
            assertTrue("the phone's outputs", host.waitUntil(() -> host.texts("tv_name").equals(java.util.Arrays.asList("Speaker", "Earpiece")), 5000));
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, output().getType());
            host.tap("Speaker");                                  // taken off the active paths: the earpiece plays
            assertTrue("earpiece", host.waitUntil(() -> output().getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 5000));

            host.menu("End call");
            // Ending the call from the menu must clear the second device's call within ten
            // seconds.
            assertTrue("call ended", host.waitUntil(() -> bob.call() == null, 10000));
            host.waitFor(2000);                                   // (a missed call is notified a second after the call)
            // Only the screen's notifications are checked; none may start with "Missed call".
            assertTrue(host.notifications().stream().noneMatch(n -> n.startsWith("Missed call")));
        }
    }
}
