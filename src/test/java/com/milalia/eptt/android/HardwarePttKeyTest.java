package com.milalia.eptt.android;

import static com.milalia.eptt.android.SecondDevice.status;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A hardware PTT key, whose broadcast the PTT key receiver hears. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class HardwarePttKeyTest {

    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /** The key's down and up broadcasts take and free the floor on the selected group, as the on-screen button does. */
    @Test
    public void theKeyTakesAndFreesTheFloor() throws Exception {
        Host host = StartTest.registered();
        host.menu("Groups");
        host.tap("Harbour Ops");
        host.broadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue("talking", host.waitUntil(() -> status(host, "Transmitting"), 10000));
        host.broadcast(new Intent("android.intent.action.PTT.up"));
        assertTrue("released", host.waitUntil(() -> status(host, "Idle"), 5000));
    }
}
